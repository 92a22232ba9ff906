/*
 * Jersey application for the separate remote-computer server. Instead of scanning a package, it
 * registers ComputersRemoteApi as its only resource.
 */
package com.dorribex.web;

import com.dorribex.laps.api.ComputersRemoteApi;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("resources")
public class WebApplicationRemoteComputer extends ResourceConfig {
	public WebApplicationRemoteComputer() {
		
		// your root resource class here
		register(ComputersRemoteApi.class);
		// It shares the same filter and mapper classes as the main application, so token checks
		// and cookie renewal behave the same on both ports.
		register(AuthFilter.class);
		register(ResponseFilter.class);
		register(CacheFilterFactory.class);
		register(GenericExceptionMapper.class);
		register(JacksonFeature.class);
	}
}
