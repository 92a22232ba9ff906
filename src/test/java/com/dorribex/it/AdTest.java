/*
 * Integration tests that start one server before any test runs. Setup points it at an in-memory
 * LDAPS directory with the service account and adds one group-to-OU mapping for the Sales group.
 * The login tests read the status or account JSON that Server.login returns, and the check test
 * posts settings rows to the LDAP check endpoint.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.AdStandIn;

/** AD logins and the LDAP settings check, against the AD stand-in. */
class AdTest {
	static InMemoryDirectoryServer ad;
	static Server server;
	static String host;

	@BeforeAll
	static void start() throws Exception {
		ad = AdStandIn.start(0, 0);
		host = "127.0.0.1:" + ad.getListenPort("LDAPS");
		server = new Server();
		server.login("admin", "admin");
		server.settings(Map.of("ldap_server:host", host, "ldap_server:password", "Svc-Pass1"));
		// The login tests expect alice, and not bob, to be covered by this mapping of the Sales
		// group to the Sales computers OU.
		JSONObject mapping = new JSONObject().put("group", "CN=LAPS-Sales,OU=Groups,DC=example,DC=com").put("ou", "OU=Sales,OU=Computers,DC=example,DC=com");
		server.call("PUT", "/library/group_ou_mapping", new JSONObject().put("name", "sales").put("enabled", true).put("config", mapping.toString()).toString());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		ad.shutDown(true);
	}

	@Test
	void adUserLogsInAsExternalWithRolesFromGroups() throws Exception {
		JSONObject account = server.login("alice", "Alice-Pass1");
		assertTrue(account.getBoolean("external"), account.toString());
		assertEquals("[\"LAPSUSER\"]", account.getJSONArray("roles").toString());
	}

	@Test
	void wrongAdPasswordIsRefused() throws Exception {
		assertEquals("WRONG_PASSWORD", server.login("alice", "Wrong-Pass1").getString("status"));
	}

	@Test
	void adUserOutsideEveryRuleIsNotAllowed() throws Exception {
		assertEquals("NOTALLOWED", server.login("bob", "Bob-Pass1").getString("status"));
	}

	@Test
	void ldapCheckAnswersSuccessForTheDirectoryAndErrorForAClosedPort() throws Exception {
		server.login("admin", "admin");
		assertTrue(check(host).has("success"));
		// Nothing listens on a free port, so the same check must report an error instead of
		// success.
		assertTrue(check("127.0.0.1:" + Server.freePort()).has("error"));
	}

	/**
	 * Builds key/value rows for all four connection settings, including verifySSL false, and posts
	 * them to the check endpoint. The endpoint answers with a success or an error field.
	 */
	static JSONObject check(String host) throws Exception {
		JSONArray rows = new JSONArray();
		Map.of("ldap_server:host", host, "ldap_server:master_user_dn", "CN=svc-laps,OU=Service,DC=example,DC=com", "ldap_server:password", "Svc-Pass1",
				"ldap_server:verifySSL", "false").forEach((k, v) -> rows.put(new JSONObject().put("key", k).put("value", v)));
		return new JSONObject(server.call("POST", "/setting/check/ldap_server", rows.toString()).body());
	}
}
