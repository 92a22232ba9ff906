/*
 * Decides a login outcome by chaining up to three stages (an allow check, a password check and an
 * OTP check), each returning early with its non-SUCCESS status. authNonExisting serves logins with
 * no stored account and always uses the external providers. authExisting branches on the account's
 * external flag: external accounts use the external providers, while internal accounts use the
 * account's own password check plus the internal OTP provider. The constructor's flags choose
 * which stages run. Failures go to the static security logger when one is set, and any exception
 * becomes FAIL.
 */
package com.dorribex.auth;

import com.dorribex.core.ISecurityLogger;

import org.apache.log4j.Logger;
import org.json.JSONArray;

public class AuthManager {

    /**
     * Result of both auth methods, also produced by IAuthProvider.auth and
     * IAccountModel.checkPassword, so a provider's status is passed back to the caller unchanged.
     */
    public enum AUTHSTATUS{SUCCESS, WRONG_PASSWORD, WRONG_OTP, GENERATE_OTP, PASSWORD_CHANGE, FAIL, NOTALLOWED, CAPCHA_REQUIRED, WRONG_CAPCHA, INITIAL_OTP_NEEDED}
    static Logger logger = Logger.getLogger(AuthManager.class.getName());
    /**
     * Static, so it is shared by every AuthManager instance; while null, failures reach only the
     * debug log.
     */
    static ISecurityLogger securityLogger = null;

    boolean requirePasswordExt = true;
    boolean requirePasswordInt = true;
    boolean requireOtpForExternal = false;
    boolean requireOtpForInternal = false;

    IAuthProvider extOtpAuthProvider =null;
    IAuthProvider intOtpAuthProvider =null;
    IAuthProvider extAuthProvider = null;
   
    
    public AuthManager(boolean requirePasswordExt, boolean requirePasswordInt, boolean requireOtpForExternal, boolean requireOtpForInternal, IAuthProvider extAuthProvider, IAuthProvider extOTPAuthProvider, IAuthProvider intOTPAuthProvider) {
        this.requirePasswordExt = requirePasswordExt;
        this.requirePasswordInt = requirePasswordInt;
        this.requireOtpForExternal = requireOtpForExternal;
        this.requireOtpForInternal = requireOtpForInternal;
        this.extAuthProvider = extAuthProvider;
        this.extOtpAuthProvider = extOTPAuthProvider;
        this.intOtpAuthProvider = intOTPAuthProvider;
        
    }

    
    /**
     * Validates both the external and the internal flag pairs before doing anything, so a bad
     * internal configuration also fails logins here. If the password stage runs and OTP is not
     * required, the result is the password status.
     */
    public AUTHSTATUS authNonExisting(String login, String password, String totp, String source_ip){
        
        // Stays FAIL only when every stage is skipped or an exception occurs; otherwise it holds
        // the last stage's status.
        AUTHSTATUS status= AUTHSTATUS.FAIL;
        logger.debug("authNonExisting "+login+" started");
        try{
        //account does not exists in DB
        if(!requireOtpForExternal&& !requirePasswordExt)
            throw new Exception("Wrong configuration: password check is false and otp check for external users is false. Login:["+login+"]");

        if(!requireOtpForInternal&& !requirePasswordInt)
            throw new Exception("Wrong configuration: password check is false and otp check for internal users is false. Login:["+login+"]");
        
        if(requireOtpForExternal&& extOtpAuthProvider==null)
            throw new Exception("Wrong configuration: otp check required but OTP auth provider is null");

        // Used only in the failure text sent to the security logger, so it stays empty when no OTP
        // provider is configured.
        String extOtpAuthProviderClass="";
        if(extOtpAuthProvider!=null){
            extOtpAuthProviderClass = extOtpAuthProvider.getClass().getSimpleName();
        }
            

            //first stage authentication via LDAP
            if(!extAuthProvider.isUserAllowedToLogin(login)){
                status= AUTHSTATUS.NOTALLOWED;        
                if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "Not allowed to login");
                logger.debug("authNonExisting "+login+" not allowed via LDAP");
                return status;
            }
            logger.debug("authNonExisting "+login+" allowed via LDAP");
            
            //first stage password check via LDAP
            if(requirePasswordExt || extOtpAuthProvider.getClass().equals(TOTPProvider.class) ){
                logger.debug("authNonExisting "+login+" password check required");
                status = extAuthProvider.auth(login, password, null);
                if(!status.equals(AUTHSTATUS.SUCCESS) ){
                    if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "LDAP authentication fail");
                        logger.debug("authNonExisting "+login+" password fail via LDAP");
                        return status;

                }
                logger.debug("authNonExisting "+login+" password OK via "+extAuthProvider.getClass());
            }

            //first stage OTP check via the external OTP provider
            if(requireOtpForExternal ){

                    logger.debug("authNonExisting "+login+" external otp required");
                    // The OTP provider receives the password as well as the code, so a provider
                    // may check both.
                    status = extOtpAuthProvider.auth(login, password, totp);
                    logger.debug("authNonExisting "+login+" external otp check: "+status.toString());

                    // Both paths return the OTP status; the only difference is that a failure is
                    // registered with the security logger.
                    if(status.equals(AUTHSTATUS.SUCCESS)) return status;

                    if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "OTP "+extOtpAuthProviderClass+" authentication fail: "+status.toString());
                    return status;
                
            }
            
            
            
        }
        catch(Exception e){
            // Configuration exceptions thrown above also land here, so a misconfigured manager
            // answers FAIL instead of throwing.
            logger.error("firstTimeAuth error", e);
            status = AUTHSTATUS.FAIL;
        }
        return status;
    }
    
    
    /**
     * Checks configuration only for the account's own kind, so a bad external setup does not block
     * internal accounts. accountModel must be non-null, because it is dereferenced before the try
     * block.
     */
    public AUTHSTATUS authExisting(IAccountModel accountModel, String password, String totp, String source_ip){      
        logger.debug("authExisting "+accountModel.getLogin()+" started");
        AUTHSTATUS status = AUTHSTATUS.FAIL;
        
        try{
            if(!requireOtpForExternal&& !requirePasswordExt && accountModel.getExternal()){
                throw new Exception("Wrong configuration: password check is false and otp check for external users is false");
            }
            if(!requireOtpForInternal&& !requirePasswordInt && !accountModel.getExternal()){
                throw new Exception("Wrong configuration: password check is false and otp check for internal users is false");
            }

            String login = accountModel.getLogin();  
            
            String extOtpAuthProviderClass="";
            if(extOtpAuthProvider!=null){
                extOtpAuthProviderClass = extOtpAuthProvider.getClass().getSimpleName();
            }
            
            // second stage authentication if account exits in DB
            if(accountModel.getExternal()){
                //external account
                if(!extAuthProvider.isUserAllowedToLogin(accountModel.getLogin())|| !accountModel.getEnabled()){
                    // A disabled account is refused even when the external provider would allow
                    // the login.
                    status = AUTHSTATUS.NOTALLOWED;
                    if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "Not allowed to login");
                    logger.debug("authExisting "+login+" [external] LDAP not allowed to login");
                    return status;
                }        
                logger.debug("authExisting "+login+" [external] LDAP login allowed");

                // Unlike authNonExisting, an account that already has a built-in TOTP skips this
                // forced password stage when password is not required. Example:
                // requirePasswordExt=false, isBuiltInTOTPexists=true and a TOTPProvider goes
                // straight to the OTP stage.
                if(requirePasswordExt || (!accountModel.isBuiltInTOTPexists() && extOtpAuthProvider.getClass().equals(TOTPProvider.class))){
                    logger.debug("authExisting "+login+" [external] LDAP password check required");
                    // Here totp is passed to the password provider, whereas the non-existing path
                    // passes null.
                    status = extAuthProvider.auth(accountModel.getLogin(), password, totp);

                    if(!status.equals(AUTHSTATUS.SUCCESS)){
                        if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "External authentication fail");
                        logger.debug("authExisting "+login+" [external] LDAP password FAIL");
                        return status;
                    }
                    logger.debug("authExisting "+login+" [external] LDAP password OK");
                }             

                if(requireOtpForExternal){
                        logger.debug("authExisting "+login+" [external] OTP check required");
                        status = extOtpAuthProvider.auth(accountModel.getLogin(), password, totp);
                        logger.debug("authExisting "+login+" [external] OTP check: "+status.toString());
                        // Success and failure both return from this point; the internal branch
                        // below instead falls through to the final return on success.
                        if(status.equals(AUTHSTATUS.SUCCESS)) return status;

                        if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "OTP "+extOtpAuthProviderClass+" authentication fail: "+status.toString());
                        return status;
                }
                

            }
            else{
                //internal account
                if(!accountModel.getEnabled()){
                    // Internal accounts have no provider-level allow check; only the account's
                    // enabled flag is consulted.
                    status = AUTHSTATUS.NOTALLOWED;
                    if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "Not allowed to login");
                    logger.debug("authExisting "+login+" [internal] "+status.toString());
                    return status;
                }        

                if(requirePasswordInt){
                    logger.debug("authExisting "+login+" [internal] password check is required");
                    // The account model checks the password itself, so its status (such as
                    // PASSWORD_CHANGE) is returned as is.
                    status = accountModel.checkPassword(password);

                    if(!status.equals(AUTHSTATUS.SUCCESS)){
                        if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "Internal authentication: "+status.toString());
                        logger.debug("authExisting "+login+" [internal] password: "+status.toString());
                        return status;
                    }        
                }


                if(requireOtpForInternal){
                    logger.debug("authExisting "+login+" [internal] otp check required");
                    // Uses the internal OTP provider, chosen separately from the external one at
                    // construction.
                    status = intOtpAuthProvider.auth(accountModel.getLogin(), password, totp);                    
                    logger.debug("authExisting "+login+" [internal] otp check:"+ status.toString());

                    if(!status.equals(AUTHSTATUS.SUCCESS)){            
                        if(securityLogger != null) securityLogger.register("LOGIN_FAIL", source_ip, login, "OTP "+extOtpAuthProviderClass+" authentication fail: "+status.toString());
                        logger.debug("authExisting "+login+" [internal] otp check: "+status.toString());
                        return status;
                    }
                 }

            }                           
        }
        catch(Exception e){
            logger.error("Auth error for login "+accountModel.getLogin(), e);
            status = AUTHSTATUS.FAIL;
        }
        // Reached with SUCCESS when the last required stage passed, or with the password status
        // when OTP was not required.
        return status;
    }

    

    
    public boolean isOTPrequredForInternal(){
        return requireOtpForInternal;
    }
    
    public boolean isOTPrequiredForExternal(){
        return requireOtpForExternal;
    }

    public IAuthProvider getExtOtpAuthProvider() {
        return extOtpAuthProvider;
    }

    
    /**
     * An instance method that writes the static field, so calling it on any instance replaces the
     * logger for all of them.
     */
    public void setSecurityLogger(ISecurityLogger logger){
    	AuthManager.securityLogger = logger;
    }
    
    /**
     * A fixed list of provider names that does not depend on this manager's configured providers.
     */
    public static JSONArray getSupportedExtAuthProviders(){
    	JSONArray providers = new JSONArray();
    	providers.put("linotp");
        providers.put("fortiauth");
        providers.put("radius");
        providers.put("duo");
        providers.put("totp");
        return providers;
    }


}
