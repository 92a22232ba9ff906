/*
 * Signs and checks license files whose body is a JSON object of parameters, and tracks whether the
 * loaded license can still be used. Signing (the -sign command) and checking both reduce the
 * parameters to one canonical string with normalizeParams and apply SHA256WithRSA, so a signature
 * verifies only while that reduction stays the same on both sides. A manager needs init before
 * loadLicense, which verifies with the key set there and then copies the licensed PC count and
 * expiry into fields. isLicenseValid later rechecks expiry and PC usage against the count given
 * through setActualManagedPCcount.
 */
package com.dorribex.laps.core;

import com.dorribex.tls.TlsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManager {

	static Logger logger = Logger.getLogger(LicenseManager.class.getName());
	
	/**
	 * Filled by main only when arguments are given; null after a parse failure, which makes main
	 * return.
	 */
	static CommandLine commandLine;
	/**
	 * Holds the last license body whose signature passed; replaced only by loadLicense, so it
	 * stays an empty object until then.
	 */
	JSONObject    license = new JSONObject(); 
	private String pubKeyString = "";
	private PublicKey pubKey;
	private static String algorithm = "SHA256WithRSA";
	/**
	 * Both counts stay -1 until loadLicense reads "elements" and setActualManagedPCcount is
	 * called.
	 */
	private int licensedPCcount = -1;
	private int actualManagedPCCount = -1;
	/**
	 * Starts at construction time and is replaced by the parsed "expires" value on a good load.
	 */
	private LocalDateTime expires = LocalDateTime.now();
	/**
	 * Set true only by loadLicense after a good signature and an unexpired date; isLicenseValid
	 * can only clear it.
	 */
	private boolean isValid = false;
	private String licenseFile = "";
	/**
	 * Collects the reasons found by isLicenseValid, joined with CRLF; emptied only when the
	 * license is still valid.
	 */
	private String errorMessage = "";
	
	
	public JSONObject getLicenseInfo() {
		return license;
	}

	/**
	 * Uses the built-in Base64 RSA public key; must run before loadLicense, otherwise
	 * validateSignature has no key and reports failure.
	 */
	public void init() throws NoSuchAlgorithmException, InvalidKeySpecException {

		this.pubKeyString = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqvf63fWNUe5kUEmLuF5ST9X5IG23RuffwDYn1I2MyOQWkxFD48/eeM8tY/+mkKQeFlnziTcDDhSU7CGjPLnEn92fclO9EyQW/hGObE8kR5DMTdWLITqaQ1BONIQf6nE5l1R+AhbKxIZ2dM0P+M/YHSAa3pt+beZxuaoPTya9h14gkWwTthD+wnM+SY22cajz5Ddt+f22zrG4ghhD/wz8DHNSjNZY0CHJBZrA8F++ELWDnePRK48vP8Hxbj9+7rVQWuo/5Y8XtESk8FjDvVSPNM8H0hyg6DNmtSZr3l+HWThYQpTmcLEDpWy778GgjX6RR7CRlgUNKrDS/OLTsZGZxwIDAQAB";
		this.pubKey = TlsHelper.publicKeyFromBase64String(pubKeyString, "RSA");

	}
	
	/**
	 * Same as init() but with caller-supplied Base64 key text, as the check command reads it from
	 * a file.
	 */
	public void init(String pubKeyString) throws NoSuchAlgorithmException, InvalidKeySpecException {

		this.pubKeyString = pubKeyString;
		this.pubKey = TlsHelper.publicKeyFromBase64String(pubKeyString, "RSA");

	}
	
	

	public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IOException, InvalidKeySpecException, JSONException, SignatureException {
		
		LicenseManager manager = new LicenseManager();
		
		// With no arguments nothing happens.
		if (args.length > 0) {
			commandLine = initCommandLine(args);
			if (commandLine == null) {
				return;
			}
			String[] params = null;
			// The sign command needs two values: the JSON file to sign, then a file holding the
			// RSA private key as Base64 text.
			if (commandLine.hasOption("sign")) { //sign license file
				params = commandLine.getOptionValues("sign");
				String toSignFile = params[0];
				String privKeyFile = params[1];
				File file = new File(privKeyFile);
				FileInputStream fis = new FileInputStream(file);
				// Each file is read into a buffer sized to its length and turned into text.
				byte[] data = new byte[(int) file.length()];
				fis.read(data);
				fis.close();
				String privKeyString = new String(data);
				PrivateKey privKey = TlsHelper.privateKeyFromBase64String(privKeyString, "RSA");
				file = new File(toSignFile);
				fis = new FileInputStream(file);
				byte[] data2 = new byte[(int) file.length()];
				fis.read(data2);
				fis.close();
				String toSign = new String(data2);
				// The content must be one JSON object; its top-level keys become the signed
				// parameters, and it needs an "org" string for the output name.
				JSONObject json = new JSONObject(toSign);
				// Any "evaluation.txt" in the input path is dropped and the org value, spaces
				// removed, plus ".lic" is appended: "/in/evaluation.txt" with org "Big Co" gives
				// "/in/BigCo.lic".
				String fOut = toSignFile.replace("evaluation.txt", "")+ json.getString("org").replace(" ", "")+ ".lic";
				signAndSaveLicense(json, privKey, fOut);
				System.out.println("Signed license saved to " + fOut);

			} else if (commandLine.hasOption("check")) { //verify
				// The values are the license file, then a file with the Base64 public key; only
				// the signature result from loadLicense is printed.
				params = commandLine.getOptionValues("check");
				byte[] encoded = Files.readAllBytes(Paths.get(params[1]));
				String pubKeyString = new String(encoded);
				manager.init(pubKeyString);
				String licFile =   params[0];
				boolean result = manager.loadLicense(licFile);	
				System.out.println("license validation " + result);
			}

		}

	}

	/**
	 * Writes {"license": ..., "signature": ...} on one line; the signature covers the
	 * normalizeParams string, not the JSON text, so key order or spacing in the file does not
	 * affect it.
	 */
	private static void signAndSaveLicense(JSONObject licenseData, PrivateKey privateKey, String fileOut) throws JSONException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, FileNotFoundException {

		String norm = normalizeParams(licenseData);

		Signature sig = Signature.getInstance(algorithm);
		sig.initSign(privateKey);
		// getBytes uses the platform default charset, as validateSignature does, so non-ASCII
		// values verify only where both sides share that charset.
		sig.update(norm.getBytes());
		byte[] signBytes = sig.sign();
		// Base64 text is the form loadLicense expects in "signature".
		byte[] base64Signature = Base64.encodeBase64(signBytes); // SHA256WITHRSASIG
		String signature = new String(base64Signature);

		JSONObject json = new JSONObject();

		json.put("license", licenseData);
		json.put("signature", signature);

		try (PrintWriter out = new PrintWriter(fileOut)) {
			out.println(json.toString());
		}

	}

	/**
	 * Rechecks expiry and PC usage on each call; it never sets isValid to true, so once a check
	 * fails the manager stays invalid until a later loadLicense succeeds.
	 */
	public boolean isLicenseValid() {
		
		LocalDateTime now = LocalDateTime.now();

		if (now.isAfter(this.expires)) {
			logger.error("License expires! current time: " + now.toString() + " license valid till: " + this.expires.toString());
			this.isValid = false;
			this.errorMessage = "License expires! current time: " + now.toString() + " license valid till: " + this.expires.toString();
		}
		
		double overusage = 1.5;
		// Allows 1.5% over the licensed count: with 200 licensed the limit is 203, so 203 managed
		// PCs pass and 204 fail.
		if ((licensedPCcount*( (100+overusage)/100)) < actualManagedPCCount) {
			logger.error("License overusage detected: Licensed PC " + licensedPCcount + " managedPC " + actualManagedPCCount);
			if (!this.errorMessage.isEmpty())
				this.errorMessage += "\r\n";
			this.errorMessage += "Managed PC count > licensed" + " (" + actualManagedPCCount + ">" + licensedPCcount + ")";
			this.isValid = false;
		}
		
		// A valid result drops any message left over from earlier failed checks.
		if (this.isValid) {
			this.errorMessage = "";
		}
		
		return this.isValid;
	}

	public void setLicenseFile(String fileName) {
		this.licenseFile = fileName;
	}

	/**
	 * Loads the file named through setLicenseFile.
	 */
	public boolean loadLicense() {
		return loadLicense(this.licenseFile);
	}

	/*
	 *  License file format:
	 *  { "license": {
	        "org": organisation name,
	        "expires": date time when license expires: "yyyy-MM-dd HH:mm:ss",
	        "elements": number of licensed PC accounts,
	    },
	    "signature": base64 signature of the normalized license params
	   * **/
	      

	public boolean loadLicense(String fileName) {

		// The returned value is the signature result alone: a correctly signed but expired license
		// still returns true while isValid is left as it was.
		boolean result = false;
		try {
			
			byte[] encoded = Files.readAllBytes(Paths.get(fileName));
            String decoded = new String(encoded);		
            JSONObject json = new JSONObject(decoded);
            
            // A missing "license" or "signature" throws, is caught below and leaves the result
            // false.
            JSONObject licParams = json.getJSONObject("license");
            String signature = json.getString("signature");
            
            String norm = normalizeParams(licParams);
            
			result = validateSignature(norm, signature);

			if (result) {
				logger.info("License signature is ok. License details: " + licParams.toString());
				this.license = licParams;
				// Count and expiry are copied only after the signature passes, so a file failing
				// the check never changes them.
				licensedPCcount = licParams.getInt("elements");
				String exp = licParams.getString("expires");
				String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
				// "expires" must match this pattern exactly; otherwise parse throws into the catch
				// below.
				DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT, Locale.ENGLISH);
				this.expires = LocalDateTime.parse(exp, dateFormatter);
				
				LocalDateTime now = LocalDateTime.now();
								
				if (now.isBefore(this.expires))
					this.isValid = true;
				else 				
					logger.error("License expires! Now: " + now + " license is valid till " + this.expires);
					
			} else {
				this.isValid = false;
				logger.error("License not valid: wro" );
			}
		} catch (Exception e) {
			// Any read, JSON or date error is only logged here.
			logger.error("Load license error " + fileName);
		}
		return result;
	}

	/**
	 * Verifies the Base64 signature over the canonical string with the key from init; a missing
	 * key, undecodable signature or wrong signature all end as false.
	 */
	private boolean validateSignature(String params, String signature) {

		boolean result = false;
		try {
			Signature sig = Signature.getInstance(algorithm);
			sig.initVerify(this.pubKey);
			sig.update(params.getBytes());
			
			byte[] signDecoded = Base64.decodeBase64(signature);
			result = sig.verify(signDecoded);
		} catch (Exception e) {
			logger.error("License validation error!", e);
		}

		return result;
	}
	
	/**
	 * Builds the canonical string from the top-level keys sorted in natural, case-sensitive String
	 * order, each written as key=value; with values read by getString: {"b":"2","a":"1"} gives
	 * "a=1;b=2;".
	 */
	private static String normalizeParams(JSONObject jObject) throws JSONException {
		
			String result = null;
			
			List<String> keysList = new ArrayList<>();

			Iterator<?> keys = jObject.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				keysList.add(key);

			}

			keysList.sort(null);
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < keysList.size(); i++) {
				String key = keysList.get(i);
				sb.append(key).append("=").append(jObject.getString(key)).append(";");
			}
			result = sb.toString();
			return result;
	}

	/**
	 * Declares -help, plus -sign and -check with two values each; returns null only when parsing
	 * fails, after printing the reason and usage.
	 */
	private static CommandLine initCommandLine(String[] args) {
		CommandLine line = null;
		Options options = new Options();
		options.addOption("help", "print help");

		options.addOption(Option.builder("sign").hasArgs().numberOfArgs(2).desc("sign license").argName("filein> <privatekey>").build());
		
		options.addOption(Option.builder("check").hasArgs().numberOfArgs(2).desc("check license").argName("licensefile> <publicKey>").build());
		

		try {
			String[] params = null;
			CommandLineParser parser = new DefaultParser();
			line = parser.parse(options, args);
			// Help prints usage but still returns the parsed line; main then finds neither command
			// and ends.
			if (line.hasOption("help")) {
				// automatically generate the help statement
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("LicenseManager", options);
			}

		} catch (ParseException exp) {
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
			// automatically generate the help statement
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("LicenseManager", options);
		}

		return line;

	}

	/**
	 * Stays -1 until loadLicense reads a correctly signed file.
	 */
	public int getLicensedPCCount() {
		return licensedPCcount;		
	}

	/**
	 * Must be called before isLicenseValid for the usage check to compare against the real count.
	 */
	public void setActualManagedPCcount(int pcCount) {
		this.actualManagedPCCount = pcCount;		
	}

	public String getLicenseError() {
		return errorMessage;
	}
	
	

}
