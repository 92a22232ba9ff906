package com.dorribex.tls;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Passes every X509KeyManager call unchanged to the wrapped manager. A null delegate makes each
 * call throw NullPointerException, so the constructor argument must be non-null.
 */
class MyKeyManager implements X509KeyManager {
	X509KeyManager delegate = null;
	public MyKeyManager(X509KeyManager delegate){
	  this.delegate = delegate;
	}

	public String chooseClientAlias(String[] arg0, Principal[] arg1, Socket arg2) {
		return delegate.chooseClientAlias(arg0, arg1, arg2);
	}

	public String chooseServerAlias(String arg0, Principal[] arg1, Socket arg2) {
	  return delegate.chooseServerAlias(arg0, arg1, arg2);
	}

	public X509Certificate[] getCertificateChain(String arg0) {
	  return delegate.getCertificateChain(arg0);
	}

	public String[] getClientAliases(String arg0, Principal[] arg1) {
	  return delegate.getClientAliases(arg0, arg1);
	}

	public PrivateKey getPrivateKey(String arg0) {
	  return delegate.getPrivateKey(arg0);
	}

	public String[] getServerAliases(String arg0, Principal[] arg1) {
	  return delegate.getServerAliases(arg0, arg1);
	}
}
