/*
 * Contract for each authentication backend; auth reports an AuthManager.AUTHSTATUS.
 */
package com.dorribex.auth;

public interface IAuthProvider {
	public AuthManager.AUTHSTATUS auth(String login, String password, String otp);
	public boolean isUserAllowedToLogin(String login);
}
