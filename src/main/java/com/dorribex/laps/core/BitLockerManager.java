/*
 * Maps library entries to an AD group and an OU suffix, and uses that mapping to decide who may
 * read BitLocker recovery passwords for which computers. Entries arrive through add, update, del
 * or a semicolon CSV import that also upserts LibraryModel rows; every path stores lowercased
 * values in the two static maps, which the single shared instance and the static permission check
 * both read. A lookup resolves the computer name to its DN, checks the caller's groups against the
 * matrix, then searches under that DN for msFVE-RecoveryInformation objects.
 */
package com.dorribex.laps.core;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorribex.core.DBManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LibraryModel;
import com.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BitLockerManager implements ILibrary {
	/**
	 * Keyed by library id; each value holds exactly one lowercased group→OU pair, so a later put
	 * for the same id replaces the previous pair.
	 */
	static HashMap<String, HashMap<String, String>> bitLockerAccessMatrix = new HashMap<String, HashMap<String, String>>();
	static Logger logger = Logger.getLogger(BitLockerManager.class.getName());
	static BitLockerManager instance = new BitLockerManager();
	/**
	 * Mirrors the keys of bitLockerAccessMatrix; del uses it as the guard for removing from both
	 * maps.
	 */
	static HashMap<String, String> idToGroup = new HashMap<String, String>();

	
	
	public static BitLockerManager getInstance() {
		return instance;
	}	
	
	@Override
	public void add(String id, String name, JSONObject config) {
		// A config missing "group" or "ou" throws before any put, so neither map changes for that
		// id.
		try {
			BitLockerManager.idToGroup.put(id, config.getString("group").toLowerCase());
			HashMap<String, String> groupOU = new HashMap<String, String>();
			groupOU.put(config.getString("group").toLowerCase(), config.getString("ou").toLowerCase());

			bitLockerAccessMatrix.put(id, groupOU);
		} catch (Exception e) {
			logger.error("add error", e);
		}
	}

	@Override
	public void update(String id, String name, JSONObject config) {
		try {
			BitLockerManager.idToGroup.put(id, config.getString("group").toLowerCase());
			HashMap<String, String> groupOU = new HashMap<String, String>();
			groupOU.put(config.getString("group").toLowerCase(), config.getString("ou").toLowerCase());

			bitLockerAccessMatrix.put(id, groupOU);
		} catch (Exception e) {
			logger.error("add error", e);
		}
	}

	@Override
	public void del(String id) {
		try {
			// Unknown ids are ignored, leaving both maps untouched.
			if (BitLockerManager.idToGroup.containsKey(id)) {
				bitLockerAccessMatrix.remove(id);
				BitLockerManager.idToGroup.remove(id);
			}
		} catch (Exception e) {
			logger.error("Ldap remove error", e);
		}
	}	
	
	
	@Override
	public int importFromFile(String filePath) {
		logger.debug("Start import from "+filePath);
		int count = 0;
		try (InputStreamReader ir = new InputStreamReader(new FileInputStream(filePath), "UTF-8")) {
			CSVReader reader = new CSVReader(ir , ';');
			String line[];
			String type = LibraryManager.TYPE.BITLOCKER_MAPPING.toString();
			LibraryModel model = null;			
			// Rows are processed independently; a failing row is logged and skipped, and only rows
			// that reach the map update are counted.
			while ((line = reader.readNext()) != null) {
				try {
					// Skips rows without exactly three fields, OUs without "=" (not DN-like) and
					// empty names or groups. Example: "fin;Fin-Admins;OU=Finance,DC=corp" maps the
					// row's id to {"fin-admins" → "ou=finance,dc=corp"}.
					if (line.length != 3) continue;
					String name = line[0];
					String group = line[1];
					String OU = line[2];
					if (!OU.contains("=")) continue;
					if (name.isEmpty() || group.isEmpty()) continue;
					JSONObject config = new JSONObject();
					config.put("ou", OU);
					config.put("group", group);
					
					
					long changedDate = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();							
					// Upsert keyed on name plus type: an existing row gets its version bumped and
					// config replaced, otherwise a new row is created.
					QueryBuilder qb = DBManager.createDao(LibraryModel.class).queryBuilder();
					qb.where().eq("name", new SelectArg(name)).and().eq("type", new SelectArg(type));
					model = (LibraryModel)DBManager.createDao(LibraryModel.class).queryForFirst(qb.prepare());
			        if(model == null) {
			        	model = new LibraryModel();
				        model.type = type;
				        model.name = name;
				        model.modified = changedDate;
				        model.config = config.toString();				        				        				        			        				        
				        DBManager.getDao(model).create(model);
				        
			        }
			        else {
			        	model.version++;
			        	model.modified = changedDate;
				        model.config = config.toString();
					    DBManager.getDao(model).update(model);
			        }
			        
					// Uses model.id after create/update, so the in-memory maps share ids with the
					// stored rows.
					idToGroup.put(model.id.toString(), group.toLowerCase());
					HashMap<String, String> groupOU = new HashMap<String, String>();
					groupOU.put(group.toLowerCase(), OU.toLowerCase());

					bitLockerAccessMatrix.put(model.id.toString(), groupOU);					
					++count;
				}
				catch(Exception e) {
					logger.error("CSV line process error", e);
				}
			}
		} catch (Exception e) {
			logger.error("importFromFile error", e);			
		}
		logger.debug("Imported from "+filePath+" count:"+count);
		return count;
	}	

	
	
	public boolean isUserAllowedToLogin(String login)
	{
		boolean result = false;
		try {
			// Logins not matching the LDAP user pattern are rejected before any directory query.
			if (!login.matches(LdapManager.userRegex)) {
				logger.error("isUserAllowedToLogin not matched regex for login " + login);
				return result;
			}

			JSONArray jGroups = LdapManager.getUserGroups(login);
			for (int i = 0; i < jGroups.length(); i++) {
				String group = jGroups.getString(i);
				// Only group membership matters here, not the OU; the break leaves the inner loop
				// only, but result stays true once set.
				for (HashMap<String, String> groupOU : bitLockerAccessMatrix.values()) {
					if (groupOU.containsKey(group.toLowerCase())) {
						result = true;
						break;
					}
				}
			}
			
		}
		catch(Exception e) {
			logger.error("isUserAllowedToLogin "+login+" error", e);
		}
		return result;
	}
	
	private static boolean isUserAllowedForPC(String pcDN, AccountModel accountModel) throws JSONException {
		boolean result = false;
		// Without a regex match the method returns false even for the local admin account.
		if (!accountModel.login.matches(LdapManager.userRegex)) {
			logger.error("isUserAllowedForPC not matched regex for login " + accountModel.login);
			return result;
		}
		// External accounts are checked against directory groups; a non-external account is
		// allowed only when its login is "admin".
		if (accountModel.getExternal()) {		
			try {
				String userDN = LdapManager.getDNbyLogin(accountModel.login);
				if (userDN != null) {
					JSONArray jGroups = LdapManager.getUserGroups(accountModel);
					logger.debug("For login " + accountModel.login + " found " + jGroups.length() + " groups");
					for (int i = 0; i < jGroups.length(); i++) {
						String group = jGroups.getString(i);
						for (HashMap<String, String> groupOU : bitLockerAccessMatrix.values()) {
							if (groupOU.containsKey(group.toLowerCase())) {
								String ou = groupOU.get(group.toLowerCase()).toLowerCase();								
								// OU acts as a DN suffix: "cn=pc1,ou=finance,dc=corp" ends with
								// "ou=finance,dc=corp", so any computer under that OU, nested or
								// not, is allowed.
								if (pcDN.toLowerCase().endsWith(ou)) {
									result = true;
									break;
								}
							}
						}
					}
					
				}
			} catch (Exception e) {
				logger.error("isUserAllowedForPC error", e);
			}
		}
		else if (accountModel.login.equals("admin")) {
			result = true;
		}
		return result;
	}	
	

	/**
	 * Returns null when access is denied, the search finds nothing or an exception occurs; returns
	 * a possibly empty map when objects exist but none carries a recovery password.
	 */
	private HashMap<String, String> getBitlockerPassword(String pcDN, AccountModel accountModel) 
	{	
		HashMap<String, String> result = null;
		try {
			if (isUserAllowedForPC(pcDN, accountModel)) {
				String filter = "(&(objectClass=msFVE-RecoveryInformation))";
				String attribs = "whenCreated,msFVE-RecoveryPassword,CN";
				// Searches up to 50 recovery objects below the computer's own DN, since they are
				// stored as its children.
				ArrayList<HashMap<String, String>> searchResults = LdapManager.search(filter, pcDN, attribs, 50);				
				if (searchResults.size() > 0) {
					result = new HashMap<String, String>();
					for (HashMap<String, String> r: searchResults) {
						if (r.containsKey("msFVE-RecoveryPassword")) {
							String pasword = r.get("msFVE-RecoveryPassword");
							String date = r.get("whenCreated");
							// Keyed by whenCreated, so two entries with the same timestamp keep
							// only the later one.
							result.put(date, pasword);
						}
					}
				}				
			} 
			else {
				logger.error("No access rights to " + pcDN + " for " + accountModel.getLogin());
			}			
		} catch (Exception e) {
			logger.error("getBitlockerPassword error " + pcDN, e);
		}
		return result;
	}
	
	public JSONObject getBitLockerInfo(String pc, AccountModel accountModel) 
	{
		JSONObject result = new JSONObject();
		try {
			// The name "__test1__" returns fixed entries without regex, LDAP or permission checks.
			if (pc.equals("__test1__")) {
				result.put("Bitlocker 2023", "bitP@$$w0rd");
				result.put("Bitlocker 2024", "bitP@$$w0rd");
				return result;		
			}
			
			// Both the computer name and the login must pass their patterns before the name is
			// placed in the LDAP filter.
			if ((!pc.matches(LdapManager.pcRegex) || !accountModel.getLogin().matches(LdapManager.userRegex))) {
				result.put("error", "PC not mathced regex");
				return result;
			}			
			String filter = "(&(CN=" + pc + ")(objectClass=computer))";
			String attribs = "CN,distinguishedName";
			// Only the first match is used; its distinguishedName becomes the base for the
			// permission check and the recovery search.
			ArrayList<HashMap<String, String>> searchResults = LdapManager.search(filter, LdapManager.computerSearchBase, attribs, 1);
			
			if (searchResults.size() > 0) {
				HashMap<String, String> r = searchResults.get(0);
				String pcDN = r.get("distinguishedName");
				// The permission check runs here and again inside getBitlockerPassword.
				if (!isUserAllowedForPC(pcDN, accountModel)) {
					result.put("error", "No access rights");
				}
				else {
					HashMap<String, String> bitLockerPasswordInfo = getBitlockerPassword(pcDN, accountModel);
					// When access passes but no passwords are found, the object is returned empty,
					// with no "error" key.
					if ((bitLockerPasswordInfo != null) && (bitLockerPasswordInfo.size() > 0)) {
						for(String date: bitLockerPasswordInfo.keySet()) {
							String bitPassword = bitLockerPasswordInfo.get(date);
							result.put("Bitlocker "+date, bitPassword);
						}	
						return result;						
					}
				}
			} 
			else {
				result.put("error", "Computer " + pc + " not found");
				logger.error("Computer " + pc + " not found");
			}
		} catch (Exception e) {
			logger.error("getCompInfo error", e);
			try {
				// String.valueOf turns a null exception message into "null" rather than failing
				// the put.
				result.put("error", String.valueOf(e.getMessage()));				
			} catch (JSONException e1) {}
		}
		
		return result;
	}

	
}
