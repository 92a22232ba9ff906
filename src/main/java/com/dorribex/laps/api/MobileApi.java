/*
 * Receives messages from mobile devices under /mobile when the "mobile:enabled" setting is true
 * and "mobile:mode" is "webhook". Two GET endpoints only report whether that mode is active. POST
 * /fromdevice parses a JSON body, picks a handler by its "type" field and passes the request with
 * the caller's source IP to MobileManager.processIncomingCloudMessage. A result carrying an
 * "error" key becomes HTTP 500; otherwise the result is returned with 200.
 */
package com.dorribex.laps.api;

import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.core.MobileManager;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.CacheControl;
import com.dorribex.web.LAPSextra;

import javax.annotation.security.PermitAll;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.json.JSONObject;

@Path("/mobile")
@Singleton
public class MobileApi {

	static Logger logger = Logger.getLogger(MobileApi.class.getName());
    
	@Context
	HttpServletRequest requestContext;

    
    /**
     * Returns "enabled" only when both settings agree. getBool is tested first, so the mode is
     * read only when mobile features are switched on.
     */
    @PermitAll
    @Path("/") 	
	@GET
    public Response dummy1() {

        if (SettingModel.getBool("mobile:enabled") && SettingModel.get("mobile:mode").equals("webhook"))
        	return Response.ok().entity("enabled").build();
        else 
        	return Response.ok().entity("disabled").build();        
    }

    /**
     * Same status probe as the root path, served on the URL devices post to.
     */
    @PermitAll
    @Path("/fromdevice") 	
	@GET
    public Response dummy() {

        if (SettingModel.getBool("mobile:enabled") && SettingModel.get("mobile:mode").equals("webhook"))
        	return Response.ok().entity("enabled").build();
        else 
        	return Response.ok().entity("disabled").build();        
    }

    
    /**
     * Open to unauthenticated callers and exempt from the CSRF check. Responses are marked not
     * cacheable.
     */
    @PermitAll
    @Path("/fromdevice")
    @CacheControl(noCache = true, noStore = true, maxAge = 0)		
	@POST
	@LAPSextra(noCSRFCheck = true)    
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response fromdevice(String request) throws Exception {
    	
		JSONObject jResp = null;
		
		// The source IP is resolved before the gate so that it can be handed to every handler.
		String source_ip = AuthFilter.getSourceIP(requestContext);		
		if (SettingModel.getBool("mobile:enabled") && SettingModel.get("mobile:mode").equals("webhook")) {		    	
			jResp = new JSONObject();
			if (SettingModel.get("mobile:mode").equals("webhook")) {		    	
			    JSONObject jReq = new JSONObject(request);
			    
			    // org.json's getString throws if "type" is missing, and that exception propagates
			    // out of the method.
			    String type = jReq.getString("type");
			    // Every listed type except register_otp calls the same handler with identical
			    // arguments. The switch only decides which types are accepted.
			    switch (type) {
			    
			    	case "profile_get":
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;
			    		
			    	case "profile_modify":
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;

			    	case "check_pin":
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;			    		
			    		
			    	case "set_pin":
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;			    		
			    	
			    	case "laps_password":
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;
			    		
			    	case "register":
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;
			    		
			    	case "laps_expire":	
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;
	
			    	case "secrets":	
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;		    		
	
			    	case "update_token":	
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;
			    	
			    	case "register_otp":	
			    		// OTP enrolment is allowed only when the auth manager requires OTP for
			    		// external access; otherwise the caller gets 403 with an error body.
			    		if (CoreEngine.getInstance().getAuthManager().isOTPrequiredForExternal())
			    			jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		else
			    			return Response.status(Status.FORBIDDEN).entity("{\"error\":\"Check OTP settings\"}").build();
			    		break;		    		

			    	case "auth_confirm":	
			    		jResp = MobileManager.getInstance().processIncomingCloudMessage(jReq, source_ip);
			    		break;		    		
			    		
			    // An unknown type leaves jResp as the empty object created above, so the caller
			    // gets 200 with "{}".
			    default:
			    	break;
			    }
	
			    // The status depends only on whether the handler's reply contains an "error" key.
			    if (jResp.has("error"))
			    	return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jResp.toString()).build();
			    else	    			    	
			    	return Response.ok(jResp.toString()).build();
			}
			else
				return Response.status(Status.FORBIDDEN).build();							
		}
		else
			return Response.status(Status.FORBIDDEN).entity("{\"error\":\"Mobile features not enabled\"}").build();
	}	
}
