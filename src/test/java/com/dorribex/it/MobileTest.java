/*
 * Plays alice's phone on the mobile app channel. enrol reads the QR image from the server, derives
 * an AES key from it, and registers a device. msg and send then build phone messages and deliver
 * them straight to /mobile/fromdevice in webhook mode, or through the relay in polling mode.
 * Server pushes are read back from the relay's todevice queue. The static fields token, key, iv,
 * salt and pin hold the phone's state; enrol resets them and setPin changes pin, so each test
 * enrols first. Logins are checked against OtpStandIn, and a group mapping lets alice read the
 * Sales computers.
 */
package com.dorribex.it;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.AdStandIn;
import stubs.MobileRelayStandIn;
import stubs.OtpStandIn;

/** The mobile app channel (J2, J6, J12): the test plays alice's phone, through /api/mobile/fromdevice or the relay stand-in. */
class MobileTest {
	static InMemoryDirectoryServer ad;
	static HttpServer relay;
	static OtpStandIn otp;
	static Server server;
	/**
	 * token is the phone's sender id and key comes from the QR. iv and salt are 16 bytes written
	 * as hex. pin "-1" means no PIN has been set yet.
	 */
	static String relayUrl, token, key, iv, salt, pin;
	/**
	 * Decides whether send goes to the server or through the relay.
	 */
	static boolean polling;
	static final JSONObject DEVICE = new JSONObject().put("model", "Pixel 8").put("id", "a1b2c3");

	@BeforeAll
	static void start() throws Exception {
		ad = AdStandIn.start(0, 0);
		// The relay knows one org and its key, and enrol gives the server the same pair.
		relay = MobileRelayStandIn.start(0, Map.of("acme", "acme-key"));
		relayUrl = "http://127.0.0.1:" + relay.getAddress().getPort() + "/";
		Properties users = new Properties();
		users.put("user.alice", OtpTest.ALICE);
		int otpPort = Server.freePort();
		otp = OtpStandIn.start(otpPort, Server.freePort(), users);
		server = new Server();
		server.login("admin", "admin");
		server.settings(Map.of("ldap_server:host", "127.0.0.1:" + ad.getListenPort("LDAPS"), "ldap_server:password", "Svc-Pass1", "laps_extra:laps_access_timeout", "0", "auth:extauth_type", "linotp",
				"linotp:validate_url", "http://127.0.0.1:" + otpPort + "/validate/check"));
		JSONObject mapping = new JSONObject().put("group", "CN=LAPS-Sales,OU=Groups,DC=example,DC=com").put("ou", "OU=Sales,OU=Computers,DC=example,DC=com");
		// Maps the LAPS-Sales group to the Sales OU, so alice can read pc-sales1.
		server.call("PUT", "/library/group_ou_mapping", new JSONObject().put("name", "sales").put("enabled", true).put("config", mapping.toString()).toString());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		relay.stop(0);
		otp.stop();
		ad.shutDown(true);
	}

	@Test
	void phoneEnrolsSetsPinUpdatesTokenAndIsRemoved() throws Exception {
		enrol("webhook");
		JSONObject device = get("/account/mobile/device");
		assertEquals("enrolled", device.getString("status"));
		assertTrue(DEVICE.similar(device.getJSONObject("device")));
		setPin("1234");
		assertEquals("OK", send(msg("check_pin", now(), DEVICE)).getString("status"));
		assertEquals("token updated", send(msg("update_token", now(), DEVICE, "new_token", "fcm-new")).getString("status"));
		// An update from another device id is not applied, so the stored token stays fcm-new.
		send(msg("update_token", now(), new JSONObject(DEVICE.toString()).put("id", "other"), "new_token", "fcm-other"));
		assertEquals("fcm-new", get("/account/mobile/device").getString("fcmToken"));
		server.call("POST", "/account/profile/MOBILE/del", "{}");
		assertEquals("not_enrolled", get("/account/mobile/device").getString("status"));
		server.login("admin", "admin");
		server.settings(Map.of("auth:require_otp_ext", "true"));
		// With OTP required, register_otp can enrol the phone with login, password, OTP code, iv,
		// salt and key alone, without a QR nonce.
		JSONObject byPassword = new JSONObject().put("login", "alice").put("password", "Alice-Pass1").put("otp", OtpTest.code(OtpTest.ALICE, 0)).put("device", DEVICE).put("iv", iv).put("salt", salt).put("cypherkey", key);
		assertEquals("OK", send(new JSONObject().put("type", "register_otp").put("from", token).put("payload", byPassword)).getString("status"));
		server.settings(Map.of("auth:require_otp_ext", "false"));
		server.login("alice", "Alice-Pass1");
		assertEquals("enrolled", get("/account/mobile/device").getString("status"));
	}

	@Test
	void pushLoginIsApprovedOrDeniedOnThePhoneAndRefusedWithoutDevice() throws Exception {
		server.login("admin", "admin");
		// Sets and then clears proxy:uri before turning on mobile:use_proxy. A push login must
		// still work with that flag on and no proxy URI.
		server.settings(Map.of("proxy:uri", "http://127.0.0.1:" + Server.freePort()));
		server.settings(Map.of("proxy:uri", "", "mobile:use_proxy", "true"));
		enrol("webhook");
		assertEquals("true", pushLogin(true).getString("status"));
		assertEquals("alice", get("/account/checkaccess").getString("login"));
		assertEquals("false", pushLogin(false).getString("status"));
		// admin has no enrolled phone, so a push login for admin is refused with 403.
		assertEquals(403, server.call("POST", "/account/pushauth", "{\"login\":\"admin\"}").statusCode());
	}

	@Test
	void appMessagesGiveTheWebDataAndStaleWrongDeviceOrPinAreRefused() throws Exception {
		enrol("webhook");
		setPin("1234");
		JSONObject web = get("/laps/password/pc-sales1"), app = send(msg("laps_password", now(), DEVICE, "pc", "pc-sales1"));
		// The app gets the same password as the web view, encrypted with the session key.
		assertEquals(web.getString("password"), dec(app.getString("password")));
		assertEquals(web.getLong("expire"), app.getLong("expire"));
		JSONArray secrets = send(msg("secrets", now(), DEVICE, "pc", "pc-sales1")).getJSONArray("secrets");
		secrets.getJSONObject(0).put("password", dec(secrets.getJSONObject(0).getString("password")));
		assertTrue(secrets.similar(new JSONArray(server.call("GET", "/v1/secret/get/pc-sales1", null).body())));
		assertEquals("expire", send(msg("laps_expire", now(), DEVICE, "pc", "pc-sales1", "expire", 1900000000000L)).getString("type"));
		// The app sent 1900000000000 ms, and the web view reads 1900000000 s back.
		assertEquals(1900000000L, get("/laps/password/pc-sales1").getLong("expire"));
		assertEquals("OK", send(msg("profile_modify", now(), DEVICE, "operation", "add", "category", "FAVORITES_PC", "value", "pc-sales1")).getString("status"));
		// A login field differing from the X-Auth user is answered with LOGIN_MISMATCH.
		assertEquals("LOGIN_MISMATCH", send(msg("profile_modify", now(), DEVICE, "login", "admin", "operation", "add", "category", "FAVORITES_PC", "value", "pc-x")).getString("status"));
		JSONObject profile = send(msg("profile_get", now(), DEVICE));
		// The status field is dropped so that the rest compares equal to the web profile.
		profile.remove("status");
		assertTrue(get("/account/profile").similar(profile), profile.toString());
		// A timestamp an hour old gives TIME_NOT_SYNCED.
		assertEquals("TIME_NOT_SYNCED", send(msg("check_pin", now() - 3600, DEVICE)).getString("status"));
		assertEquals("WRONG_DEVICE", send(msg("check_pin", now(), new JSONObject(DEVICE.toString()).put("id", "other"))).getString("status"));
		pin = "9999";
		assertEquals("WRONG_PIN", send(msg("check_pin", now(), DEVICE)).getString("status"));
		pin = "-1";
		// The value "-1" is answered with PIN_NOT_SET even though a PIN is set.
		assertEquals("PIN_NOT_SET", send(msg("check_pin", now(), DEVICE)).getString("status"));
	}

	@Test
	void pollingModeEnrolsLogsInAndSetsExpiryThroughTheRelay() throws Exception {
		// In polling mode the enrol answer comes back as a push, with the profile id p1 from the
		// settings.
		JSONObject enrolled = enrol("polling").getJSONObject("payload");
		assertEquals("ok", enrolled.getString("status"));
		assertEquals("p1", enrolled.getString("profile_id"));
		assertEquals("true", pushLogin(true).getString("status"));
		send(msg("laps_expire", now(), DEVICE, "pc", "pc-sales1", "expire", 1900000000000L));
		// The expiry answer also comes back as a push, with a boolean status.
		assertTrue(nextPush().getJSONObject("payload").getBoolean("status"));
		server.call("POST", "/account/profile/MOBILE/del", "{}");
		// After the profile is deleted, the relay refuses the phone's message with 403.
		assertEquals(403, relay("fromdevice", msg("check_pin", now(), DEVICE).put("org", "acme")).statusCode());
		server.login("admin", "admin");
		server.settings(Map.of("mobile:enabled", "false"));
		server.stop();
		server.start();
		// Queues a message on the relay while the restarted server has the mobile channel
		// disabled.
		relay("fromdevice", new JSONObject().put("org", "acme").put("type", "register_otp").put("from", token).put("payload", new JSONObject()));
		Thread.sleep(5000);
		// Five seconds later the relay's fromserver queue still holds the message, so nothing
		// polled it.
		assertEquals(1, new JSONObject(relay("fromserver", new JSONObject().put("from", "acme-key")).body()).getJSONObject("messages").length(), "a disabled mobile channel does not poll");
	}

	/** Sets the mode, enrols a new phone from the QR code and returns the server's answer (in polling mode its push). */
	static JSONObject enrol(String mode) throws Exception {
		server.login("admin", "admin");
		// The published URL is where the phone posts in webhook mode. The profile id comes back in
		// the polling enrol answer.
		server.settings(Map.of("mobile:enabled", "true", "mobile:mode", mode, "mobile:url", relayUrl, "mobile:org", "acme", "mobile:password", "acme-key",
				"mobile:published_url", "https://127.0.0.1:" + server.port + "/api/mobile/fromdevice", "mobile:do_cert_check", "false", "mobile:profile_id", "p1"));
		polling = mode.equals("polling");
		server.login("alice", "Alice-Pass1");
		// Deletes any earlier enrolment so a new QR is issued.
		if (get("/account/mobile/device").getString("status").equals("enrolled")) {
			server.call("POST", "/account/profile/MOBILE/del", "{}");
		}
		byte[] jpg = Base64.getDecoder().decode(get("/account/mobile/enrollMobileDevice").getString("mobileqr"));
		BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(jpg)))));
		// the image is the code alone: read as such, as about 2 in 100 of these JPEG codes are otherwise not found
		JSONObject qr = new JSONObject(new QRCodeReader().decode(bits, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
		// In polling mode the QR points at the relay. Otherwise it points at the published URL
		// with a trailing slash.
		assertEquals(polling ? relayUrl : "https://127.0.0.1:" + server.port + "/api/mobile/fromdevice/", qr.getString("url"));
		token = "fcm-" + UUID.randomUUID();
		key = qr.getString("key");
		// Takes the first 16 bytes of a random UUID's text and writes them as 32 hex characters.
		iv = HexFormat.of().formatHex(UUID.randomUUID().toString().getBytes(), 0, 16);
		salt = HexFormat.of().formatHex(UUID.randomUUID().toString().getBytes(), 0, 16);
		pin = "-1";
		// cryptedSession is iv::salt:: followed by the encrypted login::nonce::token::time.
		String session = iv + "::" + salt + "::" + enc("alice::" + qr.getString("nonce") + "::" + token + "::" + now());
		JSONObject reply = send(new JSONObject().put("type", "register").put("from", token)
				.put("payload", new JSONObject().put("login", "alice").put("cryptedSession", session).put("device", DEVICE)));
		// In polling mode the server's answer arrives only as a push, and the direct reply is
		// empty.
		return polling ? nextPush() : reply;
	}

	static void setPin(String newPin) throws Exception {
		// enc_pin carries the new PIN and the old one as new:old. With no PIN set, the old one is
		// "-1".
		assertEquals("OK", send(msg("set_pin", now(), DEVICE, "enc_pin", enc(newPin + ":" + pin))).getString("status"));
		pin = newPin;
	}

	/** pushauth, the phone's answer to the push, and pushstatus once it is no longer waiting. */
	static JSONObject pushLogin(boolean approve) throws Exception {
		server.cookies.getCookieStore().removeAll();
		server.call("POST", "/account/pushauth", "{\"login\":\"alice\"}");
		JSONObject push = nextPush().getJSONObject("payload");
		assertEquals("auth_confirm", push.getString("type"));
		String session = dec(push.getString("session"));
		send(msg("auth_confirm", now(), DEVICE, "session", enc(session + "::" + now()), "status", approve));
		// Polls pushstatus every 250 ms while it answers "waiting". At i == 40 it returns whatever
		// came back, after about 10 s.
		for (int i = 0;; i++) {
			JSONObject status = new JSONObject(server.call("POST", "/account/pushstatus", new JSONObject().put("login", "alice").put("session", session).toString()).body());
			if (i == 40 || !status.getString("status").equals("waiting")) {
				return status;
			}
			Thread.sleep(250);
		}
	}

	/** A phone message of alice's phone with its X-Auth and the extra payload fields (name, value, ...). */
	static JSONObject msg(String type, long ts, JSONObject device, Object... extra) throws Exception {
		// X-Auth is the login, then "::", then the encrypted text login::device
		// JSON::timestamp::pin. A wrong device, timestamp or pin is what the refusal tests rely
		// on.
		JSONObject payload = new JSONObject().put("login", "alice").put("X-Auth", "alice::" + enc("alice::" + device + "::" + ts + "::" + pin));
		for (int i = 0; i < extra.length; i += 2) {
			payload.put((String) extra[i], extra[i + 1]);
		}
		return new JSONObject().put("type", type).put("from", token).put("payload", payload);
	}

	static JSONObject send(JSONObject message) throws Exception {
		if (polling) {
			// The relay needs an org field to route a copy of the message. It gives no server
			// answer, so an empty object is returned.
			assertEquals(200, relay("fromdevice", new JSONObject(message.toString()).put("org", "acme")).statusCode());
			return new JSONObject();
		}
		return new JSONObject(server.call("POST", "/mobile/fromdevice", message.toString()).body());
	}

	static JSONObject nextPush() throws Exception {
		// Tries 40 times, 250 ms apart, about 10 s, and returns only the first queued message.
		for (int i = 0; i < 40; i++) {
			JSONArray pushes = new JSONObject(relay("todevice", new JSONObject().put("token", token)).body()).getJSONArray("messages");
			if (pushes.length() > 0) {
				return pushes.getJSONObject(0);
			}
			Thread.sleep(250);
		}
		throw new AssertionError("no push for the phone");
	}

	static HttpResponse<String> relay(String op, JSONObject body) throws Exception {
		// The relay is plain HTTP, reached with a new client on each call.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(relayUrl + op)).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static JSONObject get(String path) throws Exception {
		return new JSONObject(server.call("GET", path, null).body());
	}

	static long now() {
		return Instant.now().getEpochSecond();
	}

	static String enc(String text) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF_8)));
	}

	static String dec(String text) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), UTF_8);
	}

	static Cipher cipher(int mode) throws Exception {
		// PBKDF2 with HMAC-SHA1 over the QR key, the hex-decoded salt and 1000 iterations gives a
		// 128-bit AES key. It is used in CBC mode with the hex-decoded iv. The server must derive
		// the same key from these three values to read the phone's messages.
		byte[] aes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(key.toCharArray(), HexFormat.of().parseHex(salt), 1000, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(aes, "AES"), new IvParameterSpec(HexFormat.of().parseHex(iv)));
		return cipher;
	}
}
