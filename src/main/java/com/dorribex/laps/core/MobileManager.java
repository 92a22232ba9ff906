/*
 * Enrolls mobile devices, authenticates the requests they send, answers them with secrets
 * encrypted for that device, and sends push notifications through a relay at pushURL. Messages
 * reach processIncomingCloudMessage in one of two ways: a background thread started by
 * initPullMode polls fromServerURL through work() and readFromCloud, or, in webhook mode, an
 * outside caller hands them in directly. Each enrolled account keeps a MOBILE profile section
 * holding salt, iv, an encrypted passphrase, fcmToken and device fields, and every encrypt or
 * decrypt derives an AES key from these. Short-lived state lives in the ClusterManager cache under
 * prefixed keys: registration nonces, push-auth sessions and results, captchas, fail counters and
 * lockout times. A "register" message for a login is only accepted after startDeviceRegistration
 * has written that login's registration entry.
 */
package com.dorribex.laps.core;

import com.github.cage.Cage;
import com.github.cage.GCage;
import com.dorribex.auth.AuthManager;
import com.dorribex.auth.CapchaHelper;
import com.dorribex.core.DBManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.laps.db.UserProfileModel.CATEGORY;
import com.dorribex.tls.TlsHelper;

import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a single shared instance through getInstance. It is a worker whose work() performs one
 * cloud poll per call.
 */
public class MobileManager extends AbstractWorker {

    /**
     * Outcome of authenticate and authByPassword. processIncomingCloudMessage places it under
     * "status" in replies, and only OK lets a request reach its handler.
     */
    public static enum AUTH_STATUS {
        OK,
        WRONG_PIN,
        WRONG_DEVICE,
        TIME_NOT_SYNCED,
        ERROR,
        LOGIN_MISMATCH,
        NOT_ENROLLED,
        DEVICE_ALREADY_REGISTERED,
        CAPCHA_REQUIRED,
        WRONG_CAPCHA,
        PIN_NOT_SET,
        WRONG_PASSWORD,
        NOT_ALLOWED, 
        WRONG_OTP,
        LOCKOUT_TIMEOUT
    };

    private final static Cage cage = new GCage();
    static Logger logger = Logger.getLogger(MobileManager.class.getName());

    boolean isCloudReaderRunning = false;

    ScheduledExecutorService cloudExecService;
    private String pushURL;
    private String fromServerURL;
    private String fromDeviceURL;
    private String enrollDeviceURL;
    private String apiOrg;
    private String apiKey;
    private Long lastRunTimeMilli = 0L;
    /**
     * Seconds work() sleeps after each poll. With 2, consecutive polls are at least 2000 ms apart,
     * plus the request time.
     */
    private int cloudReaderInterval = 2;
    /**
     * PBKDF2 iteration count used by generateKey. The device must derive its key with the same
     * value, or every encrypt and decrypt with that device fails.
     */
    private int iterationCount = 1000;
    /**
     * Derived key length in bits. 128 gives a 16-byte AES key.
     */
    private int keySize = 128;
    /**
     * Shared generator that startDeviceRegistration draws its key and nonce characters from.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Static, so there is one reader thread per JVM. startReadThread interrupts the previous
     * thread before replacing it.
     */
    private static Thread cloudReaderThread;
    /**
     * True in pull mode. It decides whether replies are also pushed to the device (expire and
     * registration results) and whether enrollment and deletion contact the relay.
     */
    private boolean isPoolingMode = false;

    /**
     * Largest allowed gap in seconds between a device timestamp and the server clock. The checks
     * use >=, so with 60 a gap of 59 passes and a gap of 60 fails. It can be changed through
     * setClockDiff.
     */
    private int allowedClockDifference = 60;
    /**
     * Seconds within which a device must answer a push-auth request. The limit is measured against
     * the send time stored in the push_auth cache entry.
     */
    private int allowedPushAuthWaitInterval = 120;

    /**
     * Configures webhook mode, where devices reach the server through publishedUrl. A running
     * worker is stopped and no reader thread is started. fromServerURL and enrollDeviceURL keep
     * whatever values they already had.
     */
    public void initWebHookMode(String publishedUrl, String pushUrl, String org, String key) {
        this.isPoolingMode = false;
        this.apiKey = key;
        this.apiOrg = org;
        if (isRunning()) {
            stop();
        }

        // Adds a trailing slash so that appending "push" yields a separate path segment rather
        // than a suffix glued onto the last segment.
        if (!publishedUrl.endsWith("/")) {
            publishedUrl += "/";
        }

        if (!pushUrl.endsWith("/")) {
            pushUrl += "/";
        }

        // This is the URL handed to devices by startDeviceRegistration.
        this.fromDeviceURL = publishedUrl ;
        this.pushURL = pushUrl + "push";
    }


    /**
     * Configures pull mode from one base URL and starts polling. A base ending in "x" gives
     * "x/push", "x/fromserver", "x/" for devices and "x/enroll/fromserver".
     */
    public void initPullMode(String url, String org, String key) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.isPoolingMode = true;
        if (isRunning()) {
            stop();
        }

        if (!url.endsWith("/")) {
            url += "/";
        }

        this.pushURL = url + "push";
        this.fromServerURL = url + "fromserver";
        this.fromDeviceURL = url;
        this.enrollDeviceURL = url + "enroll/fromserver";
        this.apiKey = key;
        this.apiOrg = org;
        startReadThread();
    }

    /**
     * Stops the worker, interrupts any older reader thread, then runs this object on a new named
     * thread. After this call only the newest thread is the active reader.
     */
    private void startReadThread() {
        stop();
        if (cloudReaderThread != null) {
            cloudReaderThread.interrupt();
        }
        this.isPoolingMode = true;
        cloudReaderThread = new Thread(this,"MobileManagerCloudReader");
        cloudReaderThread.start();
    }

    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    static MobileManager instance = new MobileManager();
    public static MobileManager getInstance() {
        return instance ;
    }

    /**
     * Returns true only when the cache maps sessionId to exactly this user. A missing entry or a
     * different user gives false.
     */
    public boolean ifSessionValidForUser(String sessionId, String user) {
        boolean result = false;
        String _user = ClusterManager.get(sessionId);
        if (_user != null && _user.equals(user)) {
            result =  true;
        } else
            result =  false;
        return result;
    }

    /**
     * Looks up the account's fcmToken in its MOBILE profile section and delegates to the token
     * overload. It returns false when the account or section is missing. Any exception, including
     * those the token overload throws, is caught and logged here, so it returns false rather than
     * propagating.
     */
    public boolean sendPush(String login,String title , String text, JSONObject payload) throws JSONException, KeyManagementException, NoSuchAlgorithmException {
        boolean result = false;
        try {

            AccountModel accountModel = (AccountModel) DBManager.findOne(AccountModel.class,"login", login);
            if (accountModel != null) {
                JSONObject profile = accountModel.getFullProfileJSON();

                if (profile.has(CATEGORY.MOBILE.toString())) {
                    JSONObject mobileConf = profile.getJSONObject(CATEGORY.MOBILE.toString());
                    String token = mobileConf.getString("fcmToken");
                    result = sendPush(token, login, title, text, payload);

                }
            }  else {
                logger.error("Unable to find account model");
            }
        } catch (Exception e) {
            logger.error("sendPush to "+login + " error", e);
        }
        return result;
    }

    /**
     * Posts {from: apiKey, to: token, plus title, text and payload when non-null} as JSON to
     * pushURL. It returns true only on HTTP 200. Client and network exceptions propagate to the
     * caller.
     */
    public boolean sendPush(String token, String login,String title , String text, JSONObject payload) throws JSONException, KeyManagementException, NoSuchAlgorithmException {
        Response responseEntity = null;
        boolean result = false;

        JSONObject json = new JSONObject();
        json.put("from", apiKey);
        json.put("to", token);
        if (title != null) {
            json.put("title", title);
        }
        if (text != null) {
            json.put("text", text);
        }
        if (payload != null) {
            json.put("payload", payload);
        }


        // Proxy and certificate-check settings are read on every call, so changing them takes
        // effect without reinitialising.
        boolean useProxy =  SettingModel.getBool("mobile:use_proxy");
        boolean doTlsCheck = SettingModel.getBool("mobile:do_cert_check") ;
        Client client = TlsHelper.getTlsClient(doTlsCheck, useProxy);

        responseEntity = client.target(pushURL).request().post(Entity.entity(json.toString(), "application/json"));
        // The body is read before the status check so it can be logged when the relay rejects the
        // push.
        String resp = responseEntity.readEntity(String.class);
        if (responseEntity.getStatus() == 200) {
            result = true;
            logger.info("Push sent to " + login + " Title: " + title + " Text: " + text);
        } else {
            result = false;
            logger.info("Unable to sent push to " + login + " Title: " + title + " Text: " + text + " Response code " + responseEntity.getStatus() +". Content: " + resp);
        }
        return result;
    }

    /**
     * Starts push approval. It creates a random session, sends it encrypted for the login's device
     * with type "auth_confirm", and, only if the push succeeded, records "push_auth:<session>" =
     * "login:ip:epochSeconds". The session is returned either way. The caller then polls
     * getPushAuthStatus, which reports session_not_found when the push was never sent.
     */
    public String sendAuthPush(String fcmToken, String login, String ip) throws KeyManagementException, NoSuchAlgorithmException, JSONException {

        String session = UUID.randomUUID().toString();

        JSONObject payload = new JSONObject();
        payload.put("session", encrypt(login, session)  );
        payload.put("type", "auth_confirm");
        boolean isPushSent = sendPush(fcmToken, login, "LAPS authentication", "User: " + login + " IP:" + ip ,  payload );

        if (isPushSent) {
	        // UTC epoch seconds. processPushAuthResponse compares this value with
	        // allowedPushAuthWaitInterval.
	        Long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
            // processPushAuthResponse splits this value on ':' and reads login, ip and timestamp
            // from fields 0, 1 and 2.
            putToCache("push_auth:"+session, login + ":" + ip + ":" + now ,true);
            logger.debug("Push auth request sent. Login " + login + " IP:" + ip );
        }  else {
            logger.error("Unable to send push auth request sent. Login " + login + " IP:" + ip );
        }

        return session;
    }

    /**
     * Performs one poll. It posts apiKey to fromServerURL and expects {"messages": {id: message,
     * ...}}; each message is processed in key order. Any error is logged and swallowed so the
     * worker loop keeps running.
     */
    private void readFromCloud() {
        try {
            Response responseEntity = null;
            JSONObject json = new JSONObject();
            json.put("from", apiKey);

            boolean useProxy =  SettingModel.getBool("mobile:use_proxy");
            boolean doTlsCheck = SettingModel.getBool("mobile:do_cert_check") ;
            Client client = TlsHelper.getTlsClient(doTlsCheck, useProxy);

            responseEntity = client.target(fromServerURL).request().post(Entity.entity(json.toString(), "application/json"));
            String resp = responseEntity.readEntity(String.class);
            if (responseEntity.getStatus() == 200) {
                JSONObject jresp = new JSONObject(resp);
                if (jresp.has("messages")) {
                    JSONObject messages = jresp.getJSONObject("messages");
                    Iterator<String> keys = messages.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        JSONObject message = messages.getJSONObject(key);
                        // The source IP is unknown in pull mode, so null is passed. The returned
                        // reply is discarded, which is why handlers push their results when
                        // isPoolingMode is set.
                        processIncomingCloudMessage(message, null);
                    }
                }
            } else {
                logger.error("Unable readFromCloud. Response code " + responseEntity.getStatus() +". Content: " + resp);
            }
        } catch (Exception e) {
            logger.error("Read from cloud error", e);
        }
    }

    /**
     * Dispatches one device message with fields type, from (the device's fcm token) and payload.
     * "register" and "update_token" skip authentication and run their own checks. "register_otp"
     * authenticates by password and OTP; every other type goes through authenticate. A type
     * unknown to the switch but authenticated gets a reply holding only the status. Any exception
     * leaves the reply built so far, possibly empty.
     */
    public JSONObject processIncomingCloudMessage(JSONObject message, String source_ip) {
        JSONObject result = new JSONObject();

        try {
            String type = message.getString("type");
            String from = message.getString("from");
            JSONObject payload =  message.getJSONObject("payload");
            // Used only for logging and for the captcha cache key. "n/a" stands in when the
            // payload carries no login.
            String login = payload.optString("login", "n/a");
            AUTH_STATUS authStatus = AUTH_STATUS.ERROR;

            if (type.equals("register")) {
                result = processDeviceRegistrationResponse(from, payload, source_ip);
            } else if (type.equals("update_token")) {
                result = updateDeviceToken(from, payload, source_ip);

            } else {
                if (type.equals("register_otp")) {
                    authStatus = authByPassword(from, payload, source_ip);
                } else {
                    authStatus = authenticate(from, payload, source_ip);
                }
                if (authStatus.equals(AUTH_STATUS.OK) ) {
                    switch (type) {
                        case  "laps_password" :
                            result = processLapsPassword(from, payload, source_ip);
                            break;

                        case  "set_pin" :
                            result = setPin(from, payload, source_ip);
                            break;

			 case  "laps_expire" :
				result = processLapsExpire(from, payload, source_ip);
				break;

                        // These types have no action beyond authentication, so an authenticated
                        // request gets just status OK.
                        case  "check_pin" :
                        case "register_otp":
                            break;

                        case  "auth_confirm" :
                            result = processPushAuthResponse(from, payload,source_ip);
                            break;

                        case  "profile_get" :
                            result = profileGet(from, payload);
                            break;

                        case  "profile_modify" :
                            result = profileModify(from, payload);
                            break;

                        case "secrets" :
                            result = processSecretsRequest(from, payload, source_ip);
                            break;

                    }
                    // Set after the handler, so it replaces any "status" the handler wrote. For
                    // example, the boolean status from processLapsExpire or
                    // processPushAuthResponse becomes OK here.
                    result.put("status", authStatus);

                }
                else if (type.equals("set_pin")  &&  authStatus.equals(AUTH_STATUS.PIN_NOT_SET)   ) {
                    // authenticate returns PIN_NOT_SET when a PIN hash is stored but the device
                    // sent "-1" after passing every other check. setPin still requires the old PIN
                    // in that case.
                    result = setPin(from, payload, source_ip);
                } else if ( (type.equals("check_pin")  || type.equals("register_otp") )   &&  (authStatus.equals(AUTH_STATUS.CAPCHA_REQUIRED) || authStatus.equals(AUTH_STATUS.WRONG_CAPCHA) ) ) {


			// Builds a new captcha when one is required or the last one was wrong. The string
			// comes from the configured alphabet, with length 5 unless "auth:capcha_length" says
			// otherwise.
			String capchaString =  CapchaHelper.generateRandomString(SettingModel.get("auth:capcha_alphabet"), SettingModel.getInt("auth:capcha_length",5));

			String base64Capcha = CapchaHelper.generateBase64CapchaImage(capchaString);

			String uuid = UUID.randomUUID().toString();

			result.put("capcha_img", base64Capcha);
			result.put("capcha_uuid", uuid);

			// Stored under "capcha:<login>:<uuid>". authenticate and authByPassword rebuild this
			// key from the capcha_uuid the device sends back.
			ClusterManager.putToCache("capcha:"+login+":" + uuid, capchaString,true);
			result.put("error", "Not authenticated");
			result.put("status", authStatus);

			LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, source_ip, login,"", "Auth fail. Method: " + type + " status: "+ authStatus) ;

                } else {
                    // Every other failure, including a set_pin attempt that fails on anything but
                    // PIN_NOT_SET, is logged as a login failure with its status.
                    result.put("status", authStatus);
                    result.put("error", "Not authenticated");

                    LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, source_ip, login,"", "Auth fail. Method: " + type + " status: "+ authStatus) ;
                    logger.error("processIncomingCloudMessage not authenticated " + type + " fcm:" + from + " login:" + login);

                }
            }

        } catch (Exception e) {
            logger.error("processIncomingCloudMessage error", e);
        }
        return result;
    }

    /**
     * Returns every secret SecretManager yields for this login and pc. In each element that has
     * "password", that field and any other_passwords, oldpassword and temppassword are encrypted
     * with the device key, so only the enrolled device can read them. Elements without "password"
     * pass through unchanged. On error the reply has no "secrets" key.
     */
    private JSONObject processSecretsRequest(String from, JSONObject payload, String source_ip) {

        String login = "N/A";
        JSONObject result = new JSONObject();
        SettingModel.getInt("laps_extra:laps_access_timeout") ;
        try {
            login = payload.getString("login");
            String pc = payload.getString("pc");


            AccountModel accountModel = (AccountModel) DBManager.findOne(AccountModel.class,"login", login);
            SecretManager secretManager = SecretManager.getInstance();
            try {
                JSONArray allSecrets = secretManager.getAllSecrets(accountModel, source_ip, pc)  ;
                for (int i=0; i<allSecrets.length(); i++) {
                    JSONObject element = allSecrets.getJSONObject(i);
                    if (element.has("password") ) {
                        String password = element.getString("password");
                        String encryptedPassword = encrypt(login, password);
                        element.put("password", encryptedPassword);

			// Nested inside the password check, so these extra fields are encrypted only for
			// elements that also carry "password".
			if (element.has("other_passwords") ) {
			    JSONArray otherPasswords = element.getJSONArray("other_passwords");
			    JSONArray otherPasswordsEnc = new JSONArray();

			    for (int j=0; j< otherPasswords.length(); j++) {
				String other_password = otherPasswords.getString(j);
				other_password = encrypt(login, other_password);
				otherPasswordsEnc.put(other_password);
			    }
			    element.put("other_passwords",otherPasswordsEnc);
			}

			if (element.has("oldpassword") ) {
				String oldpassword = element.getString("oldpassword");
				String encryptedOldPassword = encrypt(login, oldpassword);
				element.put("oldpassword", encryptedOldPassword);
			}

			if (element.has("temppassword") ) {
				String temppassword = element.getString("temppassword");
				String encryptedTempPassword = encrypt(login, temppassword);
				element.put("temppassword", encryptedTempPassword);
			}
			// Writes the modified element back at the same index.
			allSecrets.put(i,element);
		    }

		}

                if (allSecrets != null) {
                    result.put("secrets", allSecrets);
                }
            } catch (Exception e) {
                logger.error("processSecretsRequest error", e);
            }

        } catch (Exception e) {
	    logger.error("processSecretsRequest error", e);
        }
        return result;
    }

    /**
     * Enrolls a device by password and OTP for "register_otp". The order is: lockout check,
     * captcha check once failures reach auth:capcha_count, account lookup, permission check, then
     * AuthManager verification. Only on SUCCESS are the device's iv, salt, key, token and device
     * fields stored as the MOBILE profile. An account that already has a MOBILE section gets
     * DEVICE_ALREADY_REGISTERED. Any exception yields ERROR.
     */
    private AUTH_STATUS authByPassword(String from, JSONObject payload, String sourceIp) {
	AUTH_STATUS result = AUTH_STATUS.ERROR;
        String login = "N/A";
	JSONObject mobileProfile;
        try {
		login = payload.getString("login").toLowerCase();
		String password = payload.getString("password");
		String otp = payload.getString("otp");
		// Called only for its side effect: it throws if "device" is missing, which ends the call
		// with ERROR before any state changes.
		payload.getJSONObject("device");
		String iv = payload.getString("iv");
		String salt = payload.getString("salt");
		String cypherkey = payload.getString("cypherkey");
		String enteredCapcha = payload.optString("capcha", null);
		String capchaUUID =  payload.optString("capcha_uuid", null);
		// This key is shared with authenticate, so a lockout from either path blocks both.
		String lockoutKey = "auth_lockout:" + login;


		Long lockoutTime = ClusterManager.getLong(lockoutKey);

		Long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();

		// Example: locked at 1000 with auth:lockout_duration 300. At 1200 the diff is 200, so
		// LOCKOUT_TIMEOUT is returned; at 1300 the diff is 300, so the entry is removed and the
		// attempt continues.
		if (lockoutTime != null) {
		    Long diff = now - lockoutTime;
		    if ( diff < SettingModel.getInt("auth:lockout_duration") ) {
			    result = AUTH_STATUS.LOCKOUT_TIMEOUT;
			    LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, sourceIp, login,"","", "Account locked, wait " + diff  + " for unlocking") ;
			    return result;
		    } else {
			    //release from lockout
			    ClusterManager.remove(lockoutKey,true);
		    }
		}

		// The fail counter is shared with authenticate. With auth:capcha_count 3, once three
		// failures are recorded every attempt must carry a valid captcha.
		int failedCount = getFailCountPerLogin(login);
		if ( failedCount >= SettingModel.getInt("auth:capcha_count")) {

		    if (enteredCapcha == null) {
		    	result = AUTH_STATUS.CAPCHA_REQUIRED;
		    	logger.debug("Capcha required for  "+login);
			LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, sourceIp, login,"","", "Capcha required") ;
		    	return result;
		    }

		    String capchaKey = "capcha:"+ login + ":"+ capchaUUID;
		    String capchaOriginal = ClusterManager.get(capchaKey);

		    // The comparison ignores case. A missing entry, whether from a wrong uuid or one
		    // already used, gives WRONG_CAPCHA. On a match the entry is removed, so each captcha
		    // works once.
		    if (capchaOriginal == null || !enteredCapcha.toLowerCase().equals(capchaOriginal.toLowerCase())) {
			result = AUTH_STATUS.WRONG_CAPCHA;
			LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, sourceIp, login,"","", "Wrong capcha") ;
			logger.debug("Wrong capcha for "+login);
			return result;
		    } else {
			logger.debug("Capcha is OK for "+login);
			ClusterManager.remove(capchaKey,true);
		    }
		}

		AccountModel model = (AccountModel)DBManager.findOne(AccountModel.class,"login",login);

		// An unknown login is reported as WRONG_PASSWORD, the same as a bad password, and the fail
		// counter is not touched.
		if (model == null) {
			    	result = AUTH_STATUS.WRONG_PASSWORD;
			    	return result;
		}

		// Allowed for external accounts, or for enabled accounts while LapsLauncher.debugMobile is
		// set.
		if ( model.getExternal() || ( model.getEnabled() && LapsLauncher.debugMobile ) ) {

			mobileProfile = getMobileProfile(login);

			if (mobileProfile == null) {

			    //authenticate by password and store the device keys in the profile
			    AuthManager.AUTHSTATUS authResult = CoreEngine.getInstance().getAuthManager().authExisting(model, password, otp, sourceIp);

				if (authResult.equals(AuthManager.AUTHSTATUS.SUCCESS)) {
					result = AUTH_STATUS.OK;
					JSONObject profileJSON = new JSONObject();

					profileJSON.put("iv",iv);
					profileJSON.put("salt",salt);
					// The passphrase is stored through SettingModel.encrypt. decryptValue and
					// encrypt(login, ...) reverse it with SettingModel.decrypt.
					profileJSON.put("key", SettingModel.encrypt(cypherkey));
					profileJSON.put("fcmToken", from);
					profileJSON.put("device", payload.getJSONObject("device") );

					model.modifyProfile("set", CATEGORY.MOBILE.toString(), profileJSON.toString());

					// A success clears both the fail counter and any lockout.
					deleteFailCountPerLogin(login);
					ClusterManager.remove(lockoutKey,true);

				}

			    // The count is read before the increment below. With auth:lockout_threshold 5, the
			    // failure that moves the count from 4 to 5 does not lock; the next failing attempt
			    // reads 5 and writes the lockout. The status set here is then replaced by
			    // WRONG_PASSWORD or WRONG_OTP, but the lockout entry stays.
			    failedCount = getFailCountPerLogin(login);
			    if ( failedCount >= SettingModel.getInt("auth:lockout_threshold")) {
				ClusterManager.putToCache(lockoutKey, String.valueOf(now), true);
				result = AUTH_STATUS.LOCKOUT_TIMEOUT;
			    }

				if (authResult.equals(AuthManager.AUTHSTATUS.WRONG_PASSWORD)) {
					increaseFailCount(login);
					result = AUTH_STATUS.WRONG_PASSWORD;
					return result;
				} else if (authResult.equals(AuthManager.AUTHSTATUS.WRONG_OTP)) {
					increaseFailCount(login);
					result = AUTH_STATUS.WRONG_OTP;
				}

			} else {
			    result = AUTH_STATUS.DEVICE_ALREADY_REGISTERED;
			}
		} else {
			result = AUTH_STATUS.NOT_ALLOWED;
			logger.error("Auth error for " + login + " user is not external or not allowed to login");
		}

	} catch (Exception e) {
		logger.error("processDeviceRegistrationByPasswordResponse for " + login, e);
	}


	return result;
    }


    /**
     * Replaces the stored fcmToken after the device proves it holds its key. X-Auth is
     * "login::ciphertext", and the ciphertext decrypts to "login::deviceJSON::ts". A login or time
     * failure records an error and continues, but the update needs all three flags. A device-field
     * mismatch returns at once. Without a MOBILE profile the reply is only {type}.
     */
    private JSONObject updateDeviceToken(String from, JSONObject payload, String source_ip) {

        JSONObject pushJson = new JSONObject();
        String login = "N/A";
            try {

                pushJson.put("type", "update_token");

                String xAuth = payload.getString("X-Auth");
                String newFcmToken = payload.getString("new_token");

                String[] xAuthData = xAuth.split("::");
                login = xAuthData[0];
                String encrypted = xAuthData[1];
                String decrypted = decryptValue(login, encrypted);
                String[] decData = decrypted.split("::");
                String gotLogin = decData[0];
                JSONObject gotDevice = new JSONObject(decData[1]);
                Long  ts =  Long.parseLong(decData[2]) ;

                JSONObject mobileProfile = getMobileProfile(login);
                Boolean loginChecked = false ;
                Boolean tsChecked = false;
                Boolean profileChecked = false;
                if (mobileProfile!= null) {
                    if (!login.equals(gotLogin)) {
                        logger.error("Logins are different! "+gotLogin+" "+login);
                        pushJson.put("error", "Logins are different");
                    } else {
                        loginChecked = true;
                    }

                    long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
                    if (Math.abs(now - ts) >= allowedClockDifference) {
                        logger.error("authenticate fail for "+login+" current time " + now + " timestamp from request: " + ts);
                        pushJson.put("error", "authenticate fail for "+login+" current time " + now + " timestamp from request: " + ts);
                    } else {
                        tsChecked = true;
                    }

                    JSONObject storedDevice = mobileProfile.getJSONObject("device");




                    // Iterates the stored fields. If the sent device JSON lacks one of them,
                    // getString throws, and the exception is logged with no update made.
                    Iterator<String> iter = storedDevice.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String storedValue = storedDevice.getString(key);
                        String gotValue = gotDevice.getString(key);
                        // fcmToken is the one field allowed to differ, since replacing it is the
                        // purpose of this call.
                        if (!key.equals("fcmToken") && !storedValue.equals(gotValue)) {
                            logger.error("Device profile is different: "+login+" ");
                            pushJson.put("error", "Device profile changed");
                            return pushJson;
                        }
                    }
                    profileChecked = true;

                    if (loginChecked && tsChecked && profileChecked) {
                        AccountModel model = (AccountModel)DBManager.findOne(AccountModel.class,"login",login);
                        mobileProfile.put("fcmToken", newFcmToken);
                        model.modifyProfile("set", CATEGORY.MOBILE.toString(), mobileProfile.toString() );
                        pushJson.put("status", "token updated");
                        LogModel.register(LogModel.EVENT_TYPE.DEVICE_TOKEN_UPDATED, source_ip, model.login.toLowerCase(), "", "", "FCM token updated") ;

                    }
                }

            } catch (Exception e) {
                logger.error("Unable to update device token login: "+login+" data: "+payload.toString(), e);
            }

        return pushJson;
    }

    /**
     * Returns the account's non-sensitive profile JSON with status OK, or an error when the login
     * is unknown.
     */
    private JSONObject profileGet(String from, JSONObject payload) {
	String login = "N/A";
	JSONObject result = new JSONObject();
	try {
	    login = payload.getString("login");
	    AccountModel accountModel = (AccountModel) DBManager.findOne(AccountModel.class,"login", login);   
	    if (accountModel != null) {
		result = accountModel.getNonSensitiveProfileJSON();
		result.put("status", "OK");
	    } else {
		logger.error("Account model not found");
		result.put("error", "Unable to get profile: user not found");
	    }
	} catch (Exception e) {
	    logger.error("profileGet error for " + login, e);
	}
	return result;
    }


    /**
     * Passes operation, category and value straight to modifyProfile. The code here uses that same
     * call elsewhere with "set" and the MOBILE category.
     */
    private JSONObject profileModify(String from, JSONObject payload) {
	String login = "N/A";
	JSONObject result = new JSONObject();

	try {
	    login = payload.getString("login");
	    String operation = payload.getString("operation");
	    String value = payload.getString("value");
	    String category = payload.getString("category");

	    AccountModel accountModel = (AccountModel) DBManager.findOne(AccountModel.class,"login", login);   
	    if (accountModel != null) {
		accountModel.modifyProfile(operation,category,value );
		result.put("status", "OK");
	    } else {
		logger.error("Account model not found");
		result.put("error", "Unable to modify profile: user not found");
	    }
	} catch (Exception e) {
	    logger.error("profileModify error for " + login, e);
	}
	return result;
    }


    //set new PIN
    private JSONObject setPin(String from, JSONObject payload, String source_ip) {
        JSONObject result = new JSONObject();
        String login = "N/A";
        try {
            login = payload.getString("login");
            String encPin = payload.getString("enc_pin");

            // For example, "1234:0000" gives new 1234 and old 0000. A value with no ':' makes
            // decData[1] throw, which is caught and leaves an empty reply.
            String[] decData = decryptValue(login, encPin).split(":");
            String newPin = decData[0];
            String oldPin = decData[1];

            JSONObject mobileProfile = getMobileProfile(login);
            if (mobileProfile!= null) {
                AccountModel model = (AccountModel)DBManager.findOne(AccountModel.class,"login",login);
                String pinHash = mobileProfile.optString("pin",null);

                if (pinHash == null) {
                    mobileProfile.put("pin", AccountModel.hashString(newPin));
                    model.modifyProfile("set", CATEGORY.MOBILE.toString(), mobileProfile.toString() );
                    result.put("status", AUTH_STATUS.OK);
                    LogModel.register(LogModel.EVENT_TYPE.SET_PIN, source_ip, model.login.toLowerCase(), "", "", "PIN set for mobile device");
                    logger.debug("PIN set for "+login);
                } else {
                   boolean pinCheckResult = AccountModel.checkHashedValue(oldPin, pinHash);
                    if (pinCheckResult) {
                        mobileProfile.put("pin", AccountModel.hashString(newPin) );
                        model.modifyProfile("set", CATEGORY.MOBILE.toString(), mobileProfile.toString() );
                        result.put("status", AUTH_STATUS.OK);
                        LogModel.register(LogModel.EVENT_TYPE.SET_PIN, source_ip, model.login.toLowerCase(), "", "", "PIN for mobile device updated");
                        logger.debug("PIN updated for "+login);
                    } else {
                        result.put("error", "Unable to set new PIN: old pin not same");
                    }



                }
            }

        } catch (Exception e) {
            logger.error("Set PIN error for " + login, e);
        }
        return result;

    }





    //set new password expiration for a PC
    private JSONObject processLapsExpire(String from, JSONObject payload, String source_ip) {

        String login = "N/A";
        JSONObject result = new JSONObject();

        try {
            login = payload.getString("login");
            Long expire = payload.getLong("expire");
	    String pc = payload.getString("pc");

            AccountModel accountModel = (AccountModel) DBManager.findOne(AccountModel.class,"login", login);
            String searchPC = pc.trim().toLowerCase();
            if(searchPC.trim().matches("[a-zA-Z0-9_-]+")) {
                // The forceUpdateToAllDC setting is passed through unchanged to
                // LdapManager.setExpire.
                boolean forceUpdateToAllDC = SettingModel.getBool("laps_extra:expire_force_alldc");
                boolean isExpireSet = LdapManager.setExpire(searchPC, accountModel, expire, forceUpdateToAllDC);
                if (isExpireSet) {
                    LogModel.register(LogModel.EVENT_TYPE.SET_EXPIRE, source_ip, accountModel.login.toLowerCase(), "", searchPC, "New expire: " + Instant.ofEpochMilli(expire) .toString() ) ;
                } else {
                    LogModel.register(LogModel.EVENT_TYPE.SET_EXPIRE_FAIL, source_ip, accountModel.login.toLowerCase(), "", searchPC, "Failed to set new expire: " + Instant.ofEpochMilli(expire) .toString() ) ;
                    result.put("error", "Unable to set new expire");
                }
                result.put("type", "expire");
                result.put("status", isExpireSet );

                // In pull mode, readFromCloud discards returned replies, so the result is also
                // pushed to the device when it has a MOBILE profile.
                if (isPoolingMode) {
                    JSONObject profile = accountModel.getFullProfileJSON();
                    if (profile.has(CATEGORY.MOBILE.toString())) {
                        sendPush(login,"New expire set for " + searchPC,  "", result);
                    }

                }
	   }
        } catch (Exception e) {
            logger.error("processLapsPassword error", e);
        }
         return result;
    }

   
    /**
     * Returns one password for pc. It gathers all secrets, picks one type by priority
     * ("Windows_Local", then "LAPS", then "WindowsLAPS"), and returns that password and its
     * other_passwords encrypted with the device key, plus its expire. If no type has a password,
     * the reply has password "" and expire 0. Access is logged on success and on failure.
     */
    private JSONObject processLapsPassword(String from, JSONObject payload, String source_ip) {

        String login = "N/A";
        JSONObject result = new JSONObject();
        SettingModel.getInt("laps_extra:laps_access_timeout") ;

        try {
            login = payload.getString("login");
	    	String pc = payload.getString("pc");

            AccountModel accountModel = (AccountModel) DBManager.findOne(AccountModel.class,"login", login);

	    String searchPC = pc.trim().toLowerCase();
            if(searchPC.trim().matches("[a-zA-Z0-9_-]+")) {
		try {
		    JSONArray allSecrets = SecretManager.getInstance().getAllSecrets(accountModel, source_ip, pc);
		    
		    String lapsPwd = "", winLapsPwd = "", localPwd = "", resultPassword = "";
		    Long lapsExpire = 0L, winLapsExpire = 0L, localExpire = 0L, resultExpire = 0L;
		    JSONArray otherLapsPasswords = new JSONArray();
		    JSONArray otherWinLapsPasswords = new JSONArray();
		    JSONArray otherlocalPasswords = new JSONArray();
		    JSONArray otherResultPasswords = new JSONArray();

            // Elements with a type outside the switch are ignored. If several elements share a
            // type, the last one wins.
            for (int i=0; i<allSecrets.length(); i++) {
                        String secretType = "";
                        JSONObject element = allSecrets.getJSONObject(i);
                        if (element.has("type") ) {
                            secretType = element.getString("type");
                        }

                        switch (secretType) {
                            case "LAPS" :
                                lapsPwd = element.optString("password","");
                                lapsExpire = element.optLong("expire",0);
                                // optJSONArray returns null when the field is absent. That null is
                                // handled before encrypting.
                                otherLapsPasswords = element.optJSONArray("other_passwords");
                                break;
                            case "WindowsLAPS" :
                                winLapsPwd = element.optString("password");
                                winLapsExpire = element.optLong("expire",0);
                                otherWinLapsPasswords = element.optJSONArray("other_passwords");
                                break;

                            case "Windows_Local" :
                                localPwd = element.optString("password");
                                localExpire = element.optLong("expire",0);
                                otherlocalPasswords = element.optJSONArray("other_passwords");
                                break;


                        }

		    }

                    // Example: with both a local and a "LAPS" password present, the local one is
                    // returned along with its expire and other passwords.
                    if (!localPwd.isEmpty()) {
                        resultPassword =  encrypt(login, localPwd);
                        otherResultPasswords = otherlocalPasswords;
                        resultExpire = localExpire;
                    } else if (!lapsPwd.isEmpty()) {
                        resultPassword =  encrypt(login, lapsPwd);
                        otherResultPasswords = otherLapsPasswords;
                        resultExpire = lapsExpire;
                    } else if (!winLapsPwd.isEmpty()) {
                        resultPassword =  encrypt(login, winLapsPwd);
                        otherResultPasswords = otherWinLapsPasswords;
                        resultExpire = winLapsExpire;

                    }

                    result.put("password", resultPassword);
                    result.put("expire", resultExpire);

                    if (otherResultPasswords != null && otherResultPasswords.length()>0) {
                        JSONArray otherPasswordsEnc = new JSONArray();
                        for (int i=0; i< otherResultPasswords.length(); i++) {
                            String other_password = otherResultPasswords.getString(i);
                            other_password = encrypt(login, other_password);
                            otherPasswordsEnc.put(other_password);
                        }
                        result.put("other_passwords", otherPasswordsEnc);
                    }

		    LogModel.register(LogModel.EVENT_TYPE.PASSWORD_ACCESS, source_ip, accountModel.login, "",  searchPC, "Mobile access") ;
		    // Returning here means the access log below runs only for the failure paths.
		    return result;
		} catch (Exception e) { //error when getting secrets
		    // The exception message is both logged and returned to the device as "error".
		    LogModel.register(LogModel.EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, accountModel.login, "",  searchPC, e.getMessage()) ;
		    result.put("error",  e.getMessage());
		}
		
	    } else {
		logger.error("PC not pass regex "+searchPC);
		LogModel.register(LogModel.EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, accountModel.login, "",  searchPC, "PC not mathced regex [a-zA-Z0-9_-]+") ;
	    }
            

        } catch (Exception e) {
            logger.error("processLapsPassword error", e);
        }
        return result;
    }





    /**
     * The device proves key possession with X-Auth "login::ciphertext", whose ciphertext decrypts
     * to "login::deviceJSON::ts::pin". The checks run in order: decrypt, enrollment, lockout,
     * captcha, login match, permission, clock, device fields, then PIN. Success clears the counter
     * and lockout. A wrong PIN increments the counter and may lock the account. Any exception
     * gives ERROR.
     */
    private AUTH_STATUS authenticate(String fcmToken, JSONObject payload, String source_ip) throws JSONException {
        AUTH_STATUS result = AUTH_STATUS.ERROR;
        try {
            String xAuth = payload.getString("X-Auth");

            String[] xAuthData = xAuth.split("::");
            String login = xAuthData[0];
            String encrypted = xAuthData[1];
            String decrypted = decryptValue(login, encrypted);

            // decryptValue returns null for a wrong key or a missing profile. This path returns
            // WRONG_DEVICE without changing the fail counter.
            if (decrypted == null) {
                LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, source_ip, login,"","", "Wrong encryption key") ;
                logger.error("Unable to decrypt value. Login:" + login + " ip:" + source_ip);
				result = AUTH_STATUS.WRONG_DEVICE;
				return result;
            }

            String[] decData = decrypted.split("::");
            String gotLogin = decData[0];
            JSONObject gotDevice = new JSONObject(decData[1]);
            Long ts = Long.parseLong(decData[2]);
	    	String gotPIN = decData[3];
	    
	    	String enteredCapcha = payload.optString("capcha", null);
		String capchaUUID =  payload.optString("capcha_uuid", null);

            AccountModel model = (AccountModel)DBManager.findOne(AccountModel.class,"login",login);

            JSONObject mobileProfile = getMobileProfile(login);

            Boolean loginChecked = false ;
            Boolean tsChecked = false;
            Boolean profileChecked = false;

            // Lockout and captcha are only evaluated for accounts that have a MOBILE profile.
            if (mobileProfile!= null) {

		    
		    
		    String lockoutKey = "auth_lockout:" + login;
		    Long lockoutTime = ClusterManager.getLong(lockoutKey);

		    Long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();

		    if (lockoutTime != null) {
			Long diff = now - lockoutTime;
			if ( diff < SettingModel.getInt("auth:lockout_duration") ) {
				result = AUTH_STATUS.LOCKOUT_TIMEOUT;
				return result;
			} else {
			    //release from lockout
			    ClusterManager.remove(lockoutKey,true);
			}
		    }
		    
		    int failedCount = getFailCountPerLogin(login);
		    if ( failedCount >= SettingModel.getInt("auth:capcha_count")) {
    
			if (enteredCapcha == null) {
			    result = AUTH_STATUS.CAPCHA_REQUIRED;
			    logger.debug("Capcha required for  "+login);
			    return result;
			}
			
			String capchaKey = "capcha:"+ login + ":"+ capchaUUID;
			String capchaOriginal = ClusterManager.get(capchaKey);
			
			if (capchaOriginal == null || !enteredCapcha.toLowerCase().equals(capchaOriginal.toLowerCase())) {
			    result = AUTH_STATUS.WRONG_CAPCHA;
			    logger.debug("Wrong capcha for "+login);
			    return result;
			} else {
			    logger.debug("Capcha is OK for "+login);
			    ClusterManager.remove(capchaKey,true);
		    }
	    	}
		    
		    
		    
		    
		    
		    
                // The X-Auth login, the login inside the ciphertext and any payload "login" must
                // all match. An absent payload login defaults to the X-Auth login and so passes.
                if (!login.equals(gotLogin) || !login.equals(payload.optString("login", login))) {
                    logger.error("Logins are different! "+gotLogin+" "+login);
				result = AUTH_STATUS.LOGIN_MISMATCH;
				return result;
                } else {

		    				
                    // Permitted when the account is enabled and LapsLauncher.debugMobile is set,
                    // or when it is external and LdapManager allows it to log in.
                    if  (  ( model.getEnabled() && LapsLauncher.debugMobile ) || ( model.getExternal() && LdapManager.getLdapManagerInstance().isUserAllowedToLogin(model.getLogin()) ) ) {

                        loginChecked = true;
                        // Example with 60: at now 1000, ts 950 (gap 50) passes, while ts 940 (gap
                        // 60) returns TIME_NOT_SYNCED.
                        if (Math.abs(now - ts) >= allowedClockDifference) {
	                        logger.error("authenticate fail for "+login+" current time " + now + " timestamp from request: " + ts);
	                        result = AUTH_STATUS.TIME_NOT_SYNCED;
	                        return result;
                        } else {
                        tsChecked = true;
                        JSONObject storedDevice = mobileProfile.getJSONObject("device");
                        Iterator<String> iter = storedDevice.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String storedValue = storedDevice.getString(key);
                            String gotValue = gotDevice.getString(key);
                            // Unlike updateDeviceToken, every stored field must match here,
                            // including any stored fcmToken.
                            if (!storedValue.equals(gotValue) ) {
                                result = AUTH_STATUS.WRONG_DEVICE;
                                logger.error("Device profile is different: "+login+" ");
                                return result;
                            }
                        }
                        profileChecked = true;
                        }

                    } else {
				// loginChecked is still false in this branch, so it returns NOT_ALLOWED.
				if (!loginChecked) {
				    result = AUTH_STATUS.NOT_ALLOWED;
				    logger.error("Auth error for " + login + " user is not external or not allowed to login");
				    return result;
				}
                    }
                }

                // Every earlier branch either returned or set all three flags, so they are true
                // from here on.
                String pinHash  = mobileProfile.optString("pin",null);
                boolean pinCheckResult = false;


                // "-1" means the device sent no PIN. There are three cases. A hash plus a PIN
                // means the PIN is compared. A hash plus "-1" gives PIN_NOT_SET. No hash means no
                // PIN is needed.
                if ( pinHash != null && !gotPIN.equals("-1") ) {
                    pinCheckResult = AccountModel.checkHashedValue(gotPIN, pinHash);

                    if (!pinCheckResult) {
                        logger.error("Wrong PIN for "+login);
                        result = AUTH_STATUS.WRONG_PIN;
                    }
                } else if (loginChecked && tsChecked && profileChecked && pinHash != null) {
			result = AUTH_STATUS.PIN_NOT_SET;
			return result;
                }

		// OK when the PIN matched or when no PIN hash is stored. Either way the fail counter and
		// lockout are cleared.
		if (loginChecked && tsChecked && profileChecked && pinCheckResult || (loginChecked && tsChecked && profileChecked && pinHash == null) ) {
			result = AUTH_STATUS.OK;
			
			deleteFailCountPerLogin(login);
			ClusterManager.remove(lockoutKey,true);
			
			return result;
		} else {
			// Only a wrong PIN reaches this branch. With threshold 5, the fifth recorded failure
			// locks the account immediately. Otherwise WRONG_PIN is returned below.
			increaseFailCount(login);
			failedCount = getFailCountPerLogin(login);
			if ( failedCount >= SettingModel.getInt("auth:lockout_threshold")) {
				ClusterManager.putToCache(lockoutKey, String.valueOf(now), true);
				result = AUTH_STATUS.LOCKOUT_TIMEOUT;
				return result;
			}
			
		}



            } else {
                logger.error("Auth error, mobile profile not found for "+login);
                result = AUTH_STATUS.NOT_ENROLLED;
                return result;
            }
        }

        catch (Exception e) {
            logger.error("Mobile auth error", e);
            result = AUTH_STATUS.ERROR;
            return result;
        }


        return result;
    }


    /**
     * Returns the MOBILE section of the account's profile. It returns null when the section is
     * absent or on any error, including an unknown login.
     */
    private JSONObject getMobileProfile(String login) {

        JSONObject result = null;

        try {
            AccountModel model =    (AccountModel)DBManager.findOne(AccountModel.class, "login",login);
            JSONObject profile = model.getFullProfileJSON();
            if (profile.has(CATEGORY.MOBILE.toString())) {
                result = profile.getJSONObject(CATEGORY.MOBILE.toString());
            }

        } catch (Exception e) {
            logger.error("Unable to get mobile profile for login: " + login);
        }
        return result;
    }

    /**
     * Decrypts with the stored salt and iv and the passphrase recovered through
     * SettingModel.decrypt. It returns null on any failure or when no MOBILE section exists.
     */
    private String decryptValue(String login, String ciphertext) {
        String result = null;
        try {
            AccountModel model =  (AccountModel)DBManager.findOne(AccountModel.class,"login",login);
            JSONObject profile = model.getFullProfileJSON();
            if (profile.has(CATEGORY.MOBILE.toString())) {
                JSONObject mobileConf = profile.getJSONObject(CATEGORY.MOBILE.toString());

                result = decrypt(mobileConf.getString("salt"), mobileConf.getString("iv"), SettingModel.decrypt(mobileConf.getString("key")), ciphertext);
            }

        } catch (Exception e) {
            logger.error("Unable to decrypt value for login: " + login);
        }
        return result;
    }


    /**
     * Mirror of decryptValue. It encrypts with the account's stored material and returns null on
     * failure.
     */
    private String ecnryptValue(String login, String value) {
        String result = null;
        try {
            AccountModel model =  (AccountModel)DBManager.findOne(AccountModel.class,"login",login);
            JSONObject profile = model.getFullProfileJSON();
            if (profile.has(CATEGORY.MOBILE.toString())) {
                JSONObject mobileConf = profile.getJSONObject(CATEGORY.MOBILE.toString());

                result = encrypt(mobileConf.getString("salt"), mobileConf.getString("iv"), SettingModel.decrypt(mobileConf.getString("key")), value);
            }

        } catch (Exception e) {
            logger.error("Unable to decrypt value for login: " + login);
        }
        return result;
    }

    /**
     * Handles the device's answer to sendAuthPush. The session field decrypts to "session::ts".
     * The code checks the device clock, then the pending entry's age against
     * allowedPushAuthWaitInterval, then that the cached login matches. The outcome is written to
     * "push_auth_result:<session>:<login>:<ip>", using the ip from the cache entry so the key
     * matches what getPushAuthStatus builds. Once found, the pending entry is removed in every
     * branch.
     */
    private JSONObject processPushAuthResponse(String from, JSONObject payload, String source_ip) {
        String login = "N/A", errorMsg = "";
        JSONObject result = new JSONObject();
        try {
            login = payload.getString("login");
            String encryptedSession = payload.getString("session");
            String decrypted = decryptValue(login, encryptedSession);

            // The device appends its own timestamp to the session it received, separated by "::".
            String session = decrypted.split("::")[0];
            Long ts = Long.parseLong(decrypted.split("::")[1]);

            boolean status =  payload.getBoolean("status");
            result.put("status", status );

            String key = "push_auth:"+session;
            String data = ClusterManager.get(key);
	    	long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
	    
            if (Math.abs(now - ts) >= allowedClockDifference) {
		errorMsg = "processPushAuthResponse fail for "+login+" current time " + now + " timestamp from request: " + ts;
		LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, source_ip, login,"","", errorMsg ) ;
                logger.error(errorMsg);
                result.put("error", "Too late, please check time settings");
                removeFromCache(key,true);
                return result;
            }

            if (data!=null) {
                String _login = data.split(":")[0];
                String ip = data.split(":")[1];
                Long 	cacheTs = Long.parseLong(data.split(":")[2]) ;

                // Example with 120: a push sent at 1000 is answered in time at 1119 but rejected
                // at 1120.
                if (Math.abs(now - cacheTs) >= allowedPushAuthWaitInterval) {
		    			errorMsg = "processPushAuthResponse fail for "+login+" current time " + now + " timestamp from cache: " + cacheTs;
	                    logger.error(errorMsg);
                        result.put("error", "Too late2, please check time settings");
                        removeFromCache(key,true);
			LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, source_ip, login,"","", errorMsg ) ;
		} else if (_login != null && login!=null && login!="" && _login.equals(login)) {
		    	
		    // Stores "true" or "false" from the device's status field. getPushAuthStatus returns
		    // that string to the caller.
		    putToCache("push_auth_result:"+session + ":" +login + ":"+ip, Boolean.toString(status),true);
		    if (status) {
			LogModel.register(LogModel.EVENT_TYPE.LOGIN_SUCCESS, source_ip, login,"","", "Approved access from mobile") ;
		    } else {
			LogModel.register(LogModel.EVENT_TYPE.PUSH_AUTH_FAIL, source_ip, login,"","", "Rejected access from mobile") ;
		    }
		    removeFromCache(key,true);
                } else {
            		errorMsg = "processPushAuthResponse fail for "+login+" logins are different " + _login;
		    	// A login mismatch stores "fail", so a waiting caller gets a definite answer.
		    	putToCache("push_auth_result:"+session + ":" +login + ":"+ip, "fail",true);
                    logger.error(errorMsg);
                    result.put("error", "processPushAuthResponse fail");
                    removeFromCache(key,true);
					LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, source_ip, login,"","", errorMsg ) ;
                }
            } else {
                //session not found
                logger.error("processPushAuthResponse session not found in cache: "+key+" login"+login + " ip:"+source_ip+" cache size:"+ClusterManager.getCacheSize());
                result.put("status", "error");
                result.put("error", "Session not found");
		LogModel.register(LogModel.EVENT_TYPE.LOGIN_FAIL, source_ip, login,"","", "Session not found") ;
            }

        } catch (Exception e) {
            logger.error("processPushAuthResponse error", e);
        }
        return result;
    }



    /**
     * Returns the stored result ("true", "false" or "fail") exactly once, since it is removed on
     * read. While the pending session still exists it returns "waiting"; otherwise
     * "session_not_found". login and ip must be the values passed to sendAuthPush.
     */
    public String getPushAuthStatus(String login, String ip, String session) {
        String result = null;

        String key = "push_auth_result:"+session + ":" +login + ":"+ip;

        try {
	    	result  = ClusterManager.get(key);

            if (result==null) {
                //no result stored yet
                if (ClusterManager.containsKey("push_auth:"+session)) {
                    result = "waiting" ;
                } else {
                    result = "session_not_found";
	        	}
            } else {
                removeFromCache(key,true);
            }

        } catch (Exception e) {
            logger.error("getPushAuthStatus error", e);
        }
        return result;
    }


    /**
     * Completes an enrollment started by startDeviceRegistration. cryptedSession is
     * "iv::salt::ciphertext", encrypted with the one-time key from the "mobile_registration"
     * entry, and decrypts to "login::nonce::fcmToken::ts". The code checks the clock, the login,
     * that the token equals from, and the nonce, then stores the MOBILE profile. In pull mode the
     * outcome is pushed for clock failures, nonce failures and success.
     */
    private JSONObject processDeviceRegistrationResponse(String from, JSONObject payload, String source_ip) {

    JSONObject pushJson = new JSONObject();
    String login = "N/A";
        try {
            pushJson.put("type", "register");

            String cryptedSession = payload.getString("cryptedSession");

            String[] cryptedArr = cryptedSession.split("::");
            String iv = cryptedArr[0];
            String salt = cryptedArr[1];
            String ciphertext = cryptedArr[2];

            login = payload.getString("login");
            // Reads the entry written by startDeviceRegistration. Its key doubles as the
            // passphrase the device encrypted with.
            JSONObject regJSON = new JSONObject(ClusterManager.get("mobile_registration:"+login));
            String passphrase =  regJSON.getString("key");

            String regNonce = regJSON.getString("nonce");
            String data[] =  decrypt(salt, iv, passphrase, ciphertext).split("::");
            String gotLogin = data[0];
            String gotNonce = data[1];
            String gotFcmToken = data[2];

            // The sign of the parsed timestamp is dropped before the clock check.
            long ts = Math.abs(Long.parseLong(data[3]));
            long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();

            if (Math.abs(now - ts) >= allowedClockDifference) {
                logger.error("processDeviceRegistrationResponse fail for "+login+" current time " + now + " timestamp from request: " + ts);
                pushJson.put("status", "error");
                pushJson.put("error", "Timestamp check NOT passed");
                if (isPoolingMode) {
                    sendPush(from, login,"LAPS Portal", "Enroll error", pushJson);
                }

                return pushJson;
            }

            if (!gotLogin.equals(login)) {
                pushJson.put("status", "error");
                pushJson.put("error", "Logins are different!");
                logger.error("processDeviceRegistrationResponse fail for "+login+": logins tokens are different!");
                return pushJson;
            }

            if (!gotFcmToken.equals(from)) {
                pushJson.put("status", "error");
                pushJson.put("error", "Fcm tokens are different!");
                logger.error("processDeviceRegistrationResponse fail for "+login+" fcm tokens are different!");
                return pushJson;
            }

        if (regNonce.equals(gotNonce)) {
                logger.debug("Nonce check passed for " + login);
                JSONObject profileJSON = new JSONObject();
                // The iv and salt the device used for enrollment become the material for all later
                // messages, together with the same passphrase.
                profileJSON.put("iv",iv);
                profileJSON.put("salt",salt);
                profileJSON.put("key", SettingModel.encrypt(passphrase));
                profileJSON.put("fcmToken", from);
                profileJSON.put("device", payload.getJSONObject("device"));

                AccountModel model = (AccountModel)DBManager.findOne(AccountModel.class,"login",login);

                JSONObject profile = model.getFullProfileJSON();

                // An existing profile is not overwritten. The registration entry is then left in
                // the cache, though the reply still reports ok.
                if (!profile.has(CATEGORY.MOBILE.toString())) {
                    model.modifyProfile("set", CATEGORY.MOBILE.toString(), profileJSON.toString());
                    removeFromCache("mobile_registration:"+login,true);
                } else {
                    logger.warn("User "+login+" already has registered device, but registration response recieved");
                }


                pushJson.put("status", "ok");
                // The configured profile id is returned to the device with the success reply.
                pushJson.put("profile_id", SettingModel.get("mobile:profile_id") );

		if (isPoolingMode) {
			sendPush(from, login, "LAPS Portal", "Device enrolled", pushJson);
		}


		LogModel.register(LogModel.EVENT_TYPE.MOBILE_DEVICE_ADD, source_ip, login,"","", "Device enrolled "+payload.getJSONObject("device").toString()) ;
		logger.info("User " + login + " registered mobile device");
            } else {

                logger.error("Nonce check NOT passed for "+login);
		LogModel.register(LogModel.EVENT_TYPE.MOBILE_DEVICE_ADD_FAIL, source_ip, login,"","", "Failed to enroll device "+payload.getJSONObject("device").toString()) ;
                pushJson.put("status", "error");
                pushJson.put("error", "Nonce check NOT passed");
		if (isPoolingMode) {
			sendPush(from, login, "LAPS Portal", "Enroll error", pushJson);
		}

            }
        } catch (Exception e) {
            logger.error("Unable to process registration request. login: "+login+" data: "+payload.toString() , e);
        }

        return pushJson;
    }

    /**
     * Derives the key with PBKDF2 from the passphrase and hex salt, decrypts the Base64 ciphertext
     * with AES/CBC/PKCS5Padding and the hex iv, and decodes the result as UTF-8. Any failure,
     * including a wrong key that breaks the padding, returns null.
     */
    public String decrypt(String salt, String iv, String passphrase, String ciphertext) {
        try {
            SecretKey key = generateKey(salt, passphrase);
            byte[] decrypted = doFinal(Cipher.DECRYPT_MODE, key, iv, base64(ciphertext));
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shared by encrypt and decrypt. The iv must decode to 16 bytes for AES-CBC. Errors are logged
     * and null is returned.
     */
    private byte[] doFinal(int encryptMode, SecretKey key, String iv, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encryptMode, key, new IvParameterSpec(hex(iv)));
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            logger.error("Exception ",e);
            return null;
        }
    }

    /**
     * PBKDF2WithHmacSHA1 with iterationCount 1000 and keySize 128 produces 16 bytes, wrapped as an
     * AES key. It returns null on failure.
     */
    private SecretKey generateKey(String salt, String passphrase) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), hex(salt), iterationCount, keySize);
            return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes Base64 text with Commons Codec.
     */
    public static byte[] base64(String str) {
        return Base64.decodeBase64(str);
    }

    /**
     * Decodes hex text to bytes, for example "0a1b" to {0x0a, 0x1b}. Odd length or non-hex
     * characters throw IllegalStateException wrapping the DecoderException.
     */
    public static byte[] hex(String str) {
        try {
            return Hex.decodeHex(str.toCharArray());
        } catch (DecoderException e) {
            throw new IllegalStateException(e);
        }
    }



    /**
     * Encrypts plaintext for the login's enrolled device using the stored salt, iv and decrypted
     * passphrase. It returns null when the account or MOBILE section is missing or on error, and
     * callers place that result directly into replies.
     */
    public String encrypt(String login, String plaintext )  {
        String result = null;
        try {

            AccountModel accountModel = (AccountModel) DBManager.findOne(AccountModel.class,"login", login);
            if (accountModel != null) {
                JSONObject profile = accountModel.getFullProfileJSON();

                if (profile.has(CATEGORY.MOBILE.toString())) {
                    JSONObject mobileConf = profile.getJSONObject(CATEGORY.MOBILE.toString());
                    String iv = mobileConf.getString("iv");
                    String salt = mobileConf.getString("salt");
                    String passphrase = SettingModel.decrypt(mobileConf.getString("key"));

                    result = encrypt(salt,iv,passphrase,plaintext);
                }
            }


        } catch (Exception e) {
            logger.error("sendPush to "+login + " error", e);
        }

        return result;

    }

    /**
     * Returns the ciphertext as Base64. UTF-8 is a charset every Java platform must support, so
     * the catch branch is not reached in practice.
     */
    public String encrypt(String salt, String iv, String passphrase, String plaintext) {
        try {
            SecretKey key = generateKey(salt, passphrase);
            byte[] encrypted = doFinal(Cipher.ENCRYPT_MODE, key, iv, plaintext.getBytes("UTF-8"));
            return Base64.encodeBase64String(encrypted);
        } catch (UnsupportedEncodingException e) {
            throw fail(e);
        }
    }

    private IllegalStateException fail(Exception e) {
        return null;
    }


    /**
     * Thin wrapper over ClusterManager.putToCache. Other methods here write to the same cache
     * through ClusterManager directly.
     */
    public void putToCache(String key, String data, boolean sendToRemote) {
        ClusterManager.putToCache(key, data, sendToRemote);
    }


    /**
     * Thin wrapper over ClusterManager.remove with the same sendToRemote flag.
     */
    public void removeFromCache(String key, boolean sendToRemote) {
        ClusterManager.remove(key, sendToRemote);
    }


    /**
     * Begins enrollment. It generates a 10-character one-time key and a 6-character nonce from dic
     * and returns {mode, url, org, key, login, nonce} for the device. The same JSON is cached
     * under "mobile_registration:<login>" for processDeviceRegistrationResponse. In pull mode it
     * also announces a new session id to the relay; a relay failure is only logged.
     */
    public JSONObject startDeviceRegistration(String login) throws JSONException, KeyManagementException, NoSuchAlgorithmException {
        logger.debug("startDeviceRegistration for " + login);

        JSONObject json = new JSONObject();

        String dic = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890#$%^&*()_+=";

        String key = "";
        // Each character is drawn uniformly from dic through the shared SecureRandom.
        for (int i=0; i<10; i++) {
            int index = random.nextInt(dic.length());
            key+=dic.charAt(index);
        }

        String nonce = "";
        for (int i=0; i<6; i++) {
            int index = random.nextInt(dic.length());
            nonce+=dic.charAt(index);
        }

        json.put("mode", SettingModel.get("mobile:mode") );



        // Both branches give the device fromDeviceURL. Pull mode additionally notifies the relay.
        if (isPoolingMode) {
            json.put("url", fromDeviceURL);

            boolean useProxy =  SettingModel.getBool("mobile:use_proxy");
            boolean doTlsCheck = SettingModel.getBool("mobile:do_cert_check") ;
            Client client = TlsHelper.getTlsClient(doTlsCheck, useProxy);

            JSONObject reqJson = new JSONObject();
            UUID uuid = UUID.randomUUID();

            reqJson.put("from", apiKey);
            reqJson.put("session", uuid.toString());


            Response responseEntity = client.target(enrollDeviceURL).request().post(Entity.entity(reqJson.toString(), "application/json"));
            String resp = responseEntity.readEntity(String.class);
            if (responseEntity.getStatus() == 200) {
                logger.info("Device enrollment session for "+login+" sent to cloud");
	    } else {
                logger.info("Device enrollment session for "+login+" NOT sent to cloud");
            }
        } else {
            json.put("url", fromDeviceURL);
        }

        json.put("org",  SettingModel.get("mobile:org") );
        json.put("key",  key);
	    json.put("login", login);
        json.put("nonce", nonce);

        // Overwrites any earlier pending registration for the login, so only the newest key and
        // nonce pair is accepted.
        putToCache("mobile_registration:" + login,json.toString(),true );

        return json;
    }


    /**
     * Runs the four-argument encrypt on fixed inputs and prints the Base64 result to standard
     * output.
     */
    public static void main(String[] args) {

        MobileManager mm = MobileManager.getInstance();
        System.out.println( mm.encrypt("0c0a23611e84682c60572f2373a95176", "9a8bd07963420b03fd284153a7bf8da5", "PASSPHRASE_PLACEHOLDER","691452de-5244-4a03-b452-3950c808321a")
        );

    }

    /**
     * Each call performs one poll and then sleeps cloudReaderInterval seconds.
     */
    @Override
    protected void work() throws Exception {
        readFromCloud();
        Thread.sleep(cloudReaderInterval*1000L);
    }

    /**
     * Logs errors raised by the worker.
     */
    @Override
    protected void handleError(Exception t) {
        logger.error("MobileManager handle error ", t);
    }

    @Override
    protected void prepareWorker() throws Exception {

    }

    @Override
    protected void releaseWorker() throws Exception {

    }

    @Override
    protected void health_monitor() {

    }

    /**
     * In pull mode, posts apiKey and the profile's fcmToken to fromServerURL and reports success
     * only on HTTP 200. In webhook mode it returns true without any network call. Exceptions, such
     * as a profile without fcmToken, give false.
     */
    public boolean deleteDevice(JSONObject profile) {
        boolean wasDeleted = false;

        try {
            if (isPoolingMode) {
                boolean useProxy = SettingModel.getBool("mobile:use_proxy");
                boolean doTlsCheck = SettingModel.getBool("mobile:do_cert_check");
                Client client = TlsHelper.getTlsClient(doTlsCheck, useProxy);
                JSONObject reqJson = new JSONObject();
                reqJson.put("from", apiKey);
                reqJson.put("token", profile.getString("fcmToken"));

                Response responseEntity = client.target(fromServerURL).request().post(Entity.entity(reqJson.toString(), "application/json"));
                String resp = responseEntity.readEntity(String.class);
                if (responseEntity.getStatus() == 200) {
                    wasDeleted = true;
                }
            } else {
                wasDeleted = true;
            }
        } catch (Exception e) {
            logger.error("Unable to delete device");

        }
        return wasDeleted;
    }


    /**
     * Reads the shared mobile fail counter, treating a missing entry as 0.
     */
    private Integer getFailCountPerLogin(String login) {
        Integer count = ClusterManager.getInteger("fail_mobile_login:"+ login);
        if (count == null) {
            count = 0;
        }
        return count;
    }

    /**
     * Writes "0" rather than removing the entry, so later reads return 0.
     */
    public void deleteFailCountPerLogin(String login) {
        ClusterManager.putToCache("fail_mobile_login:"+ login, "0",true);

    }

    /**
     * Reads, adds one and writes back; for example, 2 becomes 3.
     */
    private void increaseFailCount(String login) {
        Integer failCount = getFailCountPerLogin(login) + 1;
        ClusterManager.putToCache("fail_mobile_login:"+ login, failCount.toString(),true);
    }

    /**
     * Sets allowedClockDifference in seconds, which every device timestamp check here uses.
     */
    public void setClockDiff(Integer diffSeconds) {
        this.allowedClockDifference = diffSeconds;
    }

    /**
     * Sets how many seconds a push-auth answer may take after the request was sent.
     */
    public void setPushAuthWaitInterval(Integer allowedPushAuthWaitInterval) {
        this.allowedPushAuthWaitInterval = allowedPushAuthWaitInterval;
    }
}
