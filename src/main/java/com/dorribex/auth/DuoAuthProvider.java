/*
 * Turns a login and optional code into one signed Duo auth request and maps the JSON reply to an
 * AUTHSTATUS. auth builds a sorted form body, signs it together with the request date and host,
 * posts it through a client from TlsHelper, and reads stat and response.result. encode supplies
 * the percent-encoding used in both the body and the signed text. The password argument is not
 * sent, and isUserAllowedToLogin refuses every login.
 */
package com.dorribex.auth;

import com.dorribex.tls.TlsHelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Duo Auth API v2 (/auth/v2/auth): the OTP goes as a passcode, an empty OTP asks for a push. Requests are
 * signed with HMAC-SHA512 over the Duo canonical request (date, method, host, path, sorted parameters).
 */
public class DuoAuthProvider implements IAuthProvider {
	static Logger logger = Logger.getLogger(DuoAuthProvider.class.getName());
	static final String PATH = "/auth/v2/auth";

	String hostname;
	String integrationKey;
	/**
	 * Used only as the HMAC key and never sent; only the hex signature leaves the process.
	 */
	String secretKey;
	boolean useProxy;
	boolean doCertCheck;

	public DuoAuthProvider(String hostname, String integrationKey, String secretKey, boolean useProxy, boolean doCertCheck) {
		this.hostname = hostname;
		this.integrationKey = integrationKey;
		this.secretKey = secretKey;
		this.useProxy = useProxy;
		this.doCertCheck = doCertCheck;
	}

	@Override
	public AuthManager.AUTHSTATUS auth(String login, String password, String otp) {
		AuthManager.AUTHSTATUS result = AuthManager.AUTHSTATUS.FAIL;
		try {
			// A TreeMap keeps the keys sorted, so a push body comes out as
			// device=auto&factor=push&username=... and the text that is signed lists the
			// parameters in that same sorted order.
			Map<String, String> params = new TreeMap<>();
			params.put("username", login);
			if (otp == null || otp.isEmpty()) {
				params.put("factor", "push");
				params.put("device", "auto");
			} else {
				params.put("factor", "passcode");
				params.put("passcode", otp);
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) body.append('&');
				body.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
			// One date string feeds both the signed text and the Date header; computing it twice
			// could let the two differ across a second boundary.
			String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
			String canon = date + "\nPOST\n" + hostname.toLowerCase() + "\n" + PATH + "\n" + body;
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
			StringBuilder sig = new StringBuilder();
			// Each byte becomes two lowercase hex digits, so the 64-byte HMAC-SHA512 gives a
			// 128-character signature.
			for (byte b : mac.doFinal(canon.getBytes(StandardCharsets.UTF_8))) sig.append(String.format("%02x", b));
			String authorization = "Basic " + Base64.getEncoder().encodeToString((integrationKey + ":" + sig).getBytes(StandardCharsets.UTF_8));

			Response response = TlsHelper.getTlsClient(doCertCheck, useProxy).target("https://" + hostname + PATH).request()
					.header("Date", date).header("Authorization", authorization)
					.post(Entity.entity(body.toString(), "application/x-www-form-urlencoded"));
			String resp = response.readEntity(String.class);
			logger.debug("Duo response for login " + login + " " + resp);
			JSONObject jResp = new JSONObject(resp);
			if ("OK".equals(jResp.optString("stat"))) {
				String duoResult = jResp.getJSONObject("response").optString("result");
				// Any result other than allow or deny leaves FAIL, as do a non-OK stat and any
				// exception.
				if (duoResult.equals("allow")) result = AuthManager.AUTHSTATUS.SUCCESS;
				else if (duoResult.equals("deny")) result = AuthManager.AUTHSTATUS.WRONG_OTP;
			} else {
				logger.error("Duo error for " + login + ": " + resp);
			}
		} catch (Exception e) {
			logger.error("Duo auth error for " + login, e);
		}
		return result;
	}

	/**
	 * URLEncoder form-encodes, so its output is adjusted: for 'a b*~' it gives 'a+b*%7E', which
	 * the replacements turn into 'a%20b%2A~'.
	 */
	static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	@Override
	public boolean isUserAllowedToLogin(String login) {
		return false;
	}
}
