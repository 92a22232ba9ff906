/*
 * Runs OTP logins end to end against one shared program process, a local LDAPS directory, OTP
 * HTTP/HTTPS servers and a RADIUS server on UDP 1812, all fed the same properties. start() points
 * the program's settings at those servers, creates two portal accounts, turns on OTP for internal
 * and external accounts, and enrols admin last. Tests that change settings first log in as admin
 * again with a current code from adminSecret, then set auth:extauth_type themselves. The built-in
 * TOTP paths go through enrol(); the external ones compare codes from ALICE against the provider.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import stubs.AdStandIn;
import stubs.OtpStandIn;
import stubs.RadiusStandIn;

/** Logins with OTP (J1): built-in TOTP, an initial TOTP set by an admin (J14), each external OTP type for an AD user. */
class OtpTest {
	/**
	 * Base32 TOTP secret of the directory user alice; it goes into p as user.alice, so the test
	 * and the OTP servers compute the same codes from it.
	 */
	static final String ALICE = "JBSWY3DPEHPK3PXPJBSWY3DP";
	static Server server;
	static InMemoryDirectoryServer ad;
	static OtpStandIn otp;
	static RadiusStandIn radius;
	static String adminSecret;
	/**
	 * Kept in a static field so the RADIUS server can be started again with the same values after
	 * a test stops it.
	 */
	static Properties p = new Properties();

	@BeforeAll
	static void start() throws Exception {
		ad = AdStandIn.start(0, 0);
		p.putAll(Map.of("user.alice", ALICE, "forti.user", "fa", "forti.key", "fk", "duo.ikey", "DIK", "duo.skey", "dsk", "mf.nas", "mfn", "mf.secret", "mfs",
				"radius.secret", "rs", "password.alice", "Alice-Pass1"));
		// Free HTTP and HTTPS ports for the OTP server; linotp and fortiauth use the HTTP one, duo
		// and multifactor the HTTPS one.
		int http = Server.freePort(), https = Server.freePort();
		otp = OtpStandIn.start(http, https, p);
		radius = RadiusStandIn.start(1812, p);
		server = new Server();
		server.login("admin", "admin");
		// The credentials here repeat the values put into p (fa/fk, DIK/dsk, rs, mfn/mfs), so each
		// provider accepts the program's requests; the settings are split over two Map.of calls
		// because Map.of takes at most ten pairs.
		Map<String, String> s = new HashMap<>(Map.of("ldap_server:host", "127.0.0.1:" + ad.getListenPort("LDAPS"), "ldap_server:password", "Svc-Pass1",
				"linotp:validate_url", "http://127.0.0.1:" + http + "/validate/check", "fortiauth:validate_url", "http://127.0.0.1:" + http + "/api/v1/auth/",
				"fortiauth:user", "fa", "fortiauth:password", "fk", "duo:hostname", "127.0.0.1:" + https, "duo:integration_key", "DIK", "duo:password", "dsk"));
		s.putAll(Map.of("duo:do_cert_check", "false", "radius:password", "rs", "multifactor:apiurl", "https://127.0.0.1:" + https, "multifactor:nas", "mfn",
				"multifactor:password", "mfs", "multifactor:do_cert_check", "false", "auth:capcha_alphabet", "a", "auth:require_otp_ext", "true"));
		// Server.settings sends one POST /setting per key prefix, so this call makes seven
		// requests (ldap_server, linotp, fortiauth, duo, radius, multifactor, auth).
		server.settings(s);
		JSONObject mapping = new JSONObject().put("group", "CN=LAPS-Sales,OU=Groups,DC=example,DC=com").put("ou", "OU=Sales,OU=Computers,DC=example,DC=com");
		server.call("PUT", "/library/group_ou_mapping", new JSONObject().put("name", "sales").put("enabled", true).put("config", mapping.toString()).toString());
		for (String login : new String[] { "gina", "hank" }) {
			// hank gets initial_TOTP 4242, which his first login must send; gina gets an empty
			// one.
			JSONObject a = new JSONObject().put("login", login).put("password", "Pw-" + login).put("email", login + "@example.com").put("enabled", true)
					.put("external", false).put("change_password", false).put("roles", new JSONArray()).put("initial_TOTP", login.equals("hank") ? "4242" : "");
			assertEquals(200, server.call("PUT", "/account", a.toString()).statusCode());
		}
		// Internal OTP is switched on only after the accounts exist. From here admin needs OTP too
		// and, having no secret yet, is enrolled at once, with adminSecret kept for the later
		// admin logins.
		server.settings(Map.of("auth:require_otp_int", "true"));
		adminSecret = enrol("admin", "admin", "1");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		ad.shutDown(true);
		otp.stop();
		radius.stop();
	}

	/**
	 * Current TOTP code plus shift, wrapped to six digits: a code of 999999 with shift 1 gives
	 * (999999+1)%1000000 = 0, formatted "000000". Shift 1 yields a well-formed code that does not
	 * match.
	 */
	static String code(String secret, int shift) {
		return String.format("%06d", (new GoogleAuthenticator().getTotpPassword(secret) + shift) % 1000000);
	}

	static JSONObject auth(String login, String password, String otp) throws Exception {
		return LoginTest.auth(server, true, login, password, "otp", otp);
	}

	/** First login gives GENERATE_OTP and a step token, the token a new secret, a login with it and a code confirms it. */
	static String enrol(String login, String password, String otp) throws Exception {
		JSONObject step = auth(login, password, otp);
		assertEquals("GENERATE_OTP", step.getString("status"), step.toString());
		// The step token from the GENERATE_OTP reply is what lets this request create a secret.
		JSONObject gen = new JSONObject(server.call("POST", "/account/totp/generate", new JSONObject().put("token", step.getString("token")).toString()).body());
		// "iVBOR" is how a Base64-encoded PNG file begins, so the QR code arrives as an image.
		assertTrue(gen.getString("qrcode").startsWith("iVBOR"));
		String secret = gen.getString("secret");
		// The login succeeds only when the first factor, the new secret and a matching code come
		// together; the login field in the reply shows enrolment finished.
		assertEquals(login, LoginTest.auth(server, true, login, password, "otp", otp, "secret", secret, "confirm_otp", code(secret, 0)).getString("login"));
		return secret;
	}

	@Test
	void portalAccountEnrolsBuiltInTotpThenLogsInWithItsCodes() throws Exception {
		String secret = enrol("gina", "Pw-gina", "1");
		assertEquals("gina", auth("gina", "Pw-gina", code(secret, 0)).getString("login"));
		// First failure in a row for gina; the wrong password below is the second.
		assertEquals("WRONG_OTP", auth("gina", "Pw-gina", code(secret, 1)).getString("status"));
		assertEquals("WRONG_PASSWORD", auth("gina", "bad", code(secret, 0)).getString("status"));
		// a wrong password sent with a new secret counts as the third failure in a row
		JSONObject r = LoginTest.auth(server, true, "gina", "bad", "otp", "1", "secret", secret, "confirm_otp", code(secret, 0));
		assertEquals("CAPCHA_REQUIRED WRONG_PASSWORD", r.getString("status") + " " + r.optString("reason"));
	}

	@Test
	void initialTotpFromTheAdminLetsTheAccountEnrol() throws Exception {
		// Without the admin-set code 4242 hank gets WRONG_OTP instead of the GENERATE_OTP step.
		assertEquals("WRONG_OTP", auth("hank", "Pw-hank", "1111").getString("status"));
		String secret = enrol("hank", "Pw-hank", "4242");
		assertEquals("hank", auth("hank", "Pw-hank", code(secret, 0)).getString("login"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "linotp", "fortiauth", "duo", "radius", "multifactor" })
	void adUserLogsInWithTheCodeOfTheExternalProvider(String type) throws Exception {
		// Admin login first, so the settings call below runs in an admin session rather than the
		// one the previous test left.
		auth("admin", "admin", code(adminSecret, 0));
		server.settings(Map.of("auth:extauth_type", type));
		// Counted after the type change, so only sockets opened by the two logins can change the
		// number.
		long sockets = udpSockets();
		assertEquals("alice", auth("alice", "Alice-Pass1", code(ALICE, 0)).getString("login"));
		assertEquals("WRONG_OTP", auth("alice", "Alice-Pass1", code(ALICE, 1)).getString("status"));
		assertEquals(sockets, udpSockets(), "UDP sockets the program keeps open after the logins");
	}

	/** The program's open UDP sockets: its file descriptors whose socket inode /proc/net/udp lists. */
	static long udpSockets() throws Exception {
		// Both IPv4 and IPv6 UDP tables are read, because the program may open either kind of
		// socket.
		String udp = Files.readString(Path.of("/proc/net/udp")) + Files.readString(Path.of("/proc/net/udp6"));
		try (Stream<Path> fds = Files.list(Path.of("/proc/" + server.process.pid() + "/fd"))) {
			// Each fd link reads like "socket:[4711]"; substring(8, length-1) keeps "4711", which
			// counts when the UDP tables hold it between spaces. Links that cannot be read become
			// "" and drop out.
			return fds.map(f -> { try { return Files.readSymbolicLink(f).toString(); } catch (Exception e) { return ""; } })
					.filter(l -> l.startsWith("socket:[") && udp.contains(" " + l.substring(8, l.length() - 1) + " ")).count();
		}
	}

	@Test
	void radiusServerThatDoesNotAnswerFailsTheLoginWithinSeconds() throws Exception {
		auth("admin", "admin", code(adminSecret, 0));
		server.settings(Map.of("auth:extauth_type", "radius"));
		radius.stop();
		// A socket that binds 1812 but never answers takes the stopped server's place, so the
		// program's RADIUS request gets no reply.
		try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1812))) {
			long start = System.currentTimeMillis();
			assertEquals("FAIL", auth("alice", "Alice-Pass1", code(ALICE, 0)).getString("status"));
			// The login must give up on its own within 30 seconds instead of hanging.
			assertTrue(System.currentTimeMillis() - start < 30000);
		} finally {
			// The try-with-resources socket is already closed when finally runs, so port 1812 is
			// free for the restart.
			radius = RadiusStandIn.start(1812, p);
		}
	}

	@Test
	void radiusChallengeResponseSendsThePasswordThenTheCode() throws Exception {
		auth("admin", "admin", code(adminSecret, 0));
		server.settings(Map.of("auth:extauth_type", "radius", "radius:challengeresponse", "true"));
		try {
			assertEquals("alice", auth("alice", "Alice-Pass1", code(ALICE, 0)).getString("login"));
			assertEquals("WRONG_OTP", auth("alice", "Alice-Pass1", code(ALICE, 1)).getString("status"));
		} finally {
			// Challenge-response is switched off again, under an admin session, so later tests on
			// the shared process use the plain RADIUS exchange.
			auth("admin", "admin", code(adminSecret, 0));
			server.settings(Map.of("radius:challengeresponse", "false"));
		}
	}

	@Test
	void fortiAuthSettingsChangeAppliesAtOnce() throws Exception {
		auth("admin", "admin", code(adminSecret, 0));
		server.settings(Map.of("auth:extauth_type", "fortiauth"));
		// With a wrong API password the valid code fails with WRONG_OTP, and after restoring fk
		// the same code succeeds, with no restart in between.
		server.settings(Map.of("fortiauth:password", "wrong"));
		assertEquals("WRONG_OTP", auth("alice", "Alice-Pass1", code(ALICE, 0)).getString("status"));
		auth("admin", "admin", code(adminSecret, 0));
		server.settings(Map.of("fortiauth:password", "fk"));
		assertEquals("alice", auth("alice", "Alice-Pass1", code(ALICE, 0)).getString("login"));
	}

	@Test
	void adUserWithTotpTypeEnrolsAndLogsIn() throws Exception {
		auth("admin", "admin", code(adminSecret, 0));
		// With type totp alice enrols a built-in secret, so codes come from the new secret, not
		// from ALICE.
		server.settings(Map.of("auth:extauth_type", "totp"));
		String secret = enrol("alice", "Alice-Pass1", "1");
		assertEquals("alice", auth("alice", "Alice-Pass1", code(secret, 0)).getString("login"));
		assertEquals("WRONG_OTP", auth("alice", "Alice-Pass1", code(secret, 1)).getString("status"));
	}
}
