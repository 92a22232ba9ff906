/*
 * Maps a user account to the "accounts" table through ORMLite and exposes it as a JAXB and Gson
 * bean and as a security Principal. Passwords are stored as a SHA-256 hex digest of a shared
 * static salt followed by the text, and checkPassword compares against that digest while honouring
 * the change_password flag. Roles live as a JSON array string in roles, parsed on demand for JSON
 * views and RS512-signed JWTs that also carry the login and client IP. The eager profiles
 * collection holds per-user rows (favourites, history, PC descriptions, mobile device), read by
 * the profile JSON views and created, updated or deleted by modifyProfile through DBManager.
 */
package com.dorribex.laps.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorribex.auth.AuthManager;
import com.dorribex.auth.IAccountModel;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.MobileManager;
import com.dorribex.utils.NullAwareBeanUtilsBean;
import com.dorribex.web.AuthFilter;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "accounts")
@XmlRootElement
public class AccountModel implements Principal, IAccountModel {
	private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	
	static Logger logger = Logger.getLogger(AccountModel.class.getName());
	@DatabaseField(generatedId = true)
	@XmlElement
	@NullAwareBeanUtilsBean.NotCopy
	@Expose
	public Integer id;
	
	/**
	 * Stored lowercase when set through setLogin or fromJSONString, so the unique index then
	 * compares logins case-insensitively.
	 */
	@DatabaseField(canBeNull = false, unique=true, index=true)
    @XmlElement
    @NullAwareBeanUtilsBean.NotCopy
    @Expose
	public String login;
	
	@DatabaseField(defaultValue="true", canBeNull = false)
	@XmlElement
	@Expose
	public Boolean enabled;
	
	@DatabaseField(defaultValue="false", canBeNull = false)
	@XmlElement
	@Expose
	public Boolean change_password;
	
	@DatabaseField(defaultValue="false", canBeNull = false)
    @XmlElement
    @Expose
	public Boolean external;
	
	@DatabaseField(canBeNull = false)
    @XmlElement
    @Expose
	public String email;
	
	@DatabaseField(canBeNull = false)
    @XmlTransient
	public String hash;
	
	/**
	 * Nullable and indexed; generateToken fills it with a random UUID string.
	 */
	@DatabaseField(canBeNull = true, index=true)
    @XmlTransient
	public String token;
	
	/**
	 * Holds a JSON array of role names as text; the "[]" default lets getRolesArray and the
	 * instance generateJWTtoken parse a fresh row.
	 */
	@XmlElement
	@Expose(serialize = true, deserialize = false)
	@DatabaseField(canBeNull = false, defaultValue="[]", index=true)
	public String roles;
	
	/**
	 * Not a database column: the plain password from a request, consumed only by hashPassword.
	 */
	@Expose(deserialize = true, serialize = false)
	@XmlTransient
	public String password;
	
	@XmlTransient
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh=true)
	public TOTPModel totp;
	
	/**
	 * Loaded eagerly with the account; the profile JSON views and modifyProfile iterate it
	 * directly.
	 */
	@XmlTransient
	@ForeignCollectionField(eager = true)
	public ForeignCollection<UserProfileModel> profiles;

	
	
	/**
	 * Shared by every account and prepended before hashing, so changing it stops every stored hash
	 * and every checkHashedValue comparison from matching.
	 */
	@XmlTransient
	private static String salt = "CHANGE_ME_PASSWORD_SALT";
	
	/**
	 * Lowercases on read as well, so a mixed-case value loaded from the table still comes back
	 * lowercase; a null login throws NullPointerException.
	 */
	public String getLogin() {
		return login.toLowerCase();
	}

	public void setLogin(String login) {
		this.login = login.toLowerCase();
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean isEnabled) {
		this.enabled = isEnabled;
	}
	
	
	public String getEmail() {
		return email;
	}
	
	/**
	 * Uses the non-sensitive view, so the result is the stored "device" object minus its "uuid"
	 * key, or "{}" when there is no usable MOBILE profile.
	 */
	public String getMobile() {
		JSONObject result = new JSONObject();
		JSONObject json = getNonSensitiveProfileJSON();
		JSONObject device = json.optJSONObject(UserProfileModel.CATEGORY.MOBILE.toString());
		if (device!=null) {
			device.remove("uuid");
			result = device;
		}
		return result.toString();
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	@XmlTransient
	public String getHash() {
		return hash;
	}
	
	@XmlTransient
	public void setHash(String hash) {
		this.hash = hash;
	}

	@XmlTransient
	public String getToken() {
		return token;
	}

	@XmlTransient
	public void setToken(String token) {
		this.token = token;
	}

	public Integer getId() {
		return id;
	}


	public void setId(Integer id) {
		this.id = id;
	}

	public Boolean getExternal() {
		return external;
	}

	public void setExternal(Boolean external) {
		this.external = external;
	}

	public String getRoles() {
		return roles;
	}

	/**
	 * Parses roles on every call; null roles or a parse error (logged) give an empty list, never
	 * null.
	 */
	public ArrayList<String> getRolesArray() {
		ArrayList<String> result = new ArrayList<>();
		try {
			if (roles!=null) {
				JSONArray jRoles = new JSONArray(roles);
				for (int i=0; i<jRoles.length(); i++) {
					result.add(jRoles.getString(i));
				}
				return result;
			}
		} catch (Exception e) {
			logger.error("Unable to get roles for "+this.login, e);
		}
		return result;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}
	

	/**
	 * Must run after password is set and before the row is saved, since the hash column cannot be
	 * null.
	 */
	public void hashPassword() throws NoSuchAlgorithmException, UnsupportedEncodingException {
		hash = hashString(password, salt);
	}

	/**
	 * WRONG_PASSWORD is the default and also the result when hashing throws or when hash or
	 * change_password is null, because the resulting NullPointerException is caught; a match gives
	 * PASSWORD_CHANGE if change_password is true, else SUCCESS.
	 */
	public AuthManager.AUTHSTATUS checkPassword(String password) {
		AuthManager.AUTHSTATUS result = AuthManager.AUTHSTATUS.WRONG_PASSWORD;
		try {
			String check_hash = hashString(password, salt);

			if (hash.equals(check_hash)) {
				if (change_password) {
					logger.debug("Password for " + login + " is OK but must be changed");
					result = AuthManager.AUTHSTATUS.PASSWORD_CHANGE;
				} else {
					result = AuthManager.AUTHSTATUS.SUCCESS;
					logger.debug("Password for " + login + " is OK");
				}
			}
		} catch (Exception e) {
			logger.error("checkPassword for "+login+" error", e);
		}
		return result;
	}
	
	/**
	 * Replaces any earlier token only in memory; the caller must persist the account for it to be
	 * found later.
	 */
	public String generateToken() {
		token = UUID.randomUUID().toString();
		return token;
	}

	/**
	 * The (long) cast keeps the expiry sum in long arithmetic; for example 30 minutes adds
	 * 60*1000*30 = 1,800,000 ms to the current time. The subject is the lowercased login and the
	 * audience "general".
	 */
	public static String generateJWTtoken(PrivateKey key, String login, Object roles, String ip, int durationMinutes) {
		return Jwts.builder().setSubject(login.toLowerCase()).setAudience("general")
                .setIssuedAt(new Date(System.currentTimeMillis()))
                .setExpiration(new Date(System.currentTimeMillis()+60*1000*(long)durationMinutes))
                .claim("ip", ip)
                .claim("roles", roles)  
                .signWith(SignatureAlgorithm.RS512, key).compact();
	}
	
	/**
	 * Builds the same token as the static variant but parses the roles field into a list first;
	 * unlike getRolesArray, a malformed roles string propagates JSONException.
	 */
	public String generateJWTtoken(PrivateKey key, String ip, int durationMinutes) throws JSONException {
		JSONArray jRoles = new JSONArray(this.roles);
		ArrayList<String> roles = new ArrayList<>();
		for (int i=0; i<jRoles.length(); i++) {
			roles.add(jRoles.getString(i));
		}
		return Jwts.builder().setSubject(login.toLowerCase()).setAudience("general")
                .setIssuedAt(new Date(System.currentTimeMillis()))
                .setExpiration(new Date(System.currentTimeMillis()+60*1000*(long)durationMinutes))
                .claim("ip", ip)
                .claim("roles", roles)  
                .signWith(SignatureAlgorithm.RS512, key).compact();
	}

	/**
	 * The salt parameter shadows the static field. %064x pads with leading zeros, so a digest
	 * starting with zero bytes, which BigInteger would shorten, still yields exactly 64 hex
	 * characters.
	 */
	public static String hashString(String text, String salt)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String result = "";

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update((salt + text).getBytes("UTF-8"));
		byte byteData[] = md.digest();
		result = String.format("%064x", new BigInteger(1, byteData));
		return result;
	}
	
	/**
	 * Same computation as the two-argument form with the static salt, so hashString(x) equals
	 * hashString(x, salt).
	 */
	public static String hashString(String text)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String result = "";

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update((salt + text).getBytes("UTF-8"));
		byte byteData[] = md.digest();
		result = String.format("%064x", new BigInteger(1, byteData));
		return result;
	}

	/**
	 * Compares case-insensitively, so an uppercase hex hash still matches; any exception,
	 * including from a null hash, yields false.
	 */
	public static boolean checkHashedValue(String text, String hash) {
		boolean result = false;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update((salt + text).getBytes("UTF-8"));
			byte byteData[] = md.digest();
			String hash1 = String.format("%064x", new BigInteger(1, byteData));
			if (hash1.toLowerCase().equals(hash.toLowerCase())) {
				result = true;
			}
		} catch (Exception e) {
			logger.error("checkHashedValue error");
		}
		return result;
	}
	
	@Override
	@XmlTransient
	public String getName() {
		return login;
	}
	
	/**
	 * Gson fills only exposed fields, then login is lowercased and throws if absent. Roles come
	 * only from a "roles" array: names must match an AuthFilter.ROLE constant exactly, unknown
	 * ones are logged and dropped, and the set removes duplicates, so two copies of one valid role
	 * plus an unknown name give one role. Without the key, or when it is not an array, roles stays
	 * null.
	 */
	public static AccountModel fromJSONString(String request) {
		AccountModel model = gson.fromJson(request, AccountModel.class);
		model.login = model.login.toLowerCase();
		try {
			JSONObject json = new JSONObject(request);
			if (json.has("roles")) {
				JSONArray rolesArray = json.getJSONArray("roles");
				Set<String> set = new HashSet<>();
				for (int i=0; i<rolesArray.length(); i++) {
					String role = rolesArray.getString(i);
					try {
						set.add(AuthFilter.ROLE.valueOf(role).name());
					} catch (IllegalArgumentException e) {
						logger.error("Wrong role found " + rolesArray.toString(), e);
					}
				}
				JSONArray newRoles = new JSONArray(set);
				model.roles = newRoles.toString();
				return model;
			}
		} catch (JSONException e) {
			logger.error("Failed to convert roles section");
		}
		return model;
	}

	/**
	 * Omits id, enabled, change_password and all secrets; if roles fails to parse, the swallowed
	 * exception leaves roles and email out.
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put("login", login);
			result.put("external", external);
			JSONArray jRoles = new JSONArray(roles);
			result.put("roles", jRoles);
			result.put("email", email);
		} catch (Exception e) {}
		return result;
	}
	
	@XmlTransient
	public JSONObject getFullProfileJSON() {
		JSONObject json = new JSONObject();
		for (UserProfileModel profile : profiles) {
			try {
				UserProfileModel.CATEGORY category = UserProfileModel.CATEGORY.valueOf(profile.category);
				switch (category) {
					case FAVORITES_PC:	
					case HISTORY_PC:	
						JSONArray arr = new JSONArray(profile.value);
						json.put(category.toString(), arr);
					break;
					case MOBILE:
						JSONObject jMobile = new JSONObject(profile.value);
						json.put(category.toString(), jMobile);
					default:
				}
			} catch (Exception e) {
				logger.error("getFullProfileJSON error", e);
			}
		}
		return json;
	}
	
	@XmlTransient
	public JSONObject getNonSensitiveProfileJSON() {
		JSONObject json = new JSONObject();
		for (UserProfileModel profile : profiles) {
			try {
				UserProfileModel.CATEGORY category = UserProfileModel.CATEGORY.valueOf(profile.category);
				switch (category) {
					case FAVORITES_PC:	
					case HISTORY_PC:	
						JSONArray arr = new JSONArray(profile.value);
						json.put(category.toString(), arr);
					break;
					case MOBILE:
						JSONObject jMobile = new JSONObject(profile.value);
						JSONObject device = jMobile.getJSONObject("device");
						json.put(category.toString(), device);
					break;
					case PC_DESC:
						JSONObject pcDescs = new JSONObject(profile.value);
						json.put(category.toString(), pcDescs);
					break;	
					
					default:
				}
			} catch (Exception e) {
				logger.error("getNonSensitiveProfileJSON error", e);
			}
		}
		return json;
	}

	public Boolean getChange_password() {
		return change_password;
	}

	public void setChange_password(Boolean change_password) {
		this.change_password = change_password;
	}

	@Override
	public String toString() {
		return login;
	}

	/**
	 * An unknown category throws IllegalArgumentException from valueOf before anything is touched.
	 * The first profile with an equal category string is modified in place; with none, a new row
	 * is created from value whatever the operation, even "del". Operations a category does not
	 * handle do nothing.
	 */
	public void modifyProfile(String operation, String category, String value) throws SQLException, JSONException {
		logger.debug("Profile modification: " + operation + " " + category);
		UserProfileModel.CATEGORY profileCategory = UserProfileModel.CATEGORY.valueOf(category);
		Predicate<UserProfileModel> profilePredicate = p -> p.category.equals(category);
		UserProfileModel profileModel = null;
		
		if (profiles!=null) {
			profileModel = profiles.stream().filter(profilePredicate).findFirst().orElse(null);
		}
		if (profileModel!=null) {
			
			switch (profileCategory) {
				case FAVORITES_PC:
				case HISTORY_PC: 
					JSONArray arr = new JSONArray(profileModel.value);
					JSONArray arrWithOut = new JSONArray();
					boolean  arrContains=false;
					// One pass records whether value is present case-insensitively and collects
					// every other entry, so "del" drops all case variants of value.
					for (int i=0; i<arr.length(); i++) { 
						if (arr.getString(i).toLowerCase().equals(value.toLowerCase())) arrContains=true; 
						else arrWithOut.put(arr.getString(i));
					}
					
					switch (operation) {
						case "add":
							if (!arrContains) {
								arr.put(value);
							}
							// history keeps at most 14 entries
							if (profileCategory.equals(UserProfileModel.CATEGORY.HISTORY_PC)) {
								// Removes at most the single oldest entry per add: 14 entries plus
								// a new one make 15, then index 0 goes. A value already present is
								// not moved, and FAVORITES_PC has no cap.
								if (arr.length()>14) {
									arr.remove(0);
								}
							}
							profileModel.value = arr.toString();
							DBManager.getDao(profileModel).update(profileModel);
							break;
						case "del":
							// An emptied list deletes the row instead of storing "[]", so the next
							// add goes through the creation branch.
							if (arrWithOut.length()>0) {
								profileModel.value = arrWithOut.toString();
								DBManager.getDao(profileModel).update(profileModel);
							} else {
								DBManager.getDao(profileModel).delete(profileModel);
							}
							break;
						case "set":
							// "set" replaces the whole list with a one-element array holding
							// value.
							JSONArray setArray = new JSONArray();
							setArray.put(value);
							profileModel.value = setArray.toString();
							DBManager.getDao(profileModel).update(profileModel);
							break;
					}
				
				break;

				case PC_DESC:	
					switch (operation) {
					case "set": // only for PC descriptions
						// Parsing value as a JSONObject rejects non-object input before the update
						// runs.
						profileModel.value = new JSONObject(value).toString();
						DBManager.getDao(profileModel).update(profileModel);
						break;
					}
					
					
					break;
	
				case MOBILE:
					// fails on a malformed stored value before anything is changed
					JSONObject storedProfile = new JSONObject(profileModel.value);
					
					switch (operation) {
					case "set": 
						profileModel.value = new JSONObject(value).toString();
						DBManager.getDao(profileModel).update(profileModel);
						// Both set and delete of the mobile device clear the login's failure count
						// in MobileManager.
						MobileManager.getInstance().deleteFailCountPerLogin(login);
						break;
					case "del":
						MobileManager.getInstance().deleteDevice(storedProfile);
						DBManager.getDao(profileModel).delete(profileModel);
						MobileManager.getInstance().deleteFailCountPerLogin(login);
						break;
					}
					
					
					break;
	
				default:
			}
			
		} else {
			

			profileModel = new UserProfileModel();
			profileModel.category = category;
			// Setting the back-reference gives the new row its foreign key to this account.
			profileModel.account = this;
			
			switch (profileCategory) {
			case FAVORITES_PC:
			case HISTORY_PC: 
				JSONArray arr = new JSONArray();
				arr.put(value);
				profileModel.value = arr.toString();
				break;
			case PC_DESC:	
			case MOBILE:
				// PC_DESC and MOBILE store value reparsed as a JSON object, so invalid input
				// throws JSONException before create.
				JSONObject mobile = new JSONObject(value);
				profileModel.value = mobile.toString();
				break;
			default:
	
			}

			DBManager.getDao(profileModel).create(profileModel);

			
		}
	}

	/**
	 * True whenever a TOTP record is linked; foreignAutoRefresh loads it together with the
	 * account.
	 */
	public Boolean isBuiltInTOTPexists() {
		if (totp != null) return true;
        return false;
	}
	
	
}
