/*
 * Answers JAX-RS security checks from one account. The account is itself the principal, its role
 * list decides role checks, and the scheme given at construction decides whether the request
 * counts as secure.
 */
package com.dorribex.web;

import com.dorribex.laps.db.AccountModel;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * The security context AuthFilter sets for an authenticated request: the account and its portal roles.
 */
public class MySecurityContext implements SecurityContext {
	AccountModel accountModel;
	String scheme;

	public MySecurityContext(AccountModel accountModel, String scheme) {
		this.accountModel = accountModel;
		this.scheme = scheme;
	}

	@Override
	public Principal getUserPrincipal() {
		return accountModel;
	}

	@Override
	public boolean isUserInRole(String role) {
		return accountModel.getRolesArray().contains(role);
	}

	@Override
	public boolean isSecure() {
		return "https".equals(scheme);
	}

	@Override
	public String getAuthenticationScheme() {
		return "X-Token";
	}
}
