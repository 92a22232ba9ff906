/*
 * Starts a fresh install, after writing into engine.conf a db_password holding a backslash, and
 * checks what the first start creates: laps.db, the keystore, init_completed, an admin/admin login
 * with the ADMIN role and its cookies. It then changes a setting, adds a UI page and requests a
 * CSR, restarts the same install folder, and checks that the setting, the page and the keystore
 * bytes are unchanged.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void firstStartCreatesAdminSettingsDatabaseAndCertificateAndRestartKeepsThem() throws Exception {
		// a db_password (unused with SQLite) holding a backslash before a t
		try (Server server = new Server(s -> Files.writeString(s.home.resolve("conf/engine.conf"),
				new JSONObject(Files.readString(s.home.resolve("conf/engine.conf"))).put("db_password", "a\\tb").toString()))) {
			assertTrue(Files.exists(server.home.resolve("laps.db")));
			assertTrue(Files.exists(server.home.resolve("keystore/keystore.jks")));
			JSONObject conf = new JSONObject(Files.readString(server.home.resolve("conf/engine.conf")));
			assertEquals("true", conf.getString("init_completed"));
			// The Java literal is a, backslash, t, b; it must come back as written after the
			// program rewrote engine.conf, not as a tab.
			assertEquals("a\\tb", conf.getString("db_password"));
			assertEquals("[\"ADMIN\"]", server.login("admin", "admin").getJSONArray("roles").toString());
			assertNotNull(server.cookie("X-Token"));
			assertNotNull(server.cookie("XSRF-TOKEN"));
			assertEquals("running", new JSONObject(server.call("GET", "/system/health", null).body()).getString("status"));
			assertTrue(server.call("GET", "/system/host", null).body().contains("portal: 3.1.0"));
			assertEquals(200, server.call("GET", "/license", null).statusCode());
			assertTrue(server.call("GET", "/setting/auth:capcha_count", null).body().contains("\"value\":\"3\""));
			// Default 3 moves to 4 so the value after the restart proves that settings persist.
			server.settings(java.util.Map.of("auth:capcha_count", "4"));
			Files.writeString(Files.createDirectories(server.home.resolve("UI")).resolve("index.html"), "portal page");
			assertEquals(200, server.call("POST", "/certs/csr", "{\"name\":\"host1\"}").statusCode());
			// Read after the CSR request, so the byte comparison after the restart shows that
			// startup keeps the keystore rather than making a new one.
			byte[] keystore = Files.readAllBytes(server.home.resolve("keystore/keystore.jks"));

			server.stop();
			server.start();
			// Paths under /web/ skip the /api prefix in Server.call, so this fetches the page
			// written into UI.
			assertEquals("portal page", server.call("GET", "/web/index.html", null).body());
			assertTrue(server.login("admin", "admin").has("roles"));
			assertTrue(server.call("GET", "/setting/auth:capcha_count", null).body().contains("\"value\":\"4\""));
			assertTrue(java.util.Arrays.equals(keystore, Files.readAllBytes(server.home.resolve("keystore/keystore.jks"))));
		}
	}
}
