/*
 * Unit tests of AuthManager's login sequence, built on hand-made providers and accounts. Their
 * methods append a name to a shared call list, so each test can assert both the returned status
 * and exactly which checks ran, and in which order. The tests call authNonExisting and
 * authExisting directly with fixed login, password, OTP and address arguments.
 */
package com.dorribex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dorribex.auth.AuthManager.AUTHSTATUS;

/** The order of the login checks: allowed, then password, then OTP; the first failure ends the login. */
class AuthManagerTest {
	/**
	 * Shared by every fake made in one test instance. Tests clear it between scenarios so that
	 * each assertion sees only the calls of one login.
	 */
	final List<String> calls = new ArrayList<>();

	/**
	 * A provider that records "name.allowed" for the permission check and "name" for the
	 * credential check, and returns the fixed answers it was given.
	 */
	IAuthProvider provider(String name, boolean allowed, AUTHSTATUS status) {
		return new IAuthProvider() {
			public AUTHSTATUS auth(String login, String password, String otp) {
				calls.add(name);
				return status;
			}

			public boolean isUserAllowedToLogin(String login) {
				calls.add(name + ".allowed");
				return allowed;
			}
		};
	}

	IAccountModel account(boolean external, boolean enabled, AUTHSTATUS passwordStatus) {
		return new IAccountModel() {
			public String getLogin() {
				return "user";
			}

			public Boolean getEnabled() {
				return enabled;
			}

			public Boolean getExternal() {
				return external;
			}

			public Boolean isBuiltInTOTPexists() {
				return false;
			}

			public Boolean getChange_password() {
				return false;
			}

			public AUTHSTATUS checkPassword(String password) {
				calls.add("password");
				return passwordStatus;
			}
		};
	}

	@Test
	void externalLoginStopsAtTheFirstFailingStage() {
		// The LDAP provider refuses the user, so only its permission check is recorded: neither
		// the password nor the OTP is asked for.
		AuthManager manager = new AuthManager(true, true, true, true, provider("ldap", false, AUTHSTATUS.SUCCESS), provider("otp", false, AUTHSTATUS.SUCCESS), null);
		assertEquals(AUTHSTATUS.NOTALLOWED, manager.authNonExisting("user", "p", "1", "ip"));
		assertEquals(List.of("ldap.allowed"), calls);

		calls.clear();
		manager = new AuthManager(true, true, true, true, provider("ldap", true, AUTHSTATUS.WRONG_PASSWORD), provider("otp", false, AUTHSTATUS.SUCCESS), null);
		assertEquals(AUTHSTATUS.WRONG_PASSWORD, manager.authExisting(account(true, true, AUTHSTATUS.SUCCESS), "p", "1", "ip"));
		assertEquals(List.of("ldap.allowed", "ldap"), calls);

		calls.clear();
		manager = new AuthManager(true, true, true, true, provider("ldap", true, AUTHSTATUS.SUCCESS), provider("otp", false, AUTHSTATUS.WRONG_OTP), null);
		assertEquals(AUTHSTATUS.WRONG_OTP, manager.authNonExisting("user", "p", "1", "ip"));
		assertEquals(List.of("ldap.allowed", "ldap", "otp"), calls);
	}

	@Test
	void internalLoginChecksEnabledThenPasswordThenOtp() {
		// The third provider slot is the TOTP one. The call list left empty by the disabled
		// account shows it is refused before its password is checked.
		AuthManager manager = new AuthManager(true, true, false, true, null, null, provider("totp", false, AUTHSTATUS.SUCCESS));
		assertEquals(AUTHSTATUS.NOTALLOWED, manager.authExisting(account(false, false, AUTHSTATUS.SUCCESS), "p", "1", "ip"));
		assertEquals(AUTHSTATUS.PASSWORD_CHANGE, manager.authExisting(account(false, true, AUTHSTATUS.PASSWORD_CHANGE), "p", "1", "ip"));
		assertEquals(List.of("password"), calls);
		assertEquals(AUTHSTATUS.SUCCESS, manager.authExisting(account(false, true, AUTHSTATUS.SUCCESS), "p", "1", "ip"));
		assertEquals(List.of("password", "password", "totp"), calls);
	}

	@Test
	void noPasswordAndNoOtpIsAWrongConfiguration() {
		AuthManager manager = new AuthManager(true, false, false, false, provider("ldap", true, AUTHSTATUS.SUCCESS), null, null);
		assertEquals(AUTHSTATUS.FAIL, manager.authExisting(account(false, true, AUTHSTATUS.SUCCESS), "p", null, "ip"));
		assertEquals(List.of(), calls);
	}
}
