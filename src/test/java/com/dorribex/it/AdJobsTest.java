/*
 * Integration tests that run the server against an in-memory LDAPS directory and check the
 * scheduled jobs through their visible effects: group membership in the directory, rows in the
 * SQLite database, files under the server home and lines in its log. Setup configures the
 * directory connection and two JIT role mappings while the server runs. It then stops the server
 * to insert an agent computer and add a Quartz job file, and restarts it. Every test shares this
 * one server and directory and sees the state earlier tests left behind.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dorribex.laps.db.SettingModel;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchScope;

import net.lingala.zip4j.core.ZipFile;
import stubs.AdStandIn;

/** JIT roles and the scheduled AD jobs, through the running program against the AD stand-in. */
class AdJobsTest {
	/**
	 * GROUPS is a DN suffix appended to group names. ALICE is the member the role tests look for,
	 * and SVC is the service account whose password rotation is checked.
	 */
	static final String GROUPS = ",OU=Groups,DC=example,DC=com", ALICE = "CN=Alice Sales,OU=Users,DC=example,DC=com",
			SVC = "CN=svc-laps,OU=Service,DC=example,DC=com";
	static InMemoryDirectoryServer ad;
	static Server server;

	@BeforeAll
	static void start() throws Exception {
		ad = AdStandIn.start(0, 0);
		server = new Server();
		admin();
		server.settings(Map.of("ldap_server:host", "127.0.0.1:" + ad.getListenPort("LDAPS"), "ldap_server:password", "Svc-Pass1", "jia:cron", "* * * * * ?"));
		// The ttl is in seconds: the role test expects Ops sessions to be capped at one hour.
		role("Ops", "CN=JIT-Operators" + GROUPS, 3600);
		role("Help", "CN=Helpdesk" + GROUPS, 60);
		// The database row and the Quartz files below are written only while the server is down,
		// and the restart that follows picks them up.
		server.stop();
		// an agent host, and LicenseCheckJob run by the program's own Quartz every 2 seconds (J28)
		sql("INSERT INTO computers(name,ip,node_id,version,uuid) VALUES('agent1','127.0.0.1','0','1','u1')");
		Files.writeString(server.home.resolve("quartz.properties"), "org.quartz.threadPool.threadCount=4\norg.quartz.scheduler.skipUpdateCheck=true\n"
				+ "org.quartz.plugin.j.class=org.quartz.plugins.xml.XMLSchedulingDataProcessorPlugin\norg.quartz.plugin.j.fileNames=jobs.xml\n");
		Files.writeString(server.home.resolve("jobs.xml"), "<job-scheduling-data xmlns='http://www.quartz-scheduler.org/xml/JobSchedulingData' version='2.0'><schedule>"
				+ "<job><name>lic</name><job-class>com.dorribex.jobs.LicenseCheckJob</job-class></job>"
				+ "<trigger><cron><name>lic</name><job-name>lic</job-name><cron-expression>0/2 * * * * ?</cron-expression></cron></trigger></schedule></job-scheduling-data>");
		server.start();
		admin();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		ad.shutDown(true);
	}

	static void admin() throws Exception {
		server.login("admin", "admin");
	}

	static void role(String name, String group, int ttl) throws Exception {
		JSONObject config = new JSONObject().put("role_group", group).put("priv_groups", new JSONArray().put("CN=Server-Admins" + GROUPS)).put("ttl", ttl);
		server.call("PUT", "/library/jia_mapping", new JSONObject().put("name", name).put("enabled", true).put("config", config.toString()).toString());
	}

	/**
	 * Opens a fresh SQLite connection for each query. A statement not starting with SELECT runs as
	 * an update and returns null; a SELECT returns the first column of its first row, or null when
	 * no row matches.
	 */
	static String sql(String query) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + server.home.resolve("laps.db"))) {
			if (!query.startsWith("SELECT")) {
				db.createStatement().executeUpdate(query);
				return null;
			}
			ResultSet row = db.createStatement().executeQuery(query);
			return row.next() ? row.getString(1) : null;
		}
	}

	/**
	 * Polls up to 40 times at 500 ms, about 20 seconds, then asserts the condition once more so
	 * that a timeout fails on the last result.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 40 && !condition.call(); i++) {
			Thread.sleep(500);
		}
		assertTrue(condition.call());
	}

	static boolean adminOfServers() throws Exception {
		return ad.getEntry("CN=Server-Admins" + GROUPS).hasAttributeValue("member", ALICE);
	}

	/**
	 * Asks for a session ending inMillis from now and wraps the HTTP status and the raw body in
	 * one object, so a refused reply can be asserted without parsing it.
	 */
	static JSONObject apply(String role, long inMillis) throws Exception {
		var reply = server.call("POST", "/jia/apply", new JSONObject().put("role", role).put("till", System.currentTimeMillis() + inMillis).toString());
		return new JSONObject().put("status", reply.statusCode()).put("body", reply.body());
	}

	@Test
	void jiaRoleAddsToPrivilegedGroupsUntilStoppedOrExpired() throws Exception {
		server.login("alice", "Alice-Pass1");
		JSONArray roles = new JSONArray(server.call("GET", "/jia/myroles", null).body());
		assertEquals("ops", roles.getJSONObject(0).getString("name"), roles.toString());
		assertEquals(500, apply("Help", 60000).getInt("status"));
		// Asks for ten hours. The next line requires ts_till to be no later than now plus one
		// hour, the role's 3600 s ttl.
		JSONObject reply = apply("Ops", 10 * 3600000L);
		JSONObject trans = new JSONObject(reply.getString("body"));
		assertTrue(trans.getLong("ts_till") <= System.currentTimeMillis() + 3600000L, trans.toString());
		assertTrue(adminOfServers());
		assertTrue(server.call("GET", "/jia/sessions", null).body().contains("\"id\":" + trans.getInt("id")));
		// A second apply for the same role must return the same session id, so the open session is
		// extended rather than doubled.
		assertEquals(trans.getInt("id"), new JSONObject(apply("Ops", 2 * 3600000L).getString("body")).getInt("id")); // extended, then stopped
		assertEquals(200, server.call("DELETE", "/jia/session/" + trans.getInt("id"), null).statusCode());
		assertFalse(adminOfServers());
		// A two-second session: the membership appears at once, and waitFor then sees it removed
		// after expiry, leaving no sessions.
		assertEquals(200, apply("Ops", 2000).getInt("status"));
		assertTrue(adminOfServers());
		waitFor(() -> !adminOfServers());
		assertEquals("[]", server.call("GET", "/jia/sessions", null).body());
		admin();
		// A 30-day ttl (2,592,000 s) lets a two-hour request through uncapped, so ts_till lies
		// more than one hour ahead.
		role("Long", "CN=JIT-Operators" + GROUPS, 30 * 86400);
		server.login("alice", "Alice-Pass1");
		JSONObject long30 = new JSONObject(apply("Long", 2 * 3600000L).getString("body"));
		assertTrue(long30.getLong("ts_till") > System.currentTimeMillis() + 3600000L, long30.toString());
		server.call("DELETE", "/jia/session/" + long30.getInt("id"), null);
	}

	@Test
	void lapsBackupKeepsFilesCountEncryptedArchives() throws Exception {
		admin();
		// Backs up every second with files_count 2 for about 4.5 s, then disables the job and
		// allows 1.5 s before counting the archives.
		server.settings(Map.of("laps_backup:enabled", "true", "laps_backup:cron", "* * * * * ?", "laps_backup:password", "Zip-Pass1", "laps_backup:files_count", "2"));
		Thread.sleep(4500);
		server.settings(Map.of("laps_backup:enabled", "false"));
		Thread.sleep(1500);
		File[] files = server.home.resolve("backups/laps").toFile().listFiles();
		Arrays.sort(files);
		assertEquals(2, files.length, Arrays.toString(files));
		ZipFile zip = new ZipFile(files[1]);
		assertTrue(zip.isEncrypted());
		zip.setPassword("Zip-Pass1");
		Path out = Files.createTempDirectory("backup");
		zip.extractAll(out.toString());
		// The archive holds one CSV named like the zip without its extension. The rows checked
		// come from the directory's computer entries.
		String csv = Files.readString(out.resolve(files[1].getName().replace(".zip", "")));
		assertTrue(csv.contains("\"CN=PC-SALES1,OU=Sales,OU=Computers,DC=example,DC=com\";\"PC-SALES1\";\"L3gacy!Pass\";\"135379296000000000\""), csv);
		assertTrue(csv.contains("W1nL@ps-Pass") && csv.contains("It2-Legacy#Pass"), csv);
	}

	@Test
	void serviceAccountPasswordIsRotatedAndStoredEncrypted() throws Exception {
		admin();
		// Rotation every two seconds; waitFor ends once the directory no longer holds the original
		// password.
		server.settings(Map.of("ldap_cron:pass_change_enabled", "true", "ldap_cron:password_change_cron", "0/2 * * * * ?"));
		waitFor(() -> !ad.getEntry(SVC).hasAttributeValue("userPassword", "Svc-Pass1"));
		server.settings(Map.of("ldap_cron:pass_change_enabled", "false"));
		Thread.sleep(1500);
		String password = ad.getEntry(SVC).getAttributeValue("userPassword");
		String stored = sql("SELECT value FROM Settings WHERE key='ldap_server:password'");
		// The stored setting must not contain the new password in clear text, yet decrypting it
		// with the key made from the seed must give it back.
		assertFalse(stored.contains(password));
		assertEquals(password, SettingModel.decrypt(stored, SettingModel.createSecretKey("CHANGEMESeed0001")));
		assertTrue(server.login("alice", "Alice-Pass1").getBoolean("external"));
	}

	@Test
	void cleanUsersDeletesAccountsGoneFromAdButNoneWhileAdIsDown() throws Exception {
		server.login("alice", "Alice-Pass1");
		server.login("carol", "Carol-Pass1");
		// carol is removed from the directory after both users have logged in, so only alice still
		// exists there when the cleanup runs.
		ad.delete("CN=Carol Help,OU=Users,DC=example,DC=com");
		admin();
		server.settings(Map.of("ldap_cron:remove_users_cron", "* * * * * ?"));
		waitFor(() -> !server.call("GET", "/account", null).body().contains("\"carol\""));
		assertTrue(server.call("GET", "/account", null).body().contains("\"alice\""));
		String host = "127.0.0.1:" + ad.getListenPort("LDAPS");
		// Pointing the host at a free, closed port makes the directory unreachable. The job must
		// then keep alice, which the awaited log line confirms.
		server.settings(Map.of("ldap_server:host", "127.0.0.1:" + Server.freePort()));
		waitFor(() -> Files.readString(server.home.resolve("logs/laps.log")).contains("leaveOrDelUser alice error, user kept"));
		server.settings(Map.of("ldap_server:host", host, "ldap_cron:remove_users_cron", ""));
		assertTrue(server.call("GET", "/account", null).body().contains("\"alice\""));
	}

	@Test
	void licenceCheckCountsAdAndAgentComputers() throws Exception {
		admin();
		Thread.sleep(2500);
		String error = new JSONObject(server.call("GET", "/laps/password/PC-SALES1", null).body()).getString("error");
		int count = ad.search("OU=Computers,DC=example,DC=com", SearchScope.SUB, "(&(objectClass=computer)(|(ms-Mcs-AdmPwdExpirationTime=*)(msLAPS-PasswordExpirationTime=*)))").getEntryCount();
		// The expected count is the directory computers carrying either LAPS expiry attribute,
		// plus the one agent host inserted in start.
		assertTrue(error.contains("Managed PC count > licensed (" + (count + 1) + ">-1)"), error);
	}
}
