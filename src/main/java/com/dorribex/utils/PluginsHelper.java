/*
 * Creates objects from class names by reflection, choosing the public constructor that matches the
 * arguments given. Classes are resolved with Class.forName, so they must be visible to this
 * class's loader.
 */
package com.dorribex.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PluginsHelper {
	static Logger logger = Logger.getLogger(PluginsHelper.class.getName());
	
	/**
	 * Needs a public (String, JSONObject) constructor; unlike the other factories, every lookup or
	 * construction failure is thrown to the caller.
	 */
	public static Object getInputInstance(String className, String id, JSONObject config)
			throws ClassNotFoundException, NoSuchMethodException,
			SecurityException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		Class<?> clazz = Class.forName(className);
		Constructor<?> ctor = clazz.getConstructor(String.class, JSONObject.class);		
		return ctor.newInstance(id, config);
	}
	
	/**
	 * Any failure, such as an unknown class or no public JSONObject constructor, is logged and
	 * gives null, so callers must check the result.
	 */
	public static Object getOutputInstance(String className, JSONObject config) {
		Object object=null;
		
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> ctor = clazz.getConstructor(JSONObject.class);		
			object = ctor.newInstance(config);
		} catch (Exception e) {
			logger.error("error while loading class "+className, e);
		}
		
		return object;
		
	}

	/**
	 * Works the same way as getOutputInstance: one JSONObject argument, with failures logged and
	 * null returned.
	 */
	public static Object getInstance(String className, JSONObject config) {
		Object object=null;
		
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> ctor = clazz.getConstructor(JSONObject.class);		
			object = ctor.newInstance(config);
		} catch (Exception e) {
			logger.error("error while loading class "+className, e);
		};
				
		return object;
	}
	
	/**
	 * Needs a public (String, String, JSONObject) constructor, called with id, name and config in
	 * that order; returns null on any failure.
	 */
	public static Object getInstanceWithIdName(String className, String id, String name, JSONObject config) {
		Object object=null;
		
		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> ctor = clazz.getConstructor(String.class, String.class, JSONObject.class);		
			object = ctor.newInstance(id, name, config);
		} catch (Exception e) {
			logger.error("error while loading class "+className, e);
		};
				
		return object;
	}
	public static void listClassesInPackage(String packageName) {
	}


}
