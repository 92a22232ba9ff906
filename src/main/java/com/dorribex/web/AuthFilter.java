/*
 * Authenticates and authorizes each JAX-RS request before it reaches a resource method, and also
 * issues and checks the RS512-signed JWTs it relies on. filter reads the method's annotations and
 * takes the token from the X-Token cookie. It then lets signed peer tokens through by path scope;
 * otherwise it checks a user token bound to the caller ip, a separate CSRF token, and an enabled
 * account before comparing roles. The key pair is static and shared by the filter and every static
 * helper, so both keys must be set before tokens are issued or checked. The getAuthenticated*
 * helpers recover the caller from the same cookie for servlet code.
 */
package com.dorribex.web;

import com.dorribex.core.DBManager;
import com.dorribex.laps.db.AccountModel;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Provider
public class AuthFilter implements ContainerRequestFilter {
	/**
	 * Injected per request by the JAX-RS runtime; filter uses it to find the matched resource
	 * method and class.
	 */
	@Context
	private ResourceInfo resourceInfo;
	@Context
	private UriInfo uriInfo;

	@Context
	HttpServletRequest servletRequest;

	// statics
	public static final String AUTH_COOKIE = "X-Token";
	/**
	 * The header carries its own JWT with audience "csrf", bound to the caller ip like the cookie
	 * token.
	 */
	public static final String CSRF_HEADER = "X-XSRF-TOKEN";

	/**
	 * name() gives the code stored for a role, while toString and getValue give the display label.
	 */
	public static enum ROLE {ADMIN("Administrator"), LAPSUSER("LAPS access"), USERMANAGEMENT("Users management"), JIAUSER("Just in time administration");

		private final String role;

		private ROLE(String role) {
			this.role = role;
		}

		public String getValue() {
			return this.role;
		}

		public String toString() {
			return this.role;
		}

	}

	public static boolean IS_SECURE = true;
	public static String REAL_IP_HEADER = "";
	public static int tokenExpirationMinutes = 15;

	// local
	private static Logger logger = Logger.getLogger(AuthFilter.class.getName());
	/**
	 * Static, so one key pair serves all filter instances: the public key verifies every token and
	 * the private key signs engine and agent tokens.
	 */
	private static PublicKey publicKey = null;
	private static PrivateKey privateKey = null;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		String ip = AuthFilter.getSourceIP(servletRequest);
		Method method = resourceInfo.getResourceMethod();
		String className = resourceInfo.getResourceClass().getSimpleName();

		if (method.isAnnotationPresent(PermitAll.class)) {
			return;
		}

		// Checked before DenyAll, so preflight requests pass without a cookie even for denied
		// methods.
		if (requestContext.getMethod().equals("OPTIONS")) {
			return;
		}

		if (method.isAnnotationPresent(DenyAll.class)) {
			requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity("{\"reason\":\"access denied\"}").build());
			return;
		}

		MultivaluedMap<String, String> headers = requestContext.getHeaders();
		Map<String, Cookie> cookies = requestContext.getCookies();
		String token = null;
		// The token is read only from the cookie; without it the request ends with 401 before any
		// parsing.
		if (cookies.containsKey(AUTH_COOKIE)) {
			token = cookies.get(AUTH_COOKIE).getValue();
		} else {
			try {
				requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).location(new java.net.URI("/web/")).entity("{\"error\":\"Auth header not present\"}").build());
			} catch (URISyntaxException e) {
			}
			return;
		}

		try {
			final RolesAllowed rolesAnnotation = method.getAnnotation(RolesAllowed.class);
			Set<String> rolesSet = null;
			if (rolesAnnotation != null) {
				rolesSet = new HashSet<String>(Arrays.asList(rolesAnnotation.value()));
			}

			// A peer token whose peerType is listed in RolesAllowed and whose scope covers the
			// path returns here, skipping the ip, CSRF and account checks.
			if ((rolesSet != null) && (isPeerAllowed(token, rolesSet))) {
				logger.debug("Peer allowed to call method " + className + "." + method.getName() + " from " + ip);
				return;
			}
			String accessMode = "general";
			if (method.isAnnotationPresent(LAPSextra.class) && method.getAnnotation(LAPSextra.class).allowMobile()) {
				accessMode = "mobile";
			}

			if (!isTokenValid(token, accessMode, ip)) {
				try {
					logger.error("Token from " + ip + " is invalid. " + className + "." + method.getName());
					requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).location(new java.net.URI("/web/")).entity("{\"reason\":\"Token invalid\"}").build());
				} catch (URISyntaxException e) {
				}
				return;
			}

			// The CSRF check runs unless the method carries LAPSextra with noCSRFCheck set to
			// true.
			if (!method.isAnnotationPresent(LAPSextra.class) || ((method.isAnnotationPresent(LAPSextra.class)) && !(method.getAnnotation(LAPSextra.class).noCSRFCheck()))) {
				boolean csrfPass = false;
				List<String> csrfHeaders = headers.get(CSRF_HEADER);
				if (csrfHeaders != null && !csrfHeaders.isEmpty()) {
					String csrfToken = csrfHeaders.get(0);
					// Spaces are stripped before validation, so a header such as "a b" is checked
					// as "ab".
					csrfToken = csrfToken.replace(" ", "");
					if (isTokenValid(csrfToken, "csrf", ip)) {
						csrfPass = true;
					}
				}
				if (!csrfPass) {
					try {
						logger.error("CSRF check not passed "+className + "." + method.getName());
						requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).location(new java.net.URI("/web/")).entity("{\"error\":\"CSRF token invalid\"}").build());
					} catch (URISyntaxException e) {
					}
					return;
				}
			}
			// Parses the token again with audience "general"; if parsing throws, the outer catch
			// answers 404.
			AccountModel accountModel = getUserModelByToken(token);

			if (accountModel.id == null) {
				logger.error("Invalid token recieved from " + ip + ", no accounts found");
				try {
					requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).location(new java.net.URI("/web/")).entity("{\"reason\":\"User not found for this token\"}").build());
				} catch (URISyntaxException e) {}
				return;
			}

			if (!accountModel.getEnabled()) {
				logger.debug("User " + accountModel.login + " is disabled");
				try {
					requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).location(new java.net.URI("/web/")).entity("{\"reason\":\"User is disabled\"}").build());
				} catch (URISyntaxException e) {}
				return;
			}
			logger.trace("Auth token for user " + accountModel.login + " recieved");
			// A method with no RolesAllowed passes once the account is found and enabled, with no
			// security context set.
			if (!method.isAnnotationPresent(RolesAllowed.class)) {
				return;
			}
			String scheme = uriInfo.getRequestUri().getScheme();
			// rolesSet is non-null here, since RolesAllowed was present when it was built.
			if (isUserAllowed(accountModel, rolesSet)) {
				requestContext.setSecurityContext(new MySecurityContext(accountModel, scheme));
			} else {
				requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).entity("{\"reason\":\"User not allowed to call this method\"}").build());
			}
		} catch (Exception e) {
			try {
				requestContext.abortWith(Response.status(Response.Status.NOT_FOUND).location(new java.net.URI("/web/")).entity("Unknown error").build());
				logger.error("Invalid token from " + ip, e);
			} catch (URISyntaxException e1) {}
		}
	}

	/**
	 * Returns true only when the token parses with the given audience, a valid signature and 60
	 * seconds of clock skew. For every audience but "agent", the token's ip claim must also equal
	 * the caller ip. A null or empty token, or any parse failure, is logged and gives false.
	 */
	public static boolean isTokenValid(String token, String audience, String ip) {
		boolean result = false;
		switch (audience) {
		case "agent":
		case "general":
		case "csrf":
			break;
		case "mobile":
		default:
			// mobile and unknown audiences are never accepted
			return result;
		}
		try {
			if ((token != null) && (!token.isEmpty())) {
				if (audience.equals("agent")) {
					// agent tokens are not bound to the caller ip
					Jwts.parser().requireAudience(audience).setAllowedClockSkewSeconds(60).setSigningKey(getPublicKey()).parseClaimsJws(token);
				} else {
					Jwts.parser().require("ip", ip).requireAudience(audience).setAllowedClockSkewSeconds(60).setSigningKey(getPublicKey()).parseClaimsJws(token);
				}
				result = true;
			} else {
				result = false;
				logger.error("JWT Token is null or empty: aud: " + audience + " ip: " + ip);
			}
		} catch (Exception ice) {
			result = false;
			logger.error("JWT Token not valid (" + audience + ") ip: " + ip, ice);
		}
		return result;
	}

	/**
	 * Checks signature and "general" audience but not ip, and throws on an invalid token, so
	 * callers validate first. The account is looked up by the token subject used as login.
	 */
	public static AccountModel getUserModelByToken(String token) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException, ClassNotFoundException, SQLException, IOException {
		String name;

		Jws<Claims> claims = Jwts.parser().requireAudience("general").setAllowedClockSkewSeconds(60).setSigningKey(getPublicKey()).parseClaimsJws(token);
		name = claims.getBody().getSubject();
		return (AccountModel) DBManager.findOne(AccountModel.class, "login", name);
	}

	/**
	 * A disabled account is refused outright. The pseudo-role AUTHED admits any enabled account;
	 * otherwise one shared role between the account and the annotation suffices.
	 */
	private boolean isUserAllowed(AccountModel accountModel, Set<String> rolesSet) {
		boolean isAllowed = false;
		if (!accountModel.enabled) {
			return isAllowed;
		}

		ArrayList<String> userRoles = accountModel.getRolesArray();

		if (rolesSet.contains("AUTHED")) {
			isAllowed = true;
		}
		for (String role : userRoles) {
			if (rolesSet.contains(role)) {
				isAllowed = true;
				break;
			}
		}
		return isAllowed;
	}

	/**
	 * Parses with no audience or ip requirement; a token without peerType returns false, and an
	 * invalid one throws to the caller. Example: an ENGINE token with scope ["/api/cluster"] on
	 * path "/api/cluster/state" matches by prefix, if ENGINE is in rolesSet.
	 */
	private boolean isPeerAllowed(String token, Set<String> rolesSet) {
		boolean isAllowed = false;
		Claims claims = Jwts.parser().setAllowedClockSkewSeconds(60).setSigningKey(getPublicKey()).parseClaimsJws(token).getBody();
		if (claims.containsKey("peerType")) {
			String peerType = (String) claims.get("peerType");
			if (rolesSet.contains(peerType)) {
				// The full request path is compared, so scopes must start from the root, as the
				// generators below do.
				String path = uriInfo.getRequestUri().getPath();
				String scope = (String) claims.get("scope");
				try {
					JSONArray scopes = new JSONArray(scope);
					for (int i = 0; i < scopes.length(); i++) {
						String s = scopes.getString(i);
						if (path.startsWith(s)) {
							isAllowed = true;
							break;
						}
					}
				} catch (JSONException e) {
					logger.error("isPeerAllowed error " + path, e);
				}
			}
		}
		return isAllowed;
	}

	public static String getAuthToken(ContainerRequestContext requestContext) {
		String token = null;
		Map<String, Cookie> cookies = requestContext.getCookies();
		if (cookies.containsKey(AUTH_COOKIE)) {
			token = cookies.get(AUTH_COOKIE).getValue();
		}
		return token;
	}

	/**
	 * Walks every cookie, so if X-Token appears twice the last one wins; no cookies gives null.
	 */
	public static String getAuthToken(HttpServletRequest servletRequest) {
		String token = null;
		javax.servlet.http.Cookie[] cookies = servletRequest.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				javax.servlet.http.Cookie cookie = cookies[i];
				if (cookie.getName().equals(AUTH_COOKIE)) {
					token = cookie.getValue();
				}
			}
		} else {
			return token;
		}
		return token;
	}

	public static String getSourceIP(HttpServletRequest servletRequest) {
		return servletRequest.getRemoteAddr();
	}

	/**
	 * Each role becomes an object such as {"code":"ADMIN","name":"Administrator"}, in declaration
	 * order.
	 */
	public static JSONArray getAllRoles() throws JSONException {
		JSONArray result = new JSONArray();
		ROLE[] values = ROLE.values();
		for (int i = 0; i < values.length; i++) {
			JSONObject json = new JSONObject();
			json.put("code", values[i].name());
			json.put("name", values[i].toString());
			result.put(json);
		}
		return result;
	}

	public static PublicKey getPublicKey() {
		return publicKey;
	}

	public static void setPublicKey(PublicKey publicKey) {
		AuthFilter.publicKey = publicKey;
	}

	public static PrivateKey getPrivateKey() {
		return privateKey;
	}

	public static void setPrivateKey(PrivateKey privateKey) {
		AuthFilter.privateKey = privateKey;
	}

	/**
	 * Expires after 1000*60*5 = 300000 ms, five minutes. The token has no subject, audience or ip
	 * claim, so only isPeerAllowed accepts it.
	 */
	public static String generateTokenForEngine() {
		JSONArray scopes = new JSONArray(Arrays.asList("/api/cluster"));
		return Jwts.builder().claim("peerType", "ENGINE").claim("scope", scopes.toString()).setIssuedAt(new Date(System.currentTimeMillis())).setExpiration(new Date(System.currentTimeMillis() + 1000 * 60 * 5))
				.signWith(SignatureAlgorithm.RS512, getPrivateKey()).compact();
	}

	/**
	 * The 1000L literal keeps the sum in long: for validDays 30 it reaches 2592000000 ms, which
	 * exceeds the int maximum of 2147483647.
	 */
	public static String generateTokenForPCAgent(String uuid, int validDays) {
		JSONArray scopes = new JSONArray(Arrays.asList("/api/v1/remotepc/"));
		return Jwts.builder().setSubject(uuid).claim("peerType", "PCAGENT").claim("scope", scopes.toString()).setIssuedAt(new Date(System.currentTimeMillis()))
				.setExpiration(new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * validDays)).signWith(SignatureAlgorithm.RS512, getPrivateKey()).compact();
	}

	/**
	 * Requires peerType PCAGENT but neither audience nor ip; returns the subject uuid, or null
	 * after logging any failure, including a missing cookie.
	 */
	public static String getAuthenticatedPCUUID(HttpServletRequest servletRequest) {
		String result = null;
		String ipsrc = AuthFilter.getSourceIP(servletRequest);
		try {
			String token = AuthFilter.getAuthToken(servletRequest);
			Jws<Claims> claims = Jwts.parser().require("peerType", "PCAGENT").setAllowedClockSkewSeconds(60).setSigningKey(getPublicKey()).parseClaimsJws(token);
			result = claims.getBody().getSubject();
		} catch (Exception e) {
			logger.error("getAuthenticatedPCUUID  error from " + ipsrc, e);
		}
		return result;
	}

	/**
	 * Returns a login only for a token valid for the caller ip whose account exists and is
	 * enabled; every other case gives null.
	 */
	public static String getAuthenticatedLogin(HttpServletRequest servletRequest) {
		String result = null;
		String ip = AuthFilter.getSourceIP(servletRequest);
		try {
			String token = AuthFilter.getAuthToken(servletRequest);
			if ((token != null) && (isTokenValid(token, "general", ip))) {
				AccountModel model = getUserModelByToken(token);
				if (model != null) {
					if (model.getEnabled()) {
						result = model.getLogin();
					}
				} else {
					// Parsed again only to name the subject in the log message.
					Jws<Claims> claims = Jwts.parser().requireAudience("general").setAllowedClockSkewSeconds(60).setSigningKey(getPublicKey()).parseClaimsJws(token);
					String tokenLogin = claims.getBody().getSubject();
					logger.error("Unable to find model for login" + tokenLogin);
				}
			}
		} catch (Exception e) {
			logger.error("getAuthenticatedLogin", e);
		}
		return result;
	}

	/**
	 * Unlike getAuthenticatedLogin, this returns the account without checking whether it is
	 * enabled.
	 */
	public static AccountModel getAuthenticatedModel(HttpServletRequest servletRequest) {
		String ip = AuthFilter.getSourceIP(servletRequest);
		AccountModel model = null;
		try {
			String token = AuthFilter.getAuthToken(servletRequest);
			if ((token != null) && (!token.isEmpty()) && (isTokenValid(token, "general", ip))) {
				model = getUserModelByToken(token);
			}
		} catch (Exception e) {
			logger.error("getAuthenticatedLogin", e);
		}
		return model;
	}

	public static int getTokenExpirationMinutes() {
		return tokenExpirationMinutes;
	}

}
