/*
 * Static holder for the global node configuration and the run configuration, read through typed
 * getters with defaults. The constructor and setGlobalConfig replace the same static object, so
 * one of them must run before any getter, which otherwise fails on the null. Folder getters build
 * paths from the base path and create missing folders, and saveConfig writes the global settings
 * back to the engine configuration file as indented JSON.
 */
package com.dorribex.laps.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
	static Logger logger = Logger.getLogger(SettingsManager.class.getName());
	private static JSONObject globalConfig;
	private static JSONObject runConfig;

	/**
	 * Sets the shared static config, not per-instance state.
	 */
	public SettingsManager(JSONObject config) {

		globalConfig = config;

	}

	public static void setGlobalConfig(JSONObject config) {

		globalConfig = config;

	}

	public static String getBaseFolder() {

		String dir = globalConfig.optString("basepath");
		// On Windows the first character is dropped, so a base path "/C:/laps/" becomes
		// "C:/laps/"; elsewhere it is used as is.
		String osAppropriatePath = System.getProperty("os.name").contains("indow") ? dir.substring(1) : dir;
		return osAppropriatePath;
	}

	public static String getKeyStoreFolder() {

		// Missing folders are created; a creation error is ignored and the path is returned
		// anyway.
		String dir = getBaseFolder() + globalConfig.optString("keystore_dir", "keystore") + "/";
		try {
			Files.createDirectories(Paths.get(dir));
		} catch (IOException ex) {

		}
		return dir;
	}

	public static void setRunConfig(JSONObject runConfig) {

		SettingsManager.runConfig = runConfig;
	}

	/**
	 * Returns an empty array, after logging, when runConfig is unset or has no "inputs" array.
	 */
	public static JSONArray getInputsConfig() {

		JSONArray result = new JSONArray();

		try {

			result = runConfig.getJSONArray("inputs");

		} catch (Exception e) {

			logger.error("Error in getReadersConfig", e);
		}

		return result;

	}

	/**
	 * Same fallback for "engine", returning an empty object.
	 */
	public static JSONObject getEngineConfig() {

		JSONObject result = new JSONObject();

		try {

			result = runConfig.getJSONObject("engine");

		} catch (Exception e) {

			logger.error("Error in getEngineConfig", e);
		}

		return result;

	}

	public static String getNodesUUID() {

		return globalConfig.optString("node_uuid", "");

	}

	public static String getMyRole() {

		return globalConfig.optString("role", "");

	}

	public static void setUUID(String uuid) {

		try {
			globalConfig.put("node_uuid", uuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static void saveConfig() throws IOException {

		saveConfig(globalConfig);

	}

	/**
	 * The target file comes from the global config's basepath, not from conf, and is
	 * engine_cluster.conf instead of engine.conf when LapsLauncher.debugCluster is set.
	 */
	public static void saveConfig(JSONObject conf) throws IOException {

		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonParser jp = new JsonParser();
		// Reparsed with Gson only to get indented output.
		JsonElement je = jp.parse(conf.toString());
		String prettyJsonString = gson.toJson(je);

		// Escaped CRLF pairs become a bare newline and escaped tabs become real tabs, so
		// multi-line values read naturally in the file; an escaped backslash before a t stays.
		prettyJsonString = prettyJsonString.replace("\\r\\n", "\n");
		// The lookbehind and the captured even run of backslashes make the match start at a real
		// \t escape, and $1 writes those backslashes back.
		prettyJsonString = prettyJsonString.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\t", "$1\t");

		String base = globalConfig.optString("basepath");

		String fname = base + "conf//engine.conf";
		if (LapsLauncher.debugCluster)
			fname = base + "conf//engine_cluster.conf";

		// Replaces the whole file, written with the platform default encoding.
		FileUtils.writeStringToFile(new File(fname), prettyJsonString);

	}

	/**
	 * Falls back to a built-in default when unset.
	 */
	public static Object getRegistrationToken() {

		return globalConfig.optString("processor_api_token", "secretTOKEN");
	}

	/**
	 * Like getKeyStoreFolder but for any key and default, creating the folder only when missing
	 * and logging a failure.
	 */
	public static String getDir(String param, String defaultDir) {

		String dir = getBaseFolder() + globalConfig.optString(param, defaultDir) + "/";

		try {

			if (!Files.exists(Paths.get(dir)))
				Files.createDirectories(Paths.get(dir));

		} catch (IOException ex) {
			logger.error("Directory already exists, it should be OK " + dir);
		}

		return dir;
	}

	public static String getKeyStorePass() {

		return globalConfig.optString("keystore_pass", "KEYSTORE_PASSWORD");
	}

	public static int getSslPort() {

		return globalConfig.optInt("sslport", 8443);

	}

	public static int getIntValue(String property, int defaultVaule) {

		return globalConfig.optInt(property, defaultVaule);

	}

	public static String getStringValue(String property, String defaultVaule) {

		return globalConfig.optString(property, defaultVaule);

	}

	/**
	 * Null values are ignored, so an existing setting cannot be cleared through here.
	 */
	public static void setValue(String param, Object value) {

		try {
			if (value != null)
				globalConfig.put(param, value);
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	public static void setMgmtAccessToken(String token) {

		try {
			globalConfig.put("mgmt_access_token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static String getMgmtAccessToken() {

		return globalConfig.optString("mgmt_access_token");

	}

	public static void setMgmtUrl(String apiUrl) {

		try {
			globalConfig.put("mgmtServer", apiUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int getNodeSSLPort() {

		return globalConfig.optInt("node_ssl_port", 12348);
	}

	/**
	 * Throws JSONException when "db_models_classes" is missing or not an array; names are returned
	 * in file order.
	 */
	public static ArrayList<String> getModelsClassToInit() throws JSONException {
		JSONArray arr = globalConfig.getJSONArray("db_models_classes");
		ArrayList<String> classes = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			classes.add(arr.getString(i));
		}
		return classes;
	}

}
