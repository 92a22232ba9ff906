/*
 * Wraps an X509KeyManager and sends each of its six methods straight to the delegate with the same
 * arguments and result. Because it adds no behaviour of its own, it can stand in anywhere the
 * wrapped key manager is used.
 */
package com.dorribex.tls;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class MyKeyManager implements X509KeyManager {
	X509KeyManager delegate = null;
	/**
	 * The delegate must be non-null, since every method calls it; a null is not caught here and
	 * fails only on the first call.
	 */
	public MyKeyManager(X509KeyManager delegate){
	  this.delegate = delegate;
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return delegate.chooseClientAlias(keyType, issuers, socket);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
	  return delegate.chooseServerAlias(keyType, issuers, socket);
	}

	public X509Certificate[] getCertificateChain(String alias) {
	  return delegate.getCertificateChain(alias);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
	  return delegate.getClientAliases(keyType, issuers);
	}

	public PrivateKey getPrivateKey(String alias) {
	  return delegate.getPrivateKey(alias);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
	  return delegate.getServerAliases(keyType, issuers);
	}
}
