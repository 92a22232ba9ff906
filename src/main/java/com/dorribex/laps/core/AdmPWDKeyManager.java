/*
 * Holds RSA private keys as ready-to-use OAEP decryption ciphers, indexed by the numeric "id" in
 * each config, and decrypts Base64 password blobs with them. Configs pass through beforeCreate or
 * beforeUpdate, which check that the key builds a cipher and store it encrypted via SettingModel.
 * add reverses that encryption and builds the cipher. The maps are static, so every instance
 * shares them, and a record-id map lets del find the cipher.
 */
package com.dorribex.laps.core;

import com.dorribex.laps.db.SettingModel;
import com.dorribex.tls.TlsHelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmPWDKeyManager implements ILibrary {

	/**
	 * Cipher per numeric key id from the config; idToCipher maps a record id to that key id.
	 */
	static ConcurrentHashMap<Integer, Cipher> ciphers = new ConcurrentHashMap<Integer, Cipher>();
	static HashMap <String, Integer> idToCipher = new HashMap <String, Integer> ();
	
	static AdmPWDKeyManager instance = new AdmPWDKeyManager();
	static Logger logger = Logger.getLogger(AdmPWDKeyManager.class.getName());
	
	public static AdmPWDKeyManager getInstance() {
		return instance;
	}

	@Override
	public void add(String id, String name, JSONObject config) {
		logger.info("Attempt to import key " + name);
		try {
			// Any failure here, such as a missing field or bad key, is logged and leaves both maps
			// untouched; nothing is thrown to the caller.
			Integer keyId = config.getInt("id");
			String key = config.getString("password");
			key = SettingModel.decrypt(key);
			
			Cipher cipher = initCipher(key);
			
			ciphers.put(keyId, cipher);
			idToCipher.put(id, keyId);
			
		} catch (Exception e) {
			logger.error("Unable to add lapse key " + name, e);
		}
	}

	public Cipher initCipher (String keyBase64) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException{
		PrivateKey privKey = TlsHelper.privateKeyFromBase64String(keyBase64, "RSA");
		
		// Both the OAEP digest and the MGF1 digest are SHA-256, so ciphertext must be produced
		// with the same pair.
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
		
		cipher.init(Cipher.DECRYPT_MODE, privKey, oaepParams);
		
		return cipher;
	}
	
	@Override
	public void update(String id, String name, JSONObject config) {
		//Just add to overwrite
		add(id, name, config);
		
	}

	@Override
	public void del(String id) {
		try {
			Integer keyId = idToCipher.get(id);
			// For an unknown id keyId is null, and ConcurrentHashMap.remove(null) throws
			// NullPointerException, which the catch logs.
			idToCipher.remove(id);
			ciphers.remove(keyId);
			
		} catch (Exception e) {
			logger.error("Unable to delete " + id);
		}
	}

	@Override
	public int importFromFile(String filePath) {
		return 0;
	}

	@Override
	public String beforeCreate(String config)
			throws UnsupportedEncodingException, GeneralSecurityException,
			JSONException {
		JSONObject json = new JSONObject(config);
		String key = json.getString("password");
		//test the key
		initCipher(key);
		//encrypt the key and resave it
		key = SettingModel.encrypt(key);
		json.put("password", key);
		return json.toString();
	}

	@Override
	public String beforeUpdate(String config)
			throws UnsupportedEncodingException, GeneralSecurityException,
			JSONException {
		return beforeCreate(config);
	}
	
	/**
	 * Synchronized because one Cipher object holds state and is shared by every call for that key.
	 */
	public synchronized String decrypt(Integer keyId, String encryptedPassword) {
		// On a missing key or a decryption failure the input is returned unchanged and the problem
		// is only logged.
		String result = encryptedPassword;
		try {
			if (ciphers.containsKey(keyId)) {
				Cipher cipher = ciphers.get(keyId);
				byte[] pt = cipher.doFinal(Base64.decodeBase64(encryptedPassword));
				// The plaintext bytes are read as UTF-16LE, so the encrypting side must use that
				// encoding.
				result = new String(pt, StandardCharsets.UTF_16LE);
			} else {
				logger.error("Unable to decrypt password, key " + keyId + " does not exist");
			}
			
		} catch (Exception e) {
			logger.error("Unable to decrypt password, key " + keyId, e);
		}
		return result;
	}

}
