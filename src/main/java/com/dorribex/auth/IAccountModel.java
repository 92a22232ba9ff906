/*
 * Account view the auth manager reads: login, enabled and external flags, built-in TOTP presence,
 * and password check.
 */
package com.dorribex.auth;

public interface IAccountModel {
    
    String getLogin();    
    Boolean getEnabled();
    Boolean getExternal();
    Boolean isBuiltInTOTPexists();
    Boolean getChange_password();
    //password check for internal accounts
    AuthManager.AUTHSTATUS checkPassword(String password);
    
}
