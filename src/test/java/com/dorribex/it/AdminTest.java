/*
 * Integration tests of the administration API, all sharing one running server started once for the
 * class. Each test logs in as admin and acts through Server.call over HTTPS. It then checks the
 * outcome through the API and also outside it: the SQLite settings table, the JKS keystore opened
 * with the password from engine.conf, UDP syslog datagrams, a local SMTP server, the log file and
 * the process exit code. The helpers at the end wrap the profile, log search, stored-setting,
 * keystore and multipart upload calls.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import stubs.AdStandIn;

/** Administration and operations as an admin runs them: settings, certificates, licence, audit log, system, profile, alerts. */
class AdminTest {
	static Server server;

	@BeforeAll
	static void start() throws Exception {
		server = new Server();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void settingsAreMaskedStoredEncryptedAndAppliedToTheRunningEngine() throws Exception {
		// Clearing the cookies makes the default-settings request anonymous. It must still answer
		// 200 and list no key that contains password.
		server.cookies.getCookieStore().removeAll();
		HttpResponse<String> defaults = server.call("GET", "/setting/default", null);
		assertTrue(defaults.statusCode() == 200 && defaults.body().contains("\"key\":\"auth:") && !defaults.body().matches("(?s).*\"key\":\"[^\"]*password.*"));
		server.login("admin", "admin");
		server.settings(Map.of("email_server:password", "Mail-Pass1"));
		String stored = stored("email_server:password");
		// The stored value must be non-empty and must not contain the clear password.
		assertFalse(stored.isEmpty() || stored.contains("Mail-Pass1"));
		assertTrue(server.call("GET", "/setting/group/email_server", null).body().contains("\"value\":\"******\""));
		assertEquals("******", new JSONObject(server.call("GET", "/setting/email_server:password", null).body()).getString("value"));
		// Posting the mask back must leave the stored value unchanged, so saving a form with the
		// masked field does not overwrite the secret.
		server.settings(Map.of("email_server:password", "******"));
		assertEquals(stored, stored("email_server:password"));

		server.settings(Map.of("token:user_expiration_minutes", "1"));
		// A one-minute token lifetime must show at once as Max-Age=60 on the X-Token cookie, which
		// shows the running engine applied it.
		assertTrue(server.call("GET", "/system/health", null).headers().allValues("set-cookie").stream().anyMatch(c -> c.startsWith("X-Token=") && c.contains("Max-Age=60")));
		server.settings(Map.of("token:user_expiration_minutes", "15"));
		assertEquals(404, server.call("GET", "/setting/no:such", null).statusCode());
		// Before show_stacktrace is switched on below, a malformed body must not reveal the
		// exception class; afterwards the same request does.
		assertFalse(server.call("POST", "/setting", "x").body().contains("JsonSyntaxException"));
		server.call("POST", "/setting", new JSONArray().put(new JSONObject().put("key", "network:show_stacktrace").put("value", "true"))
				.put(new JSONObject().put("key", "token:user_expiration_minutes").put("value", "15")).toString()); // the changed group is the one applied
		assertTrue(server.call("POST", "/setting", "x").body().contains("JsonSyntaxException"));
	}

	@Test
	void certificatesAreRequestedImportedAndDeletedInTheKeystore() throws Exception {
		server.login("admin", "admin");
		HttpResponse<String> csr = server.call("POST", "/certs/csr", "{\"name\":\"host1;host2\"}");
		// Strips the PEM armour lines and decodes the Base64 DER. ISO-8859-1 maps each byte to one
		// char, so the host names can be found as plain text.
		String der = new String(Base64.getMimeDecoder().decode(csr.body().replaceAll("-----[^-]+-----", "")), StandardCharsets.ISO_8859_1);
		assertTrue(der.contains("host1") && der.contains("host2"), csr.body());
		assertTrue(keystore().containsAlias("host1"));
		HttpResponse<String> prefixed = server.call("POST", "/certs/csr", "{\"name\":\"CN=host3\"}");
		assertEquals(200, prefixed.statusCode(), prefixed.body());
		// Reuses the server's own TLS certificate, taken from the handshake, as the certificate to
		// import.
		byte[] cert = csr.sslSession().get().getPeerCertificates()[0].getEncoded();
		assertEquals("{}", upload("cert", "peer.cer", cert).body());
		server.call("PUT", "/certs", "{\"alias\":\"peer\",\"file\":\"peer.cer\"}");
		assertTrue(keystore().isCertificateEntry("peer"));
		assertTrue(server.call("GET", "/certs", null).body().contains("\"id\":\"peer\""));
		// One DELETE takes a comma-separated alias list, and the default jetty entry must survive
		// it.
		server.call("DELETE", "/certs/peer,host1,CN=host3", null);
		KeyStore after = keystore();
		assertFalse(after.containsAlias("peer") || after.containsAlias("host1") || after.containsAlias("CN=host3"));
		assertTrue(after.containsAlias("jetty"));
	}

	@Test
	void licenceThatDoesNotVerifyIsRefusedAndTheOldFileStays() throws Exception {
		server.login("admin", "admin");
		Path licence = Files.writeString(server.home.resolve("conf/license.txt"), "old");
		JSONObject forged = new JSONObject().put("license", new JSONObject().put("org", "Forged").put("expires", "2099-01-01 00:00:00").put("elements", 10))
				.put("signature", Base64.getEncoder().encodeToString(new byte[256]));
		assertEquals(500, upload("license", "license.txt", forged.toString().getBytes()).statusCode());
		assertEquals("old", Files.readString(licence));
		assertEquals("{}", server.call("GET", "/license", null).body());
		// Without a filename the part is not taken as a file, and the server answers "no file".
		assertEquals("no file", upload("license", null, "old".getBytes()).body());
		// Removing the XSRF-TOKEN cookie leaves the request without a matching token, so the CSRF
		// check must refuse it.
		server.cookies.getCookieStore().remove(null, server.cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("XSRF-TOKEN")).findFirst().get());
		assertTrue(upload("license", "license.txt", forged.toString().getBytes()).body().contains("CSRF token invalid"));
	}

	@Test
	void auditEventsAreSearchedExportedSentToSyslogAndExpire() throws Exception {
		// Binds a UDP socket on a random local port to act as the syslog server. The 10 s timeout
		// makes a missing event fail the test instead of hanging it.
		try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			syslog.setSoTimeout(10000);
			server.login("admin", "admin");
			server.settings(Map.of("syslog:server", "127.0.0.1", "syslog:port", "" + syslog.getLocalPort(), "syslog:enabled", "true"));
			long from = System.currentTimeMillis();
			server.login("admin", "Wrong-Pass");
			server.login("admin", "admin");
			server.call("GET", "/laps/password/PC7", null);
			Set<String> events = new HashSet<>();
			// Reads datagrams until all three expected events have been seen. Each line must be
			// CEF, and field 4 of its pipe-separated header is taken as the event name.
			while (!events.containsAll(Set.of("LOGIN_FAIL", "LOGIN_SUCCESS", "PASSWORD_ACCESS_FAIL"))) {
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				syslog.receive(packet);
				String line = new String(packet.getData(), 0, packet.getLength());
				assertTrue(line.startsWith("<46>CEF:0|WebLAPS|Laps|3.1.0|"), line);
				events.add(line.split("\\|")[4]);
			}
			// Two admin audit events since from: the failed login and the successful one.
			assertEquals(2, logs(new JSONObject().put("from", from).put("category", "audit").put("user_src", "admin")).length());
			assertEquals("PASSWORD_ACCESS_FAIL", logs(new JSONObject().put("from", from).put("category", "laps").put("computer", "PC7")).getJSONObject(0).getString("event_type"));
			assertEquals(0, logs(new JSONObject().put("to", from - 1).put("event_type", "LOGIN_FAIL")).length());
			assertEquals(5, new JSONArray(server.call("GET", "/logs/categories", null).body()).length());
			assertTrue(server.call("POST", "/logs/export", new JSONObject().put("from", from).toString()).body().contains("\"audit\";\"LOGIN_SUCCESS\";"));

			server.settings(Map.of("syslog:enabled", "false"));
			server.login("admin", "Wrong-Pass");
			server.login("admin", "admin");
			// Waits up to 5 s for the second failed login to reach the log, so its syslog
			// datagram, if any, would already have been sent.
			for (int i = 0; i < 20 && logs(new JSONObject().put("from", from).put("event_type", "LOGIN_FAIL")).length() < 2; i++) {
				Thread.sleep(250);
			}
			syslog.setSoTimeout(2000);
			// Any datagram still arriving must not be a LOGIN_FAIL. The test passes only when the
			// 2 s receive timeout ends the loop.
			assertThrows(SocketTimeoutException.class, () -> {
				while (true) {
					DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
					syslog.receive(packet);
					assertFalse(new String(packet.getData(), 0, packet.getLength()).contains("LOGIN_FAIL"), "no syslog output once it is switched off");
				}
			});

			// Builds a cron that fires once, five seconds from now (seconds, minutes, hours).
			// Retention of 0 days makes every earlier event eligible for deletion.
			LocalTime at = LocalTime.now().plusSeconds(5);
			server.settings(Map.of("log:delete_older_than_days", "0", "log:cron", at.getSecond() + " " + at.getMinute() + " " + at.getHour() + " * * ?"));
			// Polls up to 15 s for the TASK event the retention job logs; % acts as a wildcard in
			// the message filter.
			for (int i = 0; i < 30 && logs(new JSONObject().put("event_type", "TASK").put("message", "Log retention%")).length() == 0; i++) {
				Thread.sleep(500);
			}
			// All login events up to one second after from must be gone once the job has run.
			assertEquals(0, logs(new JSONObject().put("to", from + 1000).put("event_type", "LOGIN%")).length());
		}
	}

	@Test
	void operatorReadsHealthHostAndLogFilesAndRestartsThroughTheWrapper() throws Exception {
		server.login("admin", "admin");
		assertEquals("running", new JSONObject(server.call("GET", "/system/health", null).body()).getString("status"));
		assertTrue(new JSONObject(server.call("GET", "/system/host", null).body()).has("hostname"));
		assertTrue(new JSONArray(server.call("GET", "/system/log/files", null).body()).toList().contains("laps.log"));
		// The filter's letter case differs from the logged line, so the search is expected to
		// ignore case.
		JSONObject found = new JSONObject(server.call("POST", "/system/log/search", "{\"file\":\"laps.log\",\"filter\":\"core engine init COMPLETED\"}").body());
		assertTrue(found.getInt("count") >= 1 && found.getString("result").contains("Core engine init completed"));
		assertTrue(server.call("GET", "/file/download/log/laps.log", null).body().contains("Core engine init completed"));
		try {
			server.call("GET", "/system/restart", null);
		} catch (IOException e) {
			// the JVM may end before it answers
		}
		// The process must end within 30 s with exit code 3. A new process is then started so that
		// later tests still have a server.
		assertTrue(server.process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(3, server.process.exitValue());
		assertTrue(Files.readString(server.home.resolve("logs/laps.log")).contains("wrapper: restart requested"));
		server.start();
	}

	@Test
	void profileKeepsFavouritesHistoryDescriptionsAndCommandPatterns() throws Exception {
		server.login("admin", "admin");
		profile("FAVORITES_PC/add", "PC1");
		profile("FAVORITES_PC/add", "PC2");
		// After PC1 is added and removed, the favourites keep only PC2. A later set on PC_DESC
		// replaces the earlier description for the same key.
		profile("FAVORITES_PC/del", "PC1");
		profile("HISTORY_PC/add", "PC3");
		profile("PC_DESC/set", "{\"PC1\":\"desk\"}");
		assertEquals("desk", new JSONObject(server.call("GET", "/account/profile", null).body()).getJSONObject("PC_DESC").getString("PC1"));
		profile("PC_DESC/set", "{\"PC1\":\"front desk\"}");
		JSONObject mine = new JSONObject(server.call("GET", "/account/profile", null).body());
		assertEquals("[\"PC2\"]", mine.get("FAVORITES_PC").toString());
		assertEquals("[\"PC3\"]", mine.get("HISTORY_PC").toString());
		assertEquals("front desk", mine.getJSONObject("PC_DESC").getString("PC1"));

		server.call("PUT", "/account/profile/CMD_PATTERN", "{\"name\":\"ping\",\"cmd\":\"ping {pc}\"}");
		// An add on CMD_PATTERN must not create a second pattern, as the length check of 1 shows.
		profile("CMD_PATTERN/add", "ignored");
		JSONArray patterns = new JSONArray(server.call("GET", "/account/profile/CMD_PATTERN", null).body());
		String id = patterns.getJSONObject(0).getString("id");
		assertEquals(1, patterns.length());
		assertEquals("ping {pc}", new JSONObject(server.call("GET", "/account/profile/CMD_PATTERN/" + id, null).body()).getString("cmd"));
		server.call("DELETE", "/account/profile/CMD_PATTERN/" + id, null);
		// With no pattern left, the list endpoint returns an empty body, and deleting the same id
		// again still answers 200.
		assertEquals("", server.call("GET", "/account/profile/CMD_PATTERN", null).body());
		assertEquals(200, server.call("DELETE", "/account/profile/CMD_PATTERN/" + id, null).statusCode());
	}

	@Test
	void unreachableDomainControllerIsMailedOnceToTheAlertAddress() throws Exception {
		// A local SMTP server on a free port receives the alert mail.
		GreenMail smtp = new GreenMail(new ServerSetup(Server.freePort(), "127.0.0.1", "smtp"));
		smtp.start();
		InMemoryDirectoryServer ad = AdStandIn.start(0, 0);
		try {
			server.login("admin", "admin");
			server.settings(Map.of("email_server:port", "" + smtp.getSmtp().getPort(), "alert:to", "ops@example.com", "alert:supression", "3600"));
			String host = "127.0.0.1:" + Server.freePort(), reachable = "127.0.0.1:" + ad.getListenPort("LDAPS");
			// the stand-in answers with a self-signed certificate, which ldap_server:verifySSL false accepts
			server.settings(Map.of("ldap_server:host", reachable + ";" + host, "ldap_server:password", "Svc-Pass1", "ldap_server:verifySSL", "false"));
			// The first host answers and the second is a closed port; only the unreachable one may
			// produce a mail.
			assertTrue(smtp.waitForIncomingEmail(30000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("ops@example.com", mail.getAllRecipients()[0].toString());
			assertTrue(((Multipart) mail.getContent()).getBodyPart(0).getContent().toString().contains("unable to connect to the domain controller " + host));
			// Waits until the log reports the failed connection at least twice, giving any
			// repeated alert its chance. The 3600 s suppression must keep the mail count at one.
			for (int i = 0; i < 60 && Files.readString(server.home.resolve("logs/laps.log")).split("Unable connect to " + host).length < 3; i++) {
				Thread.sleep(500);
			}
			assertEquals(1, smtp.getReceivedMessages().length);
			// The reachable controller must never be logged as unreachable.
			assertFalse(Files.readString(server.home.resolve("logs/laps.log")).contains("Unable connect to " + reachable));
		} finally {
			ad.shutDown(true);
			smtp.stop();
		}
	}

	static void profile(String path, String value) throws Exception {
		assertEquals(200, server.call("POST", "/account/profile/" + path, new JSONObject().put("value", value).toString()).statusCode());
	}

	static JSONArray logs(JSONObject query) throws Exception {
		return new JSONArray(server.call("POST", "/logs/search", query.toString()).body());
	}

	/**
	 * Reads the raw Settings value as stored, or null when the key is absent.
	 */
	static String stored(String key) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + server.home.resolve("laps.db"))) {
			PreparedStatement query = db.prepareStatement("select value from Settings where key = ?");
			query.setString(1, key);
			ResultSet row = query.executeQuery();
			return row.next() ? row.getString(1) : null;
		}
	}

	static KeyStore keystore() throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(server.home.resolve("keystore/keystore.jks").toFile())) {
			store.load(in, new JSONObject(Files.readString(server.home.resolve("conf/engine.conf"))).getString("keystore_pass").toCharArray());
		}
		return store;
	}

	static HttpResponse<String> upload(String what, String name, byte[] content) throws Exception {
		// Hand-built multipart body. The filename attribute is included only when name is
		// non-null, which the "no file" case relies on.
		byte[] head = ("--b0undary\r\nContent-Disposition: form-data; name=\"file\"" + (name == null ? "" : "; filename=\"" + name + "\"") + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes();
		// The X-XSRF-TOKEN header echoes the cookie value, the pair the server's CSRF check
		// compares.
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + server.port + "/api/file/upload/" + what))
				.header("Content-Type", "multipart/form-data; boundary=b0undary").header("X-XSRF-TOKEN", String.valueOf(server.cookie("XSRF-TOKEN")))
				.POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, content, "\r\n--b0undary--\r\n".getBytes()))).build();
		// a connection of its own: the server drops one whose upload it refused unread, and the next call must not reuse it
		return HttpClient.newBuilder().sslContext(server.http.sslContext()).cookieHandler(server.cookies).build().send(request, HttpResponse.BodyHandlers.ofString());
	}
}
