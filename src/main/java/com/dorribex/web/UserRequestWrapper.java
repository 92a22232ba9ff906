/*
 * Wraps a servlet request so getUserPrincipal reports a given AccountModel, but only while that
 * account is enabled; otherwise it defers to the wrapped request. Everything else is passed
 * through to the original request.
 */
package com.dorribex.web;

import com.dorribex.laps.db.AccountModel;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class UserRequestWrapper extends HttpServletRequestWrapper {

	AccountModel accountModel = null;
	HttpServletRequest realRequest = null;

	public UserRequestWrapper(HttpServletRequest request) {
		super(request);
		realRequest = request;

	}

	public UserRequestWrapper(AccountModel accountModel, HttpServletRequest request) {
		super(request);
		realRequest = request;
		this.accountModel = accountModel;
	}

	@Override
	public Principal getUserPrincipal() {

		// A null or disabled account falls back to the container's principal, which may itself be
		// null.
		if (accountModel != null && accountModel.getEnabled()) {
			return accountModel;
		}

		return realRequest.getUserPrincipal();
	}
}
