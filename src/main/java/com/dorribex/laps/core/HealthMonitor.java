/*
 * Runs as a background worker that periodically tests each LDAP host and emails alerts taken from
 * a shared queue. The constructor hands the static queue to AlertModel, and failed LDAP checks
 * register alerts with AlertModel. work blocks for one alert at a time and sends it by email
 * through a template loaded in prepareWorker before monitoring starts.
 */
package com.dorribex.laps.core;

import com.dorribex.freemaker.Templater;
import com.dorribex.laps.db.AlertModel;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.ldap.LDAPHelper;
import com.dorribex.utils.Email;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthMonitor extends AbstractWorker {
	public enum HEALTH_CHECK {
		OK,WARN,FAIL
	};
	
	static Logger logger = Logger.getLogger(HealthMonitor.class.getName());
	/**
	 * Static, so all monitor instances and AlertModel share one queue.
	 */
	static LinkedBlockingQueue<AlertModel> queue = new LinkedBlockingQueue<AlertModel>();
	
	public HealthMonitor() {
		AlertModel.setQueue(queue);
	}

	@Override
	protected void work() throws Exception {
		AlertModel alert = queue.take();
		// New alerts are always sent. Repeat alerts are sent only while "alert:deliver_only_new"
		// is false.
		if (alert.isNew || (!alert.isNew && !SettingModel.getBool("alert:deliver_only_new")))
			deliver(alert);
	}
	
	public static void checkLDAPconnection() throws NamingException, JSONException {
		// Hosts are separated by ";", and each gets its own suppress key, so one down host does
		// not hide another.
		String[] hosts = SettingModel.get("ldap_server:host").split(";");
		
		for (String host : hosts) {
			String supressKey = "ldap_connection:" + host;
			LDAPHelper lh = new LDAPHelper(SettingModel.get("ldap_server:master_user_dn"), SettingModel.get("ldap_server:password"), 
					host,true, SettingModel.getBool("ldap_server:verifySSL"));
			InitialLdapContext ctx = lh.getContext();
			if (ctx==null) {
				JSONObject data = new JSONObject();
				data.put("host", host);
				logger.error("Unable connect to " + host);
				AlertModel.register(AlertModel.ALERT_TYPE.LDAP_CONNECTION, supressKey, host, data);			
			} else
				ctx.close();
		}			
		
	}

	@Override
	protected void prepareWorker() throws Exception {
		Templater.init();
		// The template must be registered before monitoring starts, since deliver renders alerts
		// by type name.
		Templater.putTemplate(AlertModel.ALERT_TYPE.LDAP_CONNECTION.name(), IOUtils.resourceToString("/resources/templates/LDAP_CONNECTION.ftl", StandardCharsets.UTF_8));
		startHealthMonitoring();
	}

	@Override
	protected void handleError(Exception t) {
	}

	@Override
	protected void releaseWorker() throws Exception {
	}

	@Override
	protected void health_monitor() {
		try {
			checkLDAPconnection();
		} catch (Exception e) {
			logger.error("LDAP connection check error", e);
		}
	}

	public void deliver(AlertModel alert) {
		logger.debug("Attempt to deliver alert "+alert.name);
		try {
			// Transport is fixed to email; no other branch exists in the switch.
			String transport="email";
			logger.debug("Found policy for alert "+alert.type+" transport is "+transport);
			switch (transport.toLowerCase()) {
			case "email":
				String server = SettingModel.get("email_server:server");
				Integer port = Integer.parseInt(SettingModel.get("email_server:port"));
				Boolean usessl = Boolean.parseBoolean(SettingModel.get("email_server:usessl"));
				String from = SettingModel.get("email_server:from");
				String username = SettingModel.get("email_server:username");
				String password = SettingModel.get("email_server:password");
				Properties sessionProperties = new Properties();
				Email.PasswordAuthenticator passwordAuthenticator = null;
				if (usessl)
					sessionProperties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				sessionProperties.put("mail.smtp.host", server);
				sessionProperties.put("mail.smtp.port", port);
				sessionProperties.put("mail.from", from);
				// SMTP authentication is only used when both username and password are non-empty.
				if (!username.isEmpty() && !password.isEmpty()) {
					sessionProperties.put("mail.smtp.auth", "true");
					passwordAuthenticator = new Email.PasswordAuthenticator(username, password);
				}
				// The suppress key and period travel in the session properties for Email.send to
				// use.
				sessionProperties.put("supress.key", alert.supressKey);
				sessionProperties.put("supress.period", SettingModel.getInt("alert:supression"));
				String body = Templater.process(alert.type,alert.getJSON());
				String subject = "WebLAPS alert "+alert.name;
				String to = SettingModel.get("alert:to");
				Email.send(sessionProperties, passwordAuthenticator, to, subject, body);
				break;
			}
		} catch (Exception e) {
			logger.error("Unable to deliver alert "+alert.name,e);
		}
	}

}
