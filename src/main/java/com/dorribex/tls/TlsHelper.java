/*
 * Keeps one JKS keystore and the TLS objects built from it in static fields shared by every
 * method. init loads the keystore file, creating an empty one if it is absent, and derives key and
 * trust manager factories, a TLSv1.2 SSLContext, its socket factory and a Jetty server
 * SslContextFactory from it; reinit rebuilds them from the file later. Methods that add, replace
 * or delete entries change the in-memory store and then write the whole store back to keyStoreFile
 * with JKS_PASSWORD. The client factories build JAX-RS clients either from the shared context or
 * from a context that accepts any chain, with optional proxy and timeouts taken from static
 * fields. init must run first, since most methods read keyStore, keyStoreFile or JKS_PASSWORD.
 */
package com.dorribex.tls;

import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.eclipse.jetty.util.ssl.AliasedX509ExtendedKeyManager;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.json.JSONArray;
import org.json.JSONObject;

import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs10.PKCS10;
import sun.security.pkcs10.PKCS10Attribute;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.DNSName;
import sun.security.x509.Extension;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.KeyUsageExtension;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class TlsHelper {
	static Logger logger  = Logger.getLogger(TlsHelper.class.getName());
	/**
	 * Reassigned by init and by getKeyManagers; reinit builds its own local factory and leaves
	 * this one unchanged.
	 */
	static KeyManagerFactory kmf				= null;
	static SSLSocketFactory	 sslSocketFactory	= null;
	/**
	 * Shared in-memory store; every method that changes it then rewrites keyStoreFile, so the file
	 * follows the last successful write.
	 */
	static KeyStore 		 keyStore			= null;
	static HostnameVerifier  hostnameVerifier	= null;
	static SSLContext		 ctx				= null;
	static SslContextFactory sslContextFactory  = null;
	static TrustManagerFactory tmf				= null;
	static KeyManager[] keyManagers				= null;
	static String keyStoreFile;
	/**
	 * Default alias: init and setSslContextFactoryCertAlias check it before handing it to the
	 * Jetty factory, and getKeyManagers pins key selection to it.
	 */
	static String certAlias						="jetty";
	/**
	 * Serves both as the store password and as the password of every key entry written by this
	 * class.
	 */
	static char[]	JKS_PASSWORD;
	/**
	 * Milliseconds, read only when a client is built: 10*1000 gives a 10 s read timeout and 1*1000
	 * a 1 s connect timeout.
	 */
	static int READ_TIMEOUT				= 10*1000;
	static int CONNECT_TIMEOUT			= 1*1000;
	/**
	 * Empty by default, so the proxy client variants fall back to direct connections until
	 * setProxy supplies a URI.
	 */
	static String PROXY_URI				= "";
	static String PROXY_USERNAME		= "";
	static String PROXY_PASSWORD		= "";
	
	/**
	 * Resolved once at class load from the security property, falling back to SunX509 when the
	 * property is unset.
	 */
	public static final String DEFAULT_KEYMANAGERFACTORY_ALGORITHM =
	        (Security.getProperty("ssl.KeyManagerFactory.algorithm") == null ?
	         "SunX509" : Security.getProperty("ssl.KeyManagerFactory.algorithm"));
	public static final String DEFAULT_TRUSTMANAGERFACTORY_ALGORITHM =
	        (Security.getProperty("ssl.TrustManagerFactory.algorithm") == null ?
	         "SunX509" : Security.getProperty("ssl.TrustManagerFactory.algorithm"));
	/**
	 * Read only by getKeyManagers; init and reinit use KeyManagerFactory.getDefaultAlgorithm()
	 * instead.
	 */
	private static   String _keyManagerFactoryAlgorithm        = DEFAULT_KEYMANAGERFACTORY_ALGORITHM;

	/**
	 * Loads the keystore at jksFilePath and rebuilds all shared TLS objects from it, using one
	 * password for the store and its keys. Exceptions are logged, not thrown, so a failure shows
	 * up only as fields left at their earlier values or null.
	 */
	public static void init(String jksFilePath, String password) {
		keyStoreFile	= jksFilePath;
		JKS_PASSWORD	= password.toCharArray();
		char[]	KEY_PASSWORD	= password.toCharArray();
		
		try {
			// An absent file is first written as an empty store so the load below can open it; if
			// that write fails, the load throws and the error is logged.
			if (Files.notExists(Paths.get(keyStoreFile))) {
				createKeyStore(keyStoreFile, password);
			}
			keyStore	= KeyStore.getInstance("JKS");
			try (InputStream is = new FileInputStream(keyStoreFile)) {
				keyStore.load(is, JKS_PASSWORD);
			}
			kmf  	= KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEY_PASSWORD);
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			ctx	= SSLContext.getInstance("TLSv1.2");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom() );
			sslSocketFactory		= ctx.getSocketFactory();
			// The Jetty factory reads the keystore itself from the path, independently of the
			// store loaded above.
			sslContextFactory = new SslContextFactory.Server();
			sslContextFactory.setKeyStorePath(jksFilePath);
			sslContextFactory.setKeyStorePassword(password);

			// Only a key entry can supply a server certificate, so a trusted-certificate entry
			// under this alias is reported as not found.
			if (keyStore.containsAlias(certAlias) && keyStore.isKeyEntry(certAlias)) {
				sslContextFactory.setCertAlias(certAlias);
				logger.debug("sslContextFactory.setCertAlia "+certAlias);
			}
			else {
				logger.error("Cert alias not found "+certAlias);
			}
			
			hostnameVerifier		= HttpsURLConnection.getDefaultHostnameVerifier();
			logger.debug("KeyStore init completed");
		}
		catch (Exception e){
			logger.error("TLS init error",e);
		}
	}
	/**
	 * Builds key managers from the given store and wraps each X509KeyManager so it always selects
	 * certAlias. Returns null when keyStore is null, and replaces the shared kmf as a side effect.
	 */
	public static KeyManager[] getKeyManagers(KeyStore keyStore,String password) throws Exception {
		KeyManager[] managers = null;
        if(keyStore != null) {
	        		
            kmf=KeyManagerFactory.getInstance(_keyManagerFactoryAlgorithm);
            kmf.init(keyStore, password.toCharArray());
            managers=kmf.getKeyManagers();

            if(certAlias != null){
               for(int idx = 0; idx < managers.length; idx++) {
                  if(managers[ idx ] instanceof X509KeyManager) {
                     managers[ idx ] = new AliasedX509ExtendedKeyManager(
                        (X509ExtendedKeyManager) managers[ idx ], certAlias);
                  }
               }
            }
	        }
		return managers;
	}
	/**
	 * Stores the alias even when it is missing, so later getKeyManagers calls use it, but passes
	 * it to the Jetty factory only when it names a key entry in the loaded store.
	 */
	public static void setSslContextFactoryCertAlias(String alias) {
		try {
			certAlias=alias;
			if (keyStore!=null && keyStore.containsAlias(certAlias) && keyStore.isKeyEntry(certAlias)) {
				if (sslContextFactory!=null) {
					sslContextFactory.setCertAlias(certAlias);
				}
				logger.debug("sslContextFactory.setCertAlia "+certAlias);
			}
			else {
				logger.error("Cert alias not found "+alias);
			}
		}
		catch (Exception e) {
			logger.error("setSslContextFactoryCertAlias "+alias+" error",e);
		}
		
	}
	/**
	 * Reloads keyStoreFile and rebuilds the context, socket factory and trust manager factory,
	 * throwing instead of logging. The new Jetty factory wraps ctx directly and gets no cert
	 * alias, unlike the path-based one from init. Needs init first for keyStoreFile and
	 * JKS_PASSWORD.
	 */
	public static void reinit() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, KeyManagementException, FileNotFoundException, IOException, CertificateException {
		keyStore		= KeyStore.getInstance("JKS");
		try (InputStream is = new FileInputStream(keyStoreFile)) {
			keyStore.load(is, JKS_PASSWORD);
		}
		KeyManagerFactory kmf  	= KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, JKS_PASSWORD);
		tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		ctx		= SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
		sslSocketFactory		= ctx.getSocketFactory();
		sslContextFactory 		= new SslContextFactory();
		sslContextFactory.setSslContext(ctx);
		hostnameVerifier		= HttpsURLConnection.getDefaultHostnameVerifier();
	}
	/**
	 * Loading from null gives an empty JKS store, which is then saved so init can read it back.
	 * Errors are only logged.
	 */
	private static void createKeyStore(String keyPath, String password) {
	    try {
	        KeyStore    ks    = KeyStore.getInstance("JKS");
	        ks.load(null, password.toCharArray());
	        FileOutputStream fos = new FileOutputStream(keyPath);
	        ks.store(fos, password.toCharArray());
	        fos.close();
	        logger.debug("Key store created "+keyPath);
	    } catch (Exception ex) {
	        logger.error("create keystore error",ex);
	    }
	}
	/**
	 * Stores a key entry with the leaf first and its issuer second, the order a KeyStore chain
	 * expects. It replaces any entry already under the alias and then saves the whole store.
	 */
	public static void importSignedCertificate(String alias, X509Certificate issuerCert, X509Certificate cert, PrivateKey privateKey) {
		try {
			X509Certificate[] chain = new X509Certificate[2];
			chain[0] = cert;
			chain[1] = issuerCert;
			keyStore.setKeyEntry(alias, privateKey, JKS_PASSWORD, chain);
			FileOutputStream out = new FileOutputStream(keyStoreFile);
			keyStore.store(out, JKS_PASSWORD);
		    out.close();
			logger.debug("============import signed certificate complited");
		}
	    catch (Exception e) {
			logger.error("importSignedCertificate error",e);
		}
	}
	/**
	 * The certAlias parameter shadows the static field, so the entry is written under the caller's
	 * alias without changing the default.
	 */
	public static void generateSelfSignedCertificate(String certAlias, String CN) {
		try {
			// The result is discarded; the call only makes the method stop early, inside the
			// catch, when the store was never loaded.
			keyStore.aliases();
			logger.debug("Self signed certificate generation for CN "+CN+" started, please wait");
			CertAndKeyGen keyGen=new CertAndKeyGen("RSA","SHA256WithRSA",null);
			keyGen.generate(2048);
			X509Certificate[] chain = new X509Certificate[1];
			// Only the first name is kept as subject: "a.test;b.test" becomes "CN=a.test;b.test"
			// and is then cut to "CN=a.test".
			if (!CN.startsWith("CN=")){
				CN="CN="+CN;
			}
			if (CN.contains(";")) {
				CN=CN.substring(0, CN.indexOf(";"));
			}
			// Validity is given in seconds: 3650*24*60*60 = 315,360,000 s, about ten years.
			chain[0]= keyGen.getSelfCertificate(new X500Name(CN), (long)3650 * 24 * 60 * 60);
			keyStore.setKeyEntry(certAlias, keyGen.getPrivateKey(), JKS_PASSWORD, chain);
			FileOutputStream out = new FileOutputStream(keyStoreFile);
			keyStore.store(out, JKS_PASSWORD);
		    out.close();
		    logger.debug("Self signed certificate complited");
		} 
		
	    catch (Exception e) {
			logger.error("generateSSLcertificate error",e);
		}
	}
	public static KeyPair genereateKeyPair(String algorithm, int keySize) throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		generator.initialize(keySize);
		return generator.generateKeyPair();
	}
	/**
	 * Creates and signs a PKCS#10 request whose subject holds the first name and whose
	 * SubjectAlternativeName lists every semicolon-separated name. If an error occurs after the
	 * PKCS10 object is created, the method returns it unsigned instead of null.
	 */
	public static PKCS10 generateCSR(PublicKey publicKey, PrivateKey privateKey, String sigAlg, String CN) {
		PKCS10 pkcs10 =null;
		try {
			pkcs10 = new PKCS10(publicKey);
			String _CN=CN;
			if (!CN.startsWith("CN=")) {
				_CN="CN="+_CN;
			}
			if (_CN.contains(";")) {
				_CN=_CN.substring(0, _CN.indexOf(";"));
			}
			// Splits the unmodified input: "CN=a.test;b.test" yields DNS names a.test and b.test,
			// while the subject stays CN=a.test.
			String[] dnsNames=(CN.startsWith("CN=") ? CN.substring(3) : CN).split(";");
			GeneralNames gNames = new GeneralNames();
			for (int i=0;i<dnsNames.length;i++) {
				new DNSName(dnsNames[i]);
				gNames.add(new GeneralName(new DNSName(dnsNames[i])));}
			X500Name x500Name = new X500Name(_CN);
			CertificateExtensions ext = new CertificateExtensions();
			ext.set("SubjectAlternativeName", new SubjectAlternativeNameExtension(false, gNames));
			// The SAN travels in a PKCS#9 extension request attribute, where the signer can read
			// it.
			pkcs10.getAttributes().setAttribute("extensions", new PKCS10Attribute(PKCS9Attribute.EXTENSION_REQUEST_OID, ext));
			pkcs10.encodeAndSign(x500Name, privateKey, sigAlg);
			return pkcs10;
		}
	    catch (Exception e) {
			logger.error("generateCSR for "+CN+" error",e);
		}
		return pkcs10;
	}
	/**
	 * Issues a v3 certificate for the request's subject and key, signed by the signer's key with
	 * the signer's own signature algorithm, valid from now for VALIDITY_DAYS. Only the critical
	 * KeyUsage extension is added; extensions requested in the CSR, such as the SAN, are not
	 * copied. Lookup failures for the algorithm are rethrown unchecked.
	 */
	public static X509Certificate signCSR(PKCS10 csr,X509Certificate signerCert,PrivateKey signerPrivKey, int VALIDITY_DAYS) 
			throws CertificateException, IOException, InvalidKeyException, SignatureException {
		
	    String issuerSigAlg = signerCert.getSigAlgName();
	    Principal issuer = signerCert.getSubjectDN();
	    byte[] inCertBytes = signerCert.getTBSCertificate();
	    // The parsed object is discarded; parsing only throws if the signer's TBS bytes are
	    // malformed.
	    new X509CertInfo(inCertBytes);
	    Date beginDate = new Date();
	    Date lastDate = new Date();
	    // 1000L keeps the arithmetic in long: 365 days gives 31,536,000,000 ms, which is outside
	    // the int range.
	    lastDate.setTime(beginDate.getTime() + VALIDITY_DAYS * 1000L * 24L * 60L * 60L);
	    CertificateValidity interval = new CertificateValidity(beginDate, lastDate);
	    // Make and sign a cert from the request
	    Signature signature;
	    try {
	      signature = Signature.getInstance(issuerSigAlg);
	    } catch (NoSuchAlgorithmException e) {
	      throw new RuntimeException(e);
	    }
	    signature.initSign(signerPrivKey);
	    X509CertInfo certInfo = new X509CertInfo();
	    certInfo.set(X509CertInfo.VALIDITY, interval);
	    // Clearing the sign bit keeps the serial non-negative: -5 & 0x7fffffff = 2147483643.
	    certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber((new Random()).nextInt() & 0x7fffffff));
	    certInfo.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
	    try {
	      certInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(issuerSigAlg)));
	    } catch (NoSuchAlgorithmException e) {
	      throw new RuntimeException(e);
	    }
	    // The cast expects the signer's subject principal to be an X500Name; any other Principal
	    // type throws ClassCastException.
	    certInfo.set(X509CertInfo.ISSUER, (X500Name) issuer);
	    CertificateExtensions extensions=null; 
	    certInfo.set(X509CertInfo.KEY, new CertificateX509Key(csr.getSubjectPublicKeyInfo()));
	    certInfo.set(X509CertInfo.SUBJECT, csr.getSubjectName());
	    // In the RFC 5280 KeyUsage bit order, bit 0 is digitalSignature and bit 2 is
	    // keyEncipherment.
	    boolean[] keyUsagePolicies = new boolean[9];
        keyUsagePolicies[0] = true;
        keyUsagePolicies[2] = true;
        extensions = new CertificateExtensions();
        KeyUsageExtension kue = new KeyUsageExtension(keyUsagePolicies);
        // The extension value is wrapped in an OCTET STRING because this Extension constructor
        // expects the encoded extnValue, and the extension is marked critical.
        byte[] keyUsageValue = new DerValue(DerValue.tag_OctetString,
                                        kue.getExtensionValue()).toByteArray();
        extensions.set("KeyUsage", new Extension(kue.getExtensionId(),
        						true, keyUsageValue));
        certInfo.set(X509CertInfo.EXTENSIONS, extensions);
        try {
            X509CertImpl cert = new X509CertImpl(certInfo);
      		  cert.sign(signerPrivKey,issuerSigAlg);
			  return cert;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e);
		}
	  }
	/**
	 * Built from the current verifier and context, so both are null before init.
	 */
	public static HTTPSProperties getHTTPSProperties() {
		return new HTTPSProperties(hostnameVerifier, ctx);
	}
	public static SSLContext getSSLctx() {
		return ctx;
	}
	public static X509Certificate getCertificate(String alias) throws KeyStoreException{
		return (X509Certificate)keyStore.getCertificate(alias);
	}
	/**
	 * Returns null when the lookup fails, including a wrong password or an entry that is not a
	 * private key, because the exception is caught and logged.
	 */
	public static PrivateKey getPrivateKey(String alias){
		PrivateKey privateKey = null;
		try {
			privateKey = (PrivateKey) keyStore.getKey(alias, JKS_PASSWORD);
		}catch (Exception e) {
			logger.error("unable to get private key "+alias,e);
		}
		return privateKey;
	}
	/**
	 * Returns one JSON object per entry with its alias, entry type, subject, issuer, signature
	 * algorithm and validity dates. Any exception ends the listing and returns the entries
	 * collected so far.
	 */
	public static JSONArray listCerts() {
		JSONArray array = new JSONArray();
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				KeyStore.Entry entry;
		        try {
		          // A null protection parameter reads trusted-certificate entries, while key
		          // entries throw UnrecoverableKeyException and are retried with the store
		          // password.
		          entry = keyStore.getEntry(alias, null);
		        } catch (java.security.UnrecoverableKeyException une) {
		          entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(JKS_PASSWORD));
		        }
		        if (entry == null) {
		          continue;
		        }
				X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
				// The type is derived from the class name: PrivateKeyEntry gives "PrivateKey",
				// TrustedCertificateEntry gives "TrustedCertificate".
				String type=entry.getClass().getSimpleName().replaceAll("Entry", "");
				JSONObject json=new JSONObject();
				json.put("id",alias);
				json.put("type",type);
				json.put("dn",cert.getSubjectDN().getName());
				json.put("issuer", cert.getIssuerDN().getName());
				json.put("sig_alg",cert.getSigAlgName());
				json.put("not_after",cert.getNotAfter().toString());
				json.put("not_before",cert.getNotBefore().toString());
				array.put(json);
			}
			return array;
		}
		catch (Exception e) {
			logger.error("listCert error",e);
		}
		return array;
	}
	/**
	 * Reads one X.509 certificate from a file and stores it under alias, then saves the store. If
	 * the alias holds a private key, the key is kept and the chain becomes just this certificate;
	 * otherwise a trusted-certificate entry is written or replaced.
	 */
	public static void importCert(String certfile,String alias) {
		try	{
			logger.debug("Try to import certificate from file "+certfile+" "+alias  +" imported");
			FileInputStream fis = new FileInputStream(certfile);
			DataInputStream dis = new DataInputStream(fis);
			byte[] bytes = new byte[dis.available()];
			dis.readFully(bytes);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

			if (keyStore.containsAlias(alias)) {
				PrivateKey privateKey = getPrivateKey(alias);
				if (	privateKey!=null	) {
					logger.debug("Private key found for alias "+alias);
					X509Certificate[] chain = new X509Certificate[1];
					chain[0] = cert;
					keyStore.setKeyEntry(alias, privateKey, JKS_PASSWORD, chain);
				}
				else {
					logger.debug("Certificate for alias "+alias+" already exists, will be replaced by new one");
					keyStore.setCertificateEntry(alias, cert);
				}
			}
			else {
				logger.debug("New certificate for alias "+alias);
				keyStore.setCertificateEntry(alias, cert);
			}
			FileOutputStream out = new FileOutputStream(keyStoreFile);
			keyStore.store(out, JKS_PASSWORD);
		    out.close();
			
		    logger.debug("Certificate from file "+certfile+" "+alias  +" imported");
		}
	    catch (Exception e) {
			logger.error("Add certificate error "+certfile+" "+alias, e);
		}
	}
	public static HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}
	/**
	 * Writes the whole in-memory store over keyStoreFile; deleteCert depends on this to make a
	 * deletion persistent.
	 */
	public static void flusStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		FileOutputStream out = new FileOutputStream(keyStoreFile);
		keyStore.store(out, JKS_PASSWORD);
	    out.close();
	}
	/**
	 * Takes effect only for clients built afterwards, because the values are copied into each
	 * client at creation.
	 */
	public static void setTimeOuts(int connect_timeout, int read_timeout) {
		READ_TIMEOUT	 	= read_timeout;
		CONNECT_TIMEOUT   	= connect_timeout;
	}
	public static void setProxy(String proxy_uri, String username, String password) {
		PROXY_URI      		= proxy_uri;
		PROXY_USERNAME 		= username;
		PROXY_PASSWORD 		= password;
	}
	/**
	 * Verifies peers with the trust material from the keystore through the shared context and the
	 * default hostname verifier.
	 */
	public static Client getTlsClient() {
		
		Client client = ClientBuilder.newBuilder().
	                 	hostnameVerifier(getHostnameVerifier()).
	                 	sslContext(getSSLctx()).
	                 	build();
		client.property(ClientProperties.READ_TIMEOUT,READ_TIMEOUT);
		client.property(ClientProperties.CONNECT_TIMEOUT,CONNECT_TIMEOUT);
		return client;
	}
	public static Client getTlsClientWithProxy() {
		ClientConfig config = new ClientConfig();
        config.property(ClientProperties.READ_TIMEOUT,READ_TIMEOUT);
        config.property(ClientProperties.CONNECT_TIMEOUT,CONNECT_TIMEOUT);
        // The proxy applies only when PROXY_URI is non-empty, through the Apache connector.
        // Credentials are added only when non-empty, so null or empty values mean an
        // unauthenticated proxy.
        if (	PROXY_URI!=null && 
        		!PROXY_URI.isEmpty()) {
        	config.connectorProvider(new ApacheConnectorProvider());
        	config.property(ClientProperties.PROXY_URI,PROXY_URI);
        	if (PROXY_USERNAME!=null && !PROXY_USERNAME.isEmpty()) config.property(ClientProperties.PROXY_USERNAME,PROXY_USERNAME);
        	if (PROXY_PASSWORD!=null && !PROXY_PASSWORD.isEmpty()) config.property(ClientProperties.PROXY_PASSWORD,PROXY_PASSWORD);
        }
		Client client = ClientBuilder.newBuilder().
	                 	hostnameVerifier(getHostnameVerifier()).
	                 	sslContext(getSSLctx()).
	                 	withConfig(config).
	                 	build();	
		return client;
	}
	/**
	 * Builds a new context on every call, accepting any server chain and any host name.
	 */
	public static Client getTrustAllTlsClient() throws KeyManagementException, NoSuchAlgorithmException {
		Client client = ClientBuilder.newBuilder().
	                 	hostnameVerifier(getTrustToAllHostnameVerifier()).
	                 	sslContext(getTrusToAllSSLContext()).
	                 	build();
		client.property(ClientProperties.READ_TIMEOUT,READ_TIMEOUT);
		client.property(ClientProperties.CONNECT_TIMEOUT,CONNECT_TIMEOUT);
		return client;
	}
	public static Client getTrustAllTlsClientWithProxy() throws KeyManagementException, NoSuchAlgorithmException {
		ClientConfig config = new ClientConfig();
        config.property(ClientProperties.READ_TIMEOUT,READ_TIMEOUT);
        config.property(ClientProperties.CONNECT_TIMEOUT,CONNECT_TIMEOUT);
        if (	PROXY_URI!=null && 
        		!PROXY_URI.isEmpty()) {
        	config.connectorProvider(new ApacheConnectorProvider());
        	config.property(ClientProperties.PROXY_URI,PROXY_URI);
        	if (PROXY_USERNAME!=null && !PROXY_USERNAME.isEmpty()) config.property(ClientProperties.PROXY_USERNAME,PROXY_USERNAME);
        	if (PROXY_PASSWORD!=null && !PROXY_PASSWORD.isEmpty()) config.property(ClientProperties.PROXY_PASSWORD,PROXY_PASSWORD);
        }
		Client client = ClientBuilder.newBuilder().
	                 	hostnameVerifier(getTrustToAllHostnameVerifier()).
	                 	sslContext(getTrusToAllSSLContext()).
	                 	withConfig(config).
	                 	build();	
		return client;
	}
	/**
	 * Picks one of four builders: for example, doTlsCheck=false with useProxy=true gives
	 * getTrustAllTlsClientWithProxy, and true with false gives getTlsClient.
	 */
	public static Client getTlsClient(boolean doTlsCheck, boolean useProxy) throws KeyManagementException, NoSuchAlgorithmException {
		Client client=null;
		if (useProxy) {
			if (!doTlsCheck) {
				client=TlsHelper.getTrustAllTlsClientWithProxy();
			} 
			else {
				client=TlsHelper.getTlsClientWithProxy();
			}
		} else {
			if (!doTlsCheck) {
				client=TlsHelper.getTrustAllTlsClient();
			} 
			else {
				client=TlsHelper.getTlsClient();
			}
		}
		return client;
	}
	/**
	 * Removes the entry and writes the store at once, so the file never keeps an entry deleted in
	 * memory.
	 */
	public static void deleteCert(String alias) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		keyStore.deleteEntry(alias);
		flusStore();
		logger.debug("Enrty with alias "+alias+" deleted from store");
	}

	public static SslContextFactory getSslContextFactory() {
		return sslContextFactory;
	}
	public static TrustManagerFactory getTrustManagerFactory() {
		return tmf;
	}
	/**
	 * The trust manager's check methods return without throwing, so every certificate chain is
	 * accepted; "TLS" leaves the protocol version to the provider.
	 */
	public static SSLContext getTrusToAllSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		// Create a trust manager that does not validate certificate chains
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};
	    SSLContext sc = SSLContext.getInstance("TLS");
	    sc.init(null, new TrustManager[]{tm}, new java.security.SecureRandom());
	    return sc;
	}
	public static SSLSocketFactory getTrustToAllSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
	    return getTrusToAllSSLContext().getSocketFactory();
	}
	public static boolean isKeyStoreHasCertForUrl(String httpsUrl) {
		boolean result=false;
		try {
			URL destinationURL = new URL(httpsUrl);
			result=keyStore.containsAlias(destinationURL.getHost());
			logger.debug("IS key store contains certificate for "+httpsUrl+" => "+result);
		}
		catch (Exception e){
			logger.error(e);
		}
		return result;
	}
	/**
	 * Connects with the accept-all context and verifier so the server's chain can be read even
	 * before it is trusted. The first X.509 certificate in the chain that passes checkValidity is
	 * stored under the host name and the store is saved. Returns true only when that write
	 * succeeds.
	 */
	public static boolean importHostCertificate(String httpsUrl) {
		boolean imported=false;
		try {
			URL destinationURL = new URL(httpsUrl);
			HttpsURLConnection conn 	= (HttpsURLConnection) destinationURL.openConnection();
			conn.setHostnameVerifier(getTrustToAllHostnameVerifier());
			conn.setSSLSocketFactory(getTrustToAllSSLSocketFactory());
			conn.connect();
			Certificate[] certs			= conn.getServerCertificates();
			logger.debug("Import certificate from host "+httpsUrl);
			int i=1;
			for (Certificate cert : certs) {
				logger.debug("Certificate is: "+cert);
				if (cert instanceof X509Certificate) {
					try {
						((X509Certificate) cert).checkValidity();
						keyStore.setCertificateEntry(destinationURL.getHost(),cert);
						FileOutputStream out = new FileOutputStream(keyStoreFile);
						keyStore.store(out, JKS_PASSWORD);
					    out.close();
					    imported=true;
					    break;
					} catch (Exception cee) {
						System.out.println("Certificate is expired");
					}
			    } else {
					System.err.println("Unknown certificate type: " + cert);
				}
			}
		}
		catch (Exception e){
			logger.error("importHostCertificate from "+httpsUrl+" error",e);
		}
		return imported;
	}
	/**
	 * Returns a verifier that answers true for every host name.
	 */
	private static HostnameVerifier getTrustToAllHostnameVerifier() {
		return new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
	}
	/**
	 * Writes the raw DER of the key's X.509 SubjectPublicKeyInfo encoding, without Base64 or PEM
	 * headers; LoadPublicKey reads it back.
	 */
	public static void SavePublicKey(String filePath, PublicKey key) throws IOException {
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key.getEncoded());
        FileOutputStream fos = new FileOutputStream(filePath);
        fos.write(x509EncodedKeySpec.getEncoded());
        fos.close();
	}
	/**
	 * Writes the raw PKCS#8 DER bytes, the format LoadPrivateKey expects.
	 */
	public static void SavePrivateKey(String filePath, PrivateKey key) throws IOException {
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(key.getEncoded());
        FileOutputStream fos = new FileOutputStream(filePath);
        fos = new FileOutputStream(filePath);
        fos.write(pkcs8EncodedKeySpec.getEncoded());
        fos.close();		
	}
	/**
	 * Sizes the buffer from the file length and parses it as PKCS#8; algorithm must match the key,
	 * for example "RSA" for keys from genereateKeyPair("RSA", 2048).
	 */
	public static PrivateKey LoadPrivateKey (String path,String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		File filePrivateKey = new File(path);
        FileInputStream fis = new FileInputStream(path);
        byte[] encodedPrivateKey = new byte[(int) filePrivateKey.length()];
        fis.read(encodedPrivateKey);
        fis.close();


        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        return keyFactory.generatePrivate(privateKeySpec);
	}
	/**
	 * Mirror of LoadPrivateKey for X.509 SubjectPublicKeyInfo files written by SavePublicKey.
	 */
	public static PublicKey LoadPublicKey (String path,String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		File filePublicKey = new File(path);
        FileInputStream fis = new FileInputStream(path);
        byte[] encodedPublicKey = new byte[(int) filePublicKey.length()];
        fis.read(encodedPublicKey);
        fis.close();


        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        return keyFactory.generatePublic(publicKeySpec);
	}
	/**
	 * Base64 of the key's default encoding on a single line, which the two FromBase64String
	 * methods below reverse given the same algorithm.
	 */
	public static String keyToBase64String(Key key) {
        byte[] encodedBytes = Base64.encodeBase64(key.getEncoded());
        return new String(encodedBytes);
	}
	/**
	 * Expects Base64 of an X.509 SubjectPublicKeyInfo, as keyToBase64String produces for a public
	 * key.
	 */
	public static PublicKey publicKeyFromBase64String(String key, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] encodedKey = Base64.decodeBase64(key);
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedKey);
        return keyFactory.generatePublic(publicKeySpec);
	}
	/**
	 * Expects Base64 of a PKCS#8 key, as keyToBase64String produces for a private key.
	 */
	public static PrivateKey privateKeyFromBase64String(String key, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] encodedPrivateKey = Base64.decodeBase64(key);
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        return keyFactory.generatePrivate(privateKeySpec);
	}
	/**
	 * Encodes the DER of the request, so it must already be signed by encodeAndSign.
	 */
	public static String PKCS10ToBase64String(PKCS10 csr) {
		byte[] encodedBytes = Base64.encodeBase64(csr.getEncoded());
        return new String(encodedBytes);
	}
	/**
	 * This PKCS10 constructor also verifies the request's own signature, hence SignatureException.
	 */
	public static PKCS10 PKCS10FromBas64(String pkcs10String) throws SignatureException, NoSuchAlgorithmException, IOException {
		byte[] encoded = Base64.decodeBase64(pkcs10String);
		return new PKCS10(encoded);
	}
	public static String X509CertToBase64String(X509Certificate cert) throws CertificateEncodingException {
		byte[] encodedBytes = Base64.encodeBase64(cert.getEncoded());
        return new String(encodedBytes);
	}
	/**
	 * Decodes Base64 and parses the bytes as one X.509 certificate, reversing
	 * X509CertToBase64String.
	 */
	public static X509Certificate X509CertFromBas64(String certString) throws  SignatureException, NoSuchAlgorithmException, IOException, CertificateException {
		byte[] encoded = Base64.decodeBase64(certString);
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(encoded);
        return (X509Certificate)certFactory.generateCertificate(in);
	}
	/**
	 * Sends one GET through a local proxy after loading a keystore and prints the response body.
	 * Null proxy credentials are skipped by the non-empty checks in getTlsClientWithProxy.
	 */
	public static void main(String[] args) throws KeyManagementException, NoSuchAlgorithmException  {
		TlsHelper.init("c:/temp/jks.jks", "123456");
		TlsHelper.setProxy("http://127.0.0.1:8080", null, null);
		Client client = TlsHelper.getTlsClientWithProxy();
	    Response responseEntity = client.target("https://mail.ru").
				request().get();
		String resp	= responseEntity.readEntity(String.class); 
		System.out.println(resp);
	}
}
