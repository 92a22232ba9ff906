/*
 * Defines create, update, delete and file-import operations for named configuration entries, with
 * overridable hooks that can rewrite a config before saving.
 */
package com.dorribex.laps.core;

import org.json.JSONObject;

public interface ILibrary {
	public void add(String id, String name, JSONObject config);
	public void update(String id, String name, JSONObject config);
	public void del(String id);
	public int importFromFile(String filename);
	
	/**
	 * Deletes each id in array order by calling the single-id del.
	 */
	public default void del(String [] ids) {
		for (int i=0; i<ids.length; i++)
			del(ids[i]);
	}
	
	/**
	 * The defaults return the config unchanged.
	 */
	public default String beforeCreate(String config) throws Exception {return config;};
	public default String beforeUpdate(String config) throws Exception {return config;};
	
}
