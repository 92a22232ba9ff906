/*
 * Decides TOTP logins from a per-login secret looked up through the function given at
 * construction, and offers static helpers to create a secret and render its QR code for
 * enrollment. auth returns GENERATE_OTP for an account that has not enrolled yet; otherwise it
 * verifies the code with checkTOTPbyKey. The password argument is unused.
 */
package com.dorribex.auth;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.function.Function;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;

import net.glxn.qrgen.core.image.ImageType;
import net.glxn.qrgen.javase.QRCode;

import org.apache.log4j.Logger;

/**
 * Checks TOTP codes against the secret stored for the account. An account without a secret, or with the
 * INITIAL_OTP_NEEDED sentinel and the right initial code, gets GENERATE_OTP.
 */
public class TOTPProvider implements IAuthProvider {
	static Logger logger = Logger.getLogger(TOTPProvider.class.getName());

	Function<String, String> secretForLogin;
	Function<String, String> initialTOTPForLogin;

	public TOTPProvider(Function<String, String> secretForLogin, Function<String, String> initialTOTPForLogin) {
		this.secretForLogin = secretForLogin;
		this.initialTOTPForLogin = initialTOTPForLogin;
	}

	@Override
	public AuthManager.AUTHSTATUS auth(String login, String password, String otp) {
		String secret = secretForLogin.apply(login);
		if (secret == null) {
			logger.debug("No TOTP secret for " + login);
			return AuthManager.AUTHSTATUS.GENERATE_OTP;
		}
		// The sentinel is compared with the enum constant's name, so a stored value equal to
		// INITIAL_OTP_NEEDED is never used as a real key. A null initial code always gives
		// WRONG_OTP.
		if (secret.equals(AuthManager.AUTHSTATUS.INITIAL_OTP_NEEDED.toString())) {
			String initial = initialTOTPForLogin.apply(login);
			return initial != null && initial.equals(otp) ? AuthManager.AUTHSTATUS.GENERATE_OTP : AuthManager.AUTHSTATUS.WRONG_OTP;
		}
		return checkTOTPbyKey(secret, otp) ? AuthManager.AUTHSTATUS.SUCCESS : AuthManager.AUTHSTATUS.WRONG_OTP;
	}

	public static boolean checkTOTPbyKey(String secret, String code) {
		try {
			// A null, blank or non-numeric code throws inside the try and becomes false; ' 012345
			// ' is trimmed and parses to 12345.
			return new GoogleAuthenticator().authorize(secret, Integer.parseInt(code.trim()));
		} catch (Exception e) {
			logger.debug("TOTP check failed: " + e.getMessage());
			return false;
		}
	}

	public static GoogleAuthenticatorKey generateSecret(String login) {
		logger.debug("TOTP secret generated for " + login);
		// Each call creates a new random key; login is used only in the log line.
		return new GoogleAuthenticator().createCredentials();
	}

	/**
	 * The otpauth URL as a PNG QR image, Base64-encoded.
	 */
	public static String generateQRcode(String issuer, String login, GoogleAuthenticatorKey key) {
		String url = GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL(issuer, login, key);
		ByteArrayOutputStream bytes = QRCode.from(url).withSize(250, 250).to(ImageType.PNG).stream();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	@Override
	public boolean isUserAllowedToLogin(String login) {
		return false;
	}
}
