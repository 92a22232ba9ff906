/*
 * Stores named application settings as rows of the Settings table and serves them through a static
 * in-memory map keyed by setting name. get and its typed variants read the map first and fall back
 * to a database lookup, while set writes the row and then the map. initCache reloads the map from
 * all rows and then imports bundled defaults for keys not yet present. Any key whose lowercase
 * form ends in "password" is kept AES-encrypted and Base64-encoded in both the row and the map and
 * is decrypted on read, so setInternalSecretKey must run before such keys are read or written.
 */
package com.dorribex.laps.db;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorribex.core.DBManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Settings")
@XmlRootElement
public class SettingModel {

	static Logger logger = Logger.getLogger(SettingModel.class.getName());

	/**
	 * Fixed prefix of the key material; setInternalSecretKey appends a seed to it and requires
	 * exactly 16 characters in total.
	 */
	public static String SEC_CONST = "CHANGEME";
	/**
	 * Shared AES key for all password settings. It stays null until setInternalSecretKey succeeds,
	 * and Cipher.init rejects a null key, so encrypt and decrypt with it fail until then.
	 */
	public static SecretKey secretKey = null;

	/**
	 * With the 8-character prefix the seed must be 8 characters; a 7- or 9-character seed throws
	 * and leaves any earlier key in place. The length is counted in chars, while the key is built
	 * from the bytes of the default charset.
	 */
	public static void setInternalSecretKey(String seed) throws Exception {
		if ((SEC_CONST + seed).length() == 16) {
			secretKey = createSecretKey(SEC_CONST + seed);
		} else {
			throw new Exception("Wrong encryption key length!");
		}
	}

	@DatabaseField(id = true)
	@XmlElement
    @Expose
	public String key;

	@DatabaseField(canBeNull = false)
	@XmlElement
    @Expose
	public String caption;

	@DatabaseField(canBeNull = false)
	@XmlElement
    @Expose
	public String description;

	@DatabaseField(canBeNull = true)
	@XmlElement
    @Expose
	public String type;
	
	/**
	 * For password keys this holds the Base64 ciphertext, not the plain text; LONG_STRING allows
	 * values longer than a normal string column.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG_STRING)
	@XmlElement
    @Expose
	public String value;

	@DatabaseField(canBeNull = false, defaultValue = "false")
	@XmlElement
	@Expose
	public Boolean required;

	@DatabaseField(canBeNull = true)
	@XmlElement
	@Expose
	public Integer order;

	/**
	 * Skipped by Gson in both directions, but still stored and XML-mapped.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.LONG_STRING)
	@XmlElement
    @Expose(serialize = false, deserialize = false)
	public String extra;

	/**
	 * Last write time in epoch seconds (UTC), stamped by beforeCreate and beforeUpdate; 0 is the
	 * table default.
	 */
	@DatabaseField(defaultValue = "0")
	@XmlElement
    @Expose
	public Long modified;

	public SettingModel() {
		
	}

	public SettingModel(String key, String caption, String value, Boolean required, Integer order) {
		this.key = key;
		this.caption = caption;
		this.value = value;
		this.required = required;
		this.order = order;
	}

	/**
	 * Stamps modified before inserting; a duplicate key makes dao.create throw SQLException to the
	 * caller. The new row is not put in the cache.
	 */
	public static void create(String key, String caption, String value, Boolean required, Integer order) throws SQLException {
		SettingModel model = new SettingModel(key, caption, value, required, order);
		model.beforeCreate();

		Dao<SettingModel, String> dao = DBManager.getDao(model);

		dao.create(model);
	}

	public static boolean getBool(String key) {
		return Boolean.parseBoolean(get(key));
	}
	
	/**
	 * Maps setting key to its stored value, which is ciphertext for password keys; it is a plain
	 * HashMap shared by all static methods.
	 */
	private static HashMap<String, String> cache = new HashMap<String, String>();
	/**
	 * Modification times in epoch seconds, filled only by set, updateCache and initCache, never by
	 * get.
	 */
	private static HashMap<String, Long> cacheModifiedTime = new HashMap<String, Long>();

	/**
	 * Returns the plain value, or null when no row exists or the lookup throws. On a cache hit a
	 * decrypt failure is logged and the stored text is returned unchanged; on a database read a
	 * decrypt failure yields an empty string instead.
	 */
	public static String get(String key) {
		String result = null;

		if (cache.containsKey(key)) {
			String value = cache.get(key);  

			// The suffix test ignores case, so "DB_Password" and "dbpassword" are both treated as
			// encrypted.
			if (key.toLowerCase().endsWith("password")) {
				try {
					value = decrypt(value, secretKey);
				} catch (Exception e) {
					logger.error("decrypt error " + key, e);
				}
			}

			return value;
		}

		try {

			Dao<SettingModel, String> dao = DBManager.getDao(SettingModel.class);

			SettingModel model = dao.queryForId(key);

			if (model != null) {
				// the cache holds the stored value, as set() and initCache() put it
				String stored = model.value;

				if (model.key.toLowerCase().endsWith("password")) {
					try {
						model.value = decrypt(model.value, secretKey);
					} catch (Exception e) {
						model.value = "";
						logger.error("decrypt error " + key, e);
					}
				}

				result = model.value;
				// A null stored value is not cached, so the next call for the key queries the
				// database again.
				if(stored != null) {
					cache.put(key, stored);
				}
			} else {
				logger.error("Unable to find setting for key: " + key);
			}
		} catch (Exception e) {
			logger.error("ERROR: Unable to get setting for key: " + key, e);
		}

		return result;
	}
	public static Long getModified(String key) {
		return cacheModifiedTime.get(key);
	}

	/**
	 * A missing setting caches the default, so later get calls for the key return it without a
	 * database query.
	 */
	public static String get(String key, String defaultValue) {
		String result = get(key);
		if(result == null) {
			result = defaultValue;
			cache.put(key, result);
		}
		return result;
	}
	public static int getInt(String key, int defaultVulue) {
		Integer result = getInt(key);
		if(result == null)
			result = defaultVulue;
		return result;
	}

	/**
	 * A non-numeric value makes Integer.parseInt throw NumberFormatException to the caller; a
	 * parsed value's text is written back into the cache.
	 */
	public static Integer getInt(String key) {
		Integer result = null;
	
		String value = get(key);
		if(value != null) {
			result = Integer.parseInt(value);
			cache.put(key, value);
		}
			
		

		return result;
	}

	/**
	 * Same as getInt(String) but parses a long; a non-numeric value throws NumberFormatException
	 * to the caller.
	 */
	public static Long getLong(String key) {
		Long result = null;
	
		String value = get(key);
		if(value != null) {
			result = Long.parseLong(value);
			cache.put(key, value);
		}
			
		

		return result;
	}

	/**
	 * Only updates an existing row: it returns false for an unknown key or when any step throws,
	 * leaving the cache unchanged. The cache receives the stored form, so password keys are cached
	 * as ciphertext.
	 */
	public static boolean set(String key, String value) {
		boolean result = false;

		try {

			Dao<SettingModel, String> dao = DBManager.getDao(SettingModel.class);

			SettingModel model = dao.queryForId(key);

			if (model != null) {

				if (model.key.toLowerCase().endsWith("password")) {
					model.value = encrypt(value, secretKey);
				} else {
					model.value = value;
				}

				model.beforeUpdate();

				DBManager.getDao(SettingModel.class).update(model);
				
				// update cache
				cache.put(key, model.value);
				cacheModifiedTime.put(key, model.modified);
				
				result = true;
			}
		} catch (Exception e) {
			logger.error("ERROR: Unable to set " + key, e);
		}

		return result;
	}

	/**
	 * Wraps the string's default-charset bytes as an AES key. An empty or null string makes
	 * construction throw, which is logged and yields null.
	 */
	public static SecretKey createSecretKey(String password) {
		SecretKey skeySpec = null;

		try {
			skeySpec = new SecretKeySpec(password.getBytes(), "AES");
		} catch (Exception e) {
			logger.error("createSecretKey error", e);
		}

		return skeySpec;
	}

	/**
	 * Encrypts text using the internal secret key
	 * 
	 * @param text
	 * @return String Base64 encoded
	 * @throws UnsupportedEncodingException
	 * @throws GeneralSecurityException
	 */
	public static String encrypt(String text) throws UnsupportedEncodingException, GeneralSecurityException {
		return encrypt(text, secretKey);
	}

	public static String encrypt(String property, SecretKey key) throws GeneralSecurityException, UnsupportedEncodingException {
		// ECB with PKCS5 padding uses no IV and pads to a whole 16-byte block: a 5-byte text gives
		// 16 ciphertext bytes, which Base64 turns into 24 characters.
		Cipher pbeCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
		pbeCipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] cryptoText = pbeCipher.doFinal(property.getBytes());
		return Base64.encodeBase64String(cryptoText);
	}

	/**
	 * Decrypts cipher text
	 * 
	 * @param string
	 * @return plain text
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static String decrypt(String string, SecretKey key) throws GeneralSecurityException, IOException {
		Cipher pbeCipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
		pbeCipher.init(Cipher.DECRYPT_MODE, key);
		// Reverses encrypt: Base64-decode, then decrypt, then build the string with the default
		// charset. A wrong key or altered text typically fails the padding check and throws.
		byte[] encrypted = Base64.decodeBase64(string);
		
		byte[] decrypted = pbeCipher.doFinal(encrypted);
		return new String(decrypted);

	}
	public static String decrypt(String encrypted) throws GeneralSecurityException, IOException {
		return decrypt(encrypted, secretKey);
	}

	/**
	 * Encrypts for password keys so the field always holds the stored form; key must already be
	 * set or toLowerCase throws.
	 */
	public void setValue(String value) throws UnsupportedEncodingException, GeneralSecurityException {
		if (key.toLowerCase().endsWith("password")) {
			this.value = encrypt(value, secretKey);
		} else {
			this.value = value;
		}
	}
	/**
	 * Replaces both cached entries without touching the database; value must be in stored form,
	 * since get decrypts password keys on read.
	 */
	public static void updateCache(String key, String value, Long modified) {
		cache.put(key, value);
		cacheModifiedTime.put(key, modified);
	}
	public static void initCache() {
		// Only the value map is cleared; modification times are overwritten per row below.
		cache.clear();
		int count = 0;
		int all = 0;
		try {
			Dao<SettingModel, String> dao = DBManager.getDao(SettingModel.class);

			List<SettingModel> models = dao.queryForAll();

			all = models.size();
			for (SettingModel model : models) {
				if(model.value != null) {
					cache.put(model.key, model.value);
					// Times of null or 0 are skipped, so getModified returns null for rows never
					// stamped.
					if(model.modified != null && model.modified > 0)
						cacheModifiedTime.put(model.key, model.modified);
					count++;
				}
			}

		} catch (Exception e) {
			logger.error("Init cache error", e);
		}
		
		logger.debug("Settings cache init completed. Loaded " + count + "/" + all + " values");
		
		// Defaults come from resources/default.conf on the system class loader. If it is absent,
		// input is null and the read throws; the catch logs it and leaves only the database values
		// loaded.
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		InputStream input = classLoader.getResourceAsStream("resources/default.conf");
		// copy the bundled defaults to a temporary file and import them
		try {
			File file = File.createTempFile(new Date().getTime() + "_lps", ".tmp");
			OutputStream out = new FileOutputStream(file);
			int read;
			byte[] bytes = new byte[1024];
			while ((read = input.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}
			out.flush();
			out.close();
			input.close();
			// Must run after the cache load above, because importNewSettings inserts only keys
			// missing from the cache.
			importNewSettings(file, false);
			file.delete();
		} catch (Exception e) {
			logger.error("load from jar error", e);
		}
	}

	public void beforeCreate() {
		// Epoch seconds, not milliseconds, unlike the timestamps in TransactionModel.
		this.modified = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
	}

	public void beforeUpdate() {
		this.modified = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
	}
	/**
	 * Reads one JSON object per line: a table header, a columns list, then values rows matching
	 * that column order. Only rows under a table named "settings" (any case) whose key is not
	 * cached are inserted; existing settings are never changed.
	 */
	public static void importNewSettings(File file, boolean deleteOld) {

		String line = "";
		String tableName = "";
		JSONArray jColumns = new JSONArray();
		int keyColIndex = -1;
		boolean gotTable = false;
		try (BufferedReader br = new BufferedReader(new FileReader(file));) {

			Dao<SettingModel, String> dao = DBManager.getDao(SettingModel.class);

			/*
			{"table":"settings"}
			{"columns":["key","caption","value","required","modified","description"]}
			{"values":["LSASS.TIMEZONE","Server's time zone","Europe/Kiev","true","0","Server's time zone. All reports will be ged acording to this time zone"]}
			*/
			while ((line = br.readLine()) != null) {
				if(line.isEmpty()) continue;
				JSONObject json = new JSONObject(line);
				if(json.has("table")) {
					tableName = json.getString("table");
					// The table name is placed directly into the SQL text, so anything but letters
					// and digits aborts the whole import.
					if(!tableName.matches("[a-zA-Z0-9]+")) {
						logger.error(tableName + " not matched regexp [a-zA-Z0-9]+");
						return;
					}
					// A second table header after the settings table ends the loop; later tables
					// are not read.
					if(gotTable)
						break;
					if(tableName.toLowerCase().equals("settings"))
						gotTable = true;
				}
				if(json.has("columns")) {
					jColumns = json.getJSONArray("columns");
					if(gotTable) {
						for(int i = 0; i < jColumns.length(); i++) {
							// The key column is found case-insensitively and only for the settings
							// table.
							if(jColumns.getString(i).toLowerCase().equals("key")) {
								keyColIndex = i;
								break;
							}
						}
					}
				}
				if(json.has("values")) {
					JSONArray jValues = json.getJSONArray("values");
					
					// If no settings columns line came first, keyColIndex is still -1 and
					// getString throws; the outer catch logs it and the import stops.
					String key = jValues.getString(keyColIndex);
					
					// Imported rows are not added to the cache, so a key repeated later in the
					// file is inserted again and fails on the primary key.
					if(!cache.containsKey(key)) {
						logger.debug("New settings: " + key);

						String[] vals =  new String[jValues.length()];
						// For the sample above this builds INSERT INTO settings
						// (`key`,`caption`,`value`,`required`,`modified`,`description`) values
						// (?,?,?,?,?,?) with the six values bound in order.
						String SQL = "INSERT INTO " + tableName + " (";
						for(int i = 0; i < jColumns.length(); i++) {
							SQL = SQL + "`" + jColumns.getString(i) + "`";
							if(i < jColumns.length() - 1)
								SQL = SQL + ",";
						}
						SQL = SQL + ")";
						SQL = SQL + " values (";
						for(int i = 0; i < jValues.length(); i++) {
							SQL = SQL + "?";
							if(i < jValues.length() - 1)
								SQL = SQL + ",";
							// Every value, numbers and booleans included, is bound as its string
							// form, e.g. JSON true becomes "true".
							vals[i] = jValues.get(i).toString();
						}
						SQL = SQL + ")";
						
						try {
							// A failed insert is logged and the loop goes on with the next line.
							dao.executeRaw(SQL, vals);
						} catch (SQLException e) {
							logger.error("Unable to insert values " + SQL + " " + jValues.toString(), e);
						}
					}
				}
			}

		} catch (Exception e) {
			logger.error("importNewSettings error " + file + ". Last line: " + line, e);
		}
	}
}
