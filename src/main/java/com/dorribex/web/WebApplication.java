/*
 * Jersey application behind the main /api servlet. It scans com.dorribex.laps.api for resources
 * and registers the auth and response filters, cache filter factory, exception mapper and Jackson
 * JSON support.
 */
package com.dorribex.web;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("resources")
public class WebApplication extends ResourceConfig {
	public WebApplication() {
		packages("com.dorribex.laps.api");
		register(AuthFilter.class);
		register(ResponseFilter.class);
		register(CacheFilterFactory.class);
		register(GenericExceptionMapper.class);
		register(JacksonFeature.class);
	}
}
