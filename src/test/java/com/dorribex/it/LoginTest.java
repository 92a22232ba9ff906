/*
 * Tests password logins, the session, own password changes, the forced change and account
 * management on one engine. The engine asks for a captcha after 2 failures, locks out after 4, and
 * uses the captcha alphabet "a", so auth can answer every captcha with "aaaaa". auth clears the
 * cookies first, so each login starts without a session. Each test creates its own account through
 * create, which logs in as admin before adding it.
 */
package com.dorribex.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Logins of portal accounts without OTP (J1), the session (J3), my password (J4), portal accounts (J14). */
class LoginTest {
	static Server server;

	@BeforeAll
	static void start() throws Exception {
		server = new Server();
		server.login("admin", "admin");
		server.settings(Map.of("auth:capcha_count", "2", "auth:lockout_threshold", "4", "auth:capcha_alphabet", "a"));
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** POST /account/auth; with captcha, a CAPTCHA fetched for the login as typed upper-case is solved (its alphabet is "a"). */
	static JSONObject auth(Server server, boolean captcha, String login, String password, String... more) throws Exception {
		server.cookies.getCookieStore().removeAll();
		JSONObject body = new JSONObject().put("login", login).put("password", password);
		if (captcha) {
			// The capcha_uuid from this request ties the answer to the generated captcha.
			JSONObject c = new JSONObject(server.call("GET", "/account/capcha/generate/" + login.toUpperCase(), null).body());
			body.put("capcha", "aaaaa").put("capcha_uuid", c.getString("capcha_uuid"));
		}
		// Extra fields come in name, value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < more.length; i += 2) {
			body.put(more[i], more[i + 1]);
		}
		return new JSONObject(server.call("POST", "/account/auth", body.toString()).body());
	}

	/** Creates an internal account as admin and returns its id. */
	static int create(String login, boolean changePassword) throws Exception {
		// Logs in with a captcha so that earlier failed attempts cannot block the admin login.
		auth(server, true, "admin", "admin");
		// The password is "Pw-" plus the login, which the tests use to log in.
		JSONObject a = new JSONObject().put("login", login).put("password", "Pw-" + login).put("email", login + "@example.com")
				.put("enabled", true).put("external", false).put("change_password", changePassword).put("roles", new JSONArray().put("LAPSUSER"));
		assertEquals(200, server.call("PUT", "/account", a.toString()).statusCode());
		JSONArray all = new JSONArray(server.call("GET", "/account", null).body());
		// Finds the id by a linear search on the login. If the login is not listed, the search
		// fails the test with the whole list.
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("login").equals(login)) {
				return all.getJSONObject(i).getInt("id");
			}
		}
		throw new AssertionError(login + " not listed: " + all);
	}

	@Test
	void accountsAreCreatedUpdatedToggledAndDeleted() throws Exception {
		int id = create("carl", false);
		JSONObject a = new JSONObject(server.call("GET", "/account/" + id, null).body());
		// Roles come back as a JSON string, so they are compared as text.
		assertEquals("[\"LAPSUSER\"]", a.getString("roles"));
		a.put("email", "new@example.com").put("roles", new JSONArray().put("ADMIN"));
		assertEquals(200, server.call("PUT", "/account", a.toString()).statusCode());
		assertEquals("new@example.com", new JSONObject(server.call("GET", "/account/" + id, null).body()).getString("email"));
		auth(server, true, "carl", "Pw-carl");
		// Trying to rename account 1 to root is refused with 500, and the admin login still works
		// afterwards.
		JSONObject admin = new JSONObject(server.call("GET", "/account/1", null).body()).put("login", "root").put("password", "Pw-root");
		assertEquals(500, server.call("PUT", "/account", admin.toString()).statusCode());
		assertEquals("admin", auth(server, true, "admin", "admin").getString("login"));
		// Toggle returns the account with its new enabled flag. Once disabled, carl's login gives
		// NOTALLOWED.
		assertFalse(new JSONObject(server.call("POST", "/account/toggle/" + id, null).body()).getBoolean("enabled"));
		assertEquals("NOTALLOWED", auth(server, true, "carl", "Pw-carl").getString("status"));
		auth(server, true, "admin", "admin");
		assertEquals(200, server.call("DELETE", "/account/" + id, null).statusCode());
		assertFalse(server.call("GET", "/account", null).body().contains("carl"));
	}

	@Test
	void passwordLoginSessionAndOwnPasswordChange() throws Exception {
		create("dana", false);
		assertEquals("WRONG_PASSWORD", auth(server, true, "dana", "bad").getString("status"));
		// Logging in as "Dana" returns the stored login "dana", so login matching ignores case.
		assertEquals("dana", auth(server, true, "Dana", "Pw-dana").getString("login"));
		assertEquals("dana", new JSONObject(server.call("GET", "/account/checkaccess", null).body()).getString("login"));
		assertEquals("ADMIN", new JSONArray(server.call("GET", "/account/roles", null).body()).getJSONObject(0).getString("code"));
		String change = new JSONObject().put("oldpassword", "Pw-dana").put("password", "New-dana").toString();
		assertEquals(200, server.call("POST", "/account/updatepassword", change).statusCode());
		server.call("GET", "/account/logout", null);
		// After logout the session cookie no longer grants access, so the check answers 401.
		assertEquals(401, server.call("GET", "/account/checkaccess", null).statusCode());
		assertEquals("WRONG_PASSWORD", auth(server, true, "dana", "Pw-dana").getString("status"));
		assertEquals("dana", auth(server, true, "dana", "New-dana").getString("login"));
	}

	@Test
	void forcedPasswordChangeGoesThroughTheStepToken() throws Exception {
		create("erin", true);
		JSONObject step = auth(server, true, "erin", "Pw-erin");
		assertEquals("PASSWORD_CHANGE", step.getString("status"));
		// Without a session, the step token from the PASSWORD_CHANGE reply is what authorises the
		// change.
		String change = new JSONObject().put("login", "erin").put("token", step.getString("token")).put("oldpassword", "Pw-erin").put("password", "New-erin").toString();
		assertEquals(200, server.call("POST", "/account/updatepassword", change).statusCode());
		assertEquals("erin", auth(server, true, "erin", "New-erin").getString("login"));
	}

	@Test
	void captchaAfterFailuresThenLockout() throws Exception {
		create("finn", false);
		auth(server, true, "finn", "bad");
		// After one failure, a call without a captcha is refused even with the right password.
		assertEquals("CAPCHA_REQUIRED", auth(server, false, "finn", "bad").getString("status"));
		assertEquals("CAPCHA_REQUIRED", auth(server, false, "finn", "Pw-finn").getString("status"));
		// Sends a wrong captcha text with an unknown uuid.
		assertEquals("WRONG_CAPCHA", auth(server, false, "finn", "Pw-finn", "capcha", "bbbbb", "capcha_uuid", "x").getString("status"));
		assertEquals("finn", auth(server, true, "finn", "Pw-finn").getString("login"));
		// Three more failures plus the fourth bad attempt reach the threshold of 4. After that
		// even the right password gets LOCKOUT_TIMEOUT.
		for (int i = 0; i < 3; i++) {
			auth(server, true, "finn", "bad");
		}
		assertEquals("LOCKOUT_TIMEOUT", auth(server, true, "finn", "bad").getString("status"));
		assertEquals("LOCKOUT_TIMEOUT", auth(server, true, "finn", "Pw-finn").getString("status"));
	}
}
