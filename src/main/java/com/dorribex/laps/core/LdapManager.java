package com.dorribex.laps.core;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorribex.auth.AuthManager.AUTHSTATUS;
import com.dorribex.auth.IAuthProvider;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.computers.ComputersManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LibraryModel;
import com.dorribex.ldap.LDAPHelper;
import com.dorribex.ldap.LDAPImporter;
import com.dorribex.web.AuthFilter;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Active Directory access over LDAPS, bound as the service account (ldap_server:master_user_dn).
 * Also the group_ou_mapping library: AD group DN to the OU whose computers its members may read.
 */
public class LdapManager implements IAuthProvider, ILibrary {
	static Logger logger = Logger.getLogger(LdapManager.class.getName());
	static LdapManager instance = new LdapManager();
	/** Keyed by library record id; each value maps one lower-cased group to its lower-cased OU. */
	static Map<String, HashMap<String, String>> accessMatrix = new ConcurrentHashMap<String, HashMap<String, String>>();

	public static String userRegex = "[a-zA-Z0-9_\\\\@\\.-]+";
	public static String pcRegex = "[a-zA-Z0-9_-]+";
	public static String computerSearchBase;
	public static String groupSearchBase;
	static volatile String masterUserDN, masterPassword, hosts, userBase, userFilter, managedByAttrib;
	static volatile boolean verifySSL;

	static final String LAPS_ATTRIBS = "ms-Mcs-AdmPwd,ms-Mcs-AdmPwdExpirationTime,msLAPS-Password,msLAPS-PasswordExpirationTime";
	/** Legacy LAPS value encrypted with a LAPSEKEY key: "<key id>:<Base64 RSA-OAEP ciphertext>". */
	static final Pattern ENCRYPTED = Pattern.compile("(\\d+):\\s*([A-Za-z0-9+/]{64,}={0,2})");

	public static LdapManager getInstance() {
		return instance;
	}

	public static LdapManager getLdapManagerInstance() {
		return instance;
	}

	/**
	 * Replaces the whole configuration; called again whenever the ldap_server settings change.
	 */
	public static synchronized void init(String masterUserDN, String masterPassword, String hosts, String userBase, String userFilter,
			String computerBase, String groupBase, String managedByAttrib, boolean verifySSL) {
		LdapManager.masterUserDN = masterUserDN;
		LdapManager.masterPassword = masterPassword;
		LdapManager.hosts = hosts;
		LdapManager.userBase = userBase;
		LdapManager.userFilter = userFilter;
		LdapManager.managedByAttrib = managedByAttrib == null || managedByAttrib.trim().isEmpty() ? "managedBy" : managedByAttrib.trim();
		LdapManager.verifySSL = verifySSL;
		computerSearchBase = computerBase;
		groupSearchBase = groupBase;
		logger.info("LDAP configured: hosts=" + hosts + " user=" + masterUserDN + " verifySSL=" + verifySSL);
	}

	public static boolean isLDAPconfigured() {
		return hosts != null && !hosts.trim().isEmpty() && masterUserDN != null && !masterUserDN.trim().isEmpty();
	}

	private static InitialLdapContext connect(String hosts) throws NamingException {
		if (!isLDAPconfigured())
			throw new NamingException("LDAP not configured");
		InitialLdapContext ctx = new LDAPHelper(masterUserDN, masterPassword, hosts, true, verifySSL).getContext();
		if (ctx == null)
			throw new NamingException("Unable to connect to LDAP " + hosts);
		return ctx;
	}

	/**
	 * Subtree search. Each entry becomes a map keyed by the names as spelled in attribs; several
	 * values become JSON-array text and absent attributes are left out (as LDAPImporter does). At
	 * most limit entries; a search that hits the limit returns those found.
	 */
	public static ArrayList<HashMap<String, String>> search(String filter, String base, String attribs, int limit) throws NamingException {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		String[] names = attribs.split(",");
		SearchControls ctls = new SearchControls(SearchControls.SUBTREE_SCOPE, limit, 0, names, false, false);
		InitialLdapContext ctx = connect(hosts);
		try {
			NamingEnumeration<SearchResult> en = ctx.search(base, filter, ctls);
			while (en.hasMore()) {
				SearchResult entry = en.next();
				HashMap<String, String> row = new HashMap<String, String>();
				for (String name : names) {
					Attribute attr = entry.getAttributes().get(name);
					if (attr == null || attr.size() == 0)
						continue;
					if (attr.size() == 1) {
						row.put(name, attr.get().toString());
					} else {
						JSONArray arr = new JSONArray();
						for (int i = 0; i < attr.size(); i++)
							arr.put(attr.get(i).toString());
						row.put(name, arr.toString());
					}
				}
				result.add(row);
			}
		} catch (SizeLimitExceededException e) {
			logger.debug("Search " + filter + " stopped at " + limit + " entries");
		} finally {
			ctx.close();
		}
		return result;
	}

	private static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '*' || c == '(' || c == ')' || c == 0)
				sb.append(String.format("\\%02x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The user found with ldap_server:user_filter: distinguishedName and memberOf, or an empty map.
	 */
	public static HashMap<String, String> getUserAttributes(String login) throws NamingException {
		ArrayList<HashMap<String, String>> found = search(String.format(userFilter, escape(login)), userBase, "distinguishedName,memberOf", 1);
		return found.isEmpty() ? new HashMap<String, String>() : found.get(0);
	}

	public static String getDNbyLogin(String login) throws NamingException {
		return getUserAttributes(login).get("distinguishedName");
	}

	public static JSONArray getUserGroups(String login) throws NamingException {
		return groupsOf(getUserAttributes(login));
	}

	/** Group DNs from memberOf. */
	private static JSONArray groupsOf(HashMap<String, String> user) {
		String groups = user.get("memberOf");
		if (groups == null)
			return new JSONArray();
		return groups.startsWith("[") ? new JSONArray(groups) : new JSONArray().put(groups);
	}

	/** Local (non-external) accounts have no AD groups. */
	public static JSONArray getUserGroups(AccountModel accountModel) throws NamingException {
		return Boolean.TRUE.equals(accountModel.getExternal()) ? getUserGroups(accountModel.login) : new JSONArray();
	}

	public static JSONArray getUserGroupsFromAD(AccountModel accountModel) throws NamingException {
		return getUserGroups(accountModel.login);
	}

	/**
	 * LAPSUSER when a group of the user is in the group_ou_mapping, BitLocker or local computers
	 * rules; JIAUSER when the user may apply for a JIT role.
	 */
	public static Set<String> getUserPortalRoles(AccountModel model) {
		return portalRoles(model.login);
	}

	private static Set<String> portalRoles(String login) {
		Set<String> roles = new HashSet<String>();
		if (isMapped(login) || BitLockerManager.getInstance().isUserAllowedToLogin(login) || ComputersManager.getInstance().isUserAllowedToLogin(login))
			roles.add(AuthFilter.ROLE.LAPSUSER.name());
		if (JiaManager.getInstance().isUserAllowedJIA(login))
			roles.add(AuthFilter.ROLE.JIAUSER.name());
		return roles;
	}

	private static boolean isMapped(String login) {
		try {
			JSONArray groups = getUserGroups(login);
			for (int i = 0; i < groups.length(); i++)
				for (HashMap<String, String> groupOU : accessMatrix.values())
					if (groupOU.containsKey(groups.getString(i).toLowerCase()))
						return true;
		} catch (Exception e) {
			logger.error("isMapped " + login + " error", e);
		}
		return false;
	}

	@Override
	public boolean isUserAllowedToLogin(String login) {
		return !portalRoles(login).isEmpty();
	}

	/**
	 * Binds as the user. An empty password never reaches the server (it would be an anonymous bind).
	 */
	@Override
	public AUTHSTATUS auth(String login, String password, String otp) {
		if (password == null || password.isEmpty())
			return AUTHSTATUS.WRONG_PASSWORD;
		try {
			String dn = getDNbyLogin(login);
			if (dn == null)
				return AUTHSTATUS.WRONG_PASSWORD;
			new LDAPHelper(dn, password, hosts, true, verifySSL).connect().close();
			return AUTHSTATUS.SUCCESS;
		} catch (AuthenticationException e) {
			// AD bind sub-codes: 532 password expired, 773 must change password.
			String message = String.valueOf(e.getMessage());
			logger.debug("auth " + login + ": " + message);
			return message.contains("data 532") || message.contains("data 773") ? AUTHSTATUS.PASSWORD_CHANGE : AUTHSTATUS.WRONG_PASSWORD;
		} catch (Exception e) {
			logger.error("auth " + login + " error", e);
			return AUTHSTATUS.FAIL;
		}
	}

	private static byte[] unicodePwd(String password) {
		return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * A password change as AD does it (old value removed, new one added), so AD checks the old
	 * password. Needs LDAPS.
	 */
	public static boolean changePassword(String dn, String oldPassword, String newPassword) {
		return modify(dn, false, new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("unicodePwd", unicodePwd(oldPassword))),
				new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("unicodePwd", unicodePwd(newPassword))));
	}

	public static boolean changeUserPassword(String login, String oldPassword, String newPassword) {
		try {
			String dn = getDNbyLogin(login);
			return dn != null && changePassword(dn, oldPassword, newPassword);
		} catch (Exception e) {
			logger.error("changeUserPassword " + login + " error", e);
			return false;
		}
	}

	/**
	 * Writes to the first DC that answers, or with allDC to every host of the list; true when at
	 * least one DC took the change.
	 */
	private static boolean modify(String dn, boolean allDC, ModificationItem... mods) {
		boolean result = false;
		for (String host : allDC ? hosts.split(";") : new String[] { hosts }) {
			try {
				InitialLdapContext ctx = connect(host);
				try {
					ctx.modifyAttributes(dn, mods);
					result = true;
				} catch (AttributeInUseException | NameAlreadyBoundException e) {
					result = true; // the value is there already (AD answers ENTRY_EXISTS for a member)
				} finally {
					ctx.close();
				}
			} catch (Exception e) {
				logger.error("LDAP modify error DN=" + dn + " host=" + host, e);
			}
		}
		return result;
	}

	public static boolean addUserToGroup(String login, String group, boolean allDC) throws NamingException {
		return changeMember(login, group, DirContext.ADD_ATTRIBUTE, allDC);
	}

	public static boolean removeUserFromGroup(String login, String group, boolean allDC) throws NamingException {
		return changeMember(login, group, DirContext.REMOVE_ATTRIBUTE, allDC);
	}

	private static boolean changeMember(String login, String groupDN, int op, boolean allDC) throws NamingException {
		String userDN = getDNbyLogin(login);
		return userDN != null && modify(groupDN, allDC, new ModificationItem(op, new BasicAttribute("member", userDN)));
	}

	/** False only when AD answers that the user does not exist. */
	public static boolean leaveOrDelUser(String login) {
		try {
			return getDNbyLogin(login) != null;
		} catch (Exception e) {
			logger.error("leaveOrDelUser " + login + " error, user kept", e);
			return true;
		}
	}

	/**
	 * Finds the computer, checks that accountModel (or, without one, the API token's allowedOU)
	 * may read it and returns its attributes. Otherwise puts "error" into result and returns null.
	 */
	private static HashMap<String, String> findAllowedComputer(String pc, AccountModel accountModel, String allowedOU, String attribs, JSONObject result) throws NamingException, JSONException {
		if (!pc.matches(pcRegex) || (accountModel != null && !accountModel.login.matches(userRegex))) {
			result.put("error", "PC not mathced regex");
			return null;
		}
		ArrayList<HashMap<String, String>> found = search("(&(CN=" + pc + ")(objectClass=computer))", computerSearchBase, "distinguishedName," + managedByAttrib + "," + attribs, 1);
		if (found.isEmpty()) {
			result.put("error", "Computer " + pc + " not found");
			return null;
		}
		HashMap<String, String> computer = found.get(0);
		String dn = computer.get("distinguishedName").toLowerCase();
		if (accountModel == null ? !dn.endsWith(allowedOU.toLowerCase()) : !isUserAllowedForPC(dn, computer.get(managedByAttrib), accountModel)) {
			result.put("error", "No access rights");
			return null;
		}
		return computer;
	}

	/**
	 * The local "admin"; or an AD user with a group mapped to an OU that ends the computer DN; or
	 * the user, or a group the user is a member of, named in the computer's managedBy attribute.
	 */
	private static boolean isUserAllowedForPC(String pcDN, String managedBy, AccountModel accountModel) throws NamingException {
		if (!Boolean.TRUE.equals(accountModel.getExternal()))
			return "admin".equals(accountModel.login);
		HashMap<String, String> user = getUserAttributes(accountModel.login);
		String userDN = user.get("distinguishedName");
		if (userDN == null)
			return false;
		JSONArray groups = groupsOf(user);
		for (int i = 0; i < groups.length(); i++) {
			String group = groups.getString(i).toLowerCase();
			for (HashMap<String, String> groupOU : accessMatrix.values())
				if (groupOU.containsKey(group) && pcDN.endsWith(groupOU.get(group)))
					return true;
		}
		if (managedBy == null)
			return false;
		return managedBy.equalsIgnoreCase(userDN) || !search("(&(objectClass=group)(distinguishedName=" + escape(managedBy) + ")(member=" + escape(userDN) + "))",
				groupSearchBase, "distinguishedName", 1).isEmpty();
	}

	public static JSONObject getCompInfo(String pc, AccountModel accountModel) {
		return compInfo(pc, accountModel, null);
	}

	public static JSONObject getCompInfoRestricted(String pc, String allowedOU) {
		return compInfo(pc, null, allowedOU);
	}

	/**
	 * password/expire from legacy LAPS, winlaps_login/winlaps_password/winlaps_expire from Windows
	 * LAPS; expiry in epoch seconds. Without a valid licence the passwords are masked.
	 */
	private static JSONObject compInfo(String pc, AccountModel accountModel, String allowedOU) {
		JSONObject result = new JSONObject();
		try {
			HashMap<String, String> computer = findAllowedComputer(pc, accountModel, allowedOU, LAPS_ATTRIBS, result);
			if (computer == null)
				return result;
			boolean licensed = CoreEngine.getLicenseManager().isLicenseValid();
			String password = computer.get("ms-Mcs-AdmPwd");
			if (password != null) {
				Matcher m = ENCRYPTED.matcher(password.trim());
				if (m.matches())
					password = AdmPWDKeyManager.getInstance().decrypt(Integer.valueOf(m.group(1)), m.group(2));
				result.put("password", mask(password, licensed));
				result.put("expire", toEpochSeconds(computer.get("ms-Mcs-AdmPwdExpirationTime")));
			}
			String winLaps = computer.get("msLAPS-Password");
			if (winLaps != null) {
				JSONObject j = new JSONObject(winLaps);
				result.put("winlaps_login", j.optString("n"));
				result.put("winlaps_password", mask(j.getString("p"), licensed));
				result.put("winlaps_expire", toEpochSeconds(computer.get("msLAPS-PasswordExpirationTime")));
			}
		} catch (Exception e) {
			logger.error("getCompInfo error", e);
			result.put("error", String.valueOf(e.getMessage()));
		}
		return result;
	}

	/** As ComputersManager.decryptPassword does without a licence. */
	private static String mask(String password, boolean licensed) {
		return licensed ? password : password.substring(0, Math.max(0, password.length() - 3)) + "_UNLICENSED";
	}

	/** AD FILETIME (100 ns since 1601) to epoch seconds; 0 when absent. */
	private static long toEpochSeconds(String fileTime) {
		return fileTime == null ? 0 : Long.parseLong(fileTime) / 10000000L - 11644473600L;
	}

	/**
	 * Writes expireMillis as FILETIME to the LAPS expiration attributes the computer has.
	 */
	public static boolean setExpire(String pc, AccountModel accountModel, Long expireMillis, boolean forceUpdateToAllDC) {
		try {
			JSONObject error = new JSONObject();
			HashMap<String, String> computer = findAllowedComputer(pc, accountModel, null, LAPS_ATTRIBS, error);
			if (computer == null) {
				logger.error("setExpire " + pc + ": " + error.optString("error"));
				return false;
			}
			String fileTime = String.valueOf((expireMillis + 11644473600000L) * 10000L);
			ArrayList<ModificationItem> mods = new ArrayList<ModificationItem>();
			for (String attr : new String[] { "ms-Mcs-AdmPwdExpirationTime", "msLAPS-PasswordExpirationTime" })
				if (computer.containsKey(attr))
					mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attr, fileTime)));
			return !mods.isEmpty() && modify(computer.get("distinguishedName"), forceUpdateToAllDC, mods.toArray(new ModificationItem[0]));
		} catch (Exception e) {
			logger.error("setExpire " + pc + " error", e);
			return false;
		}
	}

	private static final String MANAGED_FILTER = "(&(objectClass=computer)(|(ms-Mcs-AdmPwdExpirationTime=*)(msLAPS-PasswordExpirationTime=*)))";

	/** Computers under searchBase that carry a LAPS expiration time (paged search). */
	public static int countManagedPC(String searchBase, int licensedPCcount) throws NamingException {
		InitialLdapContext ctx = connect(hosts);
		try {
			int count = new LDAPImporter(ctx, searchBase).getAllPaged(MANAGED_FILTER, new String[] { "cn" }).size();
			if (count > licensedPCcount)
				logger.warn("AD managed PC count " + count + " exceeds licensed " + licensedPCcount);
			return count;
		} finally {
			ctx.close();
		}
	}

	/** CSV (";") of the LAPS attributes of every managed computer under searchBase, as stored in AD. */
	public static void exportLdap(String fileName, String searchBase) throws Exception {
		String[] attribs = ("distinguishedName,cn," + LAPS_ATTRIBS).split(",");
		InitialLdapContext ctx = connect(hosts);
		try (CSVWriter writer = new CSVWriter(new FileWriter(fileName), ';')) {
			writer.writeNext(attribs);
			for (HashMap<String, String> row : new LDAPImporter(ctx, searchBase).getAllPaged(MANAGED_FILTER, attribs)) {
				String[] line = new String[attribs.length];
				for (int i = 0; i < attribs.length; i++)
					line[i] = row.getOrDefault(attribs[i], "");
				writer.writeNext(line);
			}
		} finally {
			ctx.close();
		}
	}

	@Override
	public void add(String id, String name, JSONObject config) {
		try {
			HashMap<String, String> groupOU = new HashMap<String, String>();
			groupOU.put(config.getString("group").toLowerCase(), config.getString("ou").toLowerCase());
			accessMatrix.put(id, groupOU);
		} catch (Exception e) {
			logger.error("add error", e);
		}
	}

	@Override
	public void update(String id, String name, JSONObject config) {
		add(id, name, config);
	}

	@Override
	public void del(String id) {
		accessMatrix.remove(id);
	}

	/**
	 * CSV rows "name;group;OU" (as BitLockerManager.importFromFile): upserts group_ou_mapping
	 * records by name and returns how many were imported.
	 */
	@Override
	public int importFromFile(String filePath) {
		int count = 0;
		String type = LibraryManager.TYPE.GROUP_OU_MAPPING.toString();
		try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"), ';')) {
			String line[];
			while ((line = reader.readNext()) != null) {
				try {
					if (line.length != 3 || !line[2].contains("=") || line[0].isEmpty() || line[1].isEmpty())
						continue;
					JSONObject config = new JSONObject().put("group", line[1]).put("ou", line[2]);
					QueryBuilder qb = DBManager.createDao(LibraryModel.class).queryBuilder();
					qb.where().eq("name", new SelectArg(line[0])).and().eq("type", new SelectArg(type));
					LibraryModel model = (LibraryModel) DBManager.createDao(LibraryModel.class).queryForFirst(qb.prepare());
					if (model == null) {
						model = new LibraryModel();
						model.type = type;
						model.name = line[0];
					} else {
						model.version++;
					}
					model.modified = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
					model.config = config.toString();
					DBManager.getDao(model).createOrUpdate(model);
					add(model.id.toString(), model.name, config);
					++count;
				} catch (Exception e) {
					logger.error("CSV line process error", e);
				}
			}
		} catch (Exception e) {
			logger.error("importFromFile error", e);
		}
		logger.debug("Imported from " + filePath + " count:" + count);
		return count;
	}
}
