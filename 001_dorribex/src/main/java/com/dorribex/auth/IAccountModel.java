package com.dorribex.auth;

/**
 * AuthManager unboxes these Booleans, so a null one can end a login as FAIL.
 */
public interface IAccountModel {
    String getLogin();
    Boolean getEnabled();
    Boolean getExternal();
    Boolean getChange_password();

    AuthManager.AUTHSTATUS checkPassword(String password);
}
