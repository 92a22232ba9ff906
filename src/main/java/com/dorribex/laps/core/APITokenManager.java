/*
 * Keeps an in-memory registry of API tokens, stored only as salted SHA-256 hashes, and answers
 * whether a presented token is valid for a caller IP and which OU and record id it maps to.
 * Records first pass through beforeCreate or beforeUpdate, which replace a plaintext "apitoken"
 * field with its "tokenHash". They then reach add, update and del, which keep two maps in step:
 * hash to config, and record id to hash. Lookups hash the presented token with the same salt and
 * probe the first map.
 */
package com.dorribex.laps.core;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class APITokenManager implements ILibrary {

	/**
	 * Prepended to every token before hashing; changing it makes every stored tokenHash
	 * unmatchable.
	 */
	private String salt = "SALT_PLACEHOLDER";
	
	static Logger logger = Logger.getLogger(APITokenManager.class.getName());
	
	/**
	 * Keyed by token hash so checkToken and getAllowedOU find a config with one lookup.
	 */
	HashMap <String, JSONObject> tokensHash = new HashMap<String, JSONObject>();
	/**
	 * Record id to token hash, letting update and del find the entry to drop from tokensHash.
	 */
	HashMap <String, String> tokensID = new HashMap<String, String>();
	
	static APITokenManager instance = new APITokenManager();
	
	public static APITokenManager getInstance (){
		return instance;
	}

	@Override
	public void add(String id, String name, JSONObject config) {
		try {
			// getString throws when "tokenHash" is absent; the catch then logs and neither map
			// changes.
			String tokenHash = config.getString("tokenHash").trim();
			tokensHash.put(tokenHash, config);
			tokensID.put(id, tokenHash);
			logger.info("Api token added " + name);
		} catch (Exception e) {
			logger.error("Add token " + name + " error ", e);
		}
	}

	@Override
	public void update(String id, String name, JSONObject config) {
		// Read before the new hash is stored so the entry under the old hash can be dropped; for
		// an unknown id this is null, remove(null) does nothing, and update acts like add.
		String tokenHash = tokensID.get(id);
		try {
			String newTokenHash = config.getString("tokenHash").trim();
			
			tokensHash.remove(tokenHash);
			tokensHash.put(newTokenHash, config);
			tokensID.put(id, newTokenHash);
			logger.info("API token updated for " + name);
		} catch (Exception e) {
			logger.error("Update token " + name + " error ", e);
		}
		
		
	}

	@Override
	public void del(String id) {
		String tokenHash = tokensID.get(id);
		// Unknown ids are ignored without logging.
		if (tokenHash != null) {
			tokensID.remove(id);
			tokensHash.remove(tokenHash);
			logger.info("API token removed: " + id);
		}
	}

	@Override
	public int importFromFile(String filePath) {
		return 0;
	} 
	
	public boolean checkToken (String token, String IP) {
		boolean result = false;
		try {
			String tokenHash = hashToken(token, salt);
			
			//check if token exist
			JSONObject config = tokensHash.get(tokenHash);
			
			if (config != null && token != null) {
				//token exists
				String allowedIP = config.optString("ip","").trim();
				// An empty or missing "ip" accepts any caller; otherwise the address must match
				// the string exactly, so no ranges or masks apply.
				if (!allowedIP.isEmpty()) {
					if (IP.equals(allowedIP)){
						//ip correct
						result = true;
					} else {
						result = false;
					}
				} else {
					result = true;
				}
			}
			
			
		} catch (Exception e) {
			// Any exception, such as a null IP when a restriction is set, leaves the result false.
			logger.error("checkTocken error from " + IP, e);
		}
	 return result;
	}
	
	public String getAllowedOU(String token) {
		String result = null;
		
		try {
			String tokenHash = hashToken(token, salt);
		
			//check if token exist
			JSONObject config = tokensHash.get(tokenHash);
			if (config != null){
				// optString gives "" when "ou" is missing, so null means an unknown token and ""
				// means a known token with no OU.
				result = config.optString("ou");
			}
		} catch (Exception e) {
			logger.error("getAllowedOU error", e);
		} 
		
		return result;
	}
	
	public String getTokenID (String token){
		String result = null;
		
		try {
			String tokenHash = hashToken(token, salt);
			
			//check if token exists
			for (String k : tokensID.keySet()){
				String v = tokensID.get(k);
				if (v.equals(tokenHash)) {
					//return id
					result = k;
					break;
				}
			}
		} catch (Exception e) {
			logger.error("getTokenID error", e);
		}
		
		return result;
	}
	
	@Override
	public String beforeCreate(String config) {
		String result = config;
		try {
			JSONObject json = new JSONObject(config);
			String token = json.optString("apitoken", "");
			
			// Without a non-empty "apitoken" the config passes through unchanged and keeps
			// whatever tokenHash it already has; with one, the plaintext is removed so only the
			// hash is persisted.
			if (!token.isEmpty()){
				String hash = hashToken(token, salt);
				
				json.put("tokenHash", hash);
				json.remove("apitoken");
				result = json.toString();
			}
		} catch (Exception e) {
			logger.error("API Token beforeCreate error", e);
			
		}
		
		return result;
	}

	@Override
	public String beforeUpdate(String config) {
		String result = config;
		try {
			JSONObject json = new JSONObject(config);
			String token = json.optString("apitoken", "");
			// Same rule as beforeCreate: an update that omits "apitoken" leaves the stored hash as
			// sent.
			if (!token.isEmpty()){
				String hash = hashToken(token, salt);
			
				json.put("tokenHash", hash);
				json.remove("apitoken");
				result = json.toString();
			} 
		} catch (Exception e) {
			logger.error("API Token beforeUpdate error", e);
		}
		return result;
	}
	
    /**
     * Hex-encodes SHA-256 of salt followed by token as UTF-8; "%064x" left-pads with zeros, so a
     * digest starting with bytes 00 3f still gives 64 characters beginning "003f".
     */
    public static String hashToken (String token, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String result = "";

        // Hash salted token
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update((salt + token).getBytes("UTF-8"));
        byte[] digest = md.digest();

        // Convert byte array of hashed token to string
        result = String.format("%064x", new BigInteger(1, digest));

        return result;
    }

}
