/*
 * Serves JAX-RS endpoints under /v1/secret for reading stored passwords and changing their expiry.
 * Session-authenticated callers get every secret for a computer from SecretManager. Token callers
 * get directory data for one computer, limited to the token's allowed OU, after the token is
 * checked against the caller IP. Expiry updates go to the directory for the LAPS and Windows LAPS
 * ids, and to ComputersManager for stored secret ids. The token read and the expiry update each
 * write a success or failure event to LogModel with the source IP.
 */
package com.dorribex.laps.api;

import com.dorribex.core.DBManager;
import com.dorribex.laps.core.APITokenManager;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.core.SecretManager;
import com.dorribex.laps.core.computers.ComputersManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.SecretModel;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.CacheControl;

import java.time.Instant;
import java.util.HashMap;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("/v1/secret")     //every API class has this value+@Path as a result
@Singleton
public class SecretsAPI {

    /**
     * Injected per request by the container; the handlers read the source IP, the signed-in
     * account and the auth token from the servlet request.
     */
    @Context
    HttpServletRequest servletContext;
    @Context
    SecurityContext securityContext;
    @Context
    ContainerRequestContext containerContext;

    private static HashMap<String, Integer> failCountPerLogin = new HashMap<>();
    private static HashMap<String, Integer> failCountPerIP = new HashMap<>();

    static Logger logger = Logger.getLogger(SecretsAPI.class.getName());
    
    static String safeRegex = "[a-zA-Z0-9_\\\\@\\.-]+";

    public SecretsAPI() {
    }

    @RolesAllowed({"ADMIN", "LAPSUSER"})                 //will check this in AuthFilter
    @Path("/get/{pc}")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPasswords(@PathParam("pc") String pc) throws Exception {
        JSONArray allSecrets = new JSONArray();
        String source_ip = AuthFilter.getSourceIP(servletContext);
        AccountModel accountModel = AuthFilter.getAuthenticatedModel(servletContext);
        // Trimmed and lowercased, so " PC01 " and "pc01" reach SecretManager as the same name.
        pc = pc.trim().toLowerCase();
        SecretManager secretManager = SecretManager.getInstance();
        try {
            allSecrets = secretManager.getAllSecrets(accountModel, source_ip, pc);
            return Response.ok(allSecrets.toString()).build();
        } catch (Exception ex) {
            logger.error("SecretManager returned error. " + accountModel.getLogin() + " " + source_ip + " " + ex.getMessage());
            // A message without text is reported as "null".
            return Response.serverError().entity(new JSONObject().put("error", String.valueOf(ex.getMessage())).toString()).build();
        }
    }


    //just GET with token (getPasswordViaAPI)
    @PermitAll
    @Path("/passwordbytoken/{pc}")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces(MediaType.APPLICATION_JSON)
    //get password by restricted (by ou & ip) token (getPasswordViaAPI) 
    public Response getPasswordByToken(@PathParam("pc") String pc) throws Exception {
        JSONObject result = new JSONObject();
        //get auth token:
        String token = AuthFilter.getAuthToken(servletContext);
        String source_ip = AuthFilter.getSourceIP(servletContext);
        APITokenManager manager = APITokenManager.getInstance();
        // The id is looked up before the check, so both the failure and the success log entries
        // name the token as "Token_" plus this id.
        String tokenID = manager.getTokenID(token);
        if (manager.checkToken(token, source_ip)) {
            String allowedOU = manager.getAllowedOU(token);

            // Names with other characters, or a token with no allowed OU, skip the lookup and
            // are refused like a failed lookup.
            if (pc.matches("[a-zA-Z0-9_-]+") && allowedOU != null) {
                // An error key in the object returned here is handled below like the local errors,
                // giving a 403.
                result = LdapManager.getCompInfoRestricted(pc, allowedOU);
            } else {
                result.put("error", "PC not matched regex or no allowed OU");
            }
        } else {
            result.put("error", "Invalid token");
            logger.error("Invalid token from " + source_ip);
        }
        // One exit for all three failure causes: each yields a 403 carrying the error text, and
        // the same text goes into the failure log entry.
        if (result.has("error")) {
            LogModel.register(LogModel.EVENT_TYPE.PASSWORD_ACCESS_FAIL, source_ip, "Token_" + tokenID, "", pc, result.getString("error"));
            return Response.status(Response.Status.FORBIDDEN).entity(result.toString()).build();
        } else {
            LogModel.register(LogModel.EVENT_TYPE.PASSWORD_ACCESS, source_ip, "Token_" + tokenID, "", pc, "");
        }
        return Response.ok(result.toString()).build();

    }

    @RolesAllowed({"ADMIN", "LAPSUSER"})                 //will check this in AuthFilter
    @Path("/expire")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setExpire(String request) throws Exception {
        String source_ip = AuthFilter.getSourceIP(servletContext);
        AccountModel accountModel = AuthFilter.getAuthenticatedModel(servletContext);
        // The body must be JSON with an id string and a numeric expire; a missing key makes
        // getString or getLong throw, which leaves the method before anything is logged.
        JSONObject json = new JSONObject(request);
        // Lowercasing lets "LapsID" or " WinLapsID" select the directory branch; any other value
        // is used as a secret's database id.
        String id = json.getString("id").trim().toLowerCase();
        String host = "";
        String subject = "";
        // Read as epoch milliseconds, matching Instant.ofEpochMilli in the log text.
        Long expire = json.getLong("expire");
        boolean result = false;
        switch (id) {
            case "lapsid":
            case "winlapsid":
                //LAPS or Windows LAPS entry: expire is set on the computer in the directory
                boolean forceUpdateToAllDC = SettingModel.getBool("laps_extra:expire_force_alldc");
                // Only this branch needs a computer key in the body; subject stays empty here.
                host = json.getString("computer").trim().toLowerCase();
                result = LdapManager.setExpire(host, accountModel, expire, forceUpdateToAllDC);
                break;
            default:
                //id of a stored secret
                SecretModel secretModel = (SecretModel) DBManager.getDao(SecretModel.class).queryForId(id);
                // An unknown id leaves result false and host and subject empty, which leads to the
                // failure entry and the 500 below.
                if (secretModel != null) {
                    host = secretModel.host.name;
                    subject = secretModel.subject;
                    result = ComputersManager.getInstance().setExpire(secretModel, accountModel, expire);
                }
                break;
        }

        if (result) {
            LogModel.register(LogModel.EVENT_TYPE.SET_EXPIRE, source_ip, accountModel.login.toLowerCase(), subject, host, "New expire: " + Instant.ofEpochMilli(expire).toString());
        } else {
            LogModel.register(LogModel.EVENT_TYPE.SET_EXPIRE_FAIL, source_ip, accountModel.login.toLowerCase(), subject, host, "Failed to set new expire: " + Instant.ofEpochMilli(expire).toString());
            // The failure reply has no body; callers see only the 500 status.
            return Response.serverError().build();
        }
        return Response.ok().build();
    }
    

}
