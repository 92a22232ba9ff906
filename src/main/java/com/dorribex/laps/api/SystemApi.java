/*
 * Admin-only JAX-RS endpoints under /system for service control and diagnostics. They cover a
 * restart through the YAJSW wrapper, a liveness reply, listing and text search of files in the
 * logs folder under the configured base folder, and the host name, address and version strings.
 * The listing and the search use the same logs folder path, and the search takes a file name as
 * returned by the listing. Each handler builds its own JSON reply and keeps no state between
 * calls.
 */
package com.dorribex.laps.api;

import com.dorribex.core.FrameWorkInfo;
import com.dorribex.laps.core.LapsLauncher;
import com.dorribex.laps.core.SettingsManager;
import com.dorribex.web.CacheControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.rzo.yajsw.app.WrapperJVMMain;

@Path("/system")     //every API class has this value+@Path as a result
@Singleton
public class SystemApi {

    static Logger logger = Logger.getLogger(SystemApi.class.getName());
    public SystemApi() {
    }

    @RolesAllowed("ADMIN")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/restart")
    public Response restart() {
        logger.info("Restart command recieved, attempt to restart");
        // The restart request goes to the YAJSW wrapper that hosts the JVM; the 200 reply is built
        // only after this call returns.
        WrapperJVMMain.WRAPPER_MANAGER.restart();
        
        return Response.ok().build();
    }
    
    @RolesAllowed("ADMIN")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Path("/health")
    public Response health() throws JSONException {
        JSONObject result = new JSONObject();
        // The status text is fixed; getting any reply at all is the health signal.
        result.put("status", "running");
        return Response.ok(result.toString()).build();
    }
    
    @RolesAllowed("ADMIN")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/log/files")
    public Response logFiles() throws JSONException {
        JSONArray result = new JSONArray();
        // A missing folder gives an empty array rather than an error.
        File dir = new File(SettingsManager.getBaseFolder() + "/logs");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files.length > 0) {
                // Comparing f2 to f1 sorts by last-modified time in descending order, so the most
                // recently written file comes first.
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });
                for (File f : files) {
                    result.put(f.getName());
                }
            }

        }
        return Response.ok(result.toString()).build();
    }

    @RolesAllowed("ADMIN")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/log/search")
    public Response searchLogs(String request) throws Exception {
        JSONObject json = new JSONObject(request);
        String filename = json.getString("file");
        // Only letters, digits, underscore, dot and hyphen are allowed, so the name cannot hold a
        // path separator; a mismatch throws and the request fails.
        if (!filename.matches("[a-zA-Z0-9_\\.-]+")) {
            throw new Exception("file not match regex");
        }
        // The filter is lowercased and compared with each lowercased line, so matching ignores
        // case; an empty filter keeps every line.
        String searchString = json.optString("filter", "").toLowerCase();
        // Defaults to 10000 when the key is absent or not a number.
        int limit = json.optInt("limit", 10000);
        File file = new File(SettingsManager.getBaseFolder() + "/logs/" + filename);
        StringBuilder sb = new StringBuilder();
        int resultCount = 0;
        // A missing file is not an error: the reply has an empty result and a count of 0.
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file));) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (!searchString.isEmpty()) {
                        if (line.toLowerCase().contains(searchString)) {
                            resultCount++;
                            sb.append(line + "\n");
                        }
                    } else {
                        resultCount++;
                        sb.append(line + "\n");

                    }
                    // The check runs after a line is appended, so with a limit of 2 the loop stops
                    // once the third matching line is in the buffer.
                    if (resultCount > limit) {
                        break;
                    }
                }
            }

        }
        JSONObject result = new JSONObject();
        result.put("result", sb.toString());
        // Counts the lines placed in result, not the lines read from the file.
        result.put("count", resultCount);
        return Response.ok(result.toString()).build();
    }
    
    @RolesAllowed("ADMIN")
    @GET
    @CacheControl(noCache = true, noStore = true, maxAge = 0)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/host")
    public Response getHostInfo() throws Exception {
        JSONObject result = new JSONObject();
        try{
            InetAddress addr = InetAddress.getLocalHost();
            String hostname =addr.getHostName();
            // InetAddress.toString gives the form name/address, so ip also carries the host name.
            String ip = addr.toString();
            result.put("ip", ip);
            result.put("hostname", hostname);
            result.put("version", "portal: " + LapsLauncher.getVersion() + " framework: " + FrameWorkInfo.getVersion() );
        } catch (Exception ex){
            logger.error("Unable to get host network info", ex);
            // The error reply keeps any keys set before the failure and adds the error text; an
            // exception with no message shows as "null".
            return Response.serverError().entity(result.put("error", String.valueOf(ex.getMessage())).toString()).build();
        }
        return Response.ok(result.toString()).build();
    }


}
