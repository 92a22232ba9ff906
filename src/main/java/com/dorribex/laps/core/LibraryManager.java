/*
 * Routes library-element operations, given as a type string, to the singleton manager for that
 * type. It also loads enabled LibraryModel rows from the database into those managers, either all
 * at startup (init) or one element at a time (reload). A type string is mapped through
 * TYPE.valueOf(type.toUpperCase()), so "group_ou_mapping" selects GROUP_OU_MAPPING. An unknown
 * string throws IllegalArgumentException, and a null type throws NullPointerException.
 */
package com.dorribex.laps.core;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.computers.ComputersGroupsManager;
import com.dorribex.laps.core.computers.ComputersManager;
import com.dorribex.laps.core.computers.LocalPCPolicyManager;
import com.dorribex.laps.db.LibraryModel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryManager {
	static Logger logger = Logger.getLogger(LibraryManager.class.getName());

	/**
	 * Each constant's value is the lowercase string stored in LibraryModel.type. toString returns
	 * it, so init queries with the stored form.
	 */
	public enum TYPE {
		GROUP_OU_MAPPING("group_ou_mapping"),
		APITOKEN("apitoken"),
		JIA_MAPPING("jia_mapping"),
		BITLOCKER_MAPPING("bitlocker_mapping"),
		GROUP_LOCALPC_MAPPING("group_localpc_mapping"),
		LOCALPC_POLICY("localpc_policy"),
		COMPUTERS_GROUP("computers_group"),
		LAPSEKEY("lapsekey");

		private final String value;

		TYPE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return value;
		}

	}

	/**
	 * The switch in getManager assigns a manager for every TYPE constant, so the null check only
	 * matters if a constant is added without a case.
	 */
	public static void create(String type, String id, String name, JSONObject config) {
		ILibrary manager = LibraryManager.getManager(type);
		if (manager != null) {
			manager.add(id, name, config);
		}
	}

	/**
	 * Only update is synchronized; create and the del methods are not.
	 */
	synchronized public static void update(String type, String id, String name, JSONObject config) {
		ILibrary manager = LibraryManager.getManager(type);
		if (manager != null) {
			manager.update(id, name, config);
		}
	}

	public static void del(String type, String id) {
		ILibrary manager = LibraryManager.getManager(type);
		if (manager != null) {
			manager.del(id);
		}
	}

	public static void del(String type, String[] ids) {
		ILibrary manager = LibraryManager.getManager(type);
		if (manager != null) {
			manager.del(ids);
		}
	}

	/**
	 * Removes the element and then re-adds it from its enabled database row. If the row is missing
	 * or disabled, the element stays removed and an error is logged. All exceptions, including an
	 * unknown type, are caught and logged.
	 */
	public static void reload(String type, String id) {
		try {
			ILibrary manager = LibraryManager.getManager(type);
			if (manager != null) {
				manager.del(id);
				QueryBuilder qb = DBManager.getDao(LibraryModel.class).queryBuilder();
				Where where = qb.where();
				where.eq("type", new SelectArg(type)).and().eq("id", new SelectArg(id)).and().eq("enabled", true);
				LibraryModel model = (LibraryModel) DBManager.getDao(LibraryModel.class).queryForFirst(qb.prepare());
				if (model != null) {
					JSONObject jConfig = model.getConfigJSON();
					JSONObject processedJSON = processJSON(type, jConfig);
					if (processedJSON != null) {
						// The id is converted to a string, the same key form initType uses, so a
						// later del(type, id) finds it.
						manager.add(model.id.toString(), model.name, jConfig);
						logger.debug("Library element " + type + " " + model.name + "(" + id + ") updated");
					}
				} else {
					logger.error("Library element " + type + " " + id + " not found");
				}
			} else {
				logger.error("Library type not found " + type);
			}
		} catch (Exception e) {
			logger.error("Unable to reload " + type + " " + id, e);
		}
	}

	public static ILibrary getManager(String type) {
		ILibrary manager = null;
		TYPE elementType = TYPE.valueOf(type.toUpperCase());
		switch (elementType) {
		case GROUP_OU_MAPPING:
			manager = LdapManager.getInstance();
			break;
		case APITOKEN:
			manager = APITokenManager.getInstance();
			break;
		case JIA_MAPPING:
			manager = JiaManager.getInstance();
			break;
		case BITLOCKER_MAPPING:
			manager = BitLockerManager.getInstance();
			break;
		case GROUP_LOCALPC_MAPPING:
			manager = ComputersManager.getInstance();
			break;
		case LOCALPC_POLICY:
			manager = LocalPCPolicyManager.getInstance();
			break;
		case COMPUTERS_GROUP:
			manager = ComputersGroupsManager.getInstance();
			break;
		case LAPSEKEY:
			manager = AdmPWDKeyManager.getInstance();
			break;
		}

		return manager;
	}

	/**
	 * Loads each type in TYPE declaration order; a failure in one type is logged inside initType
	 * and does not stop the rest.
	 */
	public static void init() {
		for (TYPE elementType : TYPE.values()) {
			logger.debug("Starting init of " + elementType);
			LibraryManager.initType(elementType.toString());
			logger.debug("Init of " + elementType + " completed");
		}

	}

	/**
	 * getManager is called outside the try, but init passes only valid enum values. A failing row
	 * is logged and skipped, so one bad config does not block the others.
	 */
	@SuppressWarnings("unchecked")
	private static void initType(String type) {
		ILibrary manager = LibraryManager.getManager(type);
		try {
			QueryBuilder<LibraryModel, Object> qb = DBManager.getDao(LibraryModel.class).queryBuilder();
			Where<?, ?> where = qb.where();
			SelectArg selectArg = new SelectArg();
			selectArg.setValue(type);
			where.eq("type", selectArg);
			where.and().eq("enabled", true);

			List<LibraryModel> models = DBManager.getDao(LibraryModel.class).query(qb.prepare());

			// Kept outside the row's try so the catch can name the row. If the failure comes
			// before assignment, the previous row's name or "" is logged.
			String modelName = "";
			for (int i = 0; i < models.size(); i++) {
				try {
					LibraryModel model = models.get(i);
					modelName = model.name;
					JSONObject jConfig = model.getConfigJSON();
					JSONObject processedJSON = processJSON(type, jConfig);
					if (processedJSON != null) {
						manager.add(model.id.toString(), model.name, jConfig);
					}
				} catch (Exception e) {
					logger.error("unable to init model " + modelName, e);
				}

			}
		} catch (Exception ex) {
			logger.error("error ", ex);
		}
	}

	/**
	 * Every branch returns the input object unchanged, so the result is non-null whenever json is
	 * non-null.
	 */
	private static JSONObject processJSON(String type, JSONObject json) throws JSONException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, IOException {
		JSONObject jsonResult = null;
		TYPE elementType = TYPE.valueOf(type.toUpperCase());
		switch (elementType) {
		case GROUP_OU_MAPPING:
			jsonResult = json;
			break;

		default:
			jsonResult = json;
			break;
		}
		return jsonResult;
	}
}
