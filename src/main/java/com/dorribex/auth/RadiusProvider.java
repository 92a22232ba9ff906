/*
 * Authenticates a login against a RADIUS server through jradius. The constructor resolves the
 * host, chooses an authenticator type from a name and loads the attribute dictionary; auth then
 * sends an Access-Request with User-Name, an optional NAS-Identifier and either the password or
 * the OTP as User-Password. Access-Accept gives SUCCESS. Access-Challenge leads to a second
 * request carrying the OTP, whose Access-Accept gives SUCCESS. Any other reply gives WRONG_OTP,
 * and any exception leaves FAIL. Each auth call opens and closes its own client.
 */
package com.dorribex.auth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.CHAPAuthenticator;
import net.jradius.client.auth.EAPMD5Authenticator;
import net.jradius.client.auth.EAPMSCHAPv2Authenticator;
import net.jradius.client.auth.EAPTLSAuthenticator;
import net.jradius.client.auth.MSCHAPv2Authenticator;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.client.auth.PEAPAuthenticator;
import net.jradius.client.auth.RadiusAuthenticator;
import net.jradius.dictionary.Attr_NASIdentifier;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.exception.RadiusException;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessChallenge;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.packet.attribute.AttributeList;
import net.jradius.util.RadiusUtils;

import org.apache.log4j.Logger;

public class RadiusProvider implements IAuthProvider {
	static Logger logger = Logger.getLogger(RadiusProvider.class.getName());

	InetAddress host;
	String sharedSecret;

	/**
	 * Serves as a prototype: each request builds a new instance of its class, and this instance is
	 * used directly only for getAuthName in log lines.
	 */
	RadiusAuthenticator authenticator = null;
	/**
	 * When true, the first request carries the static password and the OTP waits for an
	 * Access-Challenge; when false, the OTP goes in the first request.
	 */
	boolean isChallangeResponseMode = false;
	String nasIdentifier = null;

	/**
	 * As the 4-argument form, and sends nasIdentifier as NAS-Identifier when it is not empty.
	 */
	public RadiusProvider(String host, String sharedSecret, String nasIdentifier, String authType, boolean isChallangeResponseMode) {
		this(host, sharedSecret, authType, isChallangeResponseMode);
		this.nasIdentifier = nasIdentifier;
	}

	/**
	 * Changes only the secret and the mode; host, authenticator and NAS identifier keep their
	 * constructor values.
	 */
	public void init(String sharedSecret, boolean isChallangeResponseMode) {
		this.sharedSecret = sharedSecret;
		this.isChallangeResponseMode = isChallangeResponseMode;
	}

	/**
	 * authType is matched case-sensitively against seven names. Any other name leaves
	 * authenticator null, so auth throws at getAuthName and returns FAIL. A null authType throws
	 * NullPointerException out of the constructor, since only UnknownHostException is caught.
	 */
	public RadiusProvider(String host, String sharedSecret, String authType, boolean isChallangeResponseMode) {
		try {
			this.host = InetAddress.getByName(host);

			switch (authType) {
				case "pap":
					authenticator = new PAPAuthenticator();
					break;
				case "chap":
					authenticator = new CHAPAuthenticator();
					break;
				case "mschap":
					authenticator = new MSCHAPv2Authenticator();
					break;
				case "eap-md5":
					authenticator = new EAPMD5Authenticator();
					break;
				case "peap":
					authenticator = new PEAPAuthenticator();
					break;
				case "eap-tls":
					authenticator = new EAPTLSAuthenticator();
					break;
				case "eap-mschap":
					authenticator = new EAPMSCHAPv2Authenticator();
					break;
			}
		} catch (UnknownHostException e) {
			// Reaching here also skips the switch, so host and authenticator both stay null, and
			// later auth calls end in FAIL.
			logger.error("Radius host " + host + " not found", e);
		}

		this.sharedSecret = sharedSecret;
		this.isChallangeResponseMode = isChallangeResponseMode;

		// Registers jradius' standard attribute dictionary, which attribute lookups by name such
		// as "Reply-Message" and "State" depend on.
		AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
	}

	@Override
	public AuthManager.AUTHSTATUS auth(String login, String password, String otp) {
		AuthManager.AUTHSTATUS result = AuthManager.AUTHSTATUS.FAIL;
		RadiusClient rc = null;

		try {
			String replyMessage = "";
			// A new client is created for each call, and its socket is closed at the end of it.
			rc = new RadiusClient(host, sharedSecret, /* authPort */ 1812, /* acctPort */ 1813, /* timeout, seconds */ 3);
			AttributeList attrs = new AttributeList();

			// ------- USERNAME ------
			attrs.add(new Attr_UserName(login));
			// A null or empty identifier omits the NAS-Identifier attribute.
			if (nasIdentifier != null && !nasIdentifier.isEmpty()) {
				attrs.add(new Attr_NASIdentifier(nasIdentifier));
			}

			RadiusRequest request = new AccessRequest(rc, attrs);

			if (isChallangeResponseMode) {
				request.addAttribute(new Attr_UserPassword(password));
			} else {
				request.addAttribute(new Attr_UserPassword(otp));
			}

			logger.debug("Sending radius " + authenticator.getAuthName() + " request for " + login + " challangeResponseMode: " + isChallangeResponseMode);
			// Up to 3 retries. A new authenticator per request: a jradius authenticator keeps the first user and password it sees.
			// Sent as authenticate does, less its loop that answers an Access-Challenge itself, so that the challenge comes back here.
			RadiusAuthenticator requestAuthenticator = authenticator.getClass().getDeclaredConstructor().newInstance();
			requestAuthenticator.setupRequest(rc, request);
			requestAuthenticator.processRequest(request);
			// Any exception thrown here, after the retries, is caught below and leaves FAIL.
			RadiusResponse reply = rc.sendReceive(request, /* retries */ 3);

			// Reply-Message is optional; when absent, replyMessage stays "" and is used only in
			// the log line.
			if (reply.getAttributeValue("Reply-Message") != null) {
				replyMessage = (String) reply.getAttributeValue("Reply-Message");
			}

			logger.debug("Received radius reply: " + reply.toString() + " for " + login + ". reply-message: " + replyMessage);

			// Only Access-Accept counts as success. Access-Reject or any other non-challenge reply
			// falls through to WRONG_OTP.
			boolean isAuthenticated = (reply instanceof AccessAccept);

			if (isAuthenticated) {
				result = AuthManager.AUTHSTATUS.SUCCESS;
				closeSession(login);
			} else {
				if (reply instanceof AccessChallenge) {
					// State is read for logging only; its value is octets, logged in hex.
					String state = RadiusUtils.byteArrayToHexString((byte[]) reply.getAttributeValue("State"));

					logger.debug("Got state " + state + " for challange " + login);

					// The second request carries only User-Name and the OTP; neither the
					// NAS-Identifier nor the State read above is added to it.
					RadiusRequest otpRequest = new AccessRequest(rc);
					otpRequest.addAttribute(new Attr_UserName(login));
					otpRequest.addAttribute(new Attr_UserPassword(otp));

					logger.debug("Sending radius " + authenticator.getAuthName() + " OTP request for " + login + " challangeResponseMode: " + isChallangeResponseMode);
					// Unlike the first request, this one goes through authenticate with a fresh
					// authenticator, so any further challenge is answered inside jradius and not
					// returned here.
					reply = rc.authenticate((AccessRequest) otpRequest, authenticator.getClass().getDeclaredConstructor().newInstance(), /* retries */ 3);

					boolean isOTPAuthenticated = (reply instanceof AccessAccept);

					if (isOTPAuthenticated) {
						result = AuthManager.AUTHSTATUS.SUCCESS;
						closeSession(login);
					} else {
						result = AuthManager.AUTHSTATUS.WRONG_OTP;
					}
				} else {
					result = AuthManager.AUTHSTATUS.WRONG_OTP;
				}
			}
		} catch (Exception e) {
			logger.error("Raduis auth error for login " + login, e);
		} finally {
			if (rc != null) {
				rc.close();
			}
		}
		return result;
	}


	private void closeSession(String login) throws IOException, RadiusException {
	}


	@Override
	public boolean isUserAllowedToLogin(String login) {
		return false;
	}
}
