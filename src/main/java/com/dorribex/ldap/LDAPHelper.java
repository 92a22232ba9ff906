package com.dorribex.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

import org.apache.log4j.Logger;

/**
 * Builds JNDI LDAP contexts bound as one account. hosts may list several "host[:port]" separated
 * by ";"; JNDI tries them in order until one answers.
 */
public class LDAPHelper {
	static Logger logger = Logger.getLogger(LDAPHelper.class.getName());
	static int connectTimeout = 2000;
	static int readTimeout = 10000;
	private final Hashtable<String, Object> env = new Hashtable<String, Object>();

	public LDAPHelper(String bindDN, String password, String hosts, boolean useSSL, boolean verifySSL) {
		String urls = "";
		for (String host : (hosts == null ? "" : hosts).split(";"))
			if (!host.trim().isEmpty())
				urls += (useSSL ? "ldaps://" : "ldap://") + host.trim() + " ";
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, urls.trim());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, String.valueOf(bindDN));
		env.put(Context.SECURITY_CREDENTIALS, String.valueOf(password));
		env.put(Context.REFERRAL, "ignore");
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeout));
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(readTimeout));
		if (useSSL)
			env.put("java.naming.ldap.factory.socket", (verifySSL ? MySSLSocketFactory.class : MySSLSocketFactory.TrustAll.class).getName());
	}

	/**
	 * Connects and binds; a failed bind throws (AuthenticationException for wrong credentials).
	 */
	public InitialLdapContext connect() throws NamingException {
		return new InitialLdapContext(env, null);
	}

	/**
	 * Returns null when no host can be reached or the bind fails.
	 */
	public InitialLdapContext getContext() {
		try {
			return connect();
		} catch (NamingException e) {
			logger.error("Unable to connect to " + env.get(Context.PROVIDER_URL) + " as " + env.get(Context.SECURITY_PRINCIPAL) + ": " + e);
			return null;
		}
	}

	public static void setConnectTimeout(int ms) {
		connectTimeout = ms;
	}

	public static void setReadTimeout(int ms) {
		readTimeout = ms;
	}
}
