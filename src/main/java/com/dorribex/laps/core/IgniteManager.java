/*
 * Runs an Apache Ignite node as a process-wide singleton. start() launches a node from the shared
 * igniteCfg field, keeps the Ignite handle and its cluster view, and activates the cluster.
 * changeDefaultUser reuses that handle, so start() must run before it.
 */
package com.dorribex.laps.core;

import java.util.ArrayList;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.log4j.Logger;

public class IgniteManager {
	static Logger logger = Logger.getLogger( ClusterManager.class.getName() );
	
	static IgniteManager instance = new IgniteManager();
	public static IgniteManager getInstance(){
		return instance;
	}

	IgniteConfiguration igniteCfg = new IgniteConfiguration();

	Ignite ignite = null;
	IgniteCluster cluster = null;
	
	public void init( ArrayList<String> cluster ) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe method setStoragePath(String) in the type DataStorageConfiguration is not applicable for the arguments ()\n"
				+ "\tThe method setWalPath(String) in the type DataStorageConfiguration is not applicable for the arguments ()\n"
				+ "\tThe method setWalArchivePath(String) in the type DataStorageConfiguration is not applicable for the arguments ()\n");
	}
	
	public void start() {

		ignite = Ignition.start( igniteCfg );
		
		// ignite and cluster stay null until start() runs, and changeDefaultUser dereferences
		// ignite.
		cluster = ignite.cluster();

		cluster.active(true);
		
	}
	
	private void changeDefaultUser( String password ) {
		// Quote characters are stripped because the password is spliced into a single-quoted SQL
		// literal, e.g. it's"pw becomes itspw.
		String _password = password.replace("'", "").replace("\"", "");
	    CacheConfiguration<?,?> cacheCfg = new CacheConfiguration("dummy_cache")
	    		.setSqlSchema("PUBLIC");

    	try {
 	      // A cache in the PUBLIC SQL schema gives the SQL query a context to run the ALTER USER
 	      // statement in.
 	      IgniteCache<?,?> cache = ignite.getOrCreateCache(cacheCfg);
 	      cache.query(new SqlFieldsQuery( "alter user ignite WITH PASSWORD '" + _password + "'")).getAll();
    	} finally {
    		// Destroyed in finally so the temporary cache is removed even when the query throws.
    		ignite.destroyCache("dummy_cache");
    	}
		
	}
	
}
