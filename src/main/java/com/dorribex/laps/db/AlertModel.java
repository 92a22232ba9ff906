/*
 * Stores alerts as rows of an ORMLite "alerts" table and merges repeats by alert type and source.
 * register looks up the newest row for a type and source. If that row is still active, the repeat
 * is counted on it; otherwise a new row is created and placed on a shared static queue, which
 * setQueue must supply first. release turns off the newest active row for the same pair. Gson
 * output, limited to fields marked @Expose, plus the JSON helpers give the API view, and body
 * holds per-type details as JSON text.
 */
package com.dorribex.laps.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.dorribex.core.DBManager;
import com.dorribex.utils.NullAwareBeanUtilsBean;

import java.time.Instant;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "alerts")
@XmlRootElement
public class AlertModel {
	static Logger logger = Logger.getLogger(AlertModel.class.getName());
	private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	/**
	 * The type column stores name() and the name column stores the label, and register and release
	 * match rows on name(), so renaming a constant stops it matching existing rows.
	 */
	public enum ALERT_TYPE {
		LDAP_CONNECTION					("LDAP connection error"),
		LICENSE_EXPIRATION				("License expiration"),
		LICENSE_LIMIT					("License limit is exceeded");
		
		private final String alert;
		
		private ALERT_TYPE(String alert) {
		    this.alert = alert;
		}
		public String getValue() {
			return alert;
		}
		@Override
		public String toString() {
			return alert;
		}
	}
	public enum SEVERITY {
		CRITICAL 		("critical"),
		HIGH			("high"),
		LOW 			("low");
		private final String severity;
		
		private SEVERITY(String severity) {
		    this.severity = severity;
		}
		public String getValue() {
			return severity;
		}
		@Override
		public String toString() {
		    return severity;
		}
	}
	
	@DatabaseField(generatedId = true)
	@XmlElement
	@NullAwareBeanUtilsBean.NotCopy
	@Expose
	public Integer id;

	@DatabaseField(canBeNull = false, index=true)
	@XmlElement
	@Expose
	public long 	ts_created;

	@DatabaseField (canBeNull = true)
	@XmlElement
	@Expose
	public long 	ts_updated;
	
	/**
	 * New rows start at 1, and register adds one for each repeat while the row stays active.
	 */
	@DatabaseField (canBeNull = false, defaultValue = "1")
	@XmlElement
	@Expose
	public Integer  count;
	
	@DatabaseField (canBeNull = false, index=true)
	@XmlElement
	@NullAwareBeanUtilsBean.NotCopy
	@Expose
	public String 	type;
	@DatabaseField (canBeNull = false, index=true)
	@XmlElement
	@NullAwareBeanUtilsBean.NotCopy 
	@Expose
	public String 	name;
	
	@DatabaseField (canBeNull = true, dataType=DataType.LONG_STRING)
	@XmlElement
	public String 	body;
	
	@DatabaseField (canBeNull = false, index=true)
	@XmlElement
	@NullAwareBeanUtilsBean.NotCopy 
	@Expose
	public String 	source;
	
	/**
	 * Once release sets this to false, the next register for the same type and source creates a
	 * fresh row instead of reviving this one.
	 */
	@DatabaseField (defaultValue = "true", canBeNull = false)
	@XmlElement
	@Expose
	public Boolean 	isactive;

	/**
	 * Not persisted; register sets it true only when no earlier row exists for the type and
	 * source.
	 */
	@XmlTransient
	public boolean isNew = false;
	
	/**
	 * Receives each row that register newly creates; it must be set through setQueue before
	 * register creates a row.
	 */
	static LinkedBlockingQueue<AlertModel> queue;
	
	@XmlTransient
	public String  supressKey;
	
	
	public AlertModel() {}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public Boolean getActive() {
		return isactive;
	}
	public void setActive(Boolean active) {
		this.isactive = active;
	}
	public long getTs_created() {
		return ts_created;
	}
	public void setTs_created(long ts_created) {
		this.ts_created = ts_created;
	}
	public long getTs_updated() {
		return ts_updated;
	}
	public void setTs_updated(long ts_updated) {
		this.ts_updated = ts_updated;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	/**
	 * Only LDAP_CONNECTION carries details, and for it sourceModel is cast to JSONObject and used
	 * as is. Other types get an empty object, so body becomes "{}". If the cast fails, the error
	 * is logged and the empty object is returned.
	 */
	private static JSONObject buildAlertDetails(ALERT_TYPE alertType, String source, Object sourceModel) {
		JSONObject result = new JSONObject();
		try {
			switch (alertType) {
			case LDAP_CONNECTION:
				result = (JSONObject)sourceModel;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.error("buildAlertDetails error " + alertType.toString(), e);
		}
		return result;
	}
	/**
	 * On any exception the error is logged and the model as it stood at that point is returned,
	 * which may be null. Example: a third LDAP error from the same source while its row is active
	 * raises count from 2 to 3 and queues nothing.
	 */
	public static AlertModel register (ALERT_TYPE alert, String supressKey, String source, Object sourceModel) {
		String alertName = alert.getValue();
		String alertType = alert.name();
		AlertModel model=null;
		try {
			logger.debug("Alert " + alertName + " " + alertType + " from " + source);
			// Takes the newest row by ts_created for this type and source, whether or not it is
			// active.
			model= (AlertModel) DBManager.getDao(AlertModel.class).queryBuilder()
					.orderBy("ts_created", false)
					.where()
					.eq("type", new SelectArg(alertType))
					.and()
					.eq("source", new SelectArg(source))
					.queryForFirst();
			if (model != null ) {
				model.isNew = false;
				// Active row: the repeat is folded into it and is not queued again.
				if (model.isactive) {
					model.ts_updated = Instant.now().toEpochMilli();
					model.count = model.count+1;
					model.supressKey = supressKey;
					DBManager.getDao(AlertModel.class).update(model);
					//here we increment same alert
				} else {
					// The newest row is inactive, so a new episode starts as a new row; isNew
					// stays false on this path.
					model = new AlertModel();
					model.ts_created = Instant.now().toEpochMilli();
					model.source = source;
					model.name = alertName;
					model.type = alertType;
					model.body = buildAlertDetails(alert, source, sourceModel).toString();
					model.isactive = true;
					model.count = 1;
					DBManager.getDao(AlertModel.class).create(model);
					model.supressKey = supressKey;
					// put waits if the queue was built with a capacity and is full.
					queue.put(model);
				}
			} else {
				model = new AlertModel();
				model.ts_created = Instant.now().toEpochMilli();
				model.name = alertName;
				model.type = alertType;
				model.source = source;
				model.body = buildAlertDetails(alert, source, sourceModel).toString();
				model.isactive = true;
				model.isNew = true;
				model.count = 1;
				model.supressKey = supressKey;
				DBManager.getDao(AlertModel.class).create(model);
				queue.put(model);
			}
		} catch (Exception e) {
			logger.error("Alert generation error " + alertName + " " + alertType + " " + source);
		}
		return model;
	}
	
	public static void release (ALERT_TYPE alert, String source) {
		String type = alert.name();
		try {
			// Only active rows match, so if none is active the call does nothing.
			AlertModel model = (AlertModel) DBManager.getDao(AlertModel.class)
					.queryBuilder()
					.orderBy("ts_created", false)
					.where()
					.eq("type", new SelectArg(type))
					.and()
					.eq("source", new SelectArg(source))
					.and()
					.eq("isactive", true)
					.queryForFirst();
			if (model != null) {
				// Mark as inactive and update timestamp
				model.isactive = false;
				model.ts_updated = Instant.now().toEpochMilli();
				DBManager.getDao(model).update(model);
				logger.debug("Alert released " + model.type);
			}
					
		} catch (Exception e) {
			logger.error("Alert release error " + type + " " + source, e);
		}
	}
	
	/**
	 * Lists every constant, e.g. {"type":"LICENSE_LIMIT","name":"License limit is exceeded"}.
	 */
	public static JSONArray getRegisteredAlertTypes() throws JSONException {
		JSONArray array = new JSONArray();
		ALERT_TYPE alerts[] = ALERT_TYPE.values();
		for (int i=0;i<alerts.length;i++) {
			JSONObject json = new JSONObject();
			json.put("type", alerts[i].name());
			json.put("name", alerts[i].toString());
			array.put(json);
		}
		return array;
	}
	@XmlTransient
	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		JSONObject jContent = new JSONObject();
		try {
			json = new JSONObject(gson.toJson(this));
			jContent = new JSONObject(body);
		} catch (Exception e) {
			logger.error("Unable to convert " + getClass().toString() + " to JSON");
		}
		try {
			json.put("content", jContent);
		} catch (Exception e) {}
		return json;
	}
	public static void setQueue(LinkedBlockingQueue<AlertModel> queue) {
		AlertModel.queue = queue;
	}

}
