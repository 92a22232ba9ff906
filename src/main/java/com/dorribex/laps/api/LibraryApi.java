/*
 * Admin-only REST calls manage library entries stored as LibraryModel rows, each addressed by a
 * type from the path and an id. Every change is first written through DBManager's ORMLite DAOs,
 * then mirrored into LibraryManager and announced with ClusterManager.notifyRemoteLibrary, using
 * DEL for removals and RELOAD for additions and edits. Lookups bind id and type as SelectArg
 * values and must match both, so an id belonging to another type counts as not found. A config
 * password is shown as '******' on read, and update swaps that mask back for the stored value
 * before saving.
 */
package com.dorribex.laps.api;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.ClusterManager;
import com.dorribex.laps.core.LibraryManager;
import com.dorribex.laps.db.LibraryModel;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.utils.NullAwareBeanUtilsBean;
import com.dorribex.web.CacheControl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONObject;

@Path("/library")
@Singleton
public class LibraryApi {
	
	static Logger logger = Logger.getLogger(LibraryApi.class.getName());

	/**
	 * Load all model of type
	 * @return all models
	 * @throws Exception
	 */
    @RolesAllowed({"ADMIN"})
	@Path("/{type}")
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
	@GET
    @Produces({ MediaType.APPLICATION_JSON })
	public Response readAll(@PathParam("type") String type) throws Exception {
		// All rows of the type are returned, enabled or not. The list is wrapped in GenericEntity
		// so that its element type is kept for the JSON writer.
		List<LibraryModel> models = DBManager.findAll(LibraryModel.class,"type",type);
    	GenericEntity<List<LibraryModel>> list = new GenericEntity<List<LibraryModel>>(models) {};
		return Response.ok(list).build();
	}

	/**
	 * Get model of type by Id
	 * @param id
	 * @return model
	 * @throws Exception
	 */
    @RolesAllowed({"ADMIN"})
	@Path("/{type}/{id}")
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
	@GET
    @Produces({ MediaType.APPLICATION_JSON })

	public Response read(@PathParam("type") String type, @PathParam("id") int id) throws Exception {
        LibraryModel model = null;
        SelectArg selectIdArg = new SelectArg();
        selectIdArg.setValue(id);
        SelectArg selectTypeArg = new SelectArg();
        selectTypeArg.setValue(type);
        QueryBuilder qb = DBManager.createDao(LibraryModel.class).queryBuilder();
        qb.where().eq("id", selectIdArg).and().eq("type", selectTypeArg);
        model = (LibraryModel) DBManager.getDao(LibraryModel.class).queryForFirst(qb.prepare());
		// A missing row raises a plain Exception, whereas toggle and update answer 404; the HTTP
		// result here depends on the runtime's exception handling.
		if (model==null) {
			throw new Exception("model with id "+id+" of type "+ type+" not found");
		}
		JSONObject json = model.toJSON();
		// Only the top-level config.password is masked, and the mask is the exact string that
		// update recognizes as a request to keep the old password.
		if (json.has("config")) {
			  JSONObject config = json.getJSONObject("config");
			  if (config.has("password")) {
				  config.put("password", "******");
				  json.put("config", config);
			  }
		}
		return Response.ok(json.toString()).build();
	}
	

	/**
	 * Delete models
	 * @param selected comma separated ids
	 * @throws Exception
	 */
	@RolesAllowed({"ADMIN"})
	@Path("/{type}/{ids}")
    @DELETE
    @Produces({ MediaType.APPLICATION_JSON })
	public Response delete(@PathParam("type") String type, @PathParam("ids") String selected) throws Exception {
		// Each comma-separated piece must parse as an int, and one bad piece such as in '3,x'
		// throws before anything is deleted. Example: '3,7' deletes rows of this type with id 3 or
		// 7, passes ['3','7'] to LibraryManager.del, and sends '3,7' unchanged in the DEL
		// notification.
		String[] sids = selected.split(",");
		ArrayList<Integer> ids = new ArrayList<>();
		List<SelectArg> selectIds = new ArrayList<>();
		for (String s : sids) {
			ids.add(Integer.parseInt(s));
			selectIds.add(new SelectArg(Integer.parseInt(s)));
		}

		if (ids.size()>0) {
			DeleteBuilder<LibraryModel, Integer> delBuilder = DBManager.getDao(LibraryModel.class).deleteBuilder();
			delBuilder.where().eq("type",type).and().in("id", selectIds);
			DBManager.getDao(LibraryModel.class).delete(delBuilder.prepare());
	        LibraryManager.del(type, sids);
			ClusterManager.getInstance().notifyRemoteLibrary(type,ClusterManager.LibraryNotification.DEL,selected);
			logger.debug("Elements "+type+" with ids "+ids.toString() + " deleted");
		}
		return Response.ok().build();
	}

	/**
	 * Toggle state of model or enable/disable on available parameter
	 * @param action - "toggle" or a boolean value
	 * @param id
	 * @throws Exception
	 */
	@RolesAllowed({"ADMIN"})
	@Path("/{type}/{action}/{id}")
    @POST
    @Produces({ MediaType.APPLICATION_JSON })
	public Response toggle(@PathParam("type") String type, @PathParam("action") String action, @PathParam("id") String id) throws Exception {

        SelectArg selectIdArg = new SelectArg();
        selectIdArg.setValue(id);
        SelectArg selectTypeArg = new SelectArg();
        selectTypeArg.setValue(type);
        QueryBuilder qb = DBManager.createDao(LibraryModel.class).queryBuilder();
        qb.where().eq("type", selectTypeArg).and().eq("id", selectIdArg);
        LibraryModel model = (LibraryModel) DBManager.getDao(LibraryModel.class).queryForFirst(qb.prepare());
        if (model == null) {
        	return Response.status(Response.Status.NOT_FOUND).build();
        }
		// Any action other than 'toggle' goes through Boolean.valueOf, so only 'true' in any
		// letter case enables the entry; 'yes' or '1' disables it.
		boolean oldEnabled = model.enabled;
		if (action.equals("toggle")) {
			model.enabled = !model.enabled;
		} else {
			Boolean enabled = Boolean.valueOf(action);
			model.enabled = enabled;
		}

		// Nothing is written or announced when the state is unchanged, so action 'true' on an
		// enabled entry just returns 200. A change is saved to the database before LibraryManager
		// and the cluster hear of it.
		if (oldEnabled != model.enabled) {
			DBManager.getDao(model).update(model);

	        // Enabling adds the entry to the type's manager and sends RELOAD. Disabling removes it
	        // and sends DEL, the same message delete sends, although the row stays in the
	        // database.
	        if (model.enabled) {
	        	LibraryManager.getManager(type).add(id, model.name, model.getConfigJSON());
				ClusterManager.getInstance().notifyRemoteLibrary(type,ClusterManager.LibraryNotification.RELOAD,id);
	        } else {
	        	LibraryManager.getManager(type).del(id);
				ClusterManager.getInstance().notifyRemoteLibrary(type,ClusterManager.LibraryNotification.DEL,id);
	        }
			logger.debug("Elements "+type+" with ids "+id.toString() + " enabled "+ oldEnabled+"=>" + model.enabled);
		}
		return Response.ok().build();

	}

	@RolesAllowed({"ADMIN"})
	@Path("/{type}")
    @PUT
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
	public Response update(@PathParam("type") String type, String request) throws Exception  {
		LibraryModel newModel = LibraryModel.fromJSONString(request);
		// The path's type overrides any type given in the body, and a null id selects creation.
		newModel.type = type;
		if (newModel.id==null) {
			newModel.beforeCreate();
			DBManager.getDao(newModel).create(newModel);
	        // newModel.id is read after create, so the generated id must already be stored in
	        // newModel by then for LibraryManager and the RELOAD message to receive it.
	        LibraryManager.create(type,newModel.id.toString(),newModel.name, newModel.getConfigJSON());
			ClusterManager.getInstance().notifyRemoteLibrary(type,ClusterManager.LibraryNotification.RELOAD,newModel.id.toString());
			logger.info("model of class " + newModel.getClass() + " created");
		} else {
	        QueryBuilder qb = DBManager.createDao(LibraryModel.class).queryBuilder();
	        SelectArg selectId = new SelectArg(newModel.id);
	        SelectArg selectType = new SelectArg(type);
	        qb.where().eq("id", selectId).and().eq("type", selectType);
	        LibraryModel oldModel = (LibraryModel) DBManager.getDao(LibraryModel.class).queryForFirst(qb.prepare());
	        if (oldModel == null) {
	        	return Response.status(Response.Status.NOT_FOUND).build();
	        }
		
	    	// keep the stored password when the masked value comes back
	    	if (newModel.config!=null && !newModel.config.isEmpty()) {
		    	JSONObject newConfig = newModel.getConfigJSON();
		    	if (newConfig.has("password") && newConfig.getString("password").equals("******")  ) {
		    		  // The stored password passes through SettingModel.decrypt, so newModel
		    		  // carries the decrypted value onward. Sending the mask for an entry whose
		    		  // stored config has no password makes getString throw.
		    		  newConfig.put("password", SettingModel.decrypt(oldModel.getConfigJSON().getString("password")));
		    		  newModel.config = newConfig.toString(); 
		    	  } 
	    	}
				
			// NullAwareBeanUtilsBean copies newModel's properties onto the stored row. name and
			// config are then assigned outright, so they take the request's values even when those
			// are null.
			NullAwareBeanUtilsBean notNullBeanUtils = new NullAwareBeanUtilsBean();
			notNullBeanUtils.copyProperties(oldModel, newModel);
			oldModel.name = newModel.name;
			oldModel.config = newModel.config; 
			oldModel.beforeUpdate();
			DBManager.getDao(oldModel).update(oldModel);
			// The row is reloaded after the update, so LibraryManager and the RELOAD message work
			// from what the database now holds.
			DBManager.getDao(oldModel).refresh(oldModel);
			LibraryManager.update(type,oldModel.id.toString(), oldModel.name, oldModel.getConfigJSON());
			ClusterManager.getInstance().notifyRemoteLibrary(type,ClusterManager.LibraryNotification.RELOAD,oldModel.id.toString());
			logger.info("model of class " + oldModel.getClass() + " with id "+oldModel.id + " updated");
		}
		
		return Response
				.ok()
				.build();
	}
}
