/*
 * Runs one engine against two in-memory directories from AdStandIn and a DnsStandIn on port 53. It
 * checks computer password reads by session, API token and TOTP, expiry writes, directory search,
 * and how library rule changes apply. start points the LDAP setting at the first directory, turns
 * off the access timeout, enables BitLocker reads, and uploads one group rule and one BitLocker
 * rule. The server is shared, so tests that change settings put them back at the end. Returned
 * passwords end in _UNLICENSED because no licence is installed. j8 runs last because it switches
 * the login to TOTP.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import stubs.AdStandIn;
import stubs.DnsStandIn;

/** Computer passwords from AD (J7-J11) and the library rules behind them (J16), against the AD and DNS stand-ins. No licence: values masked. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LapsTest {
	static final String SALES = "OU=Sales,OU=Computers,DC=example,DC=com", GROUPS = "OU=Groups,DC=example,DC=com";
	/**
	 * ad2 is only used when the expiry test writes to every domain controller.
	 */
	static InMemoryDirectoryServer ad, ad2;
	static DnsStandIn dns;
	static Server server;
	static String host;

	@BeforeAll
	static void start() throws Exception {
		ad = AdStandIn.start(0, 0);
		ad2 = AdStandIn.start(0, 0);
		dns = new DnsStandIn(53, Map.of("127.0.0.1", "pc-sales1.example.com."));
		// Kept so tests can put the single-host LDAP setting back after listing two hosts.
		host = "127.0.0.1:" + ad.getListenPort("LDAPS");
		server = new Server();
		// An access timeout of 0 allows repeated reads of the same computer. The j7 test raises it
		// to 60 to see the read refused.
		admin(Map.of("ldap_server:host", host, "ldap_server:password", "Svc-Pass1", "laps_extra:laps_access_timeout", "0", "laps_extra:get_bitlocker", "true"));
		// Each CSV row is name;group DN;OU DN. The count is the number of rules the server
		// accepted.
		assertEquals(1, upload("groups", "sales;CN=LAPS-Sales," + GROUPS + ";" + SALES).getInt("count"));
		// The "bad;row" line has only two fields and is not counted, so the count stays 1.
		assertEquals(1, upload("bitlockergroups", "help;CN=Helpdesk," + GROUPS + ";OU=Computers,DC=example,DC=com\nbad;row").getInt("count"));
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		ad.shutDown(true);
		ad2.shutDown(true);
		dns.close();
	}

	static void admin(Map<String, String> settings) throws Exception {
		server.login("admin", "admin");
		server.settings(settings);
	}

	static JSONObject upload(String what, String csv) throws Exception {
		// Builds the multipart body by hand with the boundary "b", with the CSV as the content of
		// the part named "file".
		String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rules.csv\"\r\n\r\n" + csv + "\r\n--b--\r\n";
		// Echoes the XSRF-TOKEN cookie value back in the X-XSRF-TOKEN header.
		return new JSONObject(server.http.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + server.port + "/api/file/upload/" + what))
				.header("Content-Type", "multipart/form-data; boundary=b").header("X-XSRF-TOKEN", server.cookie("XSRF-TOKEN")).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/** PUTs a library entry as admin and returns the id it got. */
	static int put(String type, String name, JSONObject config) throws Exception {
		// The new id is read from the last element of the listing, so this assumes the new entry
		// is listed last.
		server.login("admin", "admin");
		server.call("PUT", "/library/" + type, new JSONObject().put("name", name).put("enabled", true).put("config", config).toString());
		JSONArray all = new JSONArray(server.call("GET", "/library/" + type, null).body());
		return all.getJSONObject(all.length() - 1).getInt("id");
	}

	static HttpResponse<String> get(String path) throws Exception {
		return server.call("GET", path, null);
	}

	static String pwd(String pc) throws Exception {
		JSONObject reply = new JSONObject(get("/laps/password/" + pc).body());
		// Falls back to the error text when there is no password, so one string comparison covers
		// both success and refusal.
		return reply.optString("password", reply.optString("error"));
	}

	@Test
	void j7PasswordsByGroupRuleAndManagedByWithBitLockerMaskedWithoutLicence() throws Exception {
		server.login("alice", "Alice-Pass1");
		JSONObject v1 = new JSONObject(get("/laps/password/PC-SALES1").body());
		assertEquals("L3gacy!P_UNLICENSED", v1.getString("password"));
		// The expiry is returned in seconds.
		assertEquals(1893456000L, v1.getLong("expire"));
		assertTrue(v1.getString("error").startsWith("License expires!"));
		JSONObject v2 = new JSONObject(get("/laps/v2/password/pc-sales1").body());
		assertEquals("L3gacy!P_UNLICENSED", v2.getJSONObject("laps").getString("password"));
		assertEquals("[]", v2.getJSONArray("localsecrets").toString());
		assertTrue(v2.getString("error").startsWith("License expires!"));
		// pc-sales2 holds a Windows LAPS password, which is read through the /v1/secret endpoint.
		JSONObject winLaps = new JSONArray(get("/v1/secret/get/pc-sales2").body()).getJSONObject(0);
		assertEquals("winLapsId WindowsLAPS Administrator W1nL@ps-P_UNLICENSED 1893456000", String.join(" ", winLaps.getString("id"), winLaps.getString("type"),
				winLaps.getString("subject"), winLaps.getString("password"), winLaps.get("expire").toString()));
		// These are three ways a read fails: pc-it1 is outside the Sales OU, pc-none is not in the
		// directory, and "pc.sales1" fails the name check, whose error mentions a regex.
		assertEquals("No access rights", pwd("pc-it1"));
		assertEquals("Computer pc-none not found", pwd("pc-none"));
		assertTrue(pwd("pc.sales1").contains("regex"));
		JSONArray secrets = new JSONArray(get("/v1/secret/get/pc-sales1").body());
		assertEquals("lapsId", secrets.getJSONObject(0).getString("id"));
		// The BitLocker rule names the Helpdesk group, not alice's group, so alice gets only the
		// LAPS secret.
		assertEquals(1, secrets.length(), "alice has no BitLocker rule");
		assertTrue(new JSONObject(get("/v1/secret/get/pc-it1").body()).getString("error").startsWith("No access rights"));

		server.login("carol", "Carol-Pass1");
		assertEquals("It1-Legacy#P_UNLICENSED", pwd("pc-it1"));
		assertEquals("It2-Legacy#P_UNLICENSED", pwd("pc-it2"));
		assertEquals("No access rights", pwd("pc-sales1"));
		// carol gets the BitLocker key through the rule covering OU=Computers but no LAPS
		// password, because no group rule gives her Sales.
		secrets = new JSONArray(get("/v1/secret/get/pc-sales1").body());
		assertEquals(1, secrets.length(), "BitLocker rule only, no LAPS rule");
		JSONObject key = secrets.getJSONObject(0);
		assertEquals("BITLOCKER Bitlocker 20240115180000.0Z 111111-222222-333333-444444-555555-666666-777777-888888",
				String.join(" ", key.getString("type"), key.getString("subject"), key.getString("password")));

		// With a 60 s timeout, carol's read of pc-it1 a few seconds earlier makes this next read
		// too fast. The timeout is reset to 0 afterwards.
		admin(Map.of("laps_extra:laps_access_timeout", "60"));
		server.login("carol", "Carol-Pass1");
		assertTrue(pwd("pc-it1").startsWith("Too fast requests"), "carol read a password seconds ago");
		admin(Map.of("laps_extra:laps_access_timeout", "0"));
	}

	@Test
	void j9PasswordByApiTokenOnlyUnderItsOuAndFromItsIp() throws Exception {
		put("apitoken", "tool", new JSONObject().put("apitoken", "Raw-Token-1").put("ou", SALES));
		put("apitoken", "other-ip", new JSONObject().put("apitoken", "Raw-Token-2").put("ou", SALES).put("ip", "10.1.2.3"));
		String stored = get("/library/apitoken").body();
		// The listing holds a tokenHash and never the raw token.
		assertFalse(stored.contains("Raw-Token-1"), stored);
		assertTrue(stored.contains("tokenHash"), stored);
		assertEquals("L3gacy!P_UNLICENSED", new JSONObject(byToken("Raw-Token-1", "/laps/passwordbytoken/pc-sales1", 200)).getString("password"));
		// Both tokens are limited to the Sales OU, so a read of pc-it1 is refused with 403.
		assertTrue(byToken("Raw-Token-1", "/v1/secret/passwordbytoken/pc-it1", 403).contains("No access rights"));
		assertTrue(byToken("Wrong-Token", "/laps/passwordbytoken/pc-sales1", 403).contains("Invalid token"));
		// The right token sent from the wrong address is answered as an invalid token.
		assertTrue(byToken("Raw-Token-2", "/v1/secret/passwordbytoken/pc-sales1", 403).contains("Invalid token"));
		assertTrue(byToken("Raw-Token-1", "/laps/passwordbytoken/pc.sales1", 403).contains("regex") && byToken("Raw-Token-1", "/v1/secret/passwordbytoken/pc.sales1", 403).contains("regex"));
	}

	static String byToken(String token, String path, int status) throws Exception {
		// Clears the login session so only the token cookie authorises the request.
		server.cookies.getCookieStore().removeAll();
		HttpCookie cookie = new HttpCookie("X-Token", token);
		cookie.setPath("/");
		// A version 0 cookie makes the cookie handler send a plain name=value pair, without the
		// RFC 2965 attributes.
		cookie.setVersion(0);
		server.cookies.getCookieStore().add(URI.create("https://127.0.0.1:" + server.port + "/"), cookie);
		HttpResponse<String> reply = get(path);
		// The reply body is used as the failure message.
		assertEquals(status, reply.statusCode(), reply.body());
		return reply.body();
	}

	@Test
	void j10ExpiryWrittenAsFileTimeToOneOrEveryDomainController() throws Exception {
		// A FileTime counts 100 ns ticks since 1601. Adding 11644473600000 ms, the span from 1601
		// to 1970, and multiplying by 10000 converts epoch milliseconds into it. So (1900000000000
		// + 11644473600000) × 10000 = 135444736000000000.
		long expire = 1900000000000L, fileTime = (expire + 11644473600000L) * 10000L;
		String pc1 = "CN=PC-SALES1," + SALES, pc2 = "CN=PC-SALES2," + SALES;
		server.login("alice", "Alice-Pass1");
		assertEquals(200, server.call("POST", "/laps/expire", new JSONObject().put("computer", "pc-sales1").put("expire", expire).toString()).statusCode());
		// The legacy LAPS attribute is set on pc-sales1, and the msLAPS attribute on pc-sales2 by
		// the next call.
		assertEquals(String.valueOf(fileTime), ad.getEntry(pc1).getAttributeValue("ms-Mcs-AdmPwdExpirationTime"));
		server.call("POST", "/v1/secret/expire", new JSONObject().put("id", "winLapsId").put("computer", "pc-sales2").put("expire", expire).toString());
		assertEquals(String.valueOf(fileTime), ad.getEntry(pc2).getAttributeValue("msLAPS-PasswordExpirationTime"));
		// pc-it1 is outside alice's OU, so both expiry endpoints answer 500.
		assertEquals(500, server.call("POST", "/laps/expire", new JSONObject().put("computer", "pc-it1").put("expire", expire).toString()).statusCode());
		assertEquals(500, server.call("POST", "/v1/secret/expire", new JSONObject().put("id", "lapsId").put("computer", "pc-it1").put("expire", expire).toString()).statusCode());

		// Lists two hosts separated by ';' and asks for the expiry to be written to every one of
		// them.
		admin(Map.of("ldap_server:host", host + ";127.0.0.1:" + ad2.getListenPort("LDAPS"), "laps_extra:expire_force_alldc", "true"));
		server.login("alice", "Alice-Pass1");
		server.call("POST", "/v1/secret/expire", new JSONObject().put("id", "lapsId").put("computer", "pc-sales1").put("expire", expire + 1000).toString());
		// 1000 ms more adds 1000 × 10000 = 10,000,000 ticks, and the result must be the same on
		// both directories.
		for (InMemoryDirectoryServer dc : new InMemoryDirectoryServer[] { ad, ad2 })
			assertEquals(String.valueOf(fileTime + 10000000L), dc.getEntry(pc1).getAttributeValue("ms-Mcs-AdmPwdExpirationTime"));
		admin(Map.of("ldap_server:host", host, "laps_extra:expire_force_alldc", "false"));
	}

	@Test
	void j11SearchInTheDirectoryAndMyIpByPtr() throws Exception {
		// Adds 11 computers whose names match "pc-bulk". The search below returns 10 of them, so
		// results are capped at 10.
		for (int i = 0; i < 11; i++)
			ad.add("dn: CN=PC-BULK" + i + ",OU=IT,OU=Computers,DC=example,DC=com", "objectClass: computer", "cn: PC-BULK" + i);
		server.login("alice", "Alice-Pass1");
		assertEquals("[{\"cn\":\"PC-SALES2\"}]", get("/search/computer/pc-sales2").body());
		assertEquals(10, new JSONArray(get("/search/computer/pc-bulk").body()).length());
		assertEquals("CN=LAPS-Sales," + GROUPS, new JSONArray(get("/search/group/laps-s").body()).getJSONObject(0).getString("distinguishedName"));
		assertEquals(SALES, new JSONArray(get("/search/ou/sal").body()).getJSONObject(0).getString("distinguishedName"));
		assertTrue(get("/search/ad_group_or_user/alic").body().contains("CN=Alice Sales,OU=Users"));
		// The two-character term "pc" gives an empty list, while the three-character term "sal"
		// above does find a match.
		assertEquals("[]", get("/search/computer/pc").body());
		// A term containing '*' gives an empty list.
		assertEquals("[]", get("/search/group/laps*").body());
		JSONObject me = new JSONObject(get("/search/myip").body());
		assertEquals("127.0.0.1 pc-sales1", me.getString("ip") + " " + me.getString("pc"));
		assertEquals(500, get("/search/ip/127.0.0.2").statusCode());
	}

	@Test
	void j16LibraryChangesApplyToTheNextPasswordRequest() throws Exception {
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		// RSA with OAEP padding using SHA-256 and MGF1 with SHA-256. The server must decrypt with
		// matching parameters.
		cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		// The plain password is encoded as UTF-16LE before encryption.
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("Enc-Pass-1".getBytes(StandardCharsets.UTF_16LE)));
		// The value is stored as "7: " plus base64, so the server looks for decryption key id 7 in
		// the library.
		ad.add("dn: CN=PC-SALES3," + SALES, "distinguishedName: CN=PC-SALES3," + SALES, "objectClass: computer", "cn: PC-SALES3", "ms-Mcs-AdmPwd: 7: " + encrypted);
		// Stores the PKCS#8 private key as library key id 7. The returned value is the library
		// entry's own id, which is different.
		int key = put("lapsekey", "key7", new JSONObject().put("id", 7).put("password", Base64.getEncoder().encodeToString(rsa.getPrivate().getEncoded())));
		// Reading the key back shows its password masked.
		assertTrue(get("/library/lapsekey/" + key).body().contains("\"password\":\"******\""));
		// Gives the Helpdesk group access to the Sales OU. carol's reads of pc-sales3 below depend
		// on this rule.
		int rule = put("group_ou_mapping", "help-sales", new JSONObject().put("group", "CN=Helpdesk," + GROUPS).put("ou", SALES));
		// A second form field follows the CSV part. The count is still 1, so that extra part is
		// not read as rules.
		assertEquals(1, upload("groups", "sales;CN=LAPS-Sales," + GROUPS + ";" + SALES + "\r\n--b\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\na form field").getInt("count"));

		server.login("carol", "Carol-Pass1");
		// The value is "Enc-Pass-1" decrypted with key 7 and masked for lack of a licence.
		assertEquals("Enc-Pas_UNLICENSED", pwd("pc-sales3"));
		server.login("admin", "admin");
		// Disables the rule, then deletes the key. Updating or toggling the deleted key id then
		// answers 404.
		server.call("POST", "/library/group_ou_mapping/toggle/" + rule, null);
		server.call("DELETE", "/library/lapsekey/" + key, null);
		assertEquals(404, server.call("PUT", "/library/lapsekey", new JSONObject().put("id", key).put("name", "key7").put("config", "{}").toString()).statusCode());
		assertEquals(404, server.call("POST", "/library/lapsekey/toggle/" + key, null).statusCode());
		server.login("carol", "Carol-Pass1");
		assertEquals("No access rights", pwd("pc-sales3"));
		server.login("admin", "admin");
		server.call("POST", "/library/group_ou_mapping/toggle/" + rule, null);
		server.login("carol", "Carol-Pass1");
		// With the rule enabled again but the key gone, the stored base64 ciphertext itself is
		// returned in masked form.
		assertTrue(pwd("pc-sales3").startsWith(encrypted.substring(0, 20)), "no key: the stored value, masked");
		server.login("admin", "admin");
		server.call("DELETE", "/library/group_ou_mapping/" + rule, null);
		server.login("carol", "Carol-Pass1");
		assertEquals("No access rights", pwd("pc-sales3"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void j8PasswordByLoginPasswordAndTotp() throws Exception {
		// With TOTP required, the first password login returns GENERATE_OTP and a step token
		// instead of a session.
		admin(Map.of("auth:extauth_type", "totp", "auth:require_otp_ext", "true"));
		JSONObject first = server.login("alice", "Alice-Pass1");
		assertEquals("GENERATE_OTP", first.getString("status"));
		String secret = new JSONObject(server.call("POST", "/account/totp/generate", new JSONObject().put("token", first.getString("token")).toString()).body()).getString("secret");
		// The generated code is zero-padded to six digits.
		String code = String.format("%06d", new GoogleAuthenticator().getTotpPassword(secret));
		JSONObject login = new JSONObject().put("login", "alice").put("password", "Alice-Pass1").put("otp", code);
		// Sending the secret with confirm_otp binds it to alice, and the reply carries her roles.
		assertEquals("[\"LAPSUSER\"]", new JSONObject(server.call("POST", "/account/auth", login.put("secret", secret).put("confirm_otp", code).toString()).body()).get("roles").toString());
		// put() changes login in place, so the secret and pc fields stay in the request that
		// follows.
		assertEquals("L3gacy!P_UNLICENSED", new JSONObject(server.call("POST", "/laps/passwordbyotp", login.put("pc", "pc-sales1").toString()).body()).getString("password"));
		// Picks a code sure to differ from the current one: 000000, or 111111 if the current code
		// is 000000.
		HttpResponse<String> wrong = server.call("POST", "/laps/passwordbyotp", login.put("otp", code.equals("000000") ? "111111" : "000000").toString());
		assertEquals(403, wrong.statusCode(), wrong.body());
		assertEquals("WRONG_OTP", new JSONObject(wrong.body()).getString("status"));
		// Puts the plain login back for anything run later on the shared server.
		admin(Map.of("auth:extauth_type", "none", "auth:require_otp_ext", "false"));
	}
}
