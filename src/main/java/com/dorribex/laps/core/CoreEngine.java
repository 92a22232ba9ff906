/*
 * Builds and holds the single engine that starts the application's services from stored settings
 * and re-applies them when settings change. init reads the settings cache first, then starts the
 * license, syslog, log-feeder and health-monitor threads, cluster, computers, library, LDAP, auth
 * and optional mobile parts, and the scheduled jobs last. notifySettingsUpdate maps a changed
 * settings group to the part to rebuild and can push the group to other cluster nodes.
 * checkSettings tests candidate LDAP or cluster settings without storing them.
 */
package com.dorribex.laps.core;

import com.dorribex.auth.AuthManager;
import com.dorribex.auth.DuoAuthProvider;
import com.dorribex.auth.FortiAuthProvider;
import com.dorribex.auth.IAuthProvider;
import com.dorribex.auth.LinOTPProvider;
import com.dorribex.auth.MultifactorAuthProvider;
import com.dorribex.auth.RadiusProvider;
import com.dorribex.auth.TOTPProvider;
import com.dorribex.core.DBManager;
import com.dorribex.core.ISecurityLogger;
import com.dorribex.jobs.BackupLapsJob;
import com.dorribex.jobs.CleanLDAPUsersJob;
import com.dorribex.jobs.ClusterSyncJob;
import com.dorribex.jobs.LDAPPasswordRotateJob;
import com.dorribex.jobs.JIAJob;
import com.dorribex.jobs.LogRetentionJob;
import com.dorribex.laps.core.computers.ComputersManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.laps.output.SyslogOutput;
import com.dorribex.ldap.LDAPHelper;
import com.dorribex.tls.TlsHelper;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.GenericExceptionMapper;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;

import javax.naming.ldap.InitialLdapContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreEngine {
	SyslogOutput syslog = null;
	AuthManager authManager = null;
	/**
	 * Created with the engine, but jobs are only scheduled at the end of init or by
	 * notifySettingsUpdate.
	 */
	JobManager jobManager = new JobManager();
	MobileManager mobileManager = MobileManager.getInstance();
	LogFeeder logFeeder = new LogFeeder();
	HealthMonitor healthMonitor = new HealthMonitor();
	
	/**
	 * Static so getLicenseManager can return it, though it is only loaded once init has run.
	 */
	static LicenseManager licenseManager = new LicenseManager();
	
	static CoreEngine instance = null;
	static Logger logger = Logger.getLogger(CoreEngine.class.getName());
	/**
	 * Handed to every AuthManager that initAuthManager builds, so auth events keep one log sink
	 * across rebuilds.
	 */
	static ISecurityLogger securityLogger = new LogModel();
	
	/**
	 * Steps run in order because later ones read what earlier ones set up, settings cache first.
	 * The steps that throw, such as the license step, abort all later steps, including job start.
	 * The error is only logged and init still returns normally.
	 */
	public void init() {
		try {
			initSettings();
			initLicenseManager();
			initSyslog();
			initLogFeeder();
			new Thread(healthMonitor, "healthMonitorThread").start();
			initClusterManager();
			initComputersManager();
			logger.debug("Calling LibraryManager init");
			LibraryManager.init();
			logger.debug("Calling LibraryManager finished");
			initLdap();
			initAuthManager();
			if (SettingModel.getBool("mobile:enabled"))
				initMobileManager();

			// Start jobs
			jobManager.initJobs();				
			logger.info("Core engine init completed");			
		} catch (Exception e) {
			logger.error("CoreEngine init error",e);
		}
	}
	
	private void initLogFeeder() {
		Thread thread = new Thread(logFeeder,"logFeederThread");
		thread.start();
		logger.info("Log feeder started");
	}

	private void initComputersManager() {
		try {
			// Invalid JSON here skips everything below and goes to the outer catch, leaving
			// ComputersManager uninitialized.
			JSONArray computersTree = new JSONArray(SettingModel.get("computers:tree"));

			String _pubKey = SettingModel.get("computers_auth:pubkey_password");
			String _privKey = SettingModel.get("computers_auth:privkey_password");
			String _hmacKey = SettingModel.get("computers_auth:hmac_password");
			
			// The HMAC key is made once and stored: 32 random bytes encode to 44 Base64
			// characters, and later starts reuse the stored value.
			if (_hmacKey==null || _hmacKey.isEmpty()) {
				byte[] hmacBytes = new byte[32];
				new SecureRandom().nextBytes(hmacBytes);
				_hmacKey = Base64.getEncoder().encodeToString(hmacBytes);
				SettingModel.set("computers_auth:hmac_password", _hmacKey);
			}
			PublicKey pubKey = null;
			PrivateKey privKey = null;
			boolean isKeysOk = false;
			try {
				if (_pubKey!=null && !_pubKey.isEmpty())
					pubKey = TlsHelper.publicKeyFromBase64String(_pubKey, "RSA");
				if (_privKey!=null && !_privKey.isEmpty())
					privKey = TlsHelper.privateKeyFromBase64String(_privKey, "RSA");
				// Both keys must be present and parse; with only one usable, the pair counts as
				// bad and is replaced.
				if (privKey!=null && pubKey!=null)
					isKeysOk = true;
			} catch (Exception e) {
				logger.error("key init error (normal during first start",e);
			}
			
			// A fresh 2048-bit RSA pair overwrites both stored keys. If generation fails, whatever
			// keys parsed earlier, or null, go to ComputersManager.
			if (!isKeysOk) {
				logger.info("Generating keys for ComputerManager");
				try {
					KeyPair kp = TlsHelper.genereateKeyPair("RSA",2048);
					pubKey = kp.getPublic();
					privKey = kp.getPrivate();
					SettingModel.set("computers_auth:pubkey_password", TlsHelper.keyToBase64String(pubKey));
					SettingModel.set("computers_auth:privkey_password", TlsHelper.keyToBase64String(privKey));
					logger.info("Keys for ComputerManager genereated");
				} catch (Exception e1) {
					logger.error("Unable to generate keypair for ComputerManager",e1);
				}
			}			
			
			ComputersManager.getInstance().init(computersTree, pubKey, privKey);
			logger.info("ComputersManager init completed");
		} catch (Exception e) {
			logger.error("Unable to init ComputersManager",e);
		}
	}

	private void initClusterManager() {
		try {			
			// The enabled flag is set even when disabled, so a running node turned off stops using
			// the cluster.
			ClusterManager.getInstance().setEnabled(SettingModel.getBool("cluster:enabled"));
			if (!SettingModel.getBool("cluster:enabled"))
				return;
			// Try to sync it manually
			ClusterManager.getInstance().syncCacheFromRemote();
			
		} catch (Exception e) {
			logger.error("Unable to init ClusterManager",e);
		}
	}

	private void initSettings() {
		// Must run before any SettingModel.get, since every later init step reads settings through
		// this cache.
		SettingModel.initCache();
		String proxy = SettingModel.get("proxy:uri");
		// A null or empty proxy URI leaves the proxy unset at start.
		if (proxy!=null && !proxy.isEmpty()) {
			TlsHelper.setProxy(proxy, SettingModel.get("proxy:login"), SettingModel.get("proxy:password"));
		}
	}	
	
	private void initMobileManager() {
		try {
			String mode = SettingModel.get("mobile:mode");
			// A null mode throws here and is caught below. Any mode other than the two cases
			// starts neither mode, yet the clock and wait settings below are still applied.
			switch (mode) {
			case "polling":
				mobileManager.initPullMode(SettingModel.get("mobile:url"), 
								SettingModel.get("mobile:org"), 
								SettingModel.get("mobile:password"));
				break;
			case "webhook":
				mobileManager.initWebHookMode(SettingModel.get("mobile:published_url"), SettingModel.get("mobile:url"), 
									SettingModel.get("mobile:org"), 
									SettingModel.get("mobile:password"));
				break;
			}
			mobileManager.setClockDiff(SettingModel.getInt("mobile:max_clock_diff"));
			mobileManager.setPushAuthWaitInterval(SettingModel.getInt("mobile:push_auth_wait"));
		} catch (Exception e) {
			logger.error("Unable to init MobileManager");
		}
	}
	
	/**
	 * Exceptions are not caught here, so a license failure stops init before syslog and everything
	 * after it.
	 */
	private void initLicenseManager() throws NoSuchAlgorithmException, InvalidKeySpecException {
		licenseManager.init();
		
		// Plain concatenation, so the base folder must end with a path separator.
		String licenseFile = SettingsManager.getBaseFolder() +"conf/license.txt";
		licenseManager.setLicenseFile(licenseFile);
		licenseManager.loadLicense();
	}

	/**
	 * Picks the external second-factor provider from "auth:extauth_type". An unknown type returns
	 * null with a warning, and a null type throws from the switch to the caller.
	 */
	private IAuthProvider initExtOTPAuthProvider() {
		String type = SettingModel.get("auth:extauth_type");
		IAuthProvider provider = null;
		switch (type) {
		case "linotp":
			provider = new LinOTPProvider(SettingModel.get("linotp:validate_url"));
			break;
		case "totp":
			// Same account lookups as the internal TOTP provider, so both check the same stored
			// secret.
			provider = new TOTPProvider(this::getTOTPSecretForLogin,this::getInitialTOTPForLogin);
			break;
		case "fortiauth":
			provider = new FortiAuthProvider(SettingModel.get("fortiauth:validate_url"), SettingModel.get("fortiauth:user"), SettingModel.get("fortiauth:password"));
			break;
		case "duo":
			provider = new DuoAuthProvider(SettingModel.get("duo:hostname"), SettingModel.get("duo:integration_key"), SettingModel.get("duo:password"),
					SettingModel.getBool("duo:use_proxy"), SettingModel.getBool("duo:do_cert_check"));
			break;
		case "radius":
			provider = new RadiusProvider(SettingModel.get("radius:host"), 
							SettingModel.get("radius:password"), 
							SettingModel.get("radius:nas"), 
							SettingModel.get("radius:type"), 
							SettingModel.getBool("radius:challengeresponse"));
			break;
		case "multifactor":
			provider = new MultifactorAuthProvider(SettingModel.get("multifactor:apiurl"), SettingModel.get("multifactor:nas"), 
										SettingModel.get("multifactor:password"), SettingModel.getBool("multifactor:isPush"),
										SettingModel.getBool("multifactor:use_proxy"), SettingModel.getBool("multifactor:do_cert_check"));
			break;
		}		
		if (provider!=null)
			logger.debug("ExtAuthProvider "+provider.getClass().getSimpleName()+" initialized");
		else
			logger.warn("ExtAuthProvider is null");
		return provider;
	}
	
	/**
	 * Each call builds a new AuthManager and replaces the old one. External passwords are always
	 * checked against LDAP, and the internal OTP is always TOTP.
	 */
	private void initAuthManager() {
		IAuthProvider extOTPAuthProvider = initExtOTPAuthProvider();
		IAuthProvider extAuthProvider = new LdapManager();
		IAuthProvider intOTPAuthProvider = new TOTPProvider(this::getTOTPSecretForLogin,this::getInitialTOTPForLogin);
		
		boolean requirePasswordExt = SettingModel.getBool("auth:require_passwd_ext");
		boolean requirePasswordInt = SettingModel.getBool("auth:require_passwd_int");
		boolean requireOtpForExternal = SettingModel.getBool("auth:require_otp_ext");
		boolean requireOtpForInternal = SettingModel.getBool("auth:require_otp_int");
		
		authManager = new AuthManager(requirePasswordExt, requirePasswordInt, requireOtpForExternal, requireOtpForInternal, 
							extAuthProvider, extOTPAuthProvider, intOTPAuthProvider);
		authManager.setSecurityLogger(securityLogger);
	}
	
	/**
	 * Lowercases the login before lookup, so "Admin" and "admin" find the same account. Returns
	 * null when the account or its TOTP data is missing, or when the lookup throws; a null login
	 * throws inside the try and also yields null.
	 */
	private String getTOTPSecretForLogin(String login) {
		String secret=null;
		try {
			AccountModel model = (AccountModel)DBManager.findOne(AccountModel.class, "login", login.toLowerCase());
			if (model!=null && model.totp!=null)		
				secret = model.totp.secretKey;
		} catch (Exception e) {
			logger.error("getSecretForLogin for "+login, e);
		}
		return secret;
	}	

	/**
	 * Same lookup and null rules as getTOTPSecretForLogin, but returns the stored initial TOTP
	 * value.
	 */
	private String getInitialTOTPForLogin(String login) {
		String initialTOTP=null;
		try {
			AccountModel model = (AccountModel)DBManager.findOne(AccountModel.class, "login", login.toLowerCase());
			if (model!=null && model.totp!=null)		
				initialTOTP = model.totp.initialTOTP;
		} catch (Exception e) {
			logger.error("getInitialTOTPForLogin for "+login, e);
		}
		return initialTOTP;		
	}
		
	/**
	 * instance is assigned before init runs, so a getInstance call made during init gets this same
	 * object rather than starting another init.
	 */
	public static CoreEngine getInstance() {
		if (instance==null) {
			instance = new CoreEngine();
			instance.init();
			return instance;
		}
		else
			return instance;
	}
	
	/**
	 * Null when syslog is disabled, so callers must check.
	 */
	public static SyslogOutput getSyslog() {
		return getInstance().syslog;
	}
	public static LicenseManager getLicenseManager() {
		// Ensures init has run, so the static license has been loaded.
		getInstance();
		return licenseManager;
	}
	
	public IAuthProvider getExternalOtpAuthProvider() {
		return getInstance().authManager.getExtOtpAuthProvider();
	}
	
	/**
	 * Runs at start and again on every "ldap_server" settings update, so changed timeouts and
	 * server settings take effect without restart.
	 */
	public void initLdap() {
		LDAPHelper.setConnectTimeout(SettingModel.getInt("ldap_server:connect_timeout", 2*1000)); // Default connection timeout 2 sec
		LDAPHelper.setReadTimeout(SettingModel.getInt("ldap_server:read_timeout", 10*1000)); // Default read timeout 10 sec
		LdapManager.init(SettingModel.get("ldap_server:master_user_dn"), SettingModel.get("ldap_server:password"), 
				SettingModel.get("ldap_server:host"),SettingModel.get("ldap_server:user_base"),
				SettingModel.get("ldap_server:user_filter"),SettingModel.get("ldap_server:computer_base"),
				SettingModel.get("ldap_server:group_base"), SettingModel.get("ldap_server:managedby_attrib"),
				SettingModel.getBool("ldap_server:verifySSL"));
	}

	public void initSyslog() {
		// Syslog is enabled only by the exact string "true". Otherwise there is no output.
		if (SettingModel.get("syslog:enabled").equals("true"))
			syslog = new SyslogOutput(SettingModel.get("syslog:server"), SettingModel.getInt("syslog:port"));
		else
			syslog = null;
	}

	/**
	 * Unknown groups change nothing locally but may still be sent on to the cluster. An exception
	 * in any branch skips the cluster push and leaves earlier changes in place.
	 */
	public void notifySettingsUpdate(String group, boolean sendToOtherEngines) {
		logger.debug("notifySettingsUpdate "+group);
		try {
			switch (group) {
			case "ldap_server":
				initLdap();
				break;
			case "syslog":
				initSyslog();
				break;
			case "computers":
				initComputersManager();
				break;
			case "ldap_cron":
				// The LDAP user cleanup job is always rescheduled; only password rotation can be
				// switched off.
				jobManager.initJob(CleanLDAPUsersJob.class, SettingModel.get("ldap_cron:remove_users_cron"));
				if (SettingModel.getBool("ldap_cron:pass_change_enabled"))
					jobManager.initJob(LDAPPasswordRotateJob.class, SettingModel.get("ldap_cron:password_change_cron"));
				else
					jobManager.stopJob(LDAPPasswordRotateJob.class);
				break;				
			case "laps_backup":
				if (SettingModel.getBool("laps_backup:enabled")) 
					jobManager.initJob(BackupLapsJob.class, SettingModel.get("laps_backup:cron"));
				else
					jobManager.stopJob(BackupLapsJob.class);
				break;				
			case "log":
				jobManager.initJob(LogRetentionJob.class, SettingModel.get("log:cron"));
				break;				
			case "jia":
				jobManager.initJob(JIAJob.class, SettingModel.get("jia:cron"));
				break;
			case "auth":
			case "totp":
			case "multifactor":
			case "duo":
			case "linotp":
			case "fortiauth":
			case "radius":
				// Any change to these groups rebuilds the whole AuthManager, including both OTP
				// providers.
				initAuthManager();
				break;					
			case "cluster":
				ClusterManager.getInstance().setEnabled(SettingModel.getBool("cluster:enabled"));
				if (SettingModel.getBool("cluster:enabled")) 
					jobManager.initJob(ClusterSyncJob.class, SettingModel.get("cluster:sync_cron"));
				else
					jobManager.stopJob(ClusterSyncJob.class);
				break;				
			case "mobile":
				if (SettingModel.getBool("mobile:enabled"))
					initMobileManager();
				else
					mobileManager.stop();
				break;
			case "proxy":
				String proxy = SettingModel.get("proxy:uri");
				if (proxy!=null && !proxy.isEmpty()) {
					TlsHelper.setProxy(proxy, SettingModel.get("proxy:login"), SettingModel.get("proxy:password"));
				} else {
					// Empty strings clear a previously set proxy.
					TlsHelper.setProxy("", "", "");
				}
				break;
			case "network":
				boolean showStackTrace = SettingModel.getBool("network:show_stacktrace");
				GenericExceptionMapper.setDisplayErrorInfo(showStackTrace);
				break;
			case "token":
				// A non-numeric value throws here, so the old expiration stays and the cluster
				// push is skipped.
				int tokenExpiration = Integer.parseInt(SettingModel.get("token:user_expiration_minutes"));
				AuthFilter.tokenExpirationMinutes = tokenExpiration;
				break;

			};
			// Only pushed when the caller asks and clustering is on.
			if (sendToOtherEngines && SettingModel.getBool("cluster:enabled"))
				ClusterManager.getInstance().putSettingsToRemote(group);
		} catch (Exception e) {
			logger.error("Unable to apply setting for group "+group);
		}
	}

	public AuthManager getAuthManager() {
		return authManager;
	}

	/**
	 * Tests settings passed in by the caller, not stored ones. Groups other than the two cases
	 * return an empty object, and any exception becomes an "exception" key.
	 */
	public JSONObject checkSettings(String group, HashMap<String, String> settings) {
		JSONObject json = new JSONObject();
		try {
			switch (group) {
				case "ldap_server":
					boolean ldapVerifySSL = Boolean.parseBoolean(settings.get("ldap_server:verifySSL"));
					LDAPHelper lh = new LDAPHelper(settings.get("ldap_server:master_user_dn"),settings.get("ldap_server:password"), settings.get("ldap_server:host"),
													true,ldapVerifySSL);
					InitialLdapContext ctx = lh.getContext();
					if (ctx==null) 
						json.put("error", "Unable to connect to LDAP");
					else {
						json.put("success", "Connected to LDAP");
						// The context is only needed to prove the connection works, so it is
						// closed at once.
						ctx.close();
					}
					break;
				case "cluster":
					String clusterResult = ClusterManager.getInstance().checkConnection();
					// Any text that is empty or contains "exception" or "fail", in any case,
					// counts as an error; "Connection failed" is an error, "OK" a success.
					if (clusterResult.isEmpty() || clusterResult.toLowerCase().contains("exception") || clusterResult.toLowerCase().contains("fail"))
						json.put("error", clusterResult);
					else
						json.put("success", clusterResult);
					break;
			};
		} catch (Exception e) {
			try {
				json.put("exception", e.getMessage());
			} catch (JSONException e1) {
			}
		}		
		return json;
	}

}
