/*
 * Jetty DoSFilter whose extractUserId keys tracking on the login from
 * AuthFilter.getAuthenticatedLogin. That login is null unless the cookie token is valid and the
 * account is enabled.
 */
package com.dorribex.web;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlets.DoSFilter;

public class MyDoSServletFilter extends DoSFilter {
	public MyDoSServletFilter() {
	}

	public void destroy() {
		super.destroy();
	}

	protected String extractUserId(ServletRequest request) {
		String login = "";
		try {
			login = AuthFilter.getAuthenticatedLogin((HttpServletRequest) request);
		} catch (Exception e) {}
		return login;
	}

	public static void setRequestsPerSecond(int reqPerSec) {}
}
