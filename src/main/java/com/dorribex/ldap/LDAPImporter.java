/*
 * Searches and edits an LDAP directory through a supplied InitialLdapContext, turning search
 * results into lists of attribute maps. getAllPaged drives a paged subtree search under the base
 * DN, calling get_All once per page and passing the server's cookie on to the next request. Both
 * loops read the shared stopped flag, so stop() from another caller ends a running import early
 * and keeps what was read so far. A context must be set before modify or getAllPaged is called.
 */
package com.dorribex.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.log4j.Logger;
import org.json.JSONArray;

public class LDAPImporter {
	InitialLdapContext ctx;
	static Logger logger = Logger.getLogger(LDAPImporter.class.getName());
	String base;
	boolean useSSL=false;
	/**
	 * Checked between entries and between pages; set by stop() and cleared at the start of
	 * getAllPaged.
	 */
	boolean stopped;
	
	public LDAPImporter(String userName, String password, String host, String base, boolean useSSL){
		this.base = base;
		stopped = false;
		this.useSSL = useSSL;
	}
	
	public LDAPImporter(InitialLdapContext ctx, String base){
		this.ctx = ctx;
		this.base = base;
	}

	public LDAPImporter(){
		
	}
	
	/**
	 * Replaces all current values of the attribute with the single given value; returns true on
	 * success, or logs the NamingException and returns false.
	 */
	public boolean modify(String DN, String attribute, String value){
		boolean result = false;
		ModificationItem[] mods = new ModificationItem[1];
    mods[0]= new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attribute, value));
    
		try {
			logger.debug("Attempt to modify DN="+DN+
					" attribute="+attribute+
					" value="+value.toString());
			ctx.modifyAttributes(DN, mods);
			result = true;
		} catch (NamingException e) {
			logger.error("LDAP modify error DN="+DN+
					" attribute="+attribute+
					" value="+value.toString(), e);
		}		
		return result;
	}
	
	public ArrayList<HashMap<String, String>> getAllPaged(String searchString, String[] returningAttributes) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();		
		try {
			// Clearing the flag here keeps an earlier stop() from cancelling this new search.
			stopped=false;
			int pageSize=128;
      byte[] cookie = null;
      // The first page is requested as non-critical with a page size of 128; later pages carry the
      // cookie and are marked critical.
      PagedResultsControl prc = new PagedResultsControl(pageSize,Control.NONCRITICAL);
      ctx.setRequestControls(new Control[]{prc});

      SearchControls ctls = new SearchControls();
      ctls.setReturningObjFlag(true);
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      ctls.setReturningAttributes(returningAttributes);

      // Each pass reads one page. For 300 matches on a server that honours the size, the pages
      // hold 128, 128 and 44 entries, and the last response has no cookie, which ends the loop.
      do {      	
      	ArrayList<HashMap<String, String>> pagedResult = get_All(ctls, searchString, returningAttributes);
      	result.addAll(pagedResult);
          
      	if(!stopped){
      		Control[] prrcs = ctx.getResponseControls();
	        PagedResultsResponseControl prrc = null;
	        for (int prrcNum = 0; prrcNum < prrcs.length; prrcNum++) {
	          if (prrcs[prrcNum] instanceof PagedResultsResponseControl) {
	            prrc = (PagedResultsResponseControl)prrcs[prrcNum];
	          }
	        }
	
	        if (prrc != null) {
	          cookie = prrc.getCookie();
	          if (cookie != null) {
	              // The cookie tells the server where the previous page stopped, so the next
	              // search resumes there rather than starting again.
	              ctx.setRequestControls(new Control[]{
	                  new PagedResultsControl(
	                      pageSize, cookie, Control.CRITICAL) });
	          }
	        }   
      	}   	
      } while ((cookie != null) && (!stopped)); 
		} catch (IOException e) {
      logger.error(e);			
    } catch (NamingException e) {
      logger.error(e);
    }
		// After an IOException or NamingException the pages already collected are still returned,
		// so an empty list can also mean a failed search.
		return result;
	}
	
	/**
	 * Builds one map per entry, keyed by the requested attribute names. A single value is stored
	 * as a plain string, several as a JSON array string of their non-null values, such as
	 * ["a","b"]. An attribute with no values is left out. A missing attribute throws inside the
	 * try block and is only logged, so the rest of the entry is still kept.
	 */
	private ArrayList<HashMap<String, String>> get_All(SearchControls ctls, String searchString, String[] returningAttributes) throws NamingException{
		logger.debug("Loading from LDAP. Filter: "+searchString);
		NamingEnumeration namingEnum = ctx.search(base,searchString,ctls);
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		// The stop check comes before each entry, so a stop keeps the entries already read from
		// this page.
		while(namingEnum.hasMoreElements() && !stopped){
			SearchResult searchResult = (SearchResult)namingEnum.nextElement();
			Attributes attribs = searchResult.getAttributes();
			HashMap<String, String> hashResult = new HashMap<String, String>();
			for(int i = 0; i<returningAttributes.length; i++){
				String at = returningAttributes[i];
				try{
					BasicAttribute attr = (BasicAttribute) attribs.get(at);
					if(attr.size()==1) {
						String value = attr.get(0).toString();
						hashResult.put(at, value);
					}
					if(attr.size()>1) {
						JSONArray arr = new JSONArray();
						for(int j=0;j<attr.size(); j++) {
							Object elem = attr.get(j);
							if(elem!=null) arr.put(elem.toString());
						}
						hashResult.put(at, arr.toString());
					}
				} catch(Exception e){
					logger.error("No attribute "+at);
				}
			}
			result.add(hashResult);
		}
		if(namingEnum!=null) {
			try {
				// A failure while closing is only logged, so results already read are still
				// returned.
				namingEnum.close();
			} catch (Exception e) {
				logger.error("namingEnum closing error", e);
			}
		}
		return result;
	}

	/**
	 * The running search ends after its current entry, and the next getAllPaged call resets the
	 * flag.
	 */
	public void stop() {
		stopped=true;
	}
}
