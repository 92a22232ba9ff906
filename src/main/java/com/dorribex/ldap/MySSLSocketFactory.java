/*
 * Supplies SSL sockets to JNDI LDAPS connections. JNDI calls the static getDefault of the class
 * named in its environment, and each call wraps the socket factory of the context given to init,
 * or the JVM default when init has not been called. Every createSocket and cipher-suite method
 * passes straight to the wrapped factory. A connection opened before init uses the factory that
 * existed at that time.
 */
package com.dorribex.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * JNDI socket factory (java.naming.ldap.factory.socket) for LDAPS. It uses the SSL context handed
 * over by init, which trusts the certificates of the application keystore. TrustAll is used when
 * ldap_server:verifySSL is false: no certificate or host name check.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
	/**
	 * Null until init is called, and read on every getDefault call.
	 */
	static SSLContext sslContext;
	private final SSLSocketFactory factory;

	/**
	 * Package-private: instances come only from the getDefault methods, each wrapping the factory
	 * it delegates to.
	 */
	MySSLSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	public static void init(SSLContext ctx) {
		sslContext = ctx;
	}

	/**
	 * JNDI finds this method by its name on the configured class, so it must stay public, static
	 * and called getDefault; each call builds a new wrapper.
	 */
	public static SocketFactory getDefault() {
		return new MySSLSocketFactory(sslContext != null ? sslContext.getSocketFactory() : (SSLSocketFactory) SSLSocketFactory.getDefault());
	}

	/**
	 * Its own static getDefault hides the outer one, so naming this class in the environment gives
	 * JNDI this variant.
	 */
	public static class TrustAll extends MySSLSocketFactory {
		TrustAll(SSLSocketFactory factory) {
			super(factory);
		}

		/**
		 * A new TLS context is built on every call, with this trust manager and default key
		 * material and randomness (the null arguments).
		 */
		public static SocketFactory getDefault() {
			// An extended trust manager, so that the JDK adds no host name check of its own.
			TrustManager tm = new X509ExtendedTrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
				public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] { tm }, null);
				return new TrustAll(ctx.getSocketFactory());
			} catch (Exception e) {
				// Rethrown unchecked, because getDefault declares no checked exception.
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	/**
	 * The layered form, which wraps the already connected socket s.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
