/*
 * Sends one access request per call to a MultiFactor API and maps the JSON reply to an AUTHSTATUS.
 * The Basic credentials are encoded once in the constructor and reused on every call. auth posts
 * the login with either the code or the push marker, then reads success and model.status.
 */
package com.dorribex.auth;

import com.dorribex.tls.TlsHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * MultiFactor access request API (apiUrl + /access/requests/ra), authenticated with the NAS identifier and
 * its shared secret. The OTP goes as PassCode; in push mode, or without an OTP, the mobile app is asked.
 */
public class MultifactorAuthProvider implements IAuthProvider {
	static Logger logger = Logger.getLogger(MultifactorAuthProvider.class.getName());

	String apiUrl;
	String authorizationHeaderValue;
	boolean isPush;
	boolean useProxy;
	boolean doCertCheck;

	public MultifactorAuthProvider(String apiUrl, String nas, String password, boolean isPush, boolean useProxy, boolean doCertCheck) {
		this.apiUrl = apiUrl;
		// Precomputed because nas and password are not kept; changing them needs a new instance.
		this.authorizationHeaderValue = "Basic " + Base64.getEncoder().encodeToString((nas + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.isPush = isPush;
		this.useProxy = useProxy;
		this.doCertCheck = doCertCheck;
	}

	@Override
	public AuthManager.AUTHSTATUS auth(String login, String password, String otp) {
		AuthManager.AUTHSTATUS result = AuthManager.AUTHSTATUS.FAIL;
		try {
			JSONObject json = new JSONObject();
			json.put("Identity", login);
			// isPush wins over a supplied code, so in push mode a typed code is never sent.
			json.put("PassCode", isPush || otp == null || otp.isEmpty() ? "m" : otp);

			// The path is appended as it is, so an apiUrl ending in '/' gives a double slash.
			Response response = TlsHelper.getTlsClient(doCertCheck, useProxy).target(apiUrl + "/access/requests/ra").request()
					.header("Authorization", authorizationHeaderValue).post(Entity.entity(json.toString(), "application/json"));
			String resp = response.readEntity(String.class);
			logger.debug("Multifactor response for login " + login + " " + resp);
			JSONObject jResp = new JSONObject(resp);
			if (jResp.optBoolean("success")) {
				String status = jResp.getJSONObject("model").optString("status");
				// Only Granted and Denied are mapped; any other status, a false success or an
				// exception gives FAIL.
				if (status.equals("Granted")) result = AuthManager.AUTHSTATUS.SUCCESS;
				else if (status.equals("Denied")) result = AuthManager.AUTHSTATUS.WRONG_OTP;
			} else {
				logger.error("Multifactor error for " + login + ": " + resp);
			}
		} catch (Exception e) {
			logger.error("Multifactor auth error for " + login, e);
		}
		return result;
	}

	@Override
	public boolean isUserAllowedToLogin(String login) {
		return false;
	}
}
