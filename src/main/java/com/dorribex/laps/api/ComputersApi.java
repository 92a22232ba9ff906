/*
 * Admin REST endpoints under /computers manage a tree of computer groups and the hosts that belong
 * to them, plus an unauthenticated ping. Group operations (tree, add, rename, move, delete,
 * details) are delegated to the ComputersManager, LocalPCPolicyManager and ComputersGroupsManager
 * singletons. Host listing, update, deletion and moving go straight to the ORMLite DAOs from
 * DBManager. Host deletion removes the host's secrets first, and moving hosts checks that the
 * target node exists before any row changes. Manager calls that report failure with null or false
 * are turned into a bare 500 response.
 */
package com.dorribex.laps.api;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.computers.ComputersGroupsManager;
import com.dorribex.laps.core.computers.ComputersManager;
import com.dorribex.laps.core.computers.LocalPCPolicyManager;
import com.dorribex.laps.db.HostModel;
import com.dorribex.laps.db.SecretModel;
import com.dorribex.web.CacheControl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
@Path("/computers")
public class ComputersApi 
{
	@Context
    HttpServletRequest 			requestContext;
	@Context
	SecurityContext 			securityContext;
	@Context
	ContainerRequestContext 	containerContext;
	@Context
	ContainerResponseContext 	responseContext;	
	
	static Logger 				logger				= Logger.getLogger(ComputersApi.class.getName());
	
	@RolesAllowed({ "ADMIN" })
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/pctree")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    public Response getComputersTree()
    {
		JSONArray tree = ComputersManager.getInstance().getComputersTree();
    	return Response.ok(tree.toString()).build();
    }
	
	@RolesAllowed({ "ADMIN" })
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/pctree/computers/{id}")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    public Response getComputersFromGroup(@PathParam("id") String groupId) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException
    {
		// Hosts are selected by their node_id column equal to the group id. The raw list is cast
		// and wrapped in a GenericEntity so JAX-RS keeps the HostModel element type.
		List computers = DBManager.findAll(HostModel.class, "node_id", groupId);
		GenericEntity<List<HostModel>> pclist = new GenericEntity<List<HostModel>>((List<HostModel>)computers){};
    	return Response.ok(pclist).build();
    }
	

	@RolesAllowed({ "ADMIN" })
    @Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
    @Path("/pctree/computers/{id}")
    @POST
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    public Response updateComputer(@PathParam("id") String computerId, String request) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException, JSONException
    {		    		    	    
		JSONObject jReq = new JSONObject(request);
		// A non-numeric id makes parseInt throw NumberFormatException before any database access.
		Integer id = Integer.parseInt(computerId);
		HostModel host = (HostModel)DBManager.getDao(HostModel.class).queryForId(id);
		if (host != null)
		{    		
    		// Only managedby is changed. If the key is absent from the body, optString returns
    		// null and the field is cleared. An unknown host id is ignored and still returns 200.
    		host.managedby = jReq.optString("managedby", null);     		
    		DBManager.getDao(HostModel.class).update(host);
    	}
    	return Response.ok().build();
    }
	
	
	@RolesAllowed({ "ADMIN" })	
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/pctree/group/add")
	@POST
	public Response addPcGroup(String request) throws JSONException
	{
		JSONObject json = new JSONObject(request);
		String name = json.getString("name");
    	String parentNodeId = json.getString("node_id");
    	// The manager returns the new group's id, which is sent back as {"id": ...}. A null result
    	// means the group was not created and becomes a 500 with no body.
    	String result = ComputersManager.getInstance().addPcGroup(name, parentNodeId);
    	if (result != null)
    	{		
    		JSONObject jsonResult = new JSONObject();
    		jsonResult.put("id", result);
    		return Response.ok(jsonResult.toString()).build();
    	}
    	else
    	{
    		return Response.serverError().build(); 
    	}
	}
	
	@RolesAllowed({ "ADMIN" })	
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/pctree/group/rename")
	@POST
	public Response renamePcGroup(String request) throws JSONException
	{
		JSONObject json = new JSONObject(request);
		String name = json.getString("name");
    	String nodeId = json.getString("node_id");
    	boolean result = ComputersManager.getInstance().renamePCGroup(name, nodeId);
    	if (result)
    	{		    		    		    		
    		return Response.ok().build();
    	}
    	else
    	{
    		return Response.serverError().build();
    	}
	}
	
	@RolesAllowed({ "ADMIN" })	
	@Produces(MediaType.APPLICATION_JSON)	
	@Path("/pctree/group/details/{nodeId}")
	@CacheControl(noCache = true, noStore = true, maxAge = 0)
	@GET
	public Response groupDetaild(@PathParam("nodeId") String nodeId) throws JSONException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException
	{
		// One response combines three lookups for the node: its local policy, its allowed groups
		// and its rules, under the keys policy, groups and rules.
		JSONObject jResp = new JSONObject();
		JSONArray policy = LocalPCPolicyManager.getInstance().getPolicyForNode(nodeId);
		jResp.put("policy", policy);
		JSONArray groups = ComputersManager.getInstance().getAllowedGroupsForNode(nodeId);
		jResp.put("groups", groups);
		JSONArray rules = ComputersGroupsManager.getInstance().getRulesForNode(nodeId); 
		jResp.put("rules", rules);
		return Response.ok(jResp.toString()).build();
	}
	
	@RolesAllowed({ "ADMIN" })	
	@Produces(MediaType.APPLICATION_JSON)		
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/pctree/group/paste")
	@POST
	public Response movePcGroup(String request) throws JSONException
	{
		JSONObject json = new JSONObject(request);
		String fromId = json.getString("fromid");
    	String toId = json.getString("toid");    	
    	// Moves the group fromid under toid. The manager's false result is returned as a 500
    	// without detail.
    	boolean result = ComputersManager.getInstance().movePcGroup(fromId, toId);
    	if (result)
    	{		    		    		    		
    		return Response.ok().build();
    	}
    	else
    	{
    		return Response.serverError().build();
    	}
	}
	
	@RolesAllowed({ "ADMIN" })	
	@Path("/pctree/group/{id}")
	@DELETE
	public Response deletePcGroup(@PathParam("id") String id) throws JSONException
	{				
		// These two ids are refused with a 500 before the manager is called.
		if (id.equals("0") || id.equals("-1"))
		{
			return Response.serverError().build();
		}
    	boolean result = ComputersManager.getInstance().deletePcGroup(id);
    	if (result)
    	{		    		    		    		
    		return Response.ok().build();
    	}
    	else
    	{
    		return Response.serverError().build();
    	}
	}
	
	
	/**
	 * PermitAll lets callers without a role reach this endpoint. It returns an empty 200 and
	 * touches no state.
	 */
	@PermitAll
	@Path("/remote/ping")
	@GET
    public Response ping() 
	{    	
		return Response.ok().build();
    }
	
	@RolesAllowed({ "ADMIN" })
    @Path("/host/{ids}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteComputers(@PathParam("ids") String selected) throws Exception
    {
    	String[] sids = selected.split(",");    	    	    
    	
    	final ArrayList<Integer> ids = new ArrayList<Integer>();
    	List<SelectArg> selectIds = new ArrayList<SelectArg>();
    	List<SelectArg> selectIds2 = new ArrayList<SelectArg>();
    	// Every id is parsed before anything is deleted, so one non-numeric entry such as "4,x"
    	// throws and nothing is removed. Each delete query gets its own SelectArg list, because an
    	// ORMLite SelectArg is tied to the column of the query that uses it ("host_id" in one,
    	// "id" in the other).
    	for (String s : sids)
    	{
    		ids.add(Integer.parseInt(s));
    		selectIds.add(new SelectArg(Integer.parseInt(s)));
    		selectIds2.add(new SelectArg(Integer.parseInt(s)));
    	}
    	if (ids.size() > 0)    	
    	{
    		// Secrets are removed by host_id before the hosts themselves, so no secret row is left
    		// pointing at a host id that no longer exists.
    		DeleteBuilder<SecretModel, Integer> secretDelBuilder = DBManager.getDao(SecretModel.class).deleteBuilder();
    		secretDelBuilder.where().in("host_id", selectIds);
    		DBManager.getDao(SecretModel.class).delete(secretDelBuilder.prepare());
    		
    		DeleteBuilder<HostModel, Integer> delHostBuilder = DBManager.getDao(HostModel.class).deleteBuilder();
    		delHostBuilder.where().in("id", selectIds2);
    		DBManager.getDao(HostModel.class).delete(delHostBuilder.prepare());    		
    		
    		logger.debug("Hosts with ids "+ids.toString()+ " deleted");
    	}

        return Response.ok().build();
    }
	
	@RolesAllowed({ "ADMIN" })    
	@Path("/moveto/{nodeId}/{ids}")
	@PUT
    @Produces(MediaType.APPLICATION_JSON)
	public Response moveComputers(@PathParam("nodeId") String newNodeId, @PathParam("ids") String selected) throws Exception
	{
		JSONObject resp = new JSONObject();
		// Check if node exists
		if (!ComputersManager.getInstance().isNodeExists(newNodeId))
		{
			resp.put("error", "Node does not exist");
			return Response.serverError().entity(resp.toString()).build();
		}							
		
		String[] sids = selected.split(",");    	    	    
    	
    	final ArrayList<Integer> ids = new ArrayList<Integer>();
    	List<SelectArg> selectIds = new ArrayList<SelectArg>();    	
    	// As in deleteComputers, all ids are parsed before the update, so a bad entry aborts the
    	// whole move.
    	for (String s : sids)
    	{
    		ids.add(Integer.parseInt(s));
    		selectIds.add(new SelectArg(Integer.parseInt(s)));    		
    	}
    	if (ids.size() > 0)    	
    	{    		
    		UpdateBuilder<HostModel, String> hostUpdateBuilder = DBManager.getDao(HostModel.class).updateBuilder();
    		// A single UPDATE sets node_id on all listed hosts. For example, /moveto/5/3,7 gives
    		// hosts 3 and 7 the node_id "5".
    		hostUpdateBuilder.updateColumnValue("node_id", new SelectArg(newNodeId));
    		hostUpdateBuilder.where().in("id", selectIds);   
    		hostUpdateBuilder.update();	    		
    	}

        return Response.ok().build();
	}
	
}
