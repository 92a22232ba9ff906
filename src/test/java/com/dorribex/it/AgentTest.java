/*
 * Drives the server's agent API over HTTPS while acting as the agent itself, and checks each
 * effect through the admin API and an in-memory LDAP directory. All tests share one server, one
 * directory and one admin-side session, so most tests log in first and the session follows the
 * last login. An agent joins with an HMAC-signed request and gets back a token and an RSA public
 * key. It then encrypts a password with that key and sends it through prepare and commit, and
 * syncs to read expiries, policies and a new token. The remaining static helpers create tree nodes
 * and library rules and look up hosts so the tests can check where joined computers land.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.AdStandIn;

/** The Windows agent API (the test is the agent), its local secrets, the computer tree and the agent library rules. */
class AgentTest {
	/**
	 * Shared join secret: start stores it as computers_auth:hmac_password and hmac signs joins
	 * with it, so the two must stay equal or every helper-signed join gets 403.
	 */
	static final String KEY = "Join-Key-1";
	/**
	 * Started once in start and shut down in stop; its LDAPS port is read at runtime and written
	 * into the ldap_server:host setting.
	 */
	static InMemoryDirectoryServer ad;
	static Server server;
	/**
	 * Agent-side client, separate from the admin client inside Server; it carries no session and
	 * authenticates only by the X-Token cookie that agentCall adds.
	 */
	static HttpClient agent;

	@BeforeAll
	static void start() throws Exception {
		ad = AdStandIn.start(0, 0);
		server = new Server();
		server.login("admin", "admin");
		// The join secret reads back masked even before it is set, so the assertion pins the
		// masked form of this setting.
		assertEquals("******", new JSONObject(server.call("GET", "/setting/computers_auth:hmac_password", null).body()).getString("value"));
		server.settings(Map.of("computers_auth:hmac_password", KEY, "laps_extra:laps_access_timeout", "0", "computers_agent:secret_expire", "0",
				"ldap_server:host", "127.0.0.1:" + ad.getListenPort("LDAPS"), "ldap_server:password", "Svc-Pass1"));
		// Reuses the SSL context of the admin client so the agent's HTTPS calls complete the
		// handshake with the same server certificate setup.
		agent = HttpClient.newBuilder().sslContext(server.http.sslContext()).build();
	}

	@AfterAll
	static void stop() throws Exception {
		// The server is closed before the directory so it is not left running without its LDAP
		// backend.
		server.close();
		ad.shutDown(true);
	}

	static HttpResponse<String> agentCall(int port, String token, String path, String body) throws Exception {
		// A null body turns the call into a GET with no body, and any other body into a POST, so
		// callers choose the method only by passing null or not.
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/api/v1/remotepc" + path))
				.method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json");
		// Join and ping pass no token, and the 401 case in joinIsRefusedForBadHmacOrClock relies
		// on the cookie being left out entirely.
		if (token != null) {
			req.header("Cookie", "X-Token=" + token);
		}
		return agent.send(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Returns the Base64 of HMAC-SHA256 over the UTF-8 message, keyed with KEY, in the form the
	 * join request's hmac field carries.
	 */
	static String hmac(String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
	}

	static HttpResponse<String> join(int port, String name, String uuid, String node, long ts, String hmac) throws Exception {
		JSONObject j = new JSONObject().put("uuid", uuid).put("name", name).put("ts", ts).put("version", "1.0").put("nodeid", node);
		// A null hmac signs name + uuid + ts as the server expects, e.g. "ws-old" + "u-old" +
		// 1700000000 gives "ws-oldu-old1700000000". Any non-null value is sent as given, so tests
		// can forge bad signatures.
		return agentCall(port, null, "/join", j.put("hmac", hmac == null ? hmac(name + uuid + ts) : hmac).toString());
	}

	/** Joins a new agent and returns its reply (token, pubkey, policy, intervals). */
	static JSONObject join(String name, String node) throws Exception {
		// A fresh random uuid per call makes every join a new computer even when names repeat, and
		// the current time keeps ts inside the server's clock window.
		HttpResponse<String> reply = join(server.port, name, UUID.randomUUID().toString(), node, Instant.now().getEpochSecond(), null);
		assertEquals(200, reply.statusCode(), reply.body());
		return new JSONObject(reply.body());
	}

	/** Sends a password for subject through prepare and commit, as the agent does. */
	static void sendPassword(int port, JSONObject joined, String subject, String password) throws Exception {
		// The pubkey from the join reply is a Base64 X.509 RSA key; the password is encrypted with
		// PKCS#1 v1.5 padding and sent Base64-encoded as secret.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(joined.getString("pubkey")))));
		String secret = Base64.getEncoder().encodeToString(rsa.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		String token = joined.getString("token");
		// Prepare alone stores nothing final: it returns a uuid that commit must echo with the
		// same subject, and both steps have to return 200.
		HttpResponse<String> prepared = agentCall(port, token, "/password/prepare", new JSONObject().put("subject", subject).put("secret", secret).toString());
		assertEquals(200, prepared.statusCode(), prepared.body());
		String commit = new JSONObject(prepared.body()).getString("uuid");
		assertEquals(200, agentCall(port, token, "/password/commit", new JSONObject().put("subject", subject).put("uuid", commit).toString()).statusCode());
	}

	static JSONObject sync(JSONObject joined) throws Exception {
		// Posts agent version 1.1 with the token from whatever reply the caller holds. Later syncs
		// in the tests reuse the original join token and still succeed.
		HttpResponse<String> reply = agentCall(server.port, joined.getString("token"), "/settings/sync", "{\"version\":\"1.1\"}");
		assertEquals(200, reply.statusCode(), reply.body());
		return new JSONObject(reply.body());
	}

	static String addNode(String name, String parent) throws Exception {
		// Returns the id the server assigns to the new group under parent; "0" is used as the
		// parent for top-level groups throughout the tests.
		return new JSONObject(server.call("POST", "/computers/pctree/group/add", new JSONObject().put("name", name).put("node_id", parent).toString()).body()).getString("id");
	}

	static int addRule(String type, JSONObject config) throws Exception {
		// The PUT reply does not carry the new rule's id, so the rule gets a random unique name
		// and the id is found by listing the library and matching that name. If it is missing, the
		// listing is thrown as an AssertionError.
		String name = UUID.randomUUID().toString();
		assertEquals(200, server.call("PUT", "/library/" + type, new JSONObject().put("name", name).put("enabled", true).put("config", config.toString()).toString()).statusCode());
		JSONArray rules = new JSONArray(server.call("GET", "/library/" + type, null).body());
		for (int i = 0; i < rules.length(); i++) {
			if (rules.getJSONObject(i).getString("name").equals(name)) {
				return rules.getJSONObject(i).getInt("id");
			}
		}
		throw new AssertionError(rules.toString());
	}

	/** The hosts of a tree node, as the admin lists them. */
	static JSONArray hosts(String node) throws Exception {
		return new JSONArray(server.call("GET", "/computers/pctree/computers/" + node, null).body());
	}

	/**
	 * Returns null when no host has that exact name, so a caller that dereferences the result
	 * fails with a NullPointerException.
	 */
	static JSONObject host(String node, String name) throws Exception {
		JSONArray hosts = hosts(node);
		for (int i = 0; i < hosts.length(); i++) {
			if (hosts.getJSONObject(i).getString("name").equals(name)) {
				return hosts.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Depth-first search that checks each item before its children and treats a missing children
	 * array as empty. It returns the first match in that order, or null.
	 */
	static JSONObject node(JSONArray items, String id) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i), found = item.getString("id").equals(id) ? item : node(item.optJSONArray("children") == null ? new JSONArray() : item.getJSONArray("children"), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void agentJoinsSendsPasswordSyncsAndLogs() throws Exception {
		server.login("admin", "admin");
		// Root-level policy for subject Administrator with pwdAge 2 and pwdLength 12; the join
		// reply below carries it back in its policy array.
		int policy = addRule("localpc_policy", new JSONObject().put("node_id", "0").put("subject", "Administrator").put("pwdAge", 2).put("pwdLength", 12));
		JSONObject joined = join("WS-Agent1", null);
		assertFalse(joined.getString("pubkey").isEmpty());
		assertEquals(12, joined.getJSONArray("policy").getJSONObject(0).getInt("pwdLength"));
		assertEquals(60, joined.getInt("sync_interval_min"));
		assertEquals(3600, joined.getInt("policy_interval_sec"));
		// The agent joined as "WS-Agent1" but is stored and listed as "ws-agent1": names are
		// lower-cased on join.
		assertEquals("ws-agent1", host("0", "ws-agent1").getString("name"));

		sendPassword(server.port, joined, "Administrator", "Secret-Pass-1");
		JSONObject synced = sync(joined);
		long expire = synced.getJSONArray("expire").getJSONObject(0).getLong("expire");
		// The expiry comes from pwdAge in hours: now + 2 × 3600 = now + 7200 seconds, allowing 60
		// seconds of drift.
		assertTrue(Math.abs(Instant.now().getEpochSecond() + 2 * 3600 - expire) < 60, synced.toString());
		assertFalse(synced.getString("token").isEmpty());
		assertEquals("Administrator", synced.getJSONArray("policy").getJSONObject(0).getString("subject"));

		// Uses the token from the sync reply rather than the join token, showing that the
		// refreshed token is accepted.
		assertEquals(200, agentCall(server.port, synced.getString("token"), "/log/send", "[\"agent-line-1\"]").statusCode());
		assertEquals("ok", agentCall(server.port, null, "/ping", null).body());
		assertEquals(200, server.call("GET", "/computers/remote/ping", null).statusCode());
		JSONArray rows = new JSONArray();
		// Polls the log search up to 20 times, 250 ms apart (about 5 seconds), and stops at the
		// first non-empty result, because the agent line is not searchable at once.
		for (int i = 0; i < 20 && rows.length() == 0; i++, Thread.sleep(250)) {
			rows = new JSONArray(server.call("POST", "/logs/search", "{\"event_type\":\"AGENT_EVENT\",\"message\":\"agent-line-1\"}").body());
		}
		assertEquals("ws-agent1", rows.getJSONObject(0).getString("computer"));
		// With the policy rule deleted, the next sync returns an empty policy list.
		server.call("DELETE", "/library/localpc_policy/" + policy, null);
		assertEquals(0, sync(joined).getJSONArray("policy").length());
	}

	@Test
	void joinIsRefusedForBadHmacOrClock() throws Exception {
		long now = Instant.now().getEpochSecond();
		// The signature covers "u-other" while the request says "u-bad", so the server's own HMAC
		// differs and the join is refused with 403.
		assertEquals(403, join(server.port, "ws-bad", "u-bad", null, now, hmac("ws-bad" + "u-other" + now)).statusCode());
		// Correctly signed, but ts is 400 seconds old, so the join is refused on the clock check
		// alone.
		assertEquals(403, join(server.port, "ws-old", "u-old", null, now - 400, null).statusCode());
		String dup = UUID.randomUUID().toString();
		// A second join that reuses the same uuid under another name fails with 500, and the
		// failure is written to logs/laps.log with the computer's name.
		join(server.port, "ws-dup1", dup, null, now, null);
		assertEquals(500, join(server.port, "ws-dup2", dup, null, now, null).statusCode());
		assertTrue(Files.readString(server.home.resolve("logs/laps.log")).contains("Unable to join computer ws-dup2"));
		// A sync with no token cookie gets 401.
		assertEquals(401, agentCall(server.port, null, "/settings/sync", "{\"version\":\"1\"}").statusCode());
	}

	@Test
	void joinPlacesByNamedNodeRulesOrNameConflict() throws Exception {
		server.login("admin", "admin");
		String named = addNode("Named", "0");
		String byName = addNode("ByName", "0");
		String byIp = addNode("ByIp", "0");
		// Name rule: names matching ^srv- go to ByName; the explicit node in the next join must
		// still take precedence over rules.
		int nameRule = addRule("computers_group", new JSONObject().put("type", "name").put("rule_value", "^srv-").put("node_id", byName));
		join("ws-named", named);
		join("SRV-Db1", null); // placed by its stored, lower-case name, as its syncs place it
		assertEquals(1, hosts(named).length());
		assertEquals("srv-db1", hosts(byName).getJSONObject(0).getString("name"));
		// "SRV-DB1" lower-cases to the already stored "srv-db1". It is not added to ByName but
		// lands in node "-1" under its original case plus a "~" suffix.
		join("SRV-DB1", null);
		assertEquals(1, hosts(byName).length());
		assertTrue(hosts("-1").getJSONObject(0).getString("name").startsWith("SRV-DB1~"), hosts("-1").toString());

		server.call("DELETE", "/library/computers_group/" + nameRule, null);
		int ipRule = addRule("computers_group", new JSONObject().put("type", "net").put("rule_value", "127.0.0.0/24").put("node_id", byIp));
		join("srv-ip1", null);
		assertEquals("srv-ip1", hosts(byIp).getJSONObject(0).getString("name"));
		// Rules are deleted at the end because the server is shared and they would place joins in
		// later tests.
		server.call("DELETE", "/library/computers_group/" + ipRule, null);
	}

	@Test
	void adUserWithLocalPcRuleReadsAndExpiresTheSecret() throws Exception {
		server.login("admin", "admin");
		String sales = addNode("Sales", "0");
		// Maps the LDAP group's DN to the Sales node, so the group's members can read secrets of
		// hosts under that node.
		addRule("group_localpc_mapping", new JSONObject().put("group", "CN=LAPS-Sales,OU=Groups,DC=example,DC=com").put("node_id", sales));
		JSONObject joined = join("ws-sales1", sales);
		sendPassword(server.port, joined, "Administrator", "Sales-Pass-1");
		long stored = sync(joined).getJSONArray("expire").getJSONObject(0).getLong("expire");

		// The directory user logs in with role LAPSUSER.
		assertEquals("LAPSUSER", server.login("alice", "Alice-Pass1").getJSONArray("roles").getString(0));
		JSONObject v2 = new JSONObject(server.call("GET", "/laps/v2/password/ws-sales1", null).body());
		JSONObject local = v2.getJSONArray("localsecrets").getJSONObject(0);
		// The stored "Sales-Pass-1" reads back as its first nine characters "Sales-Pas" followed
		// by "_UNLICENSED", and the v2 reply also carries an error field.
		assertEquals("Sales-Pas_UNLICENSED", local.getString("password"));
		assertEquals(stored, local.getLong("expire"));
		assertTrue(v2.has("error"));
		// The v1 lookup uses mixed case "WS-Sales1" and still finds the lower-cased host.
		JSONObject v1 = new JSONArray(server.call("GET", "/v1/secret/get/WS-Sales1", null).body()).getJSONObject(0);
		assertEquals("Sales-Pas_UNLICENSED", v1.getString("password"));

		// Expiry is sent in epoch milliseconds while sync reports seconds, hence wanted / 1000
		// below.
		long wanted = Instant.now().plusSeconds(1800).toEpochMilli();
		server.call("POST", "/v1/secret/expire", new JSONObject().put("id", String.valueOf(v1.getInt("id"))).put("expire", wanted).toString());
		assertEquals(wanted / 1000, sync(joined).getJSONArray("expire").getJSONObject(0).getLong("expire"));
		long before = Instant.now().getEpochSecond();
		// An expiry one minute in the past is not kept: sync reports a time between before and
		// now.
		server.call("POST", "/v1/secret/expire", new JSONObject().put("id", String.valueOf(v1.getInt("id"))).put("expire", before * 1000 - 60000).toString());
		long now = sync(joined).getJSONArray("expire").getJSONObject(0).getLong("expire");
		assertTrue(now >= before && now <= Instant.now().getEpochSecond(), "a past expiry is stored as now: " + now);
		// Asking for 100 days past wanted is capped at now + 43200 minutes (2,592,000 seconds, 30
		// days), checked to within 60 seconds.
		server.call("POST", "/v1/secret/expire", new JSONObject().put("id", String.valueOf(v1.getInt("id"))).put("expire", wanted + 100 * 86400000L).toString());
		long capped = sync(joined).getJSONArray("expire").getJSONObject(0).getLong("expire");
		assertTrue(Math.abs(Instant.now().getEpochSecond() + 43200 * 60 - capped) < 60, "capped at the shipped secret_max_expire: " + capped);

		server.login("admin", "admin");
		JSONObject admin = new JSONObject(server.call("GET", "/laps/v2/password/ws-sales1", null).body());
		assertEquals("Sales-Pas_UNLICENSED", admin.getJSONArray("localsecrets").getJSONObject(0).getString("password"));
		// ws-other1 joins with no node or rule, so it is outside Sales, and the directory user's
		// read of it returns the per-secret error "No access rights".
		JSONObject other = join("ws-other1", null);
		sendPassword(server.port, other, "Administrator", "Other-Pass-1");
		server.login("alice", "Alice-Pass1");
		JSONObject denied = new JSONObject(server.call("GET", "/laps/v2/password/ws-other1", null).body());
		assertEquals("No access rights", denied.getJSONArray("localsecrets").getJSONObject(0).getString("error"));
		server.login("admin", "admin");
		// Sets managedby on the Sales host to the mapped group's DN. Afterwards a login by another
		// directory user returns status NOTALLOWED.
		server.call("POST", "/computers/pctree/computers/" + host(sales, "ws-sales1").getInt("id"), "{\"managedby\":\"CN=LAPS-Sales,OU=Groups,DC=example,DC=com\"}");
		assertEquals("NOTALLOWED", server.login("bob", "Bob-Pass1").getString("status"));
	}

	@Test
	void adminEditsTheTreeAndItsHosts() throws Exception {
		server.login("admin", "admin");
		String a = addNode("Branch-A", "0");
		String b = addNode("Branch-B", "0");
		assertEquals(200, server.call("POST", "/computers/pctree/group/rename", new JSONObject().put("name", "Branch-A2").put("node_id", a).toString()).statusCode());
		assertEquals(200, server.call("POST", "/computers/pctree/group/paste", new JSONObject().put("fromid", b).put("toid", a).toString()).statusCode());
		// The tree is stored as a JSON string in the computers:tree setting, so node() searches
		// the parsed array for Branch-A.
		JSONObject saved = node(new JSONArray(new JSONObject(server.call("GET", "/setting/computers:tree", null).body()).getString("value")), a);
		assertEquals("Branch-A2", saved.getString("name"));
		assertEquals(b, saved.getJSONArray("children").getJSONObject(0).getString("id"));
		// Pasting under an unknown node id fails with 500 and leaves Branch-B in the tree.
		assertEquals(500, server.call("POST", "/computers/pctree/group/paste", new JSONObject().put("fromid", b).put("toid", "no-such-node").toString()).statusCode());
		assertTrue(server.call("GET", "/computers/pctree", null).body().contains("Branch-B"));
		int rule = addRule("computers_group", new JSONObject().put("type", "name").put("rule_value", "^tree-x").put("node_id", b));
		assertEquals("^tree-x", new JSONObject(server.call("GET", "/computers/pctree/group/details/" + b, null).body()).getJSONArray("rules").getJSONObject(0).getString("value"));
		// Posting false for the rule id disables it, and the group details then list no rules.
		server.call("POST", "/library/computers_group/false/" + rule, null);
		assertEquals(0, new JSONObject(server.call("GET", "/computers/pctree/group/details/" + b, null).body()).getJSONArray("rules").length());

		JSONObject joined = join("tree-h1", b);
		sendPassword(server.port, joined, "Administrator", "Tree-Pass-1");
		int id = host(b, "tree-h1").getInt("id");
		// Deleting a group that still holds a host fails with 500; it succeeds after the host is
		// moved out below.
		assertEquals(500, server.call("DELETE", "/computers/pctree/group/" + b, null).statusCode());
		server.call("POST", "/computers/pctree/computers/" + id, "{\"managedby\":\"CN=Alice,OU=Users,DC=example,DC=com\"}");
		// Moving the host keeps its managedby value, as the next assertion checks under Branch-A.
		assertEquals(200, server.call("PUT", "/computers/moveto/" + a + "/" + id, null).statusCode());
		assertEquals("CN=Alice,OU=Users,DC=example,DC=com", host(a, "tree-h1").getString("managedby"));
		assertEquals(200, server.call("DELETE", "/computers/pctree/group/" + b, null).statusCode());
		assertFalse(server.call("GET", "/computers/pctree", null).body().contains("Branch-B"));
		assertEquals(200, server.call("DELETE", "/computers/host/" + id, null).statusCode());
		assertEquals(0, hosts(a).length());
		// Once the host is deleted, a sync with its token fails with 500.
		assertEquals(500, agentCall(server.port, joined.getString("token"), "/settings/sync", "{\"version\":\"1\"}").statusCode());
	}

	@Test
	void agentPortServesTheAgentApiAfterRestart() throws Exception {
		server.login("admin", "admin");
		// The new agent port takes effect only after stop and start; the ping and join then go to
		// that port and not to server.port.
		int port = Server.freePort();
		server.settings(Map.of("computers_agent:server_port", String.valueOf(port)));
		server.stop();
		server.start();
		assertEquals("ok", agentCall(port, null, "/ping", null).body());
		long now = Instant.now().getEpochSecond();
		// The uuid is fixed, so this join succeeds only once per server instance.
		HttpResponse<String> joined = join(port, "ws-port1", "u-port1", null, now, null);
		assertEquals(200, joined.statusCode(), joined.body());
		sendPassword(port, new JSONObject(joined.body()), "Administrator", "Port-Pass-1");
	}
}
