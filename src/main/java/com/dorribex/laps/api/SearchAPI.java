/*
 * Provides lookups under /search for the ADMIN and LAPSUSER roles. getMyIP returns the caller's IP
 * and, when reverse DNS gives a name, its first label. search/{type}/{what} first rejects terms
 * shorter than three characters or outside safeRegex. It then queries by type: LDAP computers
 * merged with local HostModel names, a reverse DNS lookup of an IP, or LDAP groups, OUs and users,
 * each capped at 10 LDAP entries. reverseDns does a PTR query with dnsjava, and processLdapResults
 * copies the cn and distinguishedName attributes of LDAP entries into the JSON array.
 */
package com.dorribex.laps.api;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.db.HostModel;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.web.AuthFilter;
import com.dorribex.web.CacheControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

@Path("/search")
@Singleton
public class SearchAPI {
	
	@Context
	HttpServletRequest servletContext;
	
	@Context
	SecurityContext securityContext;
	
	@Context
	ContainerRequestContext containerContext;
	 
	static Logger logger = Logger.getLogger(SearchAPI.class.getName());
    static String safeRegex = "[\ufffd-\ufffd\ufffd-\ufffda-zA-Z 0-9_\\\\@\\.-]+"; // characters allowed in search terms



	/**
	 * The "ip" key is always present; "pc" is added only when the caller's address resolves to a
	 * usable name.
	 */
	@RolesAllowed({"ADMIN","LAPSUSER"})	
    @Path("/myip")    
    @CacheControl(noCache = true, noStore = true, maxAge = 0)		
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMyIP() throws Exception {
        String source_ip=AuthFilter.getSourceIP(servletContext);
        
        JSONObject json = new JSONObject();
        json.put("ip", source_ip);        
        
        String dns = reverseDns(source_ip);
        if (dns != null)
        {
        	String pc = "";
        	int dot = dns.indexOf(".");
        	// For "ws01.lan", dot is 4 and pc becomes "ws01". A name without a dot (-1), or with a
        	// one-character first label (dot 1), adds no "pc" key.
        	if (dot >1)
        	{
		        pc = dns.substring(0, dot);
		        json.put("pc", pc);
        	}
        }
    
	    return Response.ok(json.toString()).build();

    }
	
	
	
	
	/**
	 * Too-short or rejected terms return an empty JSON array with 200 rather than an error status.
	 */
	@RolesAllowed({"ADMIN","LAPSUSER"})	
	@Path("/{type}/{what}")
	@GET
	@CacheControl(noCache = true, noStore = true, maxAge = 0)		
	@Produces(MediaType.APPLICATION_JSON)	
	public Response search(@PathParam("type")String type, @PathParam("what") String what) throws Exception {
		JSONArray results = new JSONArray();
		AuthFilter.getSourceIP(servletContext);
		AuthFilter.getAuthenticatedModel(servletContext);		
		if (what.length() <3)
			return Response.ok(results.toString()).build();
		
		// String.matches needs the whole term to match, so one character outside the class rejects
		// it. The check comes before the term is placed into the LDAP filters below.
		if (!what.matches(safeRegex)) {
				return Response.ok(results.toString()).build();
        }
		
		
		
		String filter = null;
		String base = null;
		String attribs = "cn,distinguishedName";						
		
		switch (type) {
		
			case "computer":
				//AD LDAP first
				Set<String> computers = new HashSet<String>();
				// LDAP failures are swallowed so that the local database lookup still runs.
				try {
					if (LdapManager.isLDAPconfigured()) {

						// Matches computers whose CN starts with the term, searched under the
						// configured computer base.
						filter ="(&(CN="+what+"*)(objectClass=computer))";
						base = SettingModel.get("ldap_server:computer_base");

						ArrayList<HashMap<String, String>> searchResults = LdapManager.search(filter, base, attribs, 10);
						
						if (searchResults.size()>0) {
							String[] attribattay = attribs.split(",");
							for (HashMap<String, String> m: searchResults) {
								if (m.containsKey("cn"))
									computers.add(m.get("cn"));

							}
						}
					}
				} catch (Exception e1) {
					//LDAP errors are ignored
				}
				
				//local DB
				QueryBuilder builder = DBManager.getDao(com.dorribex.laps.db.HostModel.class).queryBuilder();
				// A prefix match on host names, at most 10 rows, so the merged list holds at most
				// 20 names before duplicates are dropped.
				builder.where().like("name", new SelectArg(what+"%"));
				builder.limit(10L);
				builder.orderBy("name", true);
				List<HostModel> models =DBManager.getDao(com.dorribex.laps.db.HostModel.class).query(builder.prepare());				
				for (HostModel host : models) {
					computers.add(host.name);
				}				
				
				for (String pc: computers) {
					JSONObject json = new JSONObject();		
					// Local hosts also use the "cn" key, so callers handle both sources alike.
					json.put("cn", pc); // keep same key as AD search
					results.put(json);				
				}
			    break;
			    
			case "ip":
				// null (no PTR answer) gives a server error. A lookup that threw returns "", which
				// falls through to break and yields an empty array.
				String dns = reverseDns(what);
				if (dns != null)
				{
					String pc = "";
					int dot = dns.indexOf(".");
					if (dot >1)
					{
				        pc = dns.substring(0, dot);
				        JSONObject json = new JSONObject();		
				        json.put("pc", pc);
						results.put(json);
					}
					break;
				}
				else
					return Response.serverError().entity("Unable to reslove IP").build();
			
			case "group":
				// Wildcards on both sides match groups whose CN contains the term anywhere.
				filter ="(&(CN=*"+what+"*)(objectClass=group))";		
				base = SettingModel.get("ldap_server:group_base");
				ArrayList<HashMap<String, String>> searchResultsGroup = LdapManager.search(filter, base, attribs, 10);
				
				if (searchResultsGroup.size()>0) {
					String[] attribattay = attribs.split(",");
					for (HashMap<String, String> m: searchResultsGroup) {
						JSONObject json = new JSONObject();					
						for (String attribName : attribattay) {
							if (m.containsKey(attribName))
								json.put(attribName, m.get(attribName));
						}
						
						results.put(json);
					}
					
				}

				break;			
				
			case "ou":
				
				// Matches entries whose OU or CN starts with the term and that are organizational
				// units or containers.
				filter ="(&(|(OU="+what+"*)(CN="+what+"*))(|(objectClass=organizationalUnit)(objectClass=container)))";
				base = SettingModel.get("ldap_server:computer_base");
				ArrayList<HashMap<String, String>> searchResultsOU = LdapManager.search(filter, base, attribs, 10);
				if (searchResultsOU.size()>0) {
					String[] attribattay = attribs.split(",");
					for (HashMap<String, String> m: searchResultsOU) {
						JSONObject json = new JSONObject();								
						for (String attribName : attribattay) {
							if (m.containsKey(attribName))
								json.put(attribName, m.get(attribName));
						}
							
						results.put(json);				
					}
				}

				
				break;

			case "ad_group_or_user":
				
				// Groups and then users are appended to the same results array, so groups come
				// first.
				filter ="(&(CN=*"+what+"*)(objectClass=group))";
				base = SettingModel.get("ldap_server:group_base");
				processLdapResults(filter, base, attribs, 10, results); //Query AD for group

				// Matches people by sAMAccountName prefix or by a CN containing the term. It
				// searches under the group base as well.
				filter = "(&(|(samaccountname=" + what + "*)(CN=*" + what + "*))" +
                   "(objectCategory=person))";
				base = SettingModel.get("ldap_server:group_base");
				processLdapResults(filter, base, attribs, 10, results); //Query AD for user
				
				break;				
			    
			default:
			    break;
		}
				
		return Response.ok(results.toString()).build();
	}
	

	
    /**
     * Returns the name from the first PTR answer without its trailing dot, or null when there is
     * no answer. On any exception it logs and returns "", the initial value.
     */
    public String reverseDns(String hostIp) throws Exception {
    	String result = "";    	
    	Record opt = null;
		try {
            Resolver res = new ExtendedResolver();
            // ReverseMap builds the reverse-lookup name for the address; ExtendedResolver uses
            // dnsjava's default resolver list.
            Name name = ReverseMap.fromAddress(hostIp);
            int type = Type.PTR;
            int dclass = DClass.IN;
            Record rec = Record.newRecord(name, type, dclass);
            Message query = Message.newQuery(rec);
            Message response = res.send(query);

            Record[] answers = response.getSectionArray(Section.ANSWER);
            if (answers.length == 0)
            	result = null;
            else {
	            // PTR data is an absolute name ending in '.', so the last character is dropped,
	            // e.g. "ws01.lan." becomes "ws01.lan".
	            result = answers[0].rdataToString();
	            if (result.substring(result.length()-1).equals("."))
	            	result = result.substring(0, result.length()-1); // remove '.'
            }
        } catch (Exception e) {
        	logger.error("Reverse dns error " + hostIp, e);
        }

    	
        return result;
    }	
	
    /**
     * For each LDAP entry, copies only the listed attributes that the entry actually has. A
     * missing attribute is left out rather than set to null.
     */
    private void processLdapResults(String filter, String base, String attribs, int limit, JSONArray results) throws NamingException, JSONException {
        ArrayList<HashMap<String, String>> searchResultsOU = LdapManager.search(filter, base, attribs, 10);
        if (searchResultsOU.size() > 0) {
            String[] attribattay = attribs.split(",");
            for (HashMap<String, String> m : searchResultsOU) {
                JSONObject json = new JSONObject();
                for (String attribName : attribattay) {
                    if (m.containsKey(attribName)) {
                        json.put(attribName, m.get(attribName));
                    }
                }
                results.put(json);
            }
        }
    }    
}
