/*
 * Gathers every secret for one computer on behalf of a requesting account, after checking the
 * computer name and limiting how often one login may ask. Directory LAPS, Windows LAPS, BitLocker
 * and the local computer store results are merged into one JSON array in that order. Lookup errors
 * are thrown only when nothing was found, and each request passing the name and rate checks
 * without that error is logged as a password access.
 */
package com.dorribex.laps.core;

import com.dorribex.laps.core.computers.ComputersManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.SettingModel;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecretManager {


	static Logger logger = Logger.getLogger(SecretManager.class.getName());

	/**
	 * Eagerly created shared instance; the public constructor still allows others.
	 */
	static	 SecretManager instance = new SecretManager();

	public static SecretManager getInstance() { 	
		return instance;
	}

	public SecretManager() {}

	
	/**
	 * Returns an array of secret objects; throws on a bad PC name, on a request within the
	 * timeout, or when lookups gave errors and found nothing.
	 */
	public JSONArray getAllSecrets(AccountModel accountModel, String sourceIp, String pc) throws Exception {

		JSONArray allSecrets = new JSONArray();
		String login = accountModel.getLogin();
		// The name is trimmed and lowercased before the regex, so surrounding spaces and case
		// never matter.
		String searchPC = pc.trim().toLowerCase();
		Integer timeout =  SettingModel.getInt("laps_extra:laps_access_timeout");
		// Only letters, digits, _, ~ and - pass; dots and inner spaces fail.
		if (searchPC.trim().matches("[a-zA-Z0-9_~-]+")) { //check pc name regex
			JSONObject result = new JSONObject();
			//PREVENT FAST REQUESTS
			long now = ZonedDateTime.now( ZoneOffset.UTC ).toEpochSecond();
			// Time of the last accepted request for this login, in UTC epoch seconds.
			Long pre = ClusterManager.getLong("laps_pwd_access:"+login);

			if (pre != null) {
				long diff = now - pre;
				// With a 30 s timeout, a request 10 s after the previous one throws "please wait
				// 20 sec"; a rejected request does not update the stored time.
				if (diff < timeout) {
					logger.error("Laps password access too fast. Login: " + login + " pc: " + searchPC + " current time:" + now + " previous:" + pre + " timeout:" + timeout);
					throw new Exception("Too fast requests, please wait " + String.valueOf(timeout - diff) + " sec");
				} else {

					// The time is stored before any lookup, so a request whose lookups later fail
					// still starts a new wait.
					ClusterManager.putToCache("laps_pwd_access:"+login, String.valueOf(now), false);
				}
			} else {
				ClusterManager.putToCache("laps_pwd_access:"+login, String.valueOf(now), false);
			}
			//END PREVENT


			JSONObject adSecrets = new JSONObject();
			JSONObject localSercrets = new JSONObject();
			// Stays null unless LDAP is configured and the get_bitlocker setting is on.
			JSONObject bitlockerSecrets = null;
			String errorMsg = "";
			
			if (LdapManager.isLDAPconfigured()) {

				adSecrets = LdapManager.getCompInfo(searchPC.trim(),accountModel);

				if (SettingModel.getBool("laps_extra:get_bitlocker")) {

					bitlockerSecrets = BitLockerManager.getInstance().getBitLockerInfo(searchPC.trim(), accountModel);

				}

			} 
			
			localSercrets = ComputersManager.getInstance().getCompInfo(searchPC.trim(), accountModel);

			// Errors from both lookups are joined with CRLF.
			if (adSecrets.has("error")) {
				errorMsg = adSecrets.getString("error");				
			}
			
			if (localSercrets.has("error")) {
				if (!errorMsg.isEmpty()) errorMsg += "\r\n";
				errorMsg += localSercrets.getString("error");				
			}
			
			if (!errorMsg.isEmpty()) {			
				result.put("error", errorMsg);
			}

			if (adSecrets.has("password")) {
				JSONObject j = new JSONObject();

				j.put("id", "lapsId");
				j.put("subject", "");
				j.put("type", "LAPS");
				j.put("password", adSecrets.get("password"));
				j.put("expire", adSecrets.get("expire"));
				if (adSecrets.has("other_passwords"))
					j.put("other_passwords", adSecrets.get("other_passwords"));
				allSecrets.put(j);

			}

			if (adSecrets.has("winlaps_password")) {
				JSONObject j = new JSONObject();

				j.put("id", "winLapsId");
				j.put("subject", adSecrets.get("winlaps_login"));				
				j.put("type", "WindowsLAPS");
				j.put("password", adSecrets.get("winlaps_password"));
				j.put("expire", adSecrets.get("winlaps_expire"));
				if (adSecrets.has("winlaps_other_passwords"))
					j.put("other_passwords", adSecrets.get("winlaps_other_passwords"));
				allSecrets.put(j);

			}

			// Every BitLocker key except "error" becomes its own entry, with the key as subject.
			if (bitlockerSecrets != null && bitlockerSecrets.names() != null) {


				for (int i = 0; i < bitlockerSecrets.names().length(); i++) {

					String key = bitlockerSecrets.names().getString(i);
					if (!key.equals("error")) {					
						JSONObject bitSec = new JSONObject();
						bitSec.put("password", bitlockerSecrets.get(key));
						bitSec.put("subject", key);
						bitSec.put("type", "BITLOCKER");
						allSecrets.put(bitSec);
					}

				}

			}
			

			// Local secrets are appended unchanged, after all others.
			if (localSercrets.has("secrets")) {
				JSONArray secretsArray = localSercrets.getJSONArray("secrets");
				
				for (int i = 0; i < secretsArray.length(); i++) {					
					allSecrets.put(secretsArray.get(i));
				}
			}

		
			// With nothing found, the lookup errors go to the caller, as the refusals above do.
			if (allSecrets.isEmpty() && result.has("error")) {
				throw new Exception(result.getString("error"));
			}

			// The access is logged even when no secret was found and no lookup reported an error.
			LogModel.register(LogModel.EVENT_TYPE.PASSWORD_ACCESS, sourceIp, login, "", searchPC, "");

			if ( ! CoreEngine.getLicenseManager().isLicenseValid() ) {
				result.put("error", CoreEngine.getLicenseManager().getLicenseError());
				logger.error("License invalid! Returning masked value for PC " + searchPC);
			}

			
			return allSecrets ;

		} else {

			logger.error("PC not pass regex " + searchPC);

			LogModel.register(LogModel.EVENT_TYPE.PASSWORD_ACCESS_FAIL, sourceIp, accountModel.login, "", searchPC, "PC not mathced regex [a-zA-Z0-9_-]+");
			throw new Exception("PC not pass regex");


		}

	}
          	
}
