/*
 * Engine-only REST endpoints under /cluster let engines in a cluster exchange state: version info,
 * settings, a shared key/value cache, library change notices and certificate deletions. Settings
 * pushes are merged per key by comparing modification timestamps against SettingModel's cache, and
 * both the cache and the database row are written when the incoming value is newer. Cache, library
 * and certificate calls apply the change to this engine only, through ClusterManager,
 * LibraryManager and TlsHelper. The caller's address from AuthFilter is used only in log lines.
 */
package com.dorribex.laps.api;

import com.dorribex.core.DBManager;
import com.dorribex.laps.core.ClusterManager;
import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.core.LapsLauncher;
import com.dorribex.laps.core.LibraryManager;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.tls.TlsHelper;
import com.dorribex.web.AuthFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
@Path("/cluster")
public class ClusterApi
{
	@Context
    HttpServletRequest requestContext;
	
	static Logger 		logger		= Logger.getLogger(ClusterApi.class.getName());
	
	@RolesAllowed({ "ENGINE" })
	@GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getInfo() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException, JSONException
	{
		String version = LapsLauncher.getVersion();
		JSONObject json = new JSONObject();
		json.put("version", version);
		return Response.ok(json.toString()).build();
	}
	
	@RolesAllowed({ "ENGINE" })
	@GET
    @Path("/settings")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getAllSettings() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException
	{
		List<SettingModel> models = DBManager.findAll(SettingModel.class);
		// The anonymous GenericEntity subclass keeps the List<SettingModel> element type at run
		// time, so JAX-RS can pick a serializer for the list.
		GenericEntity<List<SettingModel>> list = new GenericEntity<List<SettingModel>>(models){};
		return Response.ok(list).build();
	}
	
	@RolesAllowed({ "ENGINE" })
	@POST
    @Path("/settings/{group}")
    @Produces(MediaType.APPLICATION_JSON)
	public Response updateSettings(@PathParam("group") String group, String request) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException, JSONException
	{
	    String source_ip = AuthFilter.getSourceIP(requestContext);    	    			
		// The body is an array of {key, value, modified} objects. Each is applied on its own, and
		// one settings notification for the group is sent at the end if any value changed.
		JSONArray array = new JSONArray(request);
		boolean needNotify = false;
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject json = array.getJSONObject(i);
			String key = json.getString("key");
			String remoteValue = json.getString("value");
			// A missing timestamp becomes 0, and 0 can never pass the strictly-greater check
			// below, so such an entry is never applied.
			Long remote_modified = json.optLong("modified", 0L);
			// Load current value from DB
			SettingModel oldModel = (SettingModel) DBManager.createDao(SettingModel.class).queryForId(key);
			
			Long cachedModified = SettingModel.getModified(key);
			String cachedValue = SettingModel.get(key);
			if (cachedModified == null) 
				cachedModified = 0L;			
						
			// Only strictly newer remote data wins. For example, with a cached timestamp of 100, a
			// remote value stamped 150 is applied, while one stamped 100 or 90 is skipped.
			if (remote_modified > cachedModified)
			{									
				// The cache and the notify flag change only when the value really differs. A newer
				// timestamp with the same value still refreshes the stored timestamp in the row
				// below.
				if (!remoteValue.equals(cachedValue))
				{
					needNotify = true;
					SettingModel.updateCache(key, remoteValue, remote_modified);
				}
				
				logger.debug("New settings from "+ source_ip+" "+key+" existing timestamp: "+cachedModified+ " remote timestamp: "+remote_modified);
				if (oldModel != null)
				{
					oldModel.value = remoteValue;
					oldModel.modified = remote_modified;
					DBManager.getDao(oldModel).update(oldModel);
					// After the update, the row is reloaded from the database so the cached DAO
					// object matches what was stored.
					DBManager.getDao(oldModel).refresh(oldModel);
				}
				else
				{
					logger.error("Sync settings error from "+source_ip+". "+key+" does not exist in current engine");
				}
			}			
		}
		
		if (needNotify)
		{
			logger.debug("New settings "+group+" recieved from "+source_ip);
			// The notification is sent once per request, not once per changed key, and only when
			// at least one value actually changed.
			CoreEngine.getInstance().notifySettingsUpdate(group, false);
		}
		
		return Response.ok().build();
	}
	
	@RolesAllowed({ "ENGINE" })
	@POST
    @Path("/cache")
    @Produces(MediaType.APPLICATION_JSON)
	public Response updateCache(String request) throws Exception
	{
		String source_ip = AuthFilter.getSourceIP(requestContext);  
		JSONObject json = new JSONObject(request);
		String key = json.getString("key");
		String sValue = json.getString("value");
		// Stores the entry on this engine only; the false flag is passed on as given by the
		// caller's request path.
		ClusterManager.putToCache(key, sValue, false);
		logger.debug("New cache element  "+ key+" recieved from "+source_ip);
		return Response.ok().build();
	}
	
	@RolesAllowed({ "ENGINE" })
	@DELETE
    @Path("/cache/{key}")
    @Produces(MediaType.APPLICATION_JSON)
	public Response removeFromCache(@PathParam("key") String key) throws Exception
	{
		String source_ip = AuthFilter.getSourceIP(requestContext);  		
		ClusterManager.remove(key, false);
		logger.debug("Cache element  "+ key+" deleted by request from "+source_ip);
		return Response.ok().build();
	}
	
	@RolesAllowed({ "ENGINE" })
	@GET
    @Path("/cache")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getCache() throws JSONException
	{
		JSONArray result = ClusterManager.getFullCache();
    	return Response.ok(result.toString()).build();		
	}
	
	
	
	@RolesAllowed({ "ENGINE" })
	@GET
    @Path("/library/{type}/{operation}/{id}")
    @Produces(MediaType.APPLICATION_JSON)
	public Response notifyLibrary(@PathParam("type") String libTtype, @PathParam("operation") String operation , @PathParam("id") String id)throws JSONException
	{
		String source_ip = AuthFilter.getSourceIP(requestContext);  
		// The operation text is upper-cased and mapped to an enum constant, so "reload" and
		// "RELOAD" both work. A name with no matching constant makes valueOf throw
		// IllegalArgumentException.
		ClusterManager.LibraryNotification notifyType = ClusterManager.LibraryNotification.valueOf(operation.toUpperCase());
		logger.debug("Library notification recieved from "+ source_ip + ". Library type: "+libTtype+ " operation:"+operation);
		switch (notifyType) 
		{
			case RELOAD:					
				logger.debug("Attempt to reload "+libTtype+" id:"+id);
				// RELOAD takes the id as a single value, while DEL below treats it as a
				// comma-separated list, for example "3,8" becomes ids 3 and 8.
				LibraryManager.reload(libTtype, id);		
				break;
			case DEL:				
				String[] sids = id.split(",");				
				logger.debug("Attempt to delete "+libTtype+" ids:"+Arrays.toString(sids));
				LibraryManager.del(libTtype, sids);		
				break;
		}
		return Response.ok().build();
	}	
	
	@RolesAllowed({ "ENGINE" })
	@DELETE
    @Path("/cert/{ids}")
    @Produces(MediaType.APPLICATION_JSON)
	public Response deleteCertificates(@PathParam("ids") String selected) throws Exception
	{
		String source_ip = AuthFilter.getSourceIP(requestContext);  		
		// Unlike the admin delete in CertsApi, this removes the aliases only from this engine's
		// key store and calls nothing further.
		String[] sids = selected.split(",");    	    	    
    	
    	if (sids.length >0)
    	{
    		for (String alias : sids)
    		{
    			TlsHelper.deleteCert(alias);
    		}
    	}
    	logger.debug("Certificates "+ selected+" deleted by request from "+source_ip);
		return Response.ok().build();
	}
}
