package com.dorribex.laps.api;

import static com.dorribex.auth.AuthManager.AUTHSTATUS.CAPCHA_REQUIRED;
import static com.dorribex.auth.AuthManager.AUTHSTATUS.INITIAL_OTP_NEEDED;
import static com.dorribex.auth.AuthManager.AUTHSTATUS.WRONG_CAPCHA;
import static com.dorribex.auth.AuthManager.AUTHSTATUS.WRONG_PASSWORD;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorribex.auth.AuthManager.AUTHSTATUS;
import com.dorribex.auth.CapchaHelper;
import com.dorribex.auth.TOTPProvider;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.ClusterManager;
import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.core.MobileManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.LogModel.EVENT_TYPE;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.laps.db.TOTPModel;
import com.dorribex.laps.db.UserProfileModel;
import com.dorribex.tls.TlsHelper;
import com.dorribex.utils.NullAwareBeanUtilsBean;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.CacheControl;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.crypto.SecretKey;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import net.glxn.qrgen.core.image.ImageType;
import net.glxn.qrgen.javase.QRCode;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/account")
@Singleton
public class AccountApi {

	/**
	 * Built once at class load from the first 16 characters of the Base64 form of the AuthFilter
	 * public key; substring throws if that string is shorter than 16 characters, which would fail
	 * class initialisation.
	 */
	private static final SecretKey secretKey = SettingModel.createSecretKey(
			TlsHelper.keyToBase64String(AuthFilter.getPublicKey()).substring(0, 16));
	/**
	 * Every handler reads the client address from this request, and most also read the
	 * authenticated login or account model from it.
	 */
	@Context
	HttpServletRequest requestContext;
	@Context
	SecurityContext securityContext;
	@Context
	ContainerRequestContext containerContext;
	@Context
	ContainerResponseContext responseContext;
	static Logger logger = Logger.getLogger(AccountApi.class.getName());
	@Context
	ResourceInfo resourceInfo;

	/**
	 * Runs the whole login decision in order: lockout check, captcha gate, authentication (with
	 * first-login account creation or TOTP confirmation), then one response per final status.
	 * Every outcome except SUCCESS answers 403 with a JSON status, so clients must read the body
	 * rather than the HTTP code to know the next step.
	 */
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@PermitAll
	@Path("/auth")
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response auth(String request) throws Exception {
		// Sent to the client only in the GENERATE_OTP or PASSWORD_CHANGE response, and only when
		// it is not empty.
		String errorMessage = "";
		String source_ip = AuthFilter.getSourceIP(requestContext);
		JSONObject jresp = new JSONObject();
		JSONObject jrequest = new JSONObject(request);
		// Lowercased so the DB lookup and every cache key match generateCapcha, which also
		// lowercases; getString throws JSONException when login is absent, failing the request
		// before any counter changes.
		String login = jrequest.getString("login").toLowerCase();
		String password = jrequest.optString("password", "");
		String otp = jrequest.optString("otp", "");
		String confirm_otp = jrequest.optString("confirm_otp", "");
		String capcha = jrequest.optString("capcha", "");
		String capcha_uuid = jrequest.optString("capcha_uuid", "");
		String otp_secret = jrequest.optString("secret", "");
		AccountModel model = new AccountModel();
		// A null model means no local account exists, and the login is tried as a directory user
		// through authNonExisting.
		model = (AccountModel) DBManager.findOne(AccountModel.class, "login", login);
		AUTHSTATUS authStatus = AUTHSTATUS.FAIL;
		String lockoutKey = "auth_lockout:" + login;
		Long lockoutTime = ClusterManager.getLong(lockoutKey);
		// Epoch seconds in UTC; the same value is stored as the lockout start when the threshold
		// is hit, so the difference below is in seconds.
		long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
		// проверка блокировки
		{
			// Example: lockout_duration 300 and a stored time 120 seconds ago gives diff 120, so
			// the answer is 403 with "Please wait 180 seconds" and no authentication is attempted.
			if (lockoutTime != null) {
				long diff = now - lockoutTime;
				if (diff < SettingModel.getInt("auth:lockout_duration")) {
					jresp = new JSONObject();
					jresp.put("status", "LOCKOUT_TIMEOUT");
					jresp.put("error",
							"Account locked. Please wait " + (SettingModel.getInt("auth:lockout_duration") - diff)
									+ " seconds");
					return Response.status(Status.FORBIDDEN).entity(jresp.toString()).build();
				} else {
					// Expiry removes only the lockout key; the per-login fail count keeps its
					// value, so a further failure still finds the count at or above the threshold
					// and locks again at once.
					ClusterManager.remove(lockoutKey, true);
				}
			}
		}
		// проверка непрохождения
		if (getFailCountPerLogin(login) >= SettingModel.getInt("auth:capcha_count")
				|| getFailCountPerIP(source_ip) >= SettingModel.getInt("auth:capcha_count")) {
			// Reached when either the per-login or the per-IP counter has hit auth:capcha_count;
			// with no answer supplied, a fresh captcha is issued and no authentication is
			// attempted.
			if (capcha.isEmpty()) {
				jresp = new JSONObject();
				String capchaString = CapchaHelper.generateRandomString(SettingModel.get("auth:capcha_alphabet"),
						SettingModel.getInt("auth:capcha_length", 5));
				String base64Capcha = CapchaHelper.generateBase64CapchaImage(capchaString);
				String uuid = UUID.randomUUID().toString();
				logger.debug("Capcha generated for login " + login + " src_ip: " + source_ip);
				jresp.put("capcha_img", base64Capcha);
				jresp.put("capcha_uuid", uuid);
				// The answer is stored under both the login and a new uuid, so only a later
				// request carrying the same login and uuid can redeem it.
				ClusterManager.putToCache("capcha:" + login + ":" + uuid, capchaString, true);
				jresp.put("status", CAPCHA_REQUIRED);
				logger.debug("Capcha required for " + login + " from " + source_ip);
				return Response.status(Status.FORBIDDEN).entity(jresp.toString()).build();
			} else {
				String capchaKey = "capcha:" + login + ":" + capcha_uuid;
				String c_value = ClusterManager.get(capchaKey);
				// The comparison ignores case; a missing or expired cache entry counts as a wrong
				// answer.
				if (c_value == null || !c_value.toLowerCase().equals(capcha.toLowerCase())) {
					// не прошел
					logger.error(login + " wrong capcha entered: " + capcha + " expected: " + c_value);
					jresp = new JSONObject();
					jresp.put("status", WRONG_CAPCHA);
					String capchaString = CapchaHelper.generateRandomString(SettingModel.get("auth:capcha_alphabet"),
							SettingModel.getInt("auth:capcha_length", 5));
					String base64Capcha = CapchaHelper.generateBase64CapchaImage(capchaString);
					logger.debug("Capcha generated for login " + login + " src_ip: " + source_ip);
					jresp.put("capcha_img", base64Capcha);
					// A wrong answer gets a new image under the same uuid, overwriting the stored
					// answer, so the client keeps sending its existing uuid.
					jresp.put("capcha_uuid", capcha_uuid);
					ClusterManager.putToCache(capchaKey, capchaString, true);
					return Response.status(Status.FORBIDDEN).entity(jresp.toString()).build();
				} else {
					// прошел
					logger.debug("Capcha is OK for " + login + " from " + source_ip);
					// Removing the entry after a correct answer stops the same answer being
					// redeemed twice.
					ClusterManager.remove(capchaKey, true);
				}
			}
		}
		// не существующий пользователь
		if (model == null) {
			{
				// Directory login for a user with no local record; the returned status decides
				// whether a local account is created.
				authStatus = CoreEngine.getInstance().getAuthManager().authNonExisting(login, password, otp,
						source_ip);
				boolean isGeneratedOTPconfimed = false;
				// Confirmation is tried only when the auth manager asks for OTP generation, the
				// client sent both the secret from generateTOTP and an otp, and TOTP is required
				// for internal users or the external OTP provider is exactly TOTPProvider.
				if (authStatus.equals(AUTHSTATUS.GENERATE_OTP) && !otp_secret.isEmpty() && !otp.isEmpty()
						&& (CoreEngine.getInstance().getAuthManager().isOTPrequredForInternal()
								|| (CoreEngine.getInstance().getAuthManager().isOTPrequiredForExternal()
										&& CoreEngine.getInstance().getAuthManager().getExtOtpAuthProvider() != null
										&& CoreEngine.getInstance().getAuthManager().getExtOtpAuthProvider().getClass()
												.equals(TOTPProvider.class)))) {
					// confirm_otp is checked against the secret the client sent back, not against
					// anything stored, because the secret is persisted only after this check
					// passes.
					isGeneratedOTPconfimed = TOTPProvider.checkTOTPbyKey(otp_secret, confirm_otp);
					if (isGeneratedOTPconfimed && authStatus.equals(AUTHSTATUS.GENERATE_OTP)) {
						logger.debug("TOTP confirmed for user " + login);
					} else {
						logger.debug("TOTP confirmation error for user " + login);
					}
				}
				// A local account is created only on outright SUCCESS or on a confirmed TOTP
				// enrollment; any other status leaves model null and falls through to the switch.
				if (authStatus.equals(AUTHSTATUS.SUCCESS)
						|| (isGeneratedOTPconfimed && authStatus.equals(AUTHSTATUS.GENERATE_OTP))) {
					// The login is escaped before being formatted into the configured user filter
					// so filter metacharacters in it cannot change the search.
					String filter = String.format(SettingModel.get("ldap_server:user_filter"),
							escapeLdapFilterValue(login));
					{
						// The mail attribute is used only when the search returns exactly one
						// entry; zero or several results leave email empty.
						ArrayList<HashMap<String, String>> adResult = LdapManager.search(filter,
								SettingModel.get("ldap_server:user_base"), "mail", 1);
						model = new AccountModel();
						model.login = login;
						model.enabled = true;
						model.external = true;
						Set<String> userRoles = LdapManager.getUserPortalRoles(model);
						JSONArray jRoles = new JSONArray(userRoles);
						model.roles = jRoles.toString();
						// External accounts carry the literal hash "external", the same value
						// update assigns to external accounts.
						model.hash = "external";
						if (adResult.size() == 1) {
							model.email = adResult.get(0).getOrDefault("mail", "");
						} else {
							model.email = "";
						}
						// The account row is created first so the TOTP row below can reference it.
						DBManager.getDao(model).create(model);
						if (isGeneratedOTPconfimed && authStatus.equals(AUTHSTATUS.GENERATE_OTP)) {
							logger.debug("TOTP confirmed for user " + login);
							if (model.totp != null) {
								model.totp.secretKey = otp_secret;
								model.totp.initialTOTP = null;
								DBManager.getDao(TOTPModel.class).update(model.totp);
							} else {
								TOTPModel totp = new TOTPModel();
								totp.account = model;
								totp.secretKey = otp_secret;
								DBManager.getDao(TOTPModel.class).create(totp);
								model.totp = totp;
								DBManager.getDao(AccountModel.class).update(model);
							}
							// Authenticating again with confirm_otp, now that the secret is
							// stored, replaces GENERATE_OTP with the final status that the switch
							// acts on.
							authStatus = CoreEngine.getInstance().getAuthManager().authExisting(model, password,
									confirm_otp, source_ip);
						}
					}
				} else if (authStatus.equals(AUTHSTATUS.GENERATE_OTP) && !otp_secret.isEmpty() && !otp.isEmpty()) {
					// The OTP was required and a secret was sent but confirmation was not
					// possible, so the GENERATE_OTP response carries this message.
					errorMessage = "OTP wrong";
				}
			}
		} else if (!otp_secret.isEmpty() && !otp.isEmpty()
				&& (CoreEngine.getInstance().getAuthManager().isOTPrequredForInternal()
						|| (CoreEngine.getInstance().getAuthManager().isOTPrequiredForExternal()
								&& CoreEngine.getInstance().getAuthManager().getExtOtpAuthProvider() != null
								&& CoreEngine.getInstance().getAuthManager().getExtOtpAuthProvider().getClass()
										.equals(TOTPProvider.class)))
				&& !model.getChange_password() && model.getEnabled()) {
			// The enrollment branch for an existing account also requires that the account is
			// enabled and not flagged for password change; otherwise the plain branch below runs.
			authStatus = CoreEngine.getInstance().getAuthManager().authExisting(model, password, otp, source_ip);
			boolean isGeneratedOTPconfimed = TOTPProvider.checkTOTPbyKey(otp_secret, confirm_otp);
			if (isGeneratedOTPconfimed && authStatus.equals(AUTHSTATUS.GENERATE_OTP)) {
				logger.debug("TOTP confirmed for user " + login);
				if (model.totp != null) {
					model.totp.secretKey = otp_secret;
					model.totp.initialTOTP = null;
					DBManager.getDao(TOTPModel.class).update(model.totp);
				} else {
					TOTPModel totp = new TOTPModel();
					totp.account = model;
					totp.secretKey = otp_secret;
					DBManager.getDao(TOTPModel.class).create(totp);
					model.totp = totp;
					DBManager.getDao(AccountModel.class).update(model);
				}
				authStatus = CoreEngine.getInstance().getAuthManager().authExisting(model, password, confirm_otp,
						source_ip);
			} else if (authStatus.equals(AUTHSTATUS.GENERATE_OTP) || authStatus.equals(AUTHSTATUS.SUCCESS)) {
				// A failed confirmation turns even a SUCCESS back into GENERATE_OTP, so a client
				// that sent a secret cannot log in until the secret is confirmed.
				authStatus = AUTHSTATUS.GENERATE_OTP;
				errorMessage = "Activate OTP generator";
			}
		} else {
			// Plain path: the auth manager alone decides, using the password and the otp as sent.
			authStatus = CoreEngine.getInstance().getAuthManager().authExisting(model, password, otp, source_ip);
		}
		// Only SUCCESS, GENERATE_OTP and PASSWORD_CHANGE have their own branch; every other
		// status, FAIL included, is counted as a failure in default.
		switch (authStatus) {
		case SUCCESS: {
			// The session token is signed with the AuthFilter private key and bound to the source
			// IP, and it lives for tokenExpirationMinutes.
			String newToken = model.generateJWTtoken(AuthFilter.getPrivateKey(), source_ip,
					AuthFilter.tokenExpirationMinutes);
			// Arguments after the path are domain and comment (both null), max age in seconds,
			// secure flag and HttpOnly true, so page script cannot read the session token.
			NewCookie authCookie = new NewCookie("X-Token", newToken, "/", null, null,
					AuthFilter.tokenExpirationMinutes * 60, AuthFilter.IS_SECURE, true);
			// The CSRF token has the login as subject, the fixed audience csrf and the IP claim,
			// and no expiry claim is set here.
			String csrfToken = Jwts.builder().setSubject(login).setAudience("csrf").claim("ip", source_ip)
					.signWith(SignatureAlgorithm.RS512, AuthFilter.getPrivateKey()).compact();
			// HttpOnly is false so the browser page can read this value, and the cookie lasts 3600
			// seconds whatever the session length.
			NewCookie XSRF = new NewCookie("XSRF-TOKEN", csrfToken, "/", null, null, 3600, AuthFilter.IS_SECURE,
					false);
			LogModel.register(EVENT_TYPE.LOGIN_SUCCESS, source_ip, login, "", "", "");
			// сброс капчи
			deleteFailCountPerLogin(login);
			// Both counters are reset only after a full success, so failures made before a captcha
			// was solved are cleared together.
			deleteFailCountPerIP(source_ip);
			// сброс блокировки
			ClusterManager.remove(lockoutKey, true);
			if (!capcha.isEmpty() && !capcha_uuid.isEmpty()) {
				ClusterManager.remove("capcha:" + login + ":" + capcha_uuid, true);
			}
			// если внешний пользователь - обновить роли
			if (model.getExternal()) {
				// Portal roles of an external account are reloaded from the directory on every
				// successful login, so group changes take effect at next login.
				Set<String> userRoles = LdapManager.getUserPortalRoles(model);
				model.roles = new JSONArray(userRoles).toString();
				DBManager.getDao(model).update(model);
			}
			// The body is the account JSON and the two cookies carry the credentials; the login
			// response has no token field.
			return Response.ok(model.toJSON().toString()).cookie(new NewCookie[] { authCookie, XSRF }).build();
		}
		case GENERATE_OTP:
		case PASSWORD_CHANGE: {
			// Temporary token: audience is the status name, subject the login, IP claim, expiry
			// tokenExpirationMinutes later. Example: 30 minutes gives 60000 * 30 = 1800000 ms.
			// generateTOTP accepts only a GENERATE_OTP audience and updateMyPassword only a
			// PASSWORD_CHANGE one.
			String tempToken = Jwts.builder().setSubject(login).setAudience(authStatus.toString())
					.setIssuedAt(new Date(System.currentTimeMillis()))
					.setExpiration(new Date(
							System.currentTimeMillis() + 60000L * AuthFilter.getTokenExpirationMinutes()))
					.claim("ip", source_ip).signWith(SignatureAlgorithm.RS512, AuthFilter.getPrivateKey()).compact();
			jresp = new JSONObject();
			jresp.put("status", authStatus);
			jresp.put("token", tempToken);
			if (!errorMessage.isEmpty()) {
				jresp.put("error", errorMessage);
			}
			// сброс капчи
			deleteFailCountPerLogin(login);
			// The counters are reset here too, because the credentials were accepted even though
			// login is not finished and the answer is 403.
			deleteFailCountPerIP(source_ip);
			if (!capcha.isEmpty() && !capcha_uuid.isEmpty()) {
				ClusterManager.remove("capcha:" + login + ":" + capcha_uuid, true);
			}
			// 403 with a token tells the client to continue with generateTOTP or updateMyPassword
			// rather than retry the password.
			return Response.status(Status.FORBIDDEN).entity(jresp.toString()).build();
		}
		// The failure is counted first, so the captcha and lockout checks below already see this
		// attempt.
		default: {
			JSONObject jrespDefault = new JSONObject();
			jrespDefault.put("status", authStatus);
			// инкемент счетчика непрохождений
			increaseFailCount(login, source_ip);
			// проверка капчи
			if (getFailCountPerLogin(login) >= SettingModel.getInt("auth:capcha_count")
					|| getFailCountPerIP(source_ip) >= SettingModel.getInt("auth:capcha_count")) {
				// The captcha requirement overwrites the status, and the real authentication
				// result is kept under reason.
				jrespDefault.put("status", CAPCHA_REQUIRED);
				jrespDefault.put("reason", authStatus);
				String capchaString = CapchaHelper.generateRandomString(SettingModel.get("auth:capcha_alphabet"),
						SettingModel.getInt("auth:capcha_length", 5));
				String base64Capcha = CapchaHelper.generateBase64CapchaImage(capchaString);
				String uuid = UUID.randomUUID().toString();
				logger.debug("Capcha generated for login " + login + " src_ip: " + source_ip);
				jrespDefault.put("capcha_img", base64Capcha);
				jrespDefault.put("capcha_uuid", uuid);
				ClusterManager.putToCache("capcha:" + login + ":" + uuid, capchaString, true);
			}
			// проверка завышения счетчика непрохождений
			if (getFailCountPerLogin(login) >= SettingModel.getInt("auth:lockout_threshold")) {
				// Lockout depends only on the per-login count and overwrites any captcha status;
				// it stores now as the start time. Example: threshold 5 locks on the fifth failed
				// attempt for that login.
				jrespDefault.put("status", "LOCKOUT_TIMEOUT");
				jrespDefault.put("error",
						"Account locked. Please wait " + SettingModel.getInt("auth:lockout_duration") + " seconds");
				ClusterManager.putToCache(lockoutKey, String.valueOf(now), true);
			}
			return Response.status(Status.FORBIDDEN).entity(jrespDefault.toString()).build();
		}
		}
	}

	/**
	 * Starts a login confirmed on the user's registered mobile device: it sends a push and returns
	 * a session id that the client then polls through pushStatus. No fail counter, captcha or
	 * lockout applies here.
	 */
	@PermitAll
	@Path("/pushauth")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response pushAuth(String request) throws Exception {
		if (!SettingModel.getBool("mobile:enabled")) {
			return Response.status(Status.FORBIDDEN).entity("Mobile features not enabled").build();
		}
		String source_ip = AuthFilter.getSourceIP(requestContext);
		JSONObject jrequest = new JSONObject(request);
		String login = jrequest.getString("login").toLowerCase().trim();
		AccountModel model = new AccountModel();
		model = (AccountModel) DBManager.findOne(AccountModel.class, "login", login);
		JSONObject jrespDefault = new JSONObject();
		if (model != null && model.getEnabled()) {
			// External accounts must still pass the directory login check before a push is sent.
			if (model.getExternal() && !LdapManager.getLdapManagerInstance().isUserAllowedToLogin(model.getLogin())) {
				jrespDefault.put("error", "User not allowed to login");
				return Response.status(Status.FORBIDDEN).entity(jrespDefault.toString()).build();
			}
			JSONObject profile = model.getFullProfileJSON();
			if (profile.has(UserProfileModel.CATEGORY.MOBILE.toString())) {
				JSONObject mobileConf = profile.getJSONObject(UserProfileModel.CATEGORY.MOBILE.toString());
				// optString gives an empty string when the stored mobile config has no fcmToken,
				// and that value is passed on unchanged.
				String fcmToken = mobileConf.optString("fcmToken");
				String session = MobileManager.getInstance().sendAuthPush(fcmToken, login, source_ip);
				jrespDefault.put("session", session);
				jrespDefault.put("message", "Push request have been sent, wait for confirmation.");
				return Response.ok(jrespDefault.toString()).build();
			} else {
				jrespDefault.put("error", "User have not registered any mobile device");
				return Response.status(Status.FORBIDDEN).entity(jrespDefault.toString()).build();
			}
		} else {
			// A missing or disabled account gets only FAIL, the same answer for both cases.
			jrespDefault.put("status", AUTHSTATUS.FAIL);
			return Response.status(Status.FORBIDDEN).entity(jrespDefault.toString()).build();
		}
	}

	/**
	 * Polls the outcome of a push started by pushAuth, keyed by login, source IP and session id.
	 * The string "true" issues the same cookies as auth; "false" logs a rejection; any other value
	 * is echoed back with 200.
	 */
	@PermitAll
	@Path("/pushstatus")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response pushStatus(String request) throws Exception {
		if (!SettingModel.getBool("mobile:enabled")) {
			return Response.status(Status.FORBIDDEN).entity("Mobile features not enabled").build();
		}
		String source_ip = AuthFilter.getSourceIP(requestContext);
		JSONObject jrequest = new JSONObject(request);
		String session = jrequest.getString("session");
		String login = jrequest.getString("login");
		String status = MobileManager.getInstance().getPushAuthStatus(login, source_ip, session);
		JSONObject result = new JSONObject();
		if (status.equals("true")) {
			AccountModel model = new AccountModel();
			model = (AccountModel) DBManager.findOne(AccountModel.class, "login", login);
			String newToken = model.generateJWTtoken(AuthFilter.getPrivateKey(), source_ip,
					AuthFilter.tokenExpirationMinutes);
			NewCookie authCookie = new NewCookie("X-Token", newToken, "/", null, null,
					AuthFilter.tokenExpirationMinutes * 60, AuthFilter.IS_SECURE, true);
			String csrfToken = Jwts.builder().setSubject(login).setAudience("csrf").claim("ip", source_ip)
					.signWith(SignatureAlgorithm.RS512, AuthFilter.getPrivateKey()).compact();
			NewCookie XSRF = new NewCookie("XSRF-TOKEN", csrfToken, "/", null, null, 3600, AuthFilter.IS_SECURE,
					false);
			logger.info("User " + login + " authed via push");
			LogModel.register(EVENT_TYPE.LOGIN_SUCCESS, source_ip, login, "", "", "Push authentication confirmed");
			// сброс капчи
			deleteFailCountPerLogin(login);
			// Only the fail counters are reset; the lockout key and any captcha entry are left as
			// they are.
			deleteFailCountPerIP(source_ip);
			result = model.toJSON();
			result.put("status", status);
			return Response.ok(result.toString()).cookie(new NewCookie[] { authCookie, XSRF }).build();
		} else if (status.equals("false")){
			logger.warn("User " + login + " authed rejected via push");
			LogModel.register(EVENT_TYPE.LOGIN_FAIL, source_ip, login, "", "", "Push authentication rejected");
		}
		// Reached for "false" and for any other status; both come back with 200 and only the
		// status field.
		result.put("status", status);
		return Response.ok(result.toString()).build();
	}

	/**
	 * Lists every role known to AuthFilter, for any logged-in user.
	 */
	@RolesAllowed("AUTHED")
	@Path("/roles")
	@Produces({ "application/json" })
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@GET
	public Response getRoles() throws Exception {
		return Response.ok(AuthFilter.getAllRoles().toString()).build();
	}

	/**
	 * Reports the current session's account; any exception, such as no valid token or no matching
	 * account, becomes 401 with an empty body.
	 */
	@PermitAll
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@Produces({ "application/json" })
	@Path("/checkaccess")
	@GET
	public Response checkToken() throws Exception {
		try {
			String login = AuthFilter.getAuthenticatedLogin(requestContext);
			AccountModel model = (AccountModel) DBManager.findOne(AccountModel.class, "login", login);
			return Response.ok(model.toJSON().toString()).build();
		} catch (Exception ice) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
	}

	/**
	 * Logs out by overwriting the X-Token cookie with an empty value under the same path and
	 * flags; the XSRF cookie is left untouched.
	 */
	@PermitAll
	@Path("/logout")
	@GET
	@Produces({ "application/json" })
	public Response logout() throws URISyntaxException {
		NewCookie authCookie = new NewCookie("X-Token", "", "/", null, null,
				AuthFilter.tokenExpirationMinutes * 60, AuthFilter.IS_SECURE, true);
		return Response.ok().location(new URI("/web/")).cookie(new NewCookie[] { authCookie }).build();
	}

	/**
	 * Changes the password of either a user mid-login, identified by a PASSWORD_CHANGE token from
	 * auth, or an already logged-in user. External accounts are changed in the directory, local
	 * ones by rehashing here.
	 */
	@PermitAll
	@Path("updatepassword")
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Response updateMyPassword(String request) throws Exception {
		String source_ip = AuthFilter.getSourceIP(requestContext);
		JSONObject json = new JSONObject(request);
		String login = "";
		// The presence of a login key selects the token path, but the login value itself is never
		// read; the subject of the verified token decides whose password changes.
		if (json.has("login")) {
			String token = json.getString("token");
			// Parsing throws if the signature, PASSWORD_CHANGE audience, source IP or expiry do
			// not match, allowing 60 seconds of clock skew.
			Jws<Claims> jwsClaims = Jwts.parser().requireAudience(AUTHSTATUS.PASSWORD_CHANGE.toString())
					.require("ip", source_ip).setAllowedClockSkewSeconds(60).setSigningKey(AuthFilter.getPublicKey())
					.parseClaimsJws(token);
			Claims body = jwsClaims.getBody();
			login = body.getSubject();
		} else {
			login = AuthFilter.getAuthenticatedLogin(requestContext);
		}
		// get(0) throws when no account has this login, so that case ends in an exception rather
		// than a JSON error.
		AccountModel accountModel = (AccountModel) DBManager.getDao(AccountModel.class).queryForEq("login", login)
				.get(0);
		DBManager.findOne(accountModel, "login", login);
		if (accountModel.external) {
			// Both oldpassword and password must be present; getString throws otherwise, and the
			// outcome is logged whether or not the directory accepted it.
			boolean extPwdUpdated = LdapManager.changeUserPassword(login, json.getString("oldpassword"),
					json.getString("password"));
			LogModel.register(EVENT_TYPE.USER_PASSWORD_UPDATE, source_ip, login, login, "",
					"External password update result: " + extPwdUpdated);
			if (extPwdUpdated) {

				return Response.ok().build();
			} else {
				return Response.serverError().entity("{\"error\":\"Password not updated\"}").build();
			}
		} else {
			// Only an explicit WRONG_PASSWORD result is refused here; any other checkPassword
			// status lets the change proceed.
			if (accountModel.id == null || accountModel.external
					|| accountModel.checkPassword(json.getString("oldpassword")).equals(WRONG_PASSWORD)) {
				return Response.serverError().entity("{\"error\":\"wrong old password\"}").build();
			} else {
				// The new plain password is set before hashPassword so the hash is computed from
				// it; clearing change_password ends the forced change.
				accountModel.password = json.getString("password");
				accountModel.change_password = false;
				accountModel.hashPassword();
				LogModel.register(EVENT_TYPE.USER_PASSWORD_UPDATE, source_ip, login, login, "", "Password updated");
				DBManager.getDao(accountModel).update(accountModel);
				// Refresh reloads the stored row after the update.
				DBManager.getDao(accountModel).refresh(accountModel);
				return Response.ok().build();
			}
		}
	}

	/**
	 * Returns one account by numeric id; a missing id throws instead of answering 404.
	 */
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@RolesAllowed({ "ADMIN", "USERMANAGEMENT" })
	@Path("/{id}")
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response read(@PathParam("id") int id) throws Exception {
		AccountModel model = null;
		model = (AccountModel) DBManager.createDao(AccountModel.class).queryForId(id);
		if (model == null) {
			throw new Exception("model with id " + id + " not found");
		}
		return Response.ok(model).build();
	}

	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@RolesAllowed({ "ADMIN", "USERMANAGEMENT" })
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response readAll() throws Exception {
		List<AccountModel> models = DBManager.findAll(AccountModel.class);
		// The anonymous GenericEntity subclass keeps the List<AccountModel> element type at
		// runtime so the JSON writer can serialise the list.
		GenericEntity<List<AccountModel>> list = new GenericEntity<List<AccountModel>>(models) {
		};
		return Response.ok(list).build();
	}

	/**
	 * Flips the enabled flag of one account and logs who did it; the account whose login equals
	 * admin exactly can never be toggled.
	 */
	@RolesAllowed({ "ADMIN", "USERMANAGEMENT" })
	@Path("/toggle/{id}")
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response toggle(@PathParam("id") int id) throws Exception {
		String login = AuthFilter.getAuthenticatedLogin(requestContext);
		String source_ip = AuthFilter.getSourceIP(requestContext);
		AccountModel model = null;
		model = (AccountModel) DBManager.createDao(AccountModel.class).queryForId(id);
		if (model == null) {
			throw new Exception("model with id " + id + " not found");
		}
		if (model.login.equals("admin")) {
			throw new Exception("admin user could not be disabled");
		}
		model.enabled = !model.enabled;
		DBManager.getDao(model).update(model);
		if (model.enabled) {
			LogModel.register(EVENT_TYPE.USER_ENABLED, source_ip, login, model.login, "",
					"User " + model.login + " enabled");
		} else {
			LogModel.register(EVENT_TYPE.USER_DISABLED, source_ip, login, model.login, "",
					"User " + model.login + " disabled");
		}
		return Response.ok(model).build();
	}

	/**
	 * Creates or updates an account from the JSON body: an existing id means update, otherwise a
	 * new row. It also handles the extra request keys reset_totp and initial_TOTP, which are not
	 * account fields.
	 */
	@RolesAllowed({ "ADMIN", "USERMANAGEMENT" })
	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	public Response update(String request) throws Exception {
		JSONObject json = new JSONObject(request);
		String source_ip = AuthFilter.getSourceIP(requestContext);
		String login = AuthFilter.getAuthenticatedLogin(requestContext);
		AccountModel newModel = AccountModel.fromJSONString(request);
		AccountModel oldModel = (AccountModel) DBManager.createDao(AccountModel.class).queryForId(newModel.id);
		// The admin account may be changed only by admin, whether the request renames an account
		// to admin or targets the stored admin row.
		if (newModel.login.equals("admin") || (oldModel != null && oldModel.login.equals("admin"))) { // admin user can be modify only by admin
			if (!login.equals("admin")) {
				logger.error("admin user must be modified only by admin itself");
				throw new Exception("admin user must be modified only by admin itself");
			}
		}
		// A local account's password is hashed only when a non-empty one is supplied; external
		// accounts always get the external hash and never a forced password change.
		if (!newModel.external) {
			if (newModel.password != null && !newModel.password.isEmpty()) {
				newModel.hashPassword();
			}
		} else {
			newModel.hash = "external";
			newModel.change_password = false;
		}
		String initial_TOTP = json.optString("initial_TOTP", "");
		if (oldModel != null) {
			// The TOTP row is deleted and oldModel refreshed first, so an initial_TOTP in the same
			// request creates a new row instead of updating the deleted one.
			if (json.optBoolean("reset_totp", false) && oldModel.totp != null) {
				DBManager.getDao(oldModel.totp).delete(oldModel.totp);
				DBManager.getDao(oldModel).refresh(oldModel);
				LogModel.register(EVENT_TYPE.DELETE_TOTP, source_ip, login, newModel.login, "",
						"TOTP token removed for user " + newModel.login);
			}
			// Either branch leaves the account's TOTP row holding the initial value, with the
			// INITIAL_OTP_NEEDED status name in its key field.
			if (initial_TOTP != null && !initial_TOTP.equals("")) {
				if (oldModel.totp != null) {
					oldModel.totp.initialTOTP = initial_TOTP;
					oldModel.totp.secretKey = INITIAL_OTP_NEEDED.toString();
					DBManager.getDao(TOTPModel.class).update(oldModel.totp);
					LogModel.register(EVENT_TYPE.INIT_TOTP, source_ip, login, newModel.login, "",
							"Initial TOTP set for user " + newModel.login);
				} else {
					TOTPModel totp = new TOTPModel();
					totp.account = oldModel;
					totp.initialTOTP = initial_TOTP;
					totp.secretKey = INITIAL_OTP_NEEDED.toString();
					DBManager.getDao(TOTPModel.class).create(totp);
					oldModel.totp = totp;
					LogModel.register(EVENT_TYPE.INIT_TOTP, source_ip, login, newModel.login, "",
							"Initial TOTP set for user " + newModel.login);
				}
				logger.debug("Initial TOTP set for user " + newModel.login);
			}
			// The request model's properties are copied onto the stored record, which is then what
			// gets saved, so the stored row keeps its identity.
			NullAwareBeanUtilsBean notNullBeanUtils = new NullAwareBeanUtilsBean();
			notNullBeanUtils.copyProperties(oldModel, newModel);
			DBManager.getDao(oldModel).update(oldModel);
			DBManager.getDao(oldModel).refresh(oldModel);
			logger.info("model of class " + oldModel.getClass() + " with id " + oldModel.id + " updated");
			LogModel.register(EVENT_TYPE.USER_MODIFY, source_ip, login, newModel.login, "",
					"User modified " + newModel.login);
		} else {
			// The audit entry is written before the insert, so it exists even if the insert then
			// fails.
			LogModel.register(EVENT_TYPE.USER_ADD, source_ip, login, newModel.login, "",
					"User added " + newModel.login);
			DBManager.getDao(newModel).create(newModel);
			logger.info("model of class " + newModel.getClass() + " created");
			// The TOTP row is created after the account so it can reference the new id, and the
			// account is updated again to link it.
			if (initial_TOTP != null && !initial_TOTP.equals("")) {
				TOTPModel totp = new TOTPModel();
				totp.account = newModel;
				totp.initialTOTP = initial_TOTP;
				totp.secretKey = INITIAL_OTP_NEEDED.toString();
				DBManager.getDao(TOTPModel.class).create(totp);
				LogModel.register(EVENT_TYPE.INIT_TOTP, source_ip, login, newModel.login, "",
						"Initial TOTP set for user " + newModel.login);
				newModel.totp = totp;
				DBManager.getDao(newModel).update(newModel);
			}
		}
		return Response.ok().build();
	}

	/**
	 * Deletes accounts given as comma-separated ids. Example: "4,9,12" where 9 does not exist and
	 * 12 is admin deletes only 4; 9 is logged as missing and 12 is skipped silently. A non-numeric
	 * part makes parseInt throw before anything is deleted.
	 */
	@RolesAllowed({ "ADMIN", "USERMANAGEMENT" })
	@Path("/{ids}")
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	public Response delete(@PathParam("ids") String selected) throws Exception {
		String source_ip = AuthFilter.getSourceIP(requestContext);
		String login = AuthFilter.getAuthenticatedLogin(requestContext);
		String[] sids = selected.split(",");
		ArrayList<Integer> ids = new ArrayList<>();
		ArrayList<String> logins = new ArrayList<>();
		for (String s : sids) {
			AccountModel model = (AccountModel) DBManager.getDao(AccountModel.class).queryForId(Integer.parseInt(s));
			if (model != null) {
				if (!model.login.toLowerCase().equals("admin")) {
					ids.add(Integer.parseInt(s));
					logins.add(model.login);
				}
			} else {
				logger.warn("Attempt to delete account model with no existent id: " + s);
			}
		}
		// One batch delete, then one audit entry per deleted login.
		if (ids.size() > 0) {
			DBManager.getDao(AccountModel.class).deleteIds(ids);
			for (String user_dst : logins) {
				LogModel.register(EVENT_TYPE.USER_DELETE, source_ip, login, user_dst, "", "User deleted");
				logger.debug("User " + user_dst + " deleted");
			}
		}
		return Response.ok().build();
	}

	/**
	 * Second step of TOTP enrollment: accepts only the GENERATE_OTP token that auth returned,
	 * bound to the same source IP, and returns a new secret with its QR image. Nothing is stored
	 * here; the secret becomes permanent only when auth receives it back with a valid confirming
	 * code.
	 */
	@PermitAll
	@Path("/totp/generate")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@POST
	public Response generateTOTP(String request) throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
			ClassNotFoundException, SQLException, IOException, JSONException {
		String source_ip = AuthFilter.getSourceIP(requestContext);
		JSONObject json = new JSONObject(request);
		String token = json.getString("token");
		Jws<Claims> jwsClaims = Jwts.parser().requireAudience(AUTHSTATUS.GENERATE_OTP.toString())
				.require("ip", source_ip).setAllowedClockSkewSeconds(60).setSigningKey(AuthFilter.getPublicKey())
				.parseClaimsJws(token);
		Claims body = jwsClaims.getBody();
		String login = body.getSubject();
		GoogleAuthenticatorKey key = TOTPProvider.generateSecret(login);
		String base64QRCode = TOTPProvider.generateQRcode("LAPS", login, key);
		JSONObject result = new JSONObject();
		// The client must send this value back to auth as secret, together with otp and
		// confirm_otp.
		result.put("secret", key.getKey());
		result.put("qrcode", base64QRCode);
		LogModel.register(EVENT_TYPE.GENERATE_TOTP_SECRET, source_ip, login, login, "", "TOTP token generated");
		return Response.ok(result.toString()).build();
	}

	/**
	 * Starts mobile enrollment for the logged-in user by returning the registration data as a QR
	 * image; a user who already has a mobile profile entry is refused with 500 until it is
	 * removed.
	 */
	@RolesAllowed("AUTHED")
	@GET
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@Path("/mobile/enrollMobileDevice")
	public Response enrollMobileDevice() throws JSONException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
			ClassNotFoundException, SQLException, IOException, KeyManagementException, NoSuchAlgorithmException {
		JSONObject result = new JSONObject();
		String source_ip = AuthFilter.getSourceIP(requestContext);
		String login = AuthFilter.getAuthenticatedLogin(requestContext).toLowerCase();
		AccountModel model = (AccountModel) DBManager.findOne(AccountModel.class, "login", login);
		JSONObject profile = model.getFullProfileJSON();
		if (profile.has(UserProfileModel.CATEGORY.MOBILE.toString())) {
			logger.error("User " + login + " already has registered device");
			return Response.serverError()
					.entity("{\"error\":\"Mobile device already registered, delete it before new device registration\"}")
					.build();
		} else {
			JSONObject deviceRegistrationJson = MobileManager.getInstance().startDeviceRegistration(login);
			// The registration JSON is drawn as a 250 by 250 JPEG QR code and returned
			// Base64-encoded under mobileqr.
			ByteArrayOutputStream bytes = QRCode.from(deviceRegistrationJson.toString()).withSize(250, 250)
					.to(ImageType.JPG).stream();
			byte[] encodedBytes = org.apache.commons.codec.binary.Base64.encodeBase64(bytes.toByteArray());
			result.put("mobileqr", new String(encodedBytes));
			logger.debug("Mobile registration data generated for " + login + " from " + source_ip);
			return Response.ok(result.toString()).build();
		}
	}

	/**
	 * Returns the stored mobile configuration with status enrolled, or only status not_enrolled
	 * when the profile has no mobile entry.
	 */
	@RolesAllowed("AUTHED")
	@GET
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@Path("/mobile/device")
	public Response getMobileDevice() throws JSONException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
			ClassNotFoundException, SQLException, IOException {
		JSONObject result = new JSONObject();
		String source_ip = AuthFilter.getSourceIP(requestContext);
		String login = AuthFilter.getAuthenticatedLogin(requestContext);
		AccountModel model = (AccountModel) DBManager.findOne(AccountModel.class, "login", login);
		JSONObject profile = model.getFullProfileJSON();
		if (profile.has(UserProfileModel.CATEGORY.MOBILE.toString())) {
			result = profile.getJSONObject(UserProfileModel.CATEGORY.MOBILE.toString());
			result.put("status", "enrolled");
		} else {
			result.put("status", "not_enrolled");
		}
		return Response.ok(result.toString()).build();
	}

	/**
	 * Issues a captcha on demand; the key uses the lowercased login so auth, which also
	 * lowercases, finds it. The answer length defaults to 5 when auth:capcha_length is not set.
	 */
	@PermitAll
	@GET
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@Path("/capcha/generate/{login}")
	public Response generateCapcha(@PathParam("login") String login) throws Exception {
		String source_ip = AuthFilter.getSourceIP(requestContext);
		String capchaString = CapchaHelper.generateRandomString(SettingModel.get("auth:capcha_alphabet"),
				SettingModel.getInt("auth:capcha_length", 5));
		String base64Capcha = CapchaHelper.generateBase64CapchaImage(capchaString);
		String uuid = UUID.randomUUID().toString();
		logger.debug("Capcha generated for login " + login + " src_ip: " + source_ip);
		JSONObject result = new JSONObject();
		result.put("capcha_img", base64Capcha);
		result.put("capcha_uuid", uuid);
		ClusterManager.putToCache("capcha:" + login.toLowerCase() + ":" + uuid, capchaString, true);
		return Response.ok(result.toString()).build();
	}

	/**
	 * Returns the logged-in user's profile in its non-sensitive form.
	 */
	@RolesAllowed("AUTHED")
	@Path("/profile")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@GET
	public Response profile() throws URISyntaxException {
		AccountModel model = AuthFilter.getAuthenticatedModel(requestContext);
		JSONObject result = model.getNonSensitiveProfileJSON();
		return Response.ok(result.toString()).build();
	}

	/**
	 * Returns the caller's CMD_PATTERN profile value as JSON text, formatted by its stored type;
	 * with no profiles or no entry of that category, the body is empty.
	 */
	@RolesAllowed("AUTHED")
	@Path("/profile/CMD_PATTERN")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@GET
	public Response profileGetItems() throws URISyntaxException, JSONException {
		String category = "CMD_PATTERN";
		AccountModel model = AuthFilter.getAuthenticatedModel(requestContext);
		UserProfileModel.CATEGORY profileCategory = UserProfileModel.CATEGORY.valueOf(category);
		Predicate<UserProfileModel> profilePredicate = p -> p.category.equals(category);
		UserProfileModel profileModel = null;
		JSONObject value = new JSONObject();
		JSONArray result = new JSONArray();
		String json = "";
		if (model.profiles != null) {
			profileModel = model.profiles.stream().filter(profilePredicate).findFirst()
					.orElse(null);
			if (profileModel == null) {
				return Response.ok("").build();
			} else {
				// A missing type is saved on the in-memory model as array, so the switch below
				// treats it as a JSON array.
				if (profileModel.type == null) {
					// если не задан тип - считаем массивом
					profileModel.type = "array";
				}
				// Any type other than object or string is parsed as an array; a value that does
				// not parse as its type throws JSONException.
				switch (profileModel.type) {
				case "object":
					json = new JSONObject(profileModel.value).toString();
					break;
				case "string":
					json = profileModel.value;
					break;
				case "array":
				default:
					json = new JSONArray(profileModel.value).toString();
					break;
				}
			}
			result = new JSONArray(profileModel.value);
		}
		return Response.ok(json).build();
	}

	/**
	 * Finds one CMD_PATTERN entry of the caller by its id field; with no profile row or no
	 * matching id the body is an empty JSON object.
	 */
	@RolesAllowed("AUTHED")
	@Path("/profile/CMD_PATTERN/{id}")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@GET
	public Response profileGetItem(@PathParam("id") String id)
			throws URISyntaxException, JSONException, SQLException {
		String category = "CMD_PATTERN";
		JSONObject result = new JSONObject();
		AccountModel accountModel = AuthFilter.getAuthenticatedModel(requestContext);
		SelectArg selectCategory = new SelectArg(category);
		QueryBuilder qb = DBManager.getDao(UserProfileModel.class).queryBuilder();
		// The query is scoped by the caller's account id, so only the caller's own entries can be
		// read.
		qb.where().eq("category", selectCategory).and().eq("account_id", accountModel.id);
		UserProfileModel profileModel = (UserProfileModel) DBManager.getDao(UserProfileModel.class)
				.queryForFirst(qb.prepare());
		if (profileModel != null) {
			JSONArray existing = new JSONArray(profileModel.value);
			// The loop does not stop at a match, so if ids repeat the last matching entry is
			// returned.
			for (int i = 0; i < existing.length(); i++) {
				JSONObject json = existing.getJSONObject(i);
				if (json.getString("id").equals(id)) {
					result = json;
				}
			}
		}
		return Response.ok(result.toString()).build();
	}

	/**
	 * Removes CMD_PATTERN entries of the caller by a comma-separated list of ids and answers 200
	 * even when nothing matched.
	 */
	@Path("/profile/CMD_PATTERN/{id}")
	@DELETE
	@RolesAllowed("AUTHED")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response delProfile(@PathParam("id") String id) throws Exception {
		String category = "CMD_PATTERN";
		AccountModel accountModel = AuthFilter.getAuthenticatedModel(requestContext);
		SelectArg selectCategory = new SelectArg(category);
		QueryBuilder qb = DBManager.getDao(UserProfileModel.class).queryBuilder();
		qb.where().eq("category", selectCategory).and().eq("account_id", accountModel.id);
		UserProfileModel profileModel = (UserProfileModel) DBManager.getDao(UserProfileModel.class)
				.queryForFirst(qb.prepare());
		if (profileModel == null) {
			return Response.ok().build();
		}
		JSONArray existing = new JSONArray(profileModel.value);
		String[] ids = id.split(",");
		int foundIndex = -1;
		JSONArray result = new JSONArray();

		// Each id removes only its first match, and unknown ids are ignored. Example: entries a,
		// b, c and ids "a,x" leave b and c.
		for (String singleId : ids) {
			for (int j = 0; j < existing.length(); j++) {
				if (existing.getJSONObject(j).getString("id").equals(singleId)) {
					existing.remove(j);
					break;
				}
			}
		}
		// A list emptied by the removals deletes the whole profile row rather than storing an
		// empty array.
		if (existing.length() == 0) {
			DBManager.getDao(profileModel).delete(profileModel);
		} else {
			profileModel.value = existing.toString();
			DBManager.getDao(profileModel).update(profileModel);
		}
		return Response.ok().build();
	}

	/**
	 * Adds or replaces one CMD_PATTERN entry of the caller, matched by the id field of the body.
	 */
	@Path("/profile/CMD_PATTERN")
	@PUT
	@RolesAllowed("AUTHED")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateProfile(String request) throws Exception {
		String category = "CMD_PATTERN";
		JSONObject jsonObject = new JSONObject(request);
		JSONArray jsonArray = new JSONArray();
		String string = "";
		AccountModel accountModel = AuthFilter.getAuthenticatedModel(requestContext);
		logger.debug("update profile request for " + accountModel.login + " " + request);
		SelectArg selectCategory = new SelectArg(category);
		QueryBuilder qb = DBManager.getDao(UserProfileModel.class).queryBuilder();
		qb.where().eq("category", selectCategory).and().eq("account_id", accountModel.id);
		UserProfileModel profileModel = (UserProfileModel) DBManager.getDao(UserProfileModel.class)
				.queryForFirst(qb.prepare());
		if (profileModel != null) {
			JSONArray existing = new JSONArray(profileModel.value);
			// A body with no id, or with an id not present in the list, is appended as a new entry
			// under a freshly generated UUID, replacing any id it carried.
			String updateUUID = jsonObject.optString("id", "");
			int foundIndex = -1;
			for (int i = 0; i < existing.length(); i++) {
				if (existing.getJSONObject(i).getString("id").equals(updateUUID)) {
					foundIndex = i;
					break;
				}
			}
			if (foundIndex >= 0) {
				existing.put(foundIndex, jsonObject);
			} else {
				jsonObject.put("id", UUID.randomUUID().toString());
				existing.put(jsonObject);
			}
			profileModel.value = existing.toString();
			DBManager.getDao(profileModel).update(profileModel);
			logger.debug("Profile [" + category + "] updated for " + accountModel.login);
		} else {
			// The first entry creates the profile row holding an array of one element.
			profileModel = new UserProfileModel();
			jsonObject.put("id", UUID.randomUUID().toString());
			jsonArray.put(jsonObject);
			profileModel.value = jsonArray.toString();
			profileModel.category = category;
			profileModel.account = accountModel;
			DBManager.getDao(profileModel).create(profileModel);
			logger.debug("New profile [" + category + "] created for " + accountModel.login);
		}
		return Response.ok().build();
	}

	/**
	 * Hands the category, operation and value to the account model, which applies the change; a
	 * body without value passes an empty string.
	 */
	@RolesAllowed("AUTHED")
	@Path("/profile/{category}/{operation}")
	@POST
	@Produces({ "application/json" })
	public Response profileAdd(@PathParam("category") String category, @PathParam("operation") String operation,
			String request) throws URISyntaxException, JSONException, SQLException {
		JSONObject json = new JSONObject(request);
		String value = json.optString("value");
		AccountModel model = AuthFilter.getAuthenticatedModel(requestContext);
		model.modifyProfile(operation, category, value);
		return Response.ok().build();
	}

	/**
	 * Escapes the characters that have meaning in an LDAP search filter, each as a backslash
	 * followed by its two-digit hex code. Example: a*b becomes a\2ab; other characters pass
	 * unchanged.
	 */
	private static String escapeLdapFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the per-login failure count from the cluster cache; a missing key counts as 0.
	 */
	private Integer getFailCountPerLogin(String login) {
		Integer count = ClusterManager.getInteger("fail_login:" + login);
		if (count == null) {
			count = 0;
		}
		return count;
	}

	/**
	 * Same as the per-login read, keyed by source IP, so one address is counted across every login
	 * it tries.
	 */
	private Integer getFailCountPerIP(String ip) {
		Integer count = ClusterManager.getInteger("fail_ip:" + ip);
		if (count == null) {
			count = 0;
		}
		return count;
	}

	/**
	 * Writes "0" rather than removing the key, which the getters then read as zero.
	 */
	private void deleteFailCountPerLogin(String login) {
		ClusterManager.putToCache("fail_login:" + login, "0", true);
	}

	private void deleteFailCountPerIP(String ip) {
		ClusterManager.putToCache("fail_ip:" + ip, "0", true);
	}

	/**
	 * Reads both counts, adds one to each and writes them back, so a failure counts toward the
	 * login threshold and the IP threshold at the same time.
	 */
	private void increaseFailCount(String login, String ip) {
		Integer loginCount = getFailCountPerLogin(login) + 1;
		Integer ipCount = getFailCountPerIP(ip) + 1;
		ClusterManager.putToCache("fail_login:" + login, loginCount.toString(), true);
		ClusterManager.putToCache("fail_ip:" + ip, ipCount.toString(), true);
	}
}
