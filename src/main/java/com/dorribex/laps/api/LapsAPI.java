/*
 * Serves LAPS password lookups under /laps in three ways: for a signed-in ADMIN or LAPSUSER (v1
 * returns the LDAP result, v2 merges LDAP with locally stored secrets), for anyone who sends
 * login, password and OTP in one POST, and for a holder of an API token bound to an OU. A further
 * call sets a computer's password expiry. Both session lookups share one per-login throttle
 * timestamp kept through ClusterManager, while the OTP call keeps its own failure counters in the
 * two static maps. Each lookup checks the computer name against [a-zA-Z0-9_-]+ before querying,
 * and records success or failure through LogModel.
 */
package com.dorribex.laps.api;

import com.dorribex.auth.AuthManager.AUTHSTATUS;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.APITokenManager;
import com.dorribex.laps.core.ClusterManager;
import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.core.computers.ComputersManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.LogModel.EVENT_TYPE;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.CacheControl;
import com.google.common.cache.CacheBuilder;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("/laps")
@Singleton
public class LapsAPI {

	 /**
	  * The current request, as injected by the JAX-RS runtime; AuthFilter reads the source IP, the
	  * authenticated account and the API token from it in the methods below.
	  */
	 @Context	HttpServletRequest servletContext;
	 @Context	SecurityContext securityContext;
	 @Context	ContainerRequestContext containerContext;

	 /**
	  * Failed /passwordbyotp attempts, keyed by lowercased login and by source IP. A successful
	  * login clears both entries, and an entry expires 30 minutes after its last write, as the
	  * login fail counters in the cluster cache do. Once either count reaches auth:capcha_count,
	  * the call is refused with CAPCHA_REQUIRED before any credential check. Writes lock on each map.
	  */
	 private static ConcurrentMap<String, Integer> failCountPerLogin = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).<String, Integer>build().asMap();
	 private static ConcurrentMap<String, Integer> failCountPerIP = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES).<String, Integer>build().asMap();


	 static Logger logger = Logger.getLogger(LapsAPI.class.getName());
	 static String safeRegex = "[a-zA-Z0-9_\\\\@\\.-]+";
	/**
	 * Get computer card
	 */
    @RolesAllowed({"ADMIN","LAPSUSER"})
	@Path("/password/{pc}")
	@GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces({ MediaType.APPLICATION_JSON })
	/** Get password ver 1 - single value */
	public Response getPassword(@PathParam("pc") String pc) throws Exception {
		String source_ip =  AuthFilter.getSourceIP(servletContext);
	    AccountModel accountModel = AuthFilter.getAuthenticatedModel(servletContext);
		// The name is trimmed and lowercased before the pattern check, so ' PC-01 ' becomes
		// 'pc-01' and passes, while 'pc01.corp' fails on the dot and is logged as
		// PASSWORD_ACCESS_FAIL without any LDAP query.
		String searchPC = pc.trim().toLowerCase();
		String login = accountModel.getLogin();
		// This is the minimum gap in seconds between two accepted lookups by the same login.
		// getPasswordv2 reads and writes the same laps_pwd_access key, so calls to either endpoint
		// count against both.
		Integer timeout = SettingModel.getInt("laps_extra:laps_access_timeout");
		JSONObject result = null;
		if (searchPC.trim().matches("[a-zA-Z0-9_-]+"))  {
			long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
			// This is the epoch second of the login's last accepted lookup. Example with timeout
			// 30: previous 100 and now 110 give diff 10, so the call is refused with 'please wait
			// 20 sec' and the stored time stays 100. At now 130 the diff equals 30, so the call
			// passes and 130 is stored.
			Long pre = ClusterManager.getLong("laps_pwd_access:"+login);
			if (pre != null) {
				long diff = now-pre;
				if (diff<timeout) {
					logger.error("Laps password access to fast login: " + login + " pc: "+searchPC +
							" current time:"+now+" previous:"+pre +" timeout:" +timeout
							);
					return Response.serverError().entity("{\"error\":\"Too fast requests, please wait "+String.valueOf( timeout-diff)+ " sec\"}").build();
				} else {
					ClusterManager.putToCache("laps_pwd_access:"+login, String.valueOf(now),false);
				}
			}  else {
				ClusterManager.putToCache("laps_pwd_access:"+login, String.valueOf(now),false);
			}
			result = new JSONObject();
			// Only the presence of an 'error' key in LdapManager's object decides failure, and in
			// that case the object itself becomes the 500 body.
			result = LdapManager.getCompInfo(searchPC.trim(),  accountModel);
			if (result.has("error")) {
				LogModel.register(EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, login, "", searchPC, result.getString("error"));
				return Response.serverError().entity(result.toString()).build();
			} else {
				LogModel.register(EVENT_TYPE.PASSWORD_ACCESS, source_ip, login, "", searchPC, "");
				// With an invalid license the lookup still answers 200 after PASSWORD_ACCESS is
				// logged, but the body gains an 'error' key holding the license error.
				if (!CoreEngine.getLicenseManager().isLicenseValid()) {
					result.put("error", CoreEngine.getLicenseManager().getLicenseError());
					logger.error("License invalid! Returning masked value for PC " +  searchPC);
				}
				return Response.ok(result.toString()).build();
			}
		} else {
			logger.error("PC not pass regex " + searchPC);
			LogModel.register(EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, accountModel.login, "", searchPC,"PC not mathced regex [a-zA-Z0-9_-]+");
			return Response.serverError().entity("{\"error\":\"PC not passed regex [a-zA-Z0-9_-]+, please check computer name\"}").build();
		}
	}

	/** Get password ver 2 - JSON response */
	@RolesAllowed({"ADMIN","LAPSUSER"})
	@Path("/v2/password/{pc}")
	@GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces({ MediaType.APPLICATION_JSON })
	public Response getPasswordv2(@PathParam("pc") String pc) throws Exception {
		String source_ip =  AuthFilter.getSourceIP(servletContext);
	    AccountModel accountModel = AuthFilter.getAuthenticatedModel(servletContext);
		String searchPC = pc.trim().toLowerCase();
		String login = accountModel.getLogin();
		Integer timeout = SettingModel.getInt("laps_extra:laps_access_timeout");
		// The same name check and throttle as getPassword apply here, so a refused or malformed
		// call reaches neither LDAP nor the local secrets.
		if (searchPC.trim().matches("[a-zA-Z0-9_-]+"))  {
			JSONObject result = new JSONObject();
			long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
			Long pre = ClusterManager.getLong("laps_pwd_access:"+login);
			if (pre != null) {
				long diff = now-pre;
				if (diff<timeout) {
					logger.error("Laps password access to fast login: " + login + " pc: "+searchPC +
							" current time:"+now+" previous:"+pre +" timeout:" +timeout
							);
					return Response.serverError().entity("{\"error\":\"Too fast requests, please wait "+String.valueOf( timeout-diff)+ " sec\"}").build();
				} else {
					ClusterManager.putToCache("laps_pwd_access:"+login, String.valueOf(now),false);
				}
			}  else {
				ClusterManager.putToCache("laps_pwd_access:"+login, String.valueOf(now),false);
			}
			JSONObject adSecrets = new JSONObject();
			JSONObject localSercrets =  new JSONObject();
			String errorMsg="";
			// LDAP is queried only when it is configured. Otherwise adSecrets stays empty, which
			// yields no error and no 'laps' key, and the answer rests on local secrets alone.
			if ( LdapManager.isLDAPconfigured() ) {
				adSecrets = LdapManager.getCompInfo(searchPC.trim(),  accountModel);
			}
			localSercrets = ComputersManager.getInstance().getCompInfo(searchPC.trim(),  accountModel);
			// Errors from both sources are joined with a CR LF pair into one 'error' string, so
			// 'a' and 'b' give 'a', CR LF, 'b'. An error does not hold back either source's data,
			// and the call still logs PASSWORD_ACCESS and answers 200.
			if (adSecrets.has("error")) {
				errorMsg = adSecrets.getString("error");
			}
			if (localSercrets.has("error")) {
				if (!errorMsg.isEmpty()) {
					errorMsg+="\r\n";
				}
				errorMsg+= localSercrets.getString("error");
			}
			if (!errorMsg.isEmpty()) {
				result.put("error", errorMsg);
			}

			// The LDAP object is nested under 'laps' only when it carries a password or extra
			// field, so an LDAP result holding only an error shows up through 'error' alone.
			if (adSecrets.has("password") || adSecrets.has("extra")) {
				result.put("laps", adSecrets);
			}
			// 'localsecrets' is always present in the reply, as an empty array when the local
			// store returned no 'secrets'.
			if (localSercrets.has("secrets")) {
				result.put("localsecrets", localSercrets.getJSONArray("secrets"));
			} else {
				result.put("localsecrets",new JSONArray());
			}
			LogModel.register(EVENT_TYPE.PASSWORD_ACCESS, source_ip, login, "", searchPC, "");
			// A license error replaces any source error gathered above rather than adding to it,
			// because put overwrites the 'error' key.
			if (!CoreEngine.getLicenseManager().isLicenseValid()) {
				result.put("error", CoreEngine.getLicenseManager().getLicenseError());
				logger.error("License invalid! Returning masked value for PC " +  searchPC);
			}
			return Response.ok(result.toString()).build();
		} else {
			logger.error("PC not pass regex " + searchPC);
			LogModel.register(EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, accountModel.login, "", searchPC,"PC not mathced regex [a-zA-Z0-9_-]+");
			return Response.serverError().entity("{\"error\":\"PC not passed regex [a-zA-Z0-9_-]+, please check computer name\"}").build();
		}
	}


	/**
	 * Get computer card by OTP
	 * @param request JSON with login, password, otp and pc
	 */
    @PermitAll
	@Path("/passwordbyotp")
	@POST
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getPasswordByOTP( String request ) throws Exception {
    	JSONObject jresp = new JSONObject();
    	String source_ip =  AuthFilter.getSourceIP(servletContext);
		// A missing login, otp or pc makes getString throw before any counting happens; only the
		// password may be absent, and it is then passed on as null.
		JSONObject json = new JSONObject(request);
		String login = json.getString("login").trim().toLowerCase();
		String password = json.optString("password", null);
		String otp = json.getString("otp");
		String pc = json.getString("pc").trim().toLowerCase();

		// Refusal is checked before authentication and does not itself raise the counters. Example
		// with auth:capcha_count 3: after three failures for 'bob' from any IPs, or three from one
		// IP for any logins, further calls get 403 CAPCHA_REQUIRED. This lasts until the entry
		// expires, because a blocked login or IP never reaches the success branch that clears it.
		if ( (failCountPerLogin.getOrDefault(login,0) >= SettingModel.getInt("auth:capcha_count") ) ||
    			 (failCountPerIP.getOrDefault(source_ip,0) >= SettingModel.getInt("auth:capcha_count")) ) {
    		jresp.put("status", AUTHSTATUS.CAPCHA_REQUIRED);
    		return Response.status(Status.FORBIDDEN).entity(jresp.toString()).build();
		}

		// authNonExisting decides the outcome from login, password, otp and source IP. Any status
		// other than SUCCESS adds one to both the login's count and the IP's count.
		AUTHSTATUS authStatus = CoreEngine.getInstance().getAuthManager().authNonExisting(login, password, otp, source_ip);

		if (!authStatus.equals(AUTHSTATUS.SUCCESS)) {
			synchronized (failCountPerLogin) {
				failCountPerLogin.merge(login, 1, Integer::sum);
			}
			synchronized (failCountPerIP) {
				failCountPerIP.merge(source_ip, 1, Integer::sum);
			}
		} else {
			synchronized (failCountPerLogin) {
				failCountPerLogin.remove(login);
			}
			synchronized (failCountPerIP) {
				failCountPerIP.remove(source_ip);
			}
		}

		if (authStatus.equals(AUTHSTATUS.SUCCESS)) { //only if authed
			// A login with no stored row gets a model built on the spot, marked external and
			// enabled, so LdapManager can still judge access for it. This model is not saved here.
			AccountModel accountModel = new AccountModel();
			AccountModel model = (AccountModel) DBManager.findOne(AccountModel.class, "login", login.toLowerCase());
			if (model != null) {
				accountModel = model;
			} else {
				accountModel.login = login.toLowerCase();
				accountModel.external = true;
				accountModel.enabled = true;
			}
			if (pc.matches("[a-zA-Z0-9_-]+"))  {
				JSONObject result = null;
				result = LdapManager.getCompInfo(pc, accountModel);
				if (result.has("error")) {
					LogModel.register(EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, accountModel.login, "", pc, result.getString("error"));
					return Response.serverError().entity(result.toString()).build();
				} else {
					LogModel.register(EVENT_TYPE.PASSWORD_ACCESS, source_ip, accountModel.login, "", pc, "");
					return Response.ok(result.toString()).build();
				}
			} else {
				logger.error("PC not pass regex " + pc);
				LogModel.register(EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, accountModel.login, "", pc,"PC not mathced regex [a-zA-Z0-9_-]+");
				return Response.serverError().entity("{\"error\":\"PC not passed regex [a-zA-Z0-9_-]+, please check computer name\"}").build();
			}
		}
		// Every status other than SUCCESS, such as a wrong OTP, is returned as 403 with that
		// status in 'status'.
		jresp.put("status", authStatus);
		return Response.status(Status.FORBIDDEN).entity(jresp.toString()).build();
	}

	@PermitAll
	@Path("/passwordbytoken/{pc}")
	@GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces({ MediaType.APPLICATION_JSON })
	public Response getPasswordByToken(@PathParam("pc") String pc) throws Exception {
	    JSONObject result = new JSONObject();
		String token = AuthFilter.getAuthToken(servletContext);
	    String source_ip =  AuthFilter.getSourceIP(servletContext);
	    APITokenManager manager = APITokenManager.getInstance();
	    // The token id is fetched before the token is checked, so even a rejected call is logged
	    // under 'Token_' plus whatever id the manager returns for that token.
	    String tokenID = manager.getTokenID(token);
	    if (manager.checkToken(token, source_ip)) {
	    	String allowedOU = manager.getAllowedOU(token);
	    	// A lookup needs both a valid name and an OU bound to the token, and
	    	// getCompInfoRestricted receives that OU. Unlike the other lookups, pc is neither
	    	// trimmed nor lowercased here, so ' pc01' fails the pattern.
	    	if (pc.matches("[a-zA-Z0-9_-]+") && allowedOU!=null ) {
				result = LdapManager.getCompInfoRestricted(pc, allowedOU);
			} else {
				result.put("error", "PC not matched regex or no allowed OU");
			}
	    } else {
	    	result.put("error", "Invalid token");
			logger.error("Invalid token from " + source_ip);
	    }

		// Any error here, whether from the token, the name or the lookup, answers 403 rather than
		// 500.
		if (result.has("error")) {
			LogModel.register(EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, "Token_"+tokenID, "", pc, result.getString("error"));
			return Response.status(Status.FORBIDDEN).entity(result.toString()).build();
		} else {
			LogModel.register(EVENT_TYPE.PASSWORD_ACCESS, source_ip, "Token_"+tokenID, "", pc, "");
			return Response.ok(result.toString()).build();
		}

	}

	@RolesAllowed({"ADMIN","LAPSUSER"})
	@Path("/expire")
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
	public Response setExpire(String request) throws Exception {
			AccountModel accountModel = AuthFilter.getAuthenticatedModel(servletContext);
			boolean forceUpdateToAllDC = SettingModel.getBool("laps_extra:expire_force_alldc");
	    	JSONObject json = new JSONObject(request);
	    	String computer = json.getString("computer").trim().toLowerCase();
	    	// expire is taken as epoch milliseconds, as the log text renders it through
	    	// Instant.ofEpochMilli; 0, for example, is logged as 1970-01-01T00:00:00Z. A missing
	    	// computer or expire makes the JSON getters throw before LDAP is touched.
	    	Long expire = json.getLong("expire");

			// The laps_extra:expire_force_alldc setting is passed as the last argument. Only the
			// returned boolean decides between 200 and 500, neither reply has a body, and the
			// outcome is logged as SET_EXPIRE or SET_EXPIRE_FAIL with the requested time.
			boolean result = LdapManager.setExpire(computer, accountModel, expire, forceUpdateToAllDC );
			String source_ip =  AuthFilter.getSourceIP(servletContext);

			if (result) {
				LogModel.register(EVENT_TYPE.SET_EXPIRE, source_ip, accountModel.login.toLowerCase(), "", computer, "New expire: "+Instant.ofEpochMilli(expire).toString());
				return Response.ok().build();
			} else {
				LogModel.register(EVENT_TYPE.SET_EXPIRE_FAIL, source_ip,accountModel.login.toLowerCase(), "", computer, "Failed to set new expire: "+Instant.ofEpochMilli(expire).toString());
				return Response.serverError().build();
			}
	}



}
