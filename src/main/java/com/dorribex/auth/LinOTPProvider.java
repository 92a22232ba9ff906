/*
 * Checks a one-time code by posting the login and OTP as a form-encoded body to a validate URL and
 * reading a JSON reply. The password argument is never sent. The outcome rests on the body alone,
 * not on the HTTP status: result.value true gives SUCCESS, false gives WRONG_OTP, and any
 * exception, including a non-JSON body or a missing key, leaves FAIL.
 */
package com.dorribex.auth;

import com.dorribex.tls.TlsHelper;

import java.net.URLEncoder;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class LinOTPProvider implements IAuthProvider {
    static Logger logger = Logger.getLogger(LinOTPProvider.class.getName());

    String validateUrl;

    public LinOTPProvider(final String linOtpValidateUrl) {
        this.validateUrl = linOtpValidateUrl;
    }

    @Override
    public AuthManager.AUTHSTATUS auth(final String login, final String password, final String otp) {
        AuthManager.AUTHSTATUS result = AuthManager.AUTHSTATUS.FAIL;
        Client client = null;
        try {
            // String.valueOf turns a null login or OTP into "null" before encoding, and URLEncoder
            // turns a space into "+", so "a b" is sent as "a+b".
            final String payload = String.format("user=%s&pass=%s",
                    URLEncoder.encode(String.valueOf(login), "UTF-8"),
                    URLEncoder.encode(String.valueOf(otp), "UTF-8"));

            Response responseEntity = null;
            // The client is made for this call and closed at its end.
            if (validateUrl.toLowerCase().startsWith("https")) {
                responseEntity = (client = TlsHelper.getTlsClient()).target(validateUrl).request().post(Entity.entity(payload, "application/x-www-form-urlencoded"));
            } else {
                responseEntity = (client = ClientBuilder.newClient()).target(validateUrl).request().post(Entity.entity(payload, "application/x-www-form-urlencoded"));
            }

            String resp = responseEntity.readEntity(String.class);
            // A body that is not a JSON object throws here and ends in FAIL through the catch.
            JSONObject jResp = new JSONObject(resp);

            logger.debug("LinOTP response for login " + login + " " + resp);

            // Expects a shape like {"result":{"value":true}}; if either key is missing or value is
            // not a boolean, this throws and the result stays FAIL.
            final boolean linOTPresult = jResp.getJSONObject("result").getBoolean("value");
            result = linOTPresult ? AuthManager.AUTHSTATUS.SUCCESS : AuthManager.AUTHSTATUS.WRONG_OTP;
        } catch (Exception e) {
            logger.error("LinOTP auth error for " + login, e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return result;
    }

    /**
     * Changes the URL used by later auth calls.
     */
    public void init(final String url) {
        this.validateUrl = url;
    }

    @Override
    public boolean isUserAllowedToLogin(final String login) {
        return false;
    }
}
