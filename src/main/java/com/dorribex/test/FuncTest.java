/*
 * Searches a nested JSON tree of objects, each with an "id" and optional "children" array, for one
 * id and collects the ids on the way down into a path array. traverse walks depth-first and fills
 * the caller's path array in place, and a shared MyBoolean flag stops further work once the id is
 * found. Within each level it visits items from last to first.
 */
package com.dorribex.test;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuncTest {

	/**
	 * Inner, non-static class, so it can only be created through a FuncTest instance, which is why
	 * main builds one.
	 */
	class MyBoolean {
		public boolean value = false;
	}

	public static void main(String[] args) throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
			ClassNotFoundException, SQLException, IOException {
		try {
			FuncTest ft=new FuncTest();
			JSONArray arr = new JSONArray("[{\"id\":\"1\",\"name\":\"a\",\"children\":[{\"id\":\"1.1\",\"name\":\"aa\"}]},{\"id\":\"2\",\"name\":\"b\",\"children\":[{\"id\":\"2.1\",\"name\":\"ab\"},{\"id\":\"2.2\",\"name\":\"ac\",\"children\":[{\"id\":\"2.2.1\",\"name\":\"acd\"}]}]},{\"id\":\"3\",\"name\":\"c\",\"children\":[]}]");
			JSONArray path = new JSONArray();
			MyBoolean found=ft.new MyBoolean();
			JSONArray r=traverse(arr, "2.2.1a", path, found);
			System.out.println(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pushes a node's id before descending into non-empty children, and the callee pops it again
	 * if nothing was found there. Searching "2.2.1" in main's tree skips "3", whose children are
	 * empty, then pushes "2" and "2.2", then matches "2.2.1", giving ["2","2.2","2.2.1"]. The
	 * recursive call's return value is ignored because path is shared.
	 */
	private static JSONArray traverse(JSONArray items, String id, JSONArray path, MyBoolean found) {
		try {
			for (int i = items.length() - 1; i >= 0; i--) {
				if (!found.value) {
					JSONObject item = items.getJSONObject(i);
					if (item.getString("id").equals(id)) {
						path.put(id);
						found.value = true;
					}
					if (!found.value && item.has("children")) {
						JSONArray children = item.getJSONArray("children");
						if (children.length() > 0) {
							path.put(item.getString("id"));
							traverse(children, id, path, found);
						}
					}
				}
				
			}
			// not found below this level: drop the id pushed by the caller
			if(!found.value)
			{
				path.remove(path.length()-1);
			}
			return path;
		} catch (Exception e) {
		}
		return path;
	}

	static String secret="";
	
	private static String getSecret(String login)
	{
		return secret;
	}
	
}
