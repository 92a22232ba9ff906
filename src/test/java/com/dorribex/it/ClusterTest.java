/*
 * Starts two engines on this host, the second using a copy of the first's keystore, and checks
 * that changes made on one are seen on the other: settings, login failure counters, API token
 * library entries and certificates. Only the first engine is told the cluster URI listing both
 * ports. Servers a and b are static and shared, so settings persist from test to test: lockout
 * after 3 failures, captcha after 100, and the token lifetime. The last test carries the highest
 * order because it stops and restarts b. Helpers that swap cookies leave the client without a
 * login session, so later calls log in again first.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpCookie;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

/** Two engines on this host (debugcluster: peers differ by port) sharing the keystore and seed. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTest {
	static Server a, b;

	/**
	 * Returns the setup hook run for an engine before it starts. The hook adds the cluster debug
	 * property, copies engine.conf to engine_cluster.conf, and copies the given keystore into the
	 * engine's home. A null path skips that copy.
	 */
	static Server.Setup peer(Path keystore) {
		return s -> {
			s.jvm.add("-Ddebugcluster=true");
			Files.copy(s.home.resolve("conf/engine.conf"), s.home.resolve("conf/engine_cluster.conf"));
			if (keystore != null) {
				Files.copy(keystore, Files.createDirectories(s.home.resolve("keystore")).resolve("keystore.jks"));
			}
		};
	}

	@BeforeAll
	static void start() throws Exception {
		a = new Server(peer(null));
		a.login("admin", "admin");
		// b is built only after a has started, so the keystore under a's home can be copied into
		// b.
		b = new Server(peer(a.home.resolve("keystore/keystore.jks")));
		b.login("admin", "admin");
		// The peers are listed separated by ';' and differ only by port.
		String uri = "https://localhost:" + a.port + ";https://localhost:" + b.port;
		a.settings(Map.of("cluster:enabled", "true", "cluster:uri", uri));
		// A lockout threshold of 3 is reached long before the captcha count of 100, so the failure
		// tests see LOCKOUT_TIMEOUT and not CAPCHA_REQUIRED.
		a.settings(Map.of("auth:capcha_count", "100", "auth:lockout_threshold", "3"));
	}

	@AfterAll
	static void stop() throws Exception {
		a.close();
		b.close();
	}

	/**
	 * Each call tries the fixed wrong password "x", so it adds one failure for that login and
	 * returns the resulting status.
	 */
	static String status(Server s, String login) throws Exception {
		return new JSONObject(s.call("POST", "/account/auth", new JSONObject().put("login", login).put("password", "x").toString()).body()).getString("status");
	}

	static int tokenMinutes(Server s) throws Exception {
		s.login("admin", "admin");
		// Logs in again and reads the X-Token cookie's max-age, which is in seconds, as whole
		// minutes. For example, 420 s gives 7. get() throws if the server set no such cookie.
		return (int) s.cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("X-Token")).findFirst().get().getMaxAge() / 60;
	}

	@Test
	void settingChangedOnOneEngineIsAppliedOnThePeer() throws Exception {
		a.settings(Map.of("token:user_expiration_minutes", "7"));
		assertEquals(7, tokenMinutes(b));
	}

	@Test
	void failCountersLockoutAndCaptchaAreShared() throws Exception {
		// Two failures on a plus the third attempt made on b reach the threshold of 3 only if both
		// engines count the same failures.
		status(a, "mallory");
		status(a, "mallory");
		assertEquals("LOCKOUT_TIMEOUT", status(b, "mallory"));
		assertEquals("LOCKOUT_TIMEOUT", status(a, "mallory"));
		try {
			// Waits past a whole second before rewriting auth:capcha_count, which start already
			// set. The cluster rows posted further down carry their modification time in whole
			// seconds.
			Thread.sleep(1100);
			a.settings(Map.of("auth:capcha_count", "3"));
			assertEquals("CAPCHA_REQUIRED", status(b, "admin"));
		} finally {
			// The captcha count goes back to 100 so later tests are not asked for a captcha. The
			// same one-second wait applies before this second write.
			Thread.sleep(1100);
			a.settings(Map.of("auth:capcha_count", "100"));
		}
	}

	/**
	 * Empties the client's cookie store and leaves only an X-Token cookie for path "/". The next
	 * call is then authorised by that token value alone. Returns s so a call can be chained.
	 */
	static Server asToken(Server s, String value) {
		HttpCookie token = new HttpCookie("X-Token", value);
		token.setPath("/");
		s.cookies.getCookieStore().removeAll();
		s.cookies.getCookieStore().add(URI.create("https://127.0.0.1:" + s.port), token);
		return s;
	}

	static String byToken(Server s) throws Exception {
		// Uses "tok-1", the apitoken inside the library entry that the library test writes.
		return asToken(s, "tok-1").call("GET", "/laps/passwordbytoken/pc1", null).body();
	}

	@Test
	void libraryEntryToggledOrDeletedOnOneEngineIsReloadedOrRemovedOnThePeer() throws Exception {
		// The entry's config is itself a JSON string nested inside the entry.
		String entry = new JSONObject().put("name", "t").put("enabled", true).put("config", "{\"apitoken\":\"tok-1\",\"ou\":\"OU=x\"}").toString();
		b.login("admin", "admin");
		b.call("PUT", "/library/apitoken", entry);
		a.call("PUT", "/library/apitoken", entry);
		assertFalse(byToken(b).contains("Invalid token"));
		// The path is /library/apitoken/{enabled}/{id}. Id 1 is taken to be this first entry, so b
		// must reload the entry and reject the token.
		a.call("POST", "/library/apitoken/false/1", null);
		assertTrue(byToken(b).contains("Invalid token"));
		a.call("POST", "/library/apitoken/true/1", null);
		assertFalse(byToken(b).contains("Invalid token"));
		a.call("DELETE", "/library/apitoken/1", null);
		assertTrue(byToken(b).contains("Invalid token"));
	}

	@Test
	void certificateDeletedOnOneEngineIsDeletedOnThePeer() throws Exception {
		b.login("admin", "admin");
		// The same CSR name is created on both engines, so b has its own copy that the delete on a
		// must remove.
		for (Server s : new Server[] { a, b }) {
			s.call("POST", "/certs/csr", "{\"name\":\"peer.example\"}");
		}
		assertTrue(b.call("GET", "/certs", null).body().contains("peer.example"));
		a.call("DELETE", "/certs/peer.example", null);
		assertFalse(b.call("GET", "/certs", null).body().contains("peer.example"));
	}

	@Test
	void clusterApiRefusesCallsWithoutAnEngineToken() throws Exception {
		a.login("admin", "admin");
		// An admin session is not an engine token, so the cluster API answers 403.
		assertEquals(403, a.call("GET", "/cluster/cache", null).statusCode());
		PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
		// This JWT is signed with a freshly generated RSA key, not the keystore key, and gets 404
		// instead of the data.
		String forged = Jwts.builder().claim("peerType", "ENGINE").claim("scope", "[\"/api/cluster\"]").signWith(SignatureAlgorithm.RS512, otherKey).compact();
		assertEquals(404, asToken(a, forged).call("GET", "/cluster/cache", null).statusCode());
		KeyStore store = KeyStore.getInstance("JKS");
		// The keystore password is the keystore_pass field of engine.conf. The "jetty" key from
		// that keystore signs a token the engine must accept.
		char[] pass = new JSONObject(Files.readString(a.home.resolve("conf/engine.conf"))).getString("keystore_pass").toCharArray();
		store.load(Files.newInputStream(a.home.resolve("keystore/keystore.jks")), pass);
		String engine = Jwts.builder().claim("peerType", "ENGINE").claim("scope", "[\"/api/cluster\"]").signWith(SignatureAlgorithm.RS512, (PrivateKey) store.getKey("jetty", pass)).compact();
		// The first row names a key unknown to the engine. The second row's modified time is one
		// second ahead of now, so it is newer than the stored value.
		String rows = "[{\"key\":\"no:such\",\"value\":\"x\",\"modified\":1},{\"key\":\"network:show_stacktrace\",\"value\":\"true\",\"modified\":" + (System.currentTimeMillis() / 1000 + 1) + "}]";
		assertEquals(200, asToken(a, engine).call("POST", "/cluster/settings/network", rows).statusCode()); // a key unknown here does not stop the others
		a.login("admin", "admin");
		// The body "x" is not JSON. The JsonSyntaxException text shows up in the reply only
		// because network:show_stacktrace arrived through the cluster call.
		assertTrue(a.call("POST", "/setting", "x").body().contains("JsonSyntaxException"));
		a.login("admin", "admin");
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void peerDownIsReportedAndOnRestartItPullsCacheAndTheSyncJobPullsSettings() throws Exception {
		// Makes the sync job fire every two seconds, so b picks up missed settings soon after it
		// restarts.
		a.settings(Map.of("cluster:sync_cron", "0/2 * * * * ?"));
		b.stop();
		// While b is stopped, the cluster check must report an error.
		assertTrue(new JSONObject(a.call("POST", "/setting/check/cluster", "[]").body()).has("error"));
		// These changes happen while b is down: 9 minutes for tokens, and three failures that lock
		// out trudy at the threshold of 3.
		a.settings(Map.of("token:user_expiration_minutes", "9"));
		status(a, "trudy");
		status(a, "trudy");
		status(a, "trudy");
		b.start();
		assertTrue(new JSONObject(a.call("POST", "/setting/check/cluster", "[]").body()).has("success"));
		// b reports the lockout right after it starts, which means it has pulled the failure cache
		// on restart.
		assertEquals("LOCKOUT_TIMEOUT", status(b, "trudy"));
		// Polls up to 20 times, 500 ms apart, about 10 s in all, for the sync job to deliver the
		// 9-minute setting.
		for (int i = 0; i < 20 && tokenMinutes(b) != 9; i++) {
			Thread.sleep(500);
		}
		assertEquals(9, tokenMinutes(b));
	}
}
