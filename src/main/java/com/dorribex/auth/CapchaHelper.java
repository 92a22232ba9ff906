/*
 * Creates random captcha text and renders that text as a Base64-encoded image.
 */
package com.dorribex.auth;

import com.github.cage.Cage;
import com.github.cage.GCage;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

public class CapchaHelper {
	private static SecureRandom random = new SecureRandom();
	private static final Cage cage = new GCage();
	
	/**
	 * Appends len characters, each picked with SecureRandom from alphabet, so len 0 gives "" and
	 * an empty alphabet throws from nextInt(0).
	 */
	public static String generateRandomString(String alphabet, int len){
		String result = "";
		for(int i = 0; i < len; i++){
			int index = random.nextInt(alphabet.length());
			result += alphabet.charAt(index);
		}
		return result;
	}
	
	/**
	 * Cage draws the image bytes, and they are Base64-encoded into a String.
	 */
	public static String generateBase64CapchaImage(String capcha){
		return new String(Base64.encodeBase64(cage.draw(capcha)));
	}
}
