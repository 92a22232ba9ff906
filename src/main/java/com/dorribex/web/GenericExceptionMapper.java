/*
 * Turns any Throwable escaping a resource into a 500 response with a JSON ErrorMessage. It logs
 * the exception with the request path, then logs the rendered stack trace again. The static
 * displayErrorInfo flag, shared by all instances, decides what the client sees. When true, the
 * client gets the exception message, which may be null, and the full trace; otherwise both fields
 * hold a fixed text.
 */
package com.dorribex.web;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

@Provider
public class GenericExceptionMapper implements ExceptionMapper<Throwable> {

	@Context
	UriInfo uriInfo;
	static Logger logger = Logger.getLogger(GenericExceptionMapper.class.getName());
	static boolean displayErrorInfo = false;

	public static void setDisplayErrorInfo(boolean displayErrorInfo) {
		GenericExceptionMapper.displayErrorInfo = displayErrorInfo;
	}

	@Override
	public Response toResponse(Throwable ex) {
		logger.error("Generic exception occured at " + uriInfo.getAbsolutePath(), ex);
	
		StringWriter errorStackTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(errorStackTrace));	
		logger.error(errorStackTrace.toString());	
		
		ErrorMessage errorMessage = new ErrorMessage();
		if (displayErrorInfo) {
			errorMessage.setMessage(ex.getMessage());	
			errorMessage.setFullMessage(errorStackTrace.toString());
		} else {
			errorMessage.setMessage("Error occured");
			errorMessage.setFullMessage("Error occured");
		}

		return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()).entity(errorMessage).type(MediaType.APPLICATION_JSON).build();
	}

}
