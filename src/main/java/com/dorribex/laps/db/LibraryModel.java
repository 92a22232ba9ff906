/*
 * Stores typed configuration entries in the ORMLite "Library" table, with config kept as JSON
 * text. toJSON and fromJSONString convert between the API's JSON, where config is a nested object,
 * and this model. The create and update hooks set version and modified and pass config through the
 * manager for this entry's type, which may rewrite it.
 */
package com.dorribex.laps.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorribex.laps.core.LibraryManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable (tableName = "Library")
@XmlRootElement
public class LibraryModel {
	static Logger logger = Logger.getLogger(LibraryModel.class.getName());
	private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	private Function<String, String> creationHook = null;
	@DatabaseField (generatedId = true)
	@XmlElement
	@Expose
	public Integer id;
	@DatabaseField (canBeNull = false, index = true)
	@XmlElement
	@Expose
	public String  type;
	@DatabaseField (canBeNull = false, index = true)
	@XmlElement
	@Expose
	public String  name;
	@DatabaseField (canBeNull = false, defaultValue = "true")
	@XmlElement
	@Expose
	public Boolean enabled;
	// Both serialize and deserialize are off, so Gson ignores config; toJSON and fromJSONString
	// handle it by hand.
	@DatabaseField (canBeNull = false, dataType=DataType.LONG_STRING)
	@Expose(serialize = false, deserialize = false)
	@XmlElement
	public String  config;
	@DatabaseField (canBeNull = false, defaultValue = "0")
	@XmlElement
	@Expose
	public Integer version;
	// deserialize = false keeps callers from setting this through fromJSONString; only the hooks
	// set it.
	@DatabaseField (canBeNull = false, defaultValue = "0")
	@XmlElement
	@Expose(serialize = true, deserialize = false)
	public Long modified;
	
	public LibraryModel() {
	}
	// If config is not valid JSON, the error is logged and the object is returned without
	// "config". The result is null only if Gson's own output fails to parse.
	public JSONObject toJSON() {
		JSONObject json = null;
		String jString = gson.toJson(this);
		try {
			json = new JSONObject(jString);
			json.put("config", new JSONObject(config));	
		} catch (JSONException e) {
			logger.error("Failed to conver to json " + this.getClass());
		} 
		return json;
	}
	@XmlTransient
	public JSONObject getConfigJSON() throws JSONException {
		return new JSONObject(config);
	}
	// config may arrive as an object or as a string. For example, {"config":{"a":1}} stores the
	// text {"a":1}, while {"config":"x"} stores x. If config is absent, the value from Gson is
	// kept, which is null since Gson ignores that field.
	public static LibraryModel fromJSONString(String request) {
		LibraryModel model = gson.fromJson(request, LibraryModel.class);
		try {
			JSONObject json = new JSONObject(request);
			if (json.has("config")) {
				try {
					JSONObject jConfig = json.getJSONObject("config");
					model.config = jConfig.toString();
				} catch (JSONException e1) {
					model.config = json.getString("config");
				}
			}
		} catch (JSONException e) {
			logger.error("Failed to convert config section");
		}
		return model;
	}
	// Resets version to 0 and replaces config with the type manager's result. Exceptions from the
	// manager propagate to the caller.
	public void beforeCreate () throws Exception {
		version = 0;
		modified = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
		config = LibraryManager.getManager(this.type).beforeCreate(config);
	}
	public void beforeUpdate() throws Exception {
		// Each update adds one, e.g. version 3 becomes 4.
		version = version + 1;
		modified = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
		config = LibraryManager.getManager(this.type).beforeUpdate(config);
	}
}
