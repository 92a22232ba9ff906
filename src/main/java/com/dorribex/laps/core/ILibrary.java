package com.dorribex.laps.core;

import org.json.JSONObject;

public interface ILibrary {
	public void add(String folder, String id, JSONObject json);
	public void update(String folder, String id, JSONObject json);
	public void del(String id);
	public int importFromFile(String filename);
	
	/**
	 * Deletes ids in order. An exception stops the remaining deletions.
	 */
	public default void del(String [] ids) {
		for (int i=0; i<ids.length; i++)
			del(ids[i]);
	}
	
	/**
	 * The defaults return the folder path unchanged.
	 */
	public default String beforeCreate(String folderPath) throws Exception {return folderPath;};
	public default String beforeUpdate(String folderPath) throws Exception {return folderPath;};
	
}
