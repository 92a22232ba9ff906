/*
 * Adds CORS headers to every response that passes through it, then lets the request continue down
 * the chain. An OPTIONS preflight is answered here with 200 and never reaches the rest of the
 * chain.
 */
package com.dorribex.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets the mobile app call /mobile/* from any origin; a preflight OPTIONS request is answered here.
 */
public class CORSFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		httpResponse.setHeader("Access-Control-Allow-Origin", "*");
		httpResponse.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		httpResponse.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");
		// The headers are set before this check so the preflight reply carries them too. Returning
		// without chain.doFilter ends the request here.
		if ("OPTIONS".equals(((HttpServletRequest) request).getMethod())) {
			httpResponse.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
}
