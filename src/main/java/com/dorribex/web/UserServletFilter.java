package com.dorribex.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Puts the logged-in account on the request as its principal (UserRequestWrapper), ahead of the DoS filter on the
 * password paths.
 */
public class UserServletFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		chain.doFilter(new UserRequestWrapper(AuthFilter.getAuthenticatedModel(httpRequest), httpRequest), response);
	}

	@Override
	public void destroy() {
	}
}
