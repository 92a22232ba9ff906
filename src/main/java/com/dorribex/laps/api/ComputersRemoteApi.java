/*
 * Serves the REST endpoints that computer agents call. Joining is open to any caller and checked
 * by a timestamp window and an HMAC; it returns a token and the host's policy. All later calls
 * need the PCAGENT role and take the host UUID from that token: a two-step password change, a
 * settings sync and log upload. In the password change, prepare returns a UUID that the agent
 * sends back to commit. Join and sync both issue a fresh agent token and report the policy and
 * agent intervals from settings, so an agent that keeps syncing keeps getting new tokens.
 */
package com.dorribex.laps.api;

import com.j256.ormlite.dao.ForeignCollection;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.computers.ComputersGroupsManager;
import com.dorribex.laps.core.computers.ComputersManager;
import com.dorribex.laps.core.computers.ComputersManager.ComputerManagerException;
import com.dorribex.laps.core.computers.LocalPCPolicyManager;
import com.dorribex.laps.db.HostModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.SecretModel;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.web.AuthFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/v1/remotepc")
@Singleton
public class ComputersRemoteApi {
	/**
	 * These request-scoped objects are injected by the JAX-RS runtime. The handlers below use only
	 * requestContext, which they pass to AuthFilter to get the source IP and the authenticated
	 * agent UUID.
	 */
	@Context
	HttpServletRequest requestContext;
	@Context
	SecurityContext securityContext;
	@Context
	ContainerRequestContext containerContext;
	@Context
	ContainerResponseContext responseContext;
	static Logger logger = Logger.getLogger(ComputersRemoteApi.class.getName());
	
	/**
	 * Any caller can use this without a role to check that the server can be reached; the body is
	 * the plain text ok.
	 */
	@PermitAll
	@Path("/ping")
	@GET
	public Response ping() {
		return Response.ok("ok").build();
	}
	
	/**
	 * This is open to callers without a token, because an agent has none before it joins. The body
	 * must hold uuid, name, ts, hmac and version, and may hold nodeid; a missing required key
	 * makes JSONObject throw JSONException out of the method.
	 */
	@PermitAll
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/join") 
	public Response joinPC(String body) throws JSONException, NoSuchAlgorithmException, InvalidKeySpecException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException {
		String source_ip = AuthFilter.getSourceIP(requestContext);
		JSONObject json = new JSONObject(body);
		JSONObject jResp = new JSONObject();
		
		String uuid = json.getString("uuid");
		String name = json.getString("name");
		// When nodeid is absent, null is passed on to joinPC.
		String nodeUUID = json.optString("nodeid", null);
		Long ts = json.getLong("ts");
		String hmac = json.getString("hmac");
		String version = json.getString("version");
		
		// The request is rejected when the agent's epoch-second ts is at least max_clock_diff away
		// from server UTC time, in either direction. With a limit of 300 and now at 1000, ts 700
		// gives a difference of 300 and fails, while ts 701 passes.
		long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();		
		if(Math.abs(now - ts) >= SettingModel.getLong("computers_auth:max_clock_diff")) {
			String errMsg = "Wrong ts: current time "+now+" timestamp from request: "+ts;
			jResp.put("error", errMsg);
			logger.error("PC "+name+ " join fail:"+errMsg);
			return Response.status(Status.FORBIDDEN).entity(jResp.toString()).build();
		}
		
		// The HMAC is checked over the plain joined string of name, uuid and ts, so name PC1, uuid
		// abc and ts 1700 give PC1abc1700. This check comes after the time check, so a correctly
		// signed request that is too old still fails.
		if(!ComputersManager.getInstance().checkHMAC(hmac, SettingModel.get("computers_auth:hmac_password"), name+uuid+ts)) {
			String errMsg = "Wrong hmac";
			jResp.put("error", errMsg);
			logger.error("PC "+name+ " join fail:" + errMsg);
			return Response.status(Status.FORBIDDEN).entity(jResp.toString()).build();
		}
		
		// The host is registered only after both checks pass. A false result from joinPC is
		// answered as a server error, not FORBIDDEN.
		if(!ComputersManager.getInstance().joinPC(source_ip, uuid, nodeUUID, name, version)) {
			String errMsg = "Unable to join computer";
			jResp.put("error", errMsg);
			logger.error(errMsg + " " + name);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(jResp.toString()).build();
		}
		
		// The reply carries a setting value, a token valid for pc_token_duration_days, the current
		// policy and the two agent intervals. syncSettings returns the same token and interval
		// fields.
		jResp.put("pubkey", SettingModel.get("computers_auth:pubkey_password"));
		String token = AuthFilter.generateTokenForPCAgent(uuid, SettingModel.getInt("computers_auth:pc_token_duration_days"));
		jResp.put("token", token);
		JSONArray policy = LocalPCPolicyManager.getInstance().getPolicyForHost(uuid);
		jResp.put("policy", policy);
		jResp.put("sync_interval_min", SettingModel.getInt("computers_agent:sync_interval_min"));
		jResp.put("policy_interval_sec", SettingModel.getInt("computers_agent:policy_interval_sec"));

		return Response.ok(jResp.toString()).build();
	}
	
	/**
	 * The host is taken from the token, not the body, which names only subject and secret. A
	 * non-null UUID from the manager is returned as uuid for the later commit call. A null result
	 * and a ComputerManagerException both give a server error, and the exception case also returns
	 * its error code.
	 */
	@RolesAllowed("PCAGENT")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@POST
	@Path("/password/prepare")
	public Response passwordChangePrepare(String body) throws Exception {
		String pcUuid = AuthFilter.getAuthenticatedPCUUID(requestContext);
		JSONObject json = new JSONObject(body);
		JSONObject jResp = new JSONObject();
		
		String subject = json.getString("subject");
		String secret = json.getString("secret");
		
		try {
			String commitUUID = ComputersManager.getInstance().passwordChangePrepare(pcUuid, subject, secret);
			if(commitUUID!=null) {
				jResp.put("uuid", commitUUID);
				return Response.ok(jResp.toString()).build();
			} else {
				logger.error("Preparation not successfull for"+pcUuid);
				jResp.put("error", "Preparation not successfull");
				return Response.serverError().entity(jResp.toString()).build();
			}
		} catch (ComputerManagerException e) {
			logger.error("passwordChangePrepare error",e);
			jResp.put("error", e.getMessage());
			jResp.put("code", e.getErrorCode().toString());
			return Response.serverError().entity(jResp.toString()).build();
		}
	}

	/**
	 * This is the second step of the change: subject and the uuid from prepare are passed on with
	 * the token's host UUID. On success it returns an empty 200. A false result, or a
	 * ComputerManagerException with its message and code, gives a server error.
	 */
	@RolesAllowed("PCAGENT")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/password/commit")
	public Response passwordCommit(String body) throws Exception {
		String pcUuid = AuthFilter.getAuthenticatedPCUUID(requestContext);
		JSONObject json = new JSONObject(body);
		String subject = json.getString("subject");
		String commitUUID = json.getString("uuid");
		JSONObject jResp = new JSONObject();
		
		try {
			boolean isCommitted = ComputersManager.getInstance().passwordChangeCommit(pcUuid,subject,commitUUID);
			
			if(isCommitted) {
				return Response.ok().build();
			} else {
				jResp.put("error", "Password commit error");
				return Response.serverError().entity(jResp.toString()).build();
			}
		} catch (ComputerManagerException e) {
			logger.error("passwordChangePrepare error",e);
			jResp.put("error", e.getMessage());
			jResp.put("code", e.getErrorCode().toString());
			return Response.serverError().entity(jResp.toString()).build();
		}		
	}
	
	/**
	 * This is the periodic agent check-in. It stores the reported version and last-seen time on
	 * the host, returns the policy, secret expiry times, a renewed token and the intervals, and
	 * may move the host to another node. If the token's UUID matches no host, an empty server
	 * error is returned.
	 */
	@RolesAllowed("PCAGENT")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/settings/sync")
	public Response syncSettings(String body) throws SQLException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException, JSONException {
		JSONObject json = new JSONObject(body);
		String version =json.getString("version");
		String source_ip = AuthFilter.getSourceIP(requestContext);
		String uuid = AuthFilter.getAuthenticatedPCUUID(requestContext);
		JSONObject jResp = new JSONObject();
		final HostModel hostModel = (HostModel) DBManager.findOne(HostModel.class, "uuid", uuid);
		if(hostModel!=null) {
			hostModel.version = version;
			hostModel.touchLastSeen();
			
			JSONArray policy = LocalPCPolicyManager.getInstance().getPolicyForHost(uuid);
			jResp.put("policy", policy);
			
			// Each stored secret gets one entry with its subject and expiry. An entry that fails
			// to build is logged and left out, and the rest of the sync goes on.
			ForeignCollection<SecretModel> secrets = hostModel.secrets;						
			JSONArray expireArray = new JSONArray();
			secrets.forEach(secret->{
				JSONObject j = new JSONObject();
				try {
					// -1 marks a secret that has no expiry set.
					Long tsExpire = -1L;
					if(secret.ts_expire!=null) {
						tsExpire = secret.ts_expire;
					}
					j.put("expire", tsExpire);
					j.put("subject", secret.subject);
					expireArray.put(j);
				} catch(Exception e) {
					logger.error("Something wrong with secret of "+uuid, e);
				}				
			});						
			jResp.put("expire", expireArray);
			String token = AuthFilter.generateTokenForPCAgent(uuid, SettingModel.getInt("computers_auth:pc_token_duration_days"));
			jResp.put("token", token);
			jResp.put("sync_interval_min", SettingModel.getInt("computers_agent:sync_interval_min"));
			jResp.put("policy_interval_sec", SettingModel.getInt("computers_agent:policy_interval_sec"));
			
			// The host's node is changed only when the mapping from host name and source IP gives
			// a non-null id that differs from the stored node and exists. Otherwise the stored
			// node stays.
			String newNodeId = ComputersGroupsManager.getInstance().getNodeIDforComputer(hostModel.name,source_ip);
			if(newNodeId!=null && !hostModel.node_id.equals(newNodeId)) {
				if(ComputersManager.getInstance().isNodeExists(newNodeId)) {
					hostModel.node_id = newNodeId;
				}				 
			}			
			// This one update saves the new version and any node change to the host row, together
			// with whatever touchLastSeen set on the model.
			DBManager.getDao(HostModel.class).update(hostModel);
			return Response.ok(jResp.toString()).build();
		} else {
			return Response.serverError().build();
		}
	}
	

	/**
	 * The body is a JSON array of strings. Each string is stored as one agent event under the
	 * host's name and the request's source IP. If the token's UUID matches no host, the lines are
	 * dropped and 200 is still returned.
	 */
	@RolesAllowed("PCAGENT")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/log/send")
	public Response sendLogs(String body) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException, JSONException {
		String source_ip = AuthFilter.getSourceIP(requestContext);
		String pcUuid = AuthFilter.getAuthenticatedPCUUID(requestContext);
		HostModel model = (HostModel) DBManager.findOne(HostModel.class,"uuid", pcUuid);
		if(model!=null) {
			JSONArray jArray = new JSONArray(body);
			for(int i=0;i<jArray.length();i++) {
				// Because of the cast, an element that is not a JSON string throws
				// ClassCastException and stops the loop. Lines before it are already registered.
				String line = (String) jArray.get(i);
				LogModel.register(LogModel.EVENT_TYPE.AGENT_EVENT, source_ip, "", model.name, line);
			}
		}			
		return Response.ok().build();
	}
}
