/*
 * Provides the just-in-time access endpoints for users with ADMIN or JIAUSER. Callers can list the
 * roles they may request, list and stop their active sessions, and apply for a role until a given
 * time. Each handler gets the account from AuthFilter, leaves the rule checks to JiaManager, and
 * turns the result into JSON or a transaction entity. Role applications are logged as success or
 * failure with the caller's login and source IP.
 */
package com.dorribex.laps.api;

import com.dorribex.core.DBManager;
import com.dorribex.laps.core.JiaManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.LogModel.EVENT_TYPE;
import com.dorribex.laps.db.TransactionModel;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.CacheControl;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/jia")
@Singleton
public class JIAApi {
	@Context HttpServletRequest servletContext;
	@Context SecurityContext securityContext;
	@Context ContainerRequestContext containerContext;
	
	/**
	 * Each role becomes an object with its name, its ttl in seconds from JiaManager and, only when
	 * one exists, its config. The no-cache headers stop a cached, out-of-date role list from being
	 * served.
	 */
	@GET
	@RolesAllowed({"ADMIN","JIAUSER"})
	@Path("/myroles")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMyRoles() throws JSONException {
		AccountModel model = AuthFilter.getAuthenticatedModel(servletContext);
		Set<String> roles = JiaManager.getInstance().getUserRoles(model);
		JSONArray jsonArray = new JSONArray();
		for(String role: roles) {
			JSONObject jRole = new JSONObject();
			jRole.put("name", role);
			jRole.put("ttl", JiaManager.getInstance().getRoleTTLSeconds(role));
			JSONObject config = JiaManager.getInstance().getRoleConfig(role);
			if(config!=null) {
				jRole.put("config", config);
			}
			jsonArray.put(jRole);
		}
		return Response.ok(jsonArray.toString()).build();
	}
	
	/**
	 * Returns the manager's array of active tasks for the caller as JSON text. No caching is
	 * allowed, so a session that was just stopped does not show up in a stale reply.
	 */
	@GET
	@Path("/sessions")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@RolesAllowed({"ADMIN","JIAUSER"})
	public Response getMyTasks() throws SQLException, JSONException {
		AccountModel model = AuthFilter.getAuthenticatedModel(servletContext);
		Long now = Instant.now().toEpochMilli();
		JSONArray tasks =  JiaManager.getInstance().getActiveTasks(model);
		return Response.ok(tasks.toString()).build();		
	}
	
	/**
	 * The session id comes from the path and is passed with the caller's account, so JiaManager
	 * decides whether this caller may stop it. A false result becomes an empty server error.
	 */
	@DELETE
	@RolesAllowed({"ADMIN","JIAUSER"})
	@Path("/session/{id}")
	public Response stopRole(@PathParam("id") Integer id) throws SQLException {
		AccountModel model = AuthFilter.getAuthenticatedModel(servletContext);
		boolean isStopped = JiaManager.getInstance().stopRole(id, model);
		if(isStopped) {
			return Response.ok().build();
		}else {
			return Response.serverError().build();
		}
	}
	
	/**
	 * The body holds role and till, and till is read as a long. A positive id from applyToRole
	 * means success: the stored transaction is loaded by that id, logged and returned. Zero or a
	 * negative id is logged as a failure and answered with an empty server error.
	 */
	@POST
	@Path("/apply")
	@RolesAllowed({"ADMIN","JIAUSER"})
	@Produces(MediaType.APPLICATION_JSON)
	public Response applyToRole(String sRequest) throws JSONException, SQLException {
		String source_ip = AuthFilter.getSourceIP(servletContext);
		AccountModel model = AuthFilter.getAuthenticatedModel(servletContext);
		JSONObject request = new JSONObject(sRequest);
		String roleName = request.getString("role");
		Long tillMilli = request.getLong("till");
		Integer transId = JiaManager.getInstance().applyToRole(model, roleName,tillMilli);
		if(transId>0) {
			TransactionModel transaction = (TransactionModel) DBManager.getDao(TransactionModel.class).queryForId(transId);
			// The anonymous GenericEntity subclass keeps the TransactionModel type information, so
			// the runtime can choose a body writer for it.
			GenericEntity<TransactionModel> result = new GenericEntity<TransactionModel>(transaction) {};

			LogModel.register(EVENT_TYPE.JITA_ROLE_APPLY, source_ip, model.getLogin(), "", "Role "+roleName+" applied. Transaction id: "+transId);
			return Response.ok(result).build();
		}else {
			LogModel.register(EVENT_TYPE.JITA_ROLE_APPLY_FAIL, source_ip, model.getLogin(), "", "Role "+roleName+" not applied");
			return Response.serverError().build();
		}			
		
	}
}
