/*
 * Checks a one-time code with an HTTP service by posting the login and code as JSON, with a Basic
 * Authorization header built once in the constructor. A 200 status gives SUCCESS, any other status
 * gives WRONG_OTP, and any exception, such as a connection error, leaves the result at FAIL.
 */
package com.dorribex.auth;

import com.dorribex.tls.TlsHelper;

import java.util.Base64;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class FortiAuthProvider implements IAuthProvider {
	static Logger logger = Logger.getLogger(FortiAuthProvider.class.getName());

	String apiURL;
	String authorizationHeaderValue;

	public FortiAuthProvider(String apiURL, String user, String apiKey) {
		this.apiURL = apiURL;

		String usernameAndPassword = user + ":" + apiKey;
		// The header is "user:apiKey" in Base64; for example user "a" and key "b" give "a:b", sent
		// as "Basic YTpi".
		this.authorizationHeaderValue = "Basic " + Base64.getEncoder().encodeToString(usernameAndPassword.getBytes());
	}

	@Override
	public AuthManager.AUTHSTATUS auth(String login, String password, String otp) {
		//we are not checking the password.
		AuthManager.AUTHSTATUS result = AuthManager.AUTHSTATUS.FAIL;
		JSONObject json = new JSONObject();
		Client client = null;
		try {
			json.put("username",login);
			json.put("token_code",otp);

			Response responseEntity = null;
			// The prefix test ignores case, and https URLs go through the TlsHelper client. The
			// client is made for this call and closed at its end.
			if (this.apiURL.toLowerCase().startsWith("https")) {
				responseEntity = (client = TlsHelper.getTlsClient()).target(apiURL).request().header("Authorization", this.authorizationHeaderValue).post(Entity.entity(json.toString(), "application/json"));
			} else {
				responseEntity = (client = ClientBuilder.newClient()).target(apiURL).request().header("Authorization", this.authorizationHeaderValue).post(Entity.entity(json.toString(), "application/json"));
			}

			// The body is read before the status is checked so that the error log below can
			// include it.
			String resp = responseEntity.readEntity(String.class);
			if (responseEntity.getStatus() == 200) {
				result = AuthManager.AUTHSTATUS.SUCCESS;
				logger.debug("Forti response OK for login " + login);
			} else {
				logger.error("Forti response with code " + responseEntity.getStatus() +". Content: " + resp);
				result = AuthManager.AUTHSTATUS.WRONG_OTP;
			}
		} catch (Exception e) {
			logger.error("Forti auth error for " + login, e);
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return result;
	}

	/**
	 * Replaces only the URL; the Authorization header keeps the credentials given to the
	 * constructor.
	 */
	public void init(String url) {
		this.apiURL = url;
	}

	@Override
	public boolean isUserAllowedToLogin(String login) {
		return false;
	}
}
