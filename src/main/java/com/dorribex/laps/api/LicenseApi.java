/*
 * Exposes GET /license to callers with the AUTHED role, returning the license manager's info
 * object as JSON with caching disabled; it keeps no state and only reads through CoreEngine.
 */
package com.dorribex.laps.api;

import com.dorribex.laps.core.CoreEngine;
import com.dorribex.web.CacheControl;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.json.JSONObject;

@Path("/license")
@Singleton
public class LicenseApi {
    @Context
    HttpServletRequest requestContext;
    @Context
    SecurityContext securityContext;
    @Context
    ContainerRequestContext containerContext;	
    @Context
    ContainerResponseContext responseContext;
	
	static Logger logger = Logger.getLogger(LicenseApi.class.getName());

	/**
	 * Get license info
	 * @return license info
	 * @throws Exception
	 */
    @RolesAllowed({"AUTHED"})
    @Produces({ MediaType.APPLICATION_JSON })
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
	@GET
	public Response getLicenseInfo() throws Exception {
    	// The object is serialized as it stands, so the reply fields are exactly those
    	// getLicenseInfo puts in it.
    	JSONObject json = CoreEngine.getLicenseManager().getLicenseInfo();
		return Response.ok(json.toString()).build();
	}	
}
