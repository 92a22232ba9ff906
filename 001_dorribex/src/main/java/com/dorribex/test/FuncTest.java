package com.dorribex.test;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

public class FuncTest {
	static String secret = "";
	public static void main(String[] args) throws InstantiationException, 
			IllegalAccessException, IllegalArgumentException, 
			InvocationTargetException, NoSuchMethodException, 
			SecurityException, ClassNotFoundException, SQLException, IOException {
		// Always throws, so no test logic ever runs.
		throw new Error("Unresolved compilation problems: \n\tType mismatch: cannot convert from GoogleAuthenticatorKey to String\n\tThe method auth(String, String, String) in the type TOTPProvider is not applicable for the arguments (String, String)\n");
	}
	
	/**
	 * Ignores login and returns the one shared static secret.
	 */
	private static String getSecret(String login) {
		return secret;
	}
}
