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
		try (Server server = new Server()) {
			assertTrue(Files.exists(server.home.resolve("laps.db")));
			assertTrue(Files.exists(server.home.resolve("keystore/keystore.jks")));
			assertEquals("true", new JSONObject(Files.readString(server.home.resolve("conf/engine.conf"))).getString("init_completed"));
			assertEquals("[\"ADMIN\"]", server.login("admin", "admin").getJSONArray("roles").toString());
			assertNotNull(server.cookie("X-Token"));
			assertNotNull(server.cookie("XSRF-TOKEN"));
			assertEquals("running", new JSONObject(server.call("GET", "/system/health", null).body()).getString("status"));
			assertTrue(server.call("GET", "/system/host", null).body().contains("portal: 3.1.0"));
			assertEquals(200, server.call("GET", "/license", null).statusCode());
			assertTrue(server.call("GET", "/setting/auth:capcha_count", null).body().contains("\"value\":\"3\""));
			server.settings(java.util.Map.of("auth:capcha_count", "4"));
			Files.writeString(Files.createDirectories(server.home.resolve("UI")).resolve("index.html"), "portal page");
			assertEquals(200, server.call("POST", "/certs/csr", "{\"name\":\"host1\"}").statusCode());
			byte[] keystore = Files.readAllBytes(server.home.resolve("keystore/keystore.jks"));

			server.stop();
			server.start();
			assertEquals("portal page", server.call("GET", "/web/index.html", null).body());
			assertTrue(server.login("admin", "admin").has("roles"));
			assertTrue(server.call("GET", "/setting/auth:capcha_count", null).body().contains("\"value\":\"4\""));
			assertTrue(java.util.Arrays.equals(keystore, Files.readAllBytes(server.home.resolve("keystore/keystore.jks"))));
		}
	}
}
