/*
 * Serves admin endpoints for settings stored as SettingModel rows whose keys have the form
 * "group:name". Every read path replaces a non-empty value whose key ends in "password" (any case)
 * with "******" before replying. update leaves alone any incoming value equal to that mask, and
 * check swaps the mask back to the stored value, so a client can send back what it was shown.
 * Changed values are written to the database, reloaded, pushed into the SettingModel cache, and
 * CoreEngine is notified once per request.
 */
package com.dorribex.laps.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorribex.auth.AuthManager;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.CacheControl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Settings read, update and check endpoints.
 */
@Path("/setting")     //every API class has this value+@Path as a result
@Singleton
public class SettingsApi {

    @Context
    HttpServletRequest servletContext;

    @Context
    SecurityContext securityContext;

    static Logger logger = Logger.getLogger(SettingsApi.class.getName());

    /**
     * Group names must match this pattern before they are used. It has no '%', so a group such as
     * "auth" turns into the single prefix pattern "auth:%".
     */
    Pattern keyPattern = Pattern.compile("[a-zA-Z0-9_:-]+");

    public SettingsApi() {

    }

    @RolesAllowed("ADMIN")                 //will check this in AuthFilter 
    @Path("/group/{group}")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroup(@PathParam("group") String group) throws Exception {
        // Groups with characters outside the pattern never reach the query and get a 500 with a
        // plain-text message.
        if (keyPattern.matcher(group).matches()) {
            QueryBuilder qb = DBManager.getDao(SettingModel.class).queryBuilder();
            SelectArg selectArg = new SelectArg();
            // The value is bound through a SelectArg, not spliced into the SQL. "auth" becomes
            // "auth:%", which matches "auth:extauth_type" but not a key named just "auth".
            selectArg.setValue(group + ":%");
            // Ascending "order" gives the client the settings in display order.
            qb.orderBy("order", true).where().like("key", selectArg);
            PreparedQuery<SettingModel> preparedQuery = qb.prepare();
            final List<SettingModel> models = DBManager.getDao(SettingModel.class).query(preparedQuery);
            for (SettingModel model : models) {
                // Only the returned objects are changed and no update is issued. Null or empty
                // values stay as they are, so an unset password still looks unset.
                if (model.key.toLowerCase().endsWith("password") && model.value != null && !model.value.isEmpty()) {
                    model.value = "******";
                }
                if (model.key.toLowerCase().equals("auth:extauth_type")) {
                    // The list of supported external auth providers travels in "extra" so the
                    // client can offer them as choices for this key.
                    model.extra = AuthManager.getSupportedExtAuthProviders().toString();
                }

            }

            // The anonymous subclass keeps the List<SettingModel> type, which is otherwise lost to
            // erasure, for the JSON writer.
            GenericEntity<List<SettingModel>> list = new GenericEntity<List<SettingModel>>(models) {
            };

            return Response.ok(list).build();
        } else {
            return Response.serverError().entity("regex failed for group").build();
        }
    }

    @RolesAllowed("ADMIN")                 //will check this in AuthFilter
    @Path("/{key}")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOne(@PathParam("key") String key) throws Exception {
        // The key is looked up as the full id, such as "auth:extauth_type". It is bound as an id
        // and not checked against keyPattern.
        SettingModel model = (SettingModel) DBManager.getDao(SettingModel.class).queryForId(key);
        if (model == null) {
            // An unknown key gives a 404 with no body.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (model.key.toLowerCase().endsWith("password") && model.value != null && !model.value.isEmpty()) {
            model.value = "******";
        }

        return Response.ok(model).build();

    }
    
    @SuppressWarnings("PMD.UnnecessaryParentheses")
    @PermitAll                 //will check this in AuthFilter
    @Path("/default")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefault() throws Exception {
        String source_ip = AuthFilter.getSourceIP(servletContext);

            List<SettingModel> resultModels = new ArrayList<>();
            // The groups read for callers who have not logged in are fixed here and go through the
            // same prefix query as getGroup.
            String csv = "auth,mobile";
            String[] groups = csv.split(",");
            for (String group:groups){
                QueryBuilder qb = DBManager.getDao(SettingModel.class).queryBuilder();
                SelectArg selectArg = new SelectArg();
                selectArg.setValue(group + ":%");
                qb.orderBy("order", true).where().like("key", selectArg);
                PreparedQuery<SettingModel> preparedQuery = qb.prepare();
                final List<SettingModel> models = DBManager.getDao(SettingModel.class).query(preparedQuery);
                for (SettingModel model : models) {
                    if (model.key.toLowerCase().endsWith("password") && model.value != null && !model.value.isEmpty()) {
                        model.value = "******";
                    }
                }
                //remove capcha related secrets
                Predicate<SettingModel> capchaPredicate = (SettingModel c) -> c.key.startsWith("auth:capcha") || c.key.startsWith("auth:laps_expire") || c.key.startsWith("mobile:url") || c.key.startsWith("mobile:org") ||
                    c.key.contains("password") || c.key.contains("url");
                if (models!=null){
                    // The filter is case-sensitive: "mobile:url" and "auth:capcha_key" are
                    // dropped, and so is any key containing "password" or "url".
                    // "auth:LdapPassword" is not dropped by contains("password"), so it relies on
                    // the case-insensitive mask above.
                    models.removeIf(capchaPredicate);
                    // Results keep group order, auth first, then mobile, each sorted by "order".
                    resultModels.addAll(models);
                }
            }
            
            // Keys outside the two groups are listed here, comma-separated. Each one is bound as a
            // SelectArg in the IN clause.
            csv = "laps_extra:logoff_onscreenchange";
            String[] keys = csv.split(",");
            List<SelectArg> selectKeys = new ArrayList<>();
            for (String key : keys){
               selectKeys.add(new SelectArg(key));
            }

            QueryBuilder qb = DBManager.getDao(SettingModel.class).queryBuilder();
                // Unlike the group results, these keys skip the removal filter and are only
                // masked.
                qb.where().in("key",selectKeys);
                final List<SettingModel> models = DBManager.getDao(SettingModel.class).query(qb.prepare());
                for (SettingModel model : models) {
                    if (model.key.toLowerCase().endsWith("password") && model.value != null && !model.value.isEmpty()) {
                        model.value = "******";
                    }
                    resultModels.add(model);
                }         
            
            return Response.ok(resultModels).build();
        
    }

    @RolesAllowed("ADMIN")                 //will check this in AuthFilter
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(String request) throws Exception {
        // TypeToken keeps the ArrayList<SettingModel> type so Gson builds SettingModel objects
        // rather than maps.
        final Type listType = new TypeToken<ArrayList<SettingModel>>() {
        }.getType();
        List<SettingModel> models = new Gson().fromJson(request, listType);
        boolean needNotify = false;
        String group = null;
        for (SettingModel newModel : models) {
            // Keys with no stored row are skipped without error, so this endpoint never creates
            // settings.
            SettingModel oldModel = (SettingModel) DBManager.createDao(SettingModel.class).queryForId(newModel.key);
            //if old&new values differents
            if (oldModel != null && !oldModel.value.equals(newModel.value) && !newModel.value.equals("******")) {
                //the group of the last changed setting is the one notified
                group = newModel.key.split(":")[0];
                // The write happens only when the value really changed and is not the mask.
                // Sending back "******" leaves a stored password untouched.
                oldModel.setValue(newModel.value);
                // The model's pre-update step runs by hand before the DAO writes the row.
                oldModel.beforeUpdate();
                DBManager.getDao(oldModel).update(oldModel);
                // The row is reloaded so the cache receives the value and modified time as stored.
                DBManager.getDao(oldModel).refresh(oldModel);
                // Without this the cache would keep serving the old value to SettingModel.get
                // callers.
                SettingModel.updateCache(oldModel.key, oldModel.value, oldModel.modified);

                needNotify = true;

            }
        }
        // One notification is sent per request. Changed settings from other groups in the same
        // request are not notified separately.
        if (needNotify) {
            CoreEngine.getInstance().notifySettingsUpdate(group, true);
        }

        // The reply is 200 even when nothing changed or every key was unknown.
        return Response.ok().build();

    }
    
    @RolesAllowed("ADMIN")                 //will check this in AuthFilter
    @Path("/check/{group}")
    @POST
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response check(@PathParam("group") String group, String request) throws Exception {
        // The body has the same list shape as update, but nothing here is written to the database.
        final Type listType = new TypeToken<ArrayList<SettingModel>>() {
        }.getType();
        List<SettingModel> models = new Gson().fromJson(request, listType);
        HashMap<String, String> settings = new HashMap<>();
        for (SettingModel model : models) {
            // A masked password is replaced by the stored value so the check runs with real
            // credentials. For example, "auth:ldap_password" = "******" becomes whatever
            // SettingModel.get returns for that key. A mask under any other key is passed on as
            // the literal "******".
            if (model.key.toLowerCase().endsWith("password") && model.value.equals("******")) {
                settings.put(model.key, SettingModel.get(model.key));
            } else {
                settings.put(model.key, model.value);
            }
        }
        
        // The path group is not checked against keyPattern here. It goes straight to CoreEngine,
        // whose JSON result is returned as is.
        JSONObject json = CoreEngine.getInstance().checkSettings(group, settings);
        return Response.ok(json.toString()).build();
    }

}
