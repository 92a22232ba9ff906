package com.dorribex.auth;

import com.dorribex.core.ISecurityLogger;

import org.apache.log4j.Logger;
import org.json.JSONArray;

/**
 * Runs the login flow: an allow check, then a password check, then an OTP check, each according to
 * the flags. The first non-SUCCESS result is returned, and failures are reported to securityLogger
 * when one is set.
 */
public class AuthManager {
    /**
     * This class itself only produces FAIL and NOTALLOWED. Every other value comes from a provider
     * or the account model.
     */
    public enum AUTHSTATUS {
        SUCCESS, WRONG_PASSWORD, WRONG_OTP, GENERATE_OTP, PASSWORD_CHANGE, FAIL, NOTALLOWED, CAPCHA_REQUIRED, WRONG_CAPCHA
    }

    static Logger logger = Logger.getLogger(AuthManager.class.getName());
    /**
     * Static, so setSecurityLogger on any instance changes it for all instances. While it is null,
     * failures go only to the debug log.
     */
    static ISecurityLogger securityLogger = null;

    boolean requirePasswordExt = true;
    boolean requirePasswordInt = true;
    boolean requireOtpForExternal = false;
    boolean requireOtpForInternal = false;

    IAuthProvider extOtpAuthProvider = null;
    IAuthProvider intOtpAuthProvider = null;
    IAuthProvider extAuthProvider = null;

    /**
     * Nothing is validated here. Inconsistent flags or a missing provider show up as FAIL on each
     * login.
     */
    public AuthManager(boolean requirePasswordExt, boolean requirePasswordInt,
                       boolean requireOtpForExternal, boolean requireOtpForInternal, IAuthProvider extAuthProvider,
                       IAuthProvider extOTPAuthProvider, IAuthProvider intOTPAuthProvider) {
        this.requirePasswordExt = requirePasswordExt;
        this.requirePasswordInt = requirePasswordInt;
        this.requireOtpForExternal = requireOtpForExternal;
        this.requireOtpForInternal = requireOtpForInternal;
        this.extAuthProvider = extAuthProvider;
        this.extOtpAuthProvider = extOTPAuthProvider;
        this.intOtpAuthProvider = intOTPAuthProvider;
    }

    /**
     * For a login without a local account. extAuthProvider decides the allow check and the
     * password, and extOtpAuthProvider the OTP. Any exception, including the configuration checks,
     * is logged and returns FAIL.
     */
    public AUTHSTATUS authNonExisting(String login, String password, String totp, String source_ip) {
        AUTHSTATUS status = AUTHSTATUS.FAIL;

        logger.debug("authNonExisting " + login + " started");

        try {
            if (!requireOtpForExternal && !requirePasswordExt) {
                throw new Exception("Wrong configuration: password check is false and otp check for external users is false. Login:[" + login + "]");
            }

            // Checked here too, so an internal side with neither password nor OTP makes this
            // external-only flow fail.
            if (!requireOtpForInternal && !requirePasswordInt) {
                throw new Exception("Wrong configuration: password check is false and otp check for internal users is false. Login:[" + login + "]");
            }

            // Ends in FAIL before the OTP call is reached. A null extAuthProvider also ends in
            // FAIL, by throwing on the allow check.
            if (requireOtpForExternal && (this.extOtpAuthProvider == null)) {
                throw new Exception("Wrong configuration: otp check required but OTP auth provider is null");
            }

            String extOtpAuthProviderClass = "";

            // Only used in the failure message, and stays empty without an OTP provider.
            if (this.extOtpAuthProvider != null) {
                extOtpAuthProviderClass = this.extOtpAuthProvider.getClass().getSimpleName();
            }

            //checking that we could login with this login:
            if (!extAuthProvider.isUserAllowedToLogin(login)) {
                // Refused before any password or OTP reaches a provider.
                status = AUTHSTATUS.NOTALLOWED;
                if (securityLogger != null) {
                    securityLogger.register("LOGIN_FAIL", source_ip, login, "Not allowed to login");
                }
                logger.debug("authNonExisting " + login + " not allowed via LDAP");
                return status;
            } else {
                logger.debug("authNonExisting " + login + " allowed via LDAP");
            }

            if (requirePasswordExt) {
                logger.debug("authNonExisting " + login + " password check required");
                // The OTP is passed as null here, so only the OTP provider ever gets totp.
                status = extAuthProvider.auth(login, password, null);
                if (!status.equals(AUTHSTATUS.SUCCESS)) {
                    if (securityLogger != null) {
                        securityLogger.register("LOGIN_FAIL", source_ip, login, "LDAP authentication fail");
                    }
                    logger.debug("authNonExisting " + login + " password fail via LDAP");
                    return status;
                } else {
                    logger.debug("authNonExisting " + login + " password OK via "+extAuthProvider.getClass());
                }
            }

            if (requireOtpForExternal) {
                logger.debug("authNonExisting " + login + " external otp required");
                // Gets both password and totp; the provider picks which it uses.
                status = this.extOtpAuthProvider.auth(login, password, totp);
                logger.debug("authNonExisting " + login + " external otp check: " + status.toString());
                if (!status.equals(AUTHSTATUS.SUCCESS)) {
                    if (securityLogger != null) {
                        securityLogger.register("LOGIN_FAIL", source_ip, login, "OTP " + extOtpAuthProviderClass + " authentication fail: " + status.toString());
                    }
                    return status;
                }
            }
            // Holds the result of the last check run, which is SUCCESS when every required check
            // passed.
            return status;
        } catch (Exception e) {
            logger.error("firstTimeAuth error", e);
        }
        return status;
    }

    /**
     * For a stored account. Internal accounts use checkPassword and intOtpAuthProvider; external
     * ones use extAuthProvider and extOtpAuthProvider. Only the configuration for the account's
     * own kind is checked. The first log call is outside the try, so a null accountModel throws to
     * the caller.
     */
    public AUTHSTATUS authExisting(IAccountModel accountModel, String password, String totp, String source_ip) {
        logger.debug("authExisting " + accountModel.getLogin() + " started");

        AUTHSTATUS status = AUTHSTATUS.FAIL;
        // Inside the try, a null getExternal or getEnabled that is unboxed below throws, and the
        // login returns FAIL.
        try {
            if (!requireOtpForExternal && !requirePasswordExt && accountModel.getExternal()) {
                throw new Exception("Wrong configuration: password check is false and otp check for external users is false");
            }

            if (!requireOtpForInternal && !requirePasswordInt && !accountModel.getExternal()) {
                throw new Exception("Wrong configuration: password check is false and otp check for internal users is false");
            }

            //the actual login:
            String login = accountModel.getLogin();
            // Taken from the external OTP provider and used in OTP failure messages on both
            // branches.
            String extAuthProviderClass = "";
            if (this.extOtpAuthProvider != null) {
                extAuthProviderClass = this.extOtpAuthProvider.getClass().getSimpleName();
            }
            //----- INTERNAL ----------
            if (accountModel.getExternal() == false) {
                // A disabled internal account is NOTALLOWED before its password is checked.
                if (accountModel.getEnabled() == true) {
                    if (requirePasswordInt) {
                        logger.debug("authExisting " + login + " [internal] password check is required");
                        //check password with internal db
                        status = accountModel.checkPassword(password);
                        if (!status.equals(AUTHSTATUS.SUCCESS)) {
                            if (securityLogger != null) {
                                securityLogger.register("LOGIN_FAIL", source_ip, login, "Internal authentication: " + status.toString());
                            }
                            logger.debug("authExisting " + login + " [internal] password: " + status.toString());
                            return status;
                        }
                    }
                    if (requireOtpForInternal) {
                        //check OTP for internal user
                        logger.debug("authExisting " + login + " [internal] otp check required");
                        // If intOtpAuthProvider is null while requireOtpForInternal is set, this
                        // throws and the login returns FAIL.
                        status = intOtpAuthProvider.auth(accountModel.getLogin(), password, totp);
                        logger.debug("authExisting " + login + " [internal] otp check:" + status.toString());
                        if (!status.equals(AUTHSTATUS.SUCCESS)) {
                            if (securityLogger != null) {
                                securityLogger.register("LOGIN_FAIL", source_ip, login, "OTP " + extAuthProviderClass + " authentication fail: " + status.toString());
                            }
                            logger.debug("authExisting " + login + " [internal] otp check: " + status.toString());
                            return status;
                        }
                    }
                    // Holds the last check's result. The configuration check above keeps both
                    // checks from being skipped.
                    return status;
                } else {
                    status = AUTHSTATUS.NOTALLOWED;
                    if (securityLogger != null) {
                        securityLogger.register("LOGIN_FAIL", source_ip, login, "Not allowed to login");
                    }
                    logger.debug("authExisting " + login + " [internal] " + status.toString());
                    return status;
                }
                //----- EXTERNAL ----------
            } else {
                //(1 of 2) check if user is allowed by the external provider and enabled in the database
                if (extAuthProvider.isUserAllowedToLogin(accountModel.getLogin()) && (accountModel.getEnabled() == true)) {
                    logger.debug("authExisting " + login + " [external] LDAP login allowed");
                    //(2 of 2) password check by extAuthProvider
                    if (requirePasswordExt) {
                        logger.debug("authExisting " + login + " [external] LDAP password check required");
                        // Unlike authNonExisting, totp is passed along with the password.
                        status = extAuthProvider.auth(accountModel.getLogin(), password, totp);
                        if (!status.equals(AUTHSTATUS.SUCCESS)) {
                            if (securityLogger != null) {
                                securityLogger.register("LOGIN_FAIL", source_ip, login, "External authentication fail");
                            }
                            logger.debug("authExisting " + login + " [external] LDAP password FAIL");
                            return status;
                        } else {
                            logger.debug("authExisting " + login + " [external] LDAP password OK");
                        }
                    }
                    //if user is external and requireOTP then checking OTP on the OTP server
                    if (requireOtpForExternal) {
                        logger.debug("authExisting " + login + " [external] OTP check required");
                        status = extOtpAuthProvider.auth(accountModel.getLogin(), password, totp);
                        logger.debug("authExisting " + login + " [external] OTP check: " + status.toString());
                        if (!status.equals(AUTHSTATUS.SUCCESS)) {
                            if (securityLogger != null) {
                                securityLogger.register("LOGIN_FAIL", source_ip, login, "OTP " + extAuthProviderClass + " authentication fail: " + status.toString());
                            }
                            return status;
                        }
                    }
                } else {
                    // Reached when the provider refuses or the account is disabled. The provider
                    // is asked first, even for disabled accounts.
                    status = AUTHSTATUS.NOTALLOWED;
                    if (securityLogger != null) {
                        securityLogger.register("LOGIN_FAIL", source_ip, login, "Not allowed to login");
                    }
                    logger.debug("authExisting " + login + " [external] LDAP not allowed to login");
                    return status;
                }
            }
            // Reached only from the external branch, and holds the last check's result.
            return status;
        } catch (Exception e) {
            logger.error("Auth error for login " + accountModel.getLogin(), e);
        }
        return status;
    }

    public boolean isOTPrequredForInternal() {
        return this.requireOtpForInternal;
    }

    public boolean isOTPrequiredForExternal() {
        return this.requireOtpForExternal;
    }

    /**
     * Returns the external OTP provider, not extAuthProvider.
     */
    public IAuthProvider getExtAuthProvider() {
        return this.extOtpAuthProvider;
    }

    /**
     * Sets the static field, so it applies to every instance. The parameter name shadows the class
     * logger.
     */
    public void setSecurityLogger(ISecurityLogger logger) {
        securityLogger = logger;
    }

    /**
     * A new array is built on each call, so callers may change it freely.
     */
    public static JSONArray getSupportedExtAuthProviders() {
        JSONArray providers = new JSONArray();
        providers.put("linotp");
        providers.put("fortiauth");
        providers.put("radius");
        providers.put("duo");
        providers.put("totp");
        return providers;
    }
}
