/*
 * After a resource method answers, this filter renews the caller's login cookie so that an active
 * session keeps extending. Only some responses qualify: those with a 200 status, from methods with
 * neither PermitAll nor DenyAll, and not on logout, mobile or remotepc URIs. For these it verifies
 * the X-Token cookie with the public key. If the subject is set and there is no peerType claim, it
 * issues a fresh token for the same subject and roles, bound to the client IP. Cookie lifetime and
 * Secure flag come from AuthFilter statics that WebServer sets before start.
 */
package com.dorribex.web;

import com.dorribex.laps.db.AccountModel;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class ResponseFilter implements ContainerResponseFilter {

	@Context
	HttpServletRequest servletContext;
	@Context
	private ResourceInfo resourceInfo;
	static Logger logger = Logger.getLogger(ResponseFilter.class.getName());

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {

		// GET METHOD
		Method method = resourceInfo.getResourceMethod();
		// No resource method was matched for this request, so there is no method whose annotations
		// can be checked.
		if (method == null) {
			return;
		}
		if (method.isAnnotationPresent(PermitAll.class)) {
			return;
		}
		// Access denied for all
		if (method.isAnnotationPresent(DenyAll.class)) {
			return;
		}

		// The full URI is lowercased before matching, so "/Logout" also matches. Skipping logout
		// stops a renewed cookie from being attached to the logout response.
		if (requestContext.getUriInfo().getRequestUri().toString().toLowerCase().endsWith("/logout")){
			return;
		}
		
		// This is a substring test, so any URI containing "/mobile" anywhere is skipped.
		if (requestContext.getUriInfo().getRequestUri().toString().toLowerCase().contains("/mobile")) {
			return;
		}
		
		if (requestContext.getUriInfo().getRequestUri().toString().toLowerCase().contains("/remotepc")) {
			return;
		}

		
		// Only an exact 200 OK renews the token; 201, 204, redirects and errors leave the cookie
		// unchanged.
		if (!responseContext.getStatusInfo().equals(Response.Status.OK)) {
			return;
		}
		
		// The source IP is read even if no cookie follows, and it is embedded in the renewed
		// token.
		String ip = AuthFilter.getSourceIP(servletContext);
		
		Map<String, Cookie> cookies = requestContext.getCookies();
		// CHECK IF TOKEN COOKIE IS AVAILABLE
		if (cookies.containsKey("X-Token")){
			String token = cookies.get("X-Token").getValue();
			try {
				// An empty cookie value is ignored and produces no renewal.
				if (!token.isEmpty()) {
					// IS A VALID TOKEN
					Claims claims = Jwts.parser().setAllowedClockSkewSeconds(60) .setSigningKey(AuthFilter.getPublicKey()).parseClaimsJws(token).getBody();
					
					if (claims.containsKey("peerType")) {
						// tokens carrying a peerType are not renewed
						return;
					}
					
					String login = claims.getSubject();
					// Roles are copied from the old claims as a raw object, so renewal never
					// changes them.
					Object roles = claims.get("roles");

					if (login != null && !login.isEmpty()) {
						// now re-generate a new token for permit update and attach
						// to the response.
						int tokenExpirationMinutes = AuthFilter.getTokenExpirationMinutes();
						String newToken = AccountModel.generateJWTtoken(AuthFilter.getPrivateKey(), login, roles, ip,
								tokenExpirationMinutes);
						
						// The cookie has path "/" and no domain. Max-age is minutes times 60, so
						// the default 15 gives 900 seconds. It is HttpOnly, and Secure follows
						// IS_SECURE.
						NewCookie authCookie = new NewCookie("X-Token", newToken, "/", null,
								null, AuthFilter.tokenExpirationMinutes * 60, AuthFilter.IS_SECURE, true);


						// add appends a Set-Cookie header and does not replace other headers
						// already on the response.
						responseContext.getHeaders().add("Set-Cookie", authCookie);
					}
				}
			} catch (Exception e) {
				// Any failure, such as an expired token, a bad signature or an error building the
				// new token, is only logged at debug level. The response then goes out without a
				// new cookie.
				logger.debug("InvalidClaimException, this is OK in case of node registration process", e);
			}			
		}
		
		
		

	}

}
