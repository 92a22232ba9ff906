/*
 * Stand-in for Active Directory (LDAP and LDAPS), the directory that LdapManager and LDAPHelper talk
 * to. An UnboundID in-memory directory on 127.0.0.1 (self-signed certificate for LDAPS), loaded from
 * ad.ldif, plus what AD does that the program relies on: every entry carries distinguishedName, a
 * unicodePwd write (quoted UTF-16LE value) sets the password that binds check, and memberOf follows
 * the member values of the groups.
 * Run: java -cp <classpath> stubs.AdStandIn <ldapPort> [<ldapsPort>]
 */
package stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AdStandIn extends InMemoryOperationInterceptor {
	public static final String BASE = "DC=example,DC=com";
	private InMemoryDirectoryServer server;

	/** ldapsPort 0 takes a free port, a negative one starts no LDAPS listener. */
	public static InMemoryDirectoryServer start(int ldapPort, int ldapsPort) throws Exception {
		AdStandIn ad = new AdStandIn();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// No schema is checked here, so any attribute or object class is accepted, unlike Active
		// Directory, which rejects entries that break its schema.
		config.setSchema(null);
		config.addInMemoryOperationInterceptor(ad);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		List<InMemoryListenerConfig> listeners = new ArrayList<InMemoryListenerConfig>();
		listeners.add(InMemoryListenerConfig.createLDAPConfig("LDAP", local, ldapPort, null));
		if (ldapsPort >= 0) {
			ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("AdStandIn", "JKS");
			SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null), new TrustAllTrustManager());
			listeners.add(InMemoryListenerConfig.createLDAPSConfig("LDAPS", local, ldapsPort, ssl.createSSLServerSocketFactory(), null));
		}
		config.setListenerConfigs(listeners);
		ad.server = new InMemoryDirectoryServer(config);
		try (LDIFReader ldif = new LDIFReader(AdStandIn.class.getResourceAsStream("ad.ldif"))) {
			for (Entry entry; (entry = ldif.readEntry()) != null;) {
				entry.setAttribute("distinguishedName", entry.getDN());
				ad.server.add(entry);
			}
		}
		ad.syncMemberOf();
		ad.server.startListening();
		return ad.server;
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
		System.out.println("AD stand-in ready: " + BASE + " ldap://127.0.0.1:" + server.getListenPort("LDAP")
				+ (args.length > 1 ? " ldaps://127.0.0.1:" + server.getListenPort("LDAPS") : ""));
		Thread.currentThread().join();
	}

	@Override
	public void processAddRequest(InMemoryInterceptedAddRequest request) {
		AddRequest add = request.getRequest().duplicate();
		add.replaceAttribute("distinguishedName", add.getDN());
		request.setRequest(add);
	}

	@Override
	public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
		List<Modification> mods = new ArrayList<Modification>();
		for (Modification mod : request.getRequest().getModifications()) {
			// A unicodePwd write is accepted here over plain LDAP as well and is kept as
			// userPassword, which a search can read back, whereas Active Directory takes it only
			// over an encrypted connection and never returns it.
			if (mod.getAttributeName().equalsIgnoreCase("unicodePwd")) {
				List<String> passwords = new ArrayList<String>();
				for (byte[] value : mod.getValueByteArrays()) {
					String quoted = new String(value, StandardCharsets.UTF_16LE);
					passwords.add(quoted.substring(1, quoted.length() - 1));
				}
				mod = new Modification(mod.getModificationType(), "userPassword", passwords.toArray(new String[0]));
			}
			mods.add(mod);
		}
		ModifyRequest modify = request.getRequest().duplicate();
		modify.setModifications(mods);
		request.setRequest(modify);
	}

	@Override
	public void processModifyResult(InMemoryInterceptedModifyResult result) {
		if (result.getResult().getResultCode() != ResultCode.SUCCESS)
			return;
		for (Modification mod : result.getRequest().getModifications()) {
			if (mod.getAttributeName().equalsIgnoreCase("member")) {
				try {
					syncMemberOf();
				} catch (LDAPException e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}

	/** memberOf of every user = the groups that list it as member. */
	private void syncMemberOf() throws LDAPException {
		for (SearchResultEntry user : server.search(BASE, SearchScope.SUB, "(objectClass=user)", "1.1").getSearchEntries()) {
			List<String> groups = new ArrayList<String>();
			for (SearchResultEntry group : server.search(BASE, SearchScope.SUB, Filter.createEqualityFilter("member", user.getDN()), "1.1").getSearchEntries())
				groups.add(group.getDN());
			server.modify(user.getDN(), new Modification(ModificationType.REPLACE, "memberOf", groups.toArray(new String[0])));
		}
	}
}
