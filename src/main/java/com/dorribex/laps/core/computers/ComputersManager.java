/*
 * Keeps a tree of computer groups as JSON in memory, saves it under a setting key, and after each
 * change rebuilds two maps from node id to a comma-joined id path and a slash-joined name path.
 * Access rules come in through the ILibrary add, update and del calls. Each rule pairs a
 * lowercased directory group with the id path of a node, and it covers every node whose id path
 * starts with that path. Agents join computers and then change passwords in two steps: prepare
 * stores an RSA-decrypted password as a temporary secret under a commit id, and commit makes it
 * current and keeps the previous one. Readers get decrypted secrets through getCompInfo, which
 * checks access for each secret and extends its expiry. init must run first to set the keys and
 * the live tree.
 */
package com.dorribex.laps.core.computers;

import com.j256.ormlite.stmt.QueryBuilder;
import com.dorribex.core.DBManager;
import com.dorribex.laps.core.CoreEngine;
import com.dorribex.laps.core.ILibrary;
import com.dorribex.laps.core.LdapManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.HostModel;
import com.dorribex.laps.db.SecretModel;
import com.dorribex.laps.db.SettingModel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the tree, the path maps and the rule maps. Tree edits and the rule
 * callbacks change these in place.
 */
public class ComputersManager implements ILibrary {

	/**
	 * Created when the class loads. getInstance returns this same object.
	 */
	static ComputersManager instance = new ComputersManager();
	static Logger logger = Logger.getLogger(ComputersManager.class.getName());
	boolean isPcTreeLoaded = false;
	/**
	 * The part before the colon is used as the settings group in savePcTree's notification.
	 */
	public static final String pcTreeSettingKey = "computers:tree";
	
	static private PublicKey pubKey;
	/**
	 * Set by init. decryptWithPrivKey uses it to unwrap the RSA-encrypted passwords that agents
	 * send.
	 */
	static private PrivateKey privKey;
	
	/**
	 * Array of nodes, each with "id", "name" and an optional "children" array of nodes of the same
	 * shape.
	 */
	private JSONArray computersTree = new JSONArray();
	/**
	 * Node id to the ids from the top level down to the node, joined by commas, such as "0,abc"
	 * for node "abc" under "0". Replaced in full by reloadPCTree.
	 */
	HashMap<String, String> nodeIdToPathId = new HashMap<String, String>();
	/**
	 * Same keys, but holds names joined by "/", such as "All computers/Office".
	 */
	HashMap<String, String> nodeIdToPathName = new HashMap<String, String>();

	/**
	 * The rule maps are keyed by rule id. idToADGroup holds the lowercased group, idToConfig the
	 * raw config, and accessMatrix a one-entry map from that group to the node id path that was
	 * current when the rule arrived.
	 */
	HashMap<String, String> idToADGroup = new HashMap<String, String>();
	HashMap<String,JSONObject> idToConfig = new HashMap<>();
	HashMap<String,HashMap<String,String>> accessMatrix = new HashMap<>();

	/**
	 * Logins must match this before any access check. It allows letters, digits, underscore,
	 * backslash, @, dot and hyphen.
	 */
	static String userRegex = "[a-zA-Z0-9_\\\\@\\.-]+";
	static String hostRegex = "[a-zA-Z0-9_-\\.]+";

	public static ComputersManager getInstance() {
		return instance;
	}

	public boolean movePcGroup(String fromNodeId, String toNodeId) {
		boolean result = false;
		try {
			// Works on a deep copy made by a string round trip, so the live tree stays unchanged
			// unless every step succeeds.
			JSONArray _computersTree = new JSONArray(computersTree.toString());
			TreeSearchResult found = new TreeSearchResult();
			JSONArray path = new JSONArray();
			// PATH only records ids. It returns the ids from the top down to the node, ending with
			// the node's own id.
			JSONArray fromPath = traverse(_computersTree, OPERATION.PATH, fromNodeId, null, path, found);
			String fromPathStr = fromPath.join(",").replaceAll("\"", "");

			found = new TreeSearchResult();
			path = new JSONArray();
			JSONArray toPath = traverse(_computersTree, OPERATION.PATH, toNodeId, null, path, found);
			String toPathStr = toPath.join(",").replaceAll("\"", "");
			// Rejects a target that is missing or lies inside the source. For example, from "0,a"
			// to "0,a,b" is refused because "0,a,b" starts with "0,a".
			if (!found.isFound || toPathStr.startsWith(fromPathStr)) {
				// Cannot move node to it's children
				logger.error("Wrong path from:" + fromPathStr + " to:" + toPathStr);
				return false;
			}

			found = new TreeSearchResult();
			// found.element is the node object inside the copy itself. It is held while DELETE
			// unlinks it and is then reattached under the target.
			if (findInTree(_computersTree, fromNodeId, found)) {
				JSONObject cutted = found.element;
				found = new TreeSearchResult();
				traverse(_computersTree, OPERATION.DELETE, fromNodeId, null, fromPath, found);
				found = new TreeSearchResult();
				traverse(_computersTree, OPERATION.ADD, toNodeId, cutted, path, found);
				result = true;
				// The copy must become computersTree before savePcTree runs, because saving
				// serializes that field. The maps are then rebuilt from it.
				computersTree = _computersTree;
				savePcTree();
				reloadPCTree();
			}

		} catch (Exception e) {
			logger.error("movePcGroup error. from:" + fromNodeId + " to:" + toNodeId);
		}
		return result;
	}

	public boolean renamePCGroup(String groupName, String nodeId) {
		boolean result = false;
		try {
			// RENAME changes only "name" and leaves "id" and "children" alone. The method returns
			// true whenever no exception is thrown, since traverse does not report whether the id
			// matched.
			JSONArray _computersTree = new JSONArray(computersTree.toString());
			JSONObject json = new JSONObject();
			json.put("name", groupName);
			TreeSearchResult found = new TreeSearchResult();
			JSONArray path = new JSONArray();
			traverse(_computersTree, OPERATION.RENAME, nodeId, json, path, found);
			computersTree = _computersTree;
			savePcTree();
			reloadPCTree();
			result = true;
		} catch (Exception e) {
			logger.error("renamePCGroup group error " + nodeId, e);
		}
		return result;
	}

	public String addPcGroup(String groupName, String parentNodeId) {
		String result = null;
		try {
			// The new node gets a random UUID as its id, and that id is returned. null is returned
			// only when an exception is caught, whether or not the parent id matched.
			JSONArray _computersTree = new JSONArray(computersTree.toString());
			JSONObject json = new JSONObject();
			json.put("name", groupName);
			String uuid = UUID.randomUUID().toString();
			json.put("id", uuid);
			TreeSearchResult found = new TreeSearchResult();
			JSONArray path = new JSONArray();
			traverse(_computersTree, OPERATION.ADD, parentNodeId, json, path, found);
			computersTree = _computersTree;
			savePcTree();
			reloadPCTree();
			result = uuid;
		} catch (Exception e) {
			logger.error("addPcGroup group: " + groupName + " parentNodeId:" + parentNodeId);
		}
		return result;
	}

	public boolean deletePcGroup(String nodeId) {
		boolean result = false;
		try {
			JSONArray _computersTree = new JSONArray(computersTree.toString());
			TreeSearchResult found = new TreeSearchResult();
			// A missing node leaves childrensCount at 0. Deletion then depends only on the host
			// query.
			boolean isFound = findInTree(_computersTree, nodeId, found);
			int childrensCount = 0;
			if (isFound && found.element.has("children")) {
				childrensCount = found.element.getJSONArray("children").length();
			}
			List<HostModel> computers = DBManager.findAll(HostModel.class, "node_id", nodeId);
			found = new TreeSearchResult();
			// A group is removed only when no host row has this node_id and the node has no
			// children, so hosts and subgroups are never orphaned.
			if ((computers == null || computers.size() == 0) && childrensCount == 0) {
				JSONArray path = new JSONArray();
				traverse(_computersTree, OPERATION.DELETE, nodeId, null, path, found);
				computersTree = _computersTree;
				savePcTree();
				reloadPCTree();
				result = true;
			} else {
				logger.error("Unable to delete pc group " + nodeId + ". PC in group: " + computers.size() + " childrens count: " + childrensCount);
			}
		} catch (Exception e) {
			logger.error("deletePcGroup error. id: " + nodeId, e);
		}
		return result;
	}

	/**
	 * Depth-first search over the whole subtree that stops doing work once serchResult.isFound is
	 * set. On a match it applies the operation to that node, and it returns path holding the ids
	 * from the top down to the match.
	 */
	private JSONArray traverse(JSONArray items, OPERATION operation, String idToFind, JSONObject element,
			JSONArray path, TreeSearchResult serchResult) {
		try {
			// Walks from the last item back to the first. DELETE removes by index during the walk,
			// and the search stops right after the match.
			for (int i = items.length() - 1; i >= 0; i--) {
				if (!serchResult.isFound) {
					JSONObject item = items.getJSONObject(i);
					if (item.getString("id").equals(idToFind)) {
						path.put(idToFind);
						serchResult.isFound = true;
						switch (operation) {
							case ADD: {
								if (!item.has("children")) {
									JSONArray child = new JSONArray();
									item.put("children", child);
								}
								// ADD appends only an element that has an id. Otherwise it logs,
								// and the target may be left with a new empty "children" array.
								if (element != null && element.has("id")) {
									item.getJSONArray("children").put(element);
								} else {
									logger.error("Attempt to insert null or id empty element");
								}
								break;
							}
							case DELETE: {
								items.remove(i);
								break;
							}
							case RENAME: {
								String name = element.getString("name");
								item.put("name", name);
								break;
							}
							default: {
								break;
							}
						}
					}
					if (!serchResult.isFound && item.has("children")) {
						JSONArray children = item.getJSONArray("children");
						if (children.length() > 0) {
							// Pushes the ancestor id before descending. If the subtree has no
							// match, the nested call's pop at the end removes it again.
							path.put(item.getString("id"));
							traverse(children, operation, idToFind, element, path, serchResult);
						}
					}
				}
			}
			// Keeps path balanced. For example, with [A{children:[B]}] and a search for "B", A is
			// pushed and B is pushed, and the result is [A, B]. A search for "C" pushes A, then
			// pops it when the nested call ends without a match.
			if (!serchResult.isFound) {
				path.remove(path.length() - 1);
			}
		} catch (Exception e) {
			logger.error("Traverse error ", e);
		}
		return path;
	}

	/**
	 * Uses the same search order as traverse but only locates the node. It stores the node object
	 * itself in found.element, so edits to that object change the array that was passed in.
	 */
	private boolean findInTree(JSONArray items, String idToFind, TreeSearchResult found) {
		try {
			for (int i = items.length() - 1; i >= 0; i--) {
				if (!found.isFound) {
					JSONObject item = items.getJSONObject(i);
					if (item.getString("id").equals(idToFind)) {
						found.isFound = true;
						found.element = item;
						return found.isFound;
					}
					if (!found.isFound && item.has("children")) {
						JSONArray children = item.getJSONArray("children");
						if (children.length() > 0) {
							findInTree(children, idToFind, found);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Traverse error ", e);
		}
		return found.isFound;
	}

	private void reloadPCTree() {
		JSONArray path = new JSONArray();
		JSONArray pathName = new JSONArray();
		// New maps replace the old ones, so ids no longer in the tree drop out of every lookup.
		nodeIdToPathId = new HashMap<String, String>();
		nodeIdToPathName = new HashMap<String, String>();
		loadTree(computersTree, path, pathName);
	}

	/**
	 * Pushes each node's id and name, records the joined paths, descends, then pops both, so the
	 * arrays always hold the current branch.
	 */
	private void loadTree(JSONArray items, JSONArray path, JSONArray pathName) {
		try {
			for (int i = items.length() - 1; i >= 0; i--) {
				JSONObject item = items.getJSONObject(i);
				path.put(item.getString("id"));
				pathName.put(item.getString("name"));
				// join quotes string elements, so every double quote is stripped. A node "x" named
				// "Lab" under "0" named "All computers" maps to "0,x" and "All computers/Lab".
				nodeIdToPathId.put(item.getString("id"), path.join(",").replaceAll("\"", ""));
				nodeIdToPathName.put(item.getString("id"), pathName.join("/").replaceAll("\"", ""));
				if (item.has("children")) {
					JSONArray children = item.getJSONArray("children");
					if (children.length() > 0) {
						loadTree(children, path, pathName);
					}
				}
				path.remove(path.length() - 1);
				pathName.remove(pathName.length() - 1);
			}
		} catch (Exception e) {
			logger.error("Traverse error ", e);
		}
	}

	/**
	 * Stores the RSA keys in static fields and makes the tree argument itself the live tree. An
	 * empty tree is seeded with the two built-in nodes and saved. A non-empty tree is used as
	 * given and is not saved again.
	 */
	public void init(JSONArray tree, PublicKey pubKey, PrivateKey privKey) {
		try {
			ComputersManager.pubKey = pubKey;
			ComputersManager.privKey = privKey;
			if (tree.length() == 0) {
				JSONObject allPc = new JSONObject();
				allPc.put("id", NODES.ALL_COMPUTERS.getValue());
				allPc.put("name", "All computers");
				tree.put(allPc);
				
				JSONObject conflicts = new JSONObject();
				conflicts.put("id", NODES.NAME_CONFLICT.getValue());
				conflicts.put("name", "Name conflicts");
				tree.put(conflicts);
				
				computersTree = tree;
				savePcTree();
			} else {
				computersTree = tree;
			}
			reloadPCTree();
		} catch (Exception e) {
			logger.error("Init tree error", e);
		}
	}
	
	private void savePcTree() {
		// "computers:tree".split(":")[0] gives the group "computers", which is passed to the
		// settings update notification.
		SettingModel.set(pcTreeSettingKey, computersTree.toString());
		String group = pcTreeSettingKey.split(":")[0];
		CoreEngine.getInstance().notifySettingsUpdate(group,true);
		logger.debug("PC tree saved");		
	}
	
	/**
	 * Returns the live array itself. Changes made through it bypass saving and the path maps.
	 */
	public JSONArray getComputersTree() {
		return computersTree;
	}

	/**
	 * Fixed ids of the two built-in nodes. toString returns the id, so either getValue or string
	 * use gives the same text.
	 */
	public enum NODES {
		ALL_COMPUTERS("0"),
		NAME_CONFLICT("-1");
	 
	    private final String value;
	    private NODES(String _value){
	        value=_value;
	    }
	 
	    public String getValue(){
	        return value;
	    }
	 
	    public String toString(){
	        return value;
	    }
	}

	/**
	 * PATH matches a node without changing it. The other three values edit the tree at the match.
	 */
	enum OPERATION {
		ADD, DELETE, PATH, RENAME
	}

	/**
	 * One instance is shared through a whole recursive search, and its flag stops the search at
	 * the first match. That is why callers create a new one before each search.
	 */
	class TreeSearchResult {
		public boolean isFound = false;
		public JSONObject element = new JSONObject();
	}

// ILibrary implementation
	@Override
	public void add(String id, String name, JSONObject config) {
		// The config must have "group" and "node_id". The node's id path is copied in now, so the
		// tree must be loaded before rules arrive. Moving a group later does not update rules
		// already stored.
		try {
			idToADGroup.put(id,config.getString("group").toLowerCase());
			idToConfig.put(id,config);
			HashMap<String,String> groupToNodePath = new HashMap<String,String>();
			String nodeId = config.getString("node_id");
			// An unknown node still leaves the rule in idToADGroup and idToConfig, but it gets no
			// accessMatrix entry and so grants nothing.
			if (nodeIdToPathId.containsKey(nodeId)) {
				groupToNodePath.put(config.getString("group").toLowerCase(),nodeIdToPathId.get(nodeId));
				accessMatrix.put(id,groupToNodePath);			
			} else {
				logger.error("PC groups tree not contains " + nodeId);
			}	
		} catch (Exception e) {
			logger.error("add error",e);
		}
	}

	public boolean isNodeExists(String nodeId) {
		return nodeIdToPathId.containsKey(nodeId);
	}

	public String getNodePathId(String nodeId) {
		// Returns null for an id that is not in the tree.
		return nodeIdToPathId.get(nodeId);
	}

	public String getNodePathName(String nodeId) {
		return nodeIdToPathName.get(nodeId);
	}

	@Override
	public void update(String id, String name, JSONObject config) {
		// Behaves like add. If the new node_id is not in the tree, this id's earlier accessMatrix
		// entry stays in place.
		try {
			idToADGroup.put(id,config.getString("group").toLowerCase());
			idToConfig.put(id,config);
			HashMap<String,String> groupOU = new HashMap<String,String>();
			String nodeId = config.getString("node_id");
			if (nodeIdToPathId.containsKey(nodeId)) {
				groupOU.put(config.getString("group").toLowerCase(),nodeIdToPathId.get(nodeId));
				accessMatrix.put(id,groupOU);			
			} else {
				logger.error("PC groups tree not contains " + nodeId);
			}	
		} catch (Exception e) {
			logger.error("add error",e);
		}		
	}

	@Override
	public void del(String id) {
		try {
			// Removal is keyed on idToADGroup, so an id that was never added is ignored.
			if (idToADGroup.containsKey(id)) {
				accessMatrix.remove(id);
				idToADGroup.remove(id);
				idToConfig.remove(id);
			}	
		} catch (Exception e) {
			logger.error("Remove error",e);
		}		
	}

	@Override
	public int importFromFile(String filePath) {
		// Imports nothing and always reports 0.
		return 0;
	}

	/**
	 * Lists each rule group whose node is this node or one of its ancestors. For example, a rule
	 * on "0,a" matches a node with path "0,a,b". A group granted by several rules appears once for
	 * each rule.
	 */
	public JSONArray getAllowedGroupsForNode(String nodeId) {		
		JSONArray groups = new JSONArray();
		String nodePathId = nodeIdToPathId.get(nodeId);
		for (HashMap<String,String> groupToNodePath : accessMatrix.values()) {
			for (String group : groupToNodePath.keySet()) {
				String tempNodePath = groupToNodePath.get(group.toLowerCase()).toLowerCase();
				if (tempNodePath == null || nodePathId == null) continue; 
				if (nodePathId.startsWith(tempNodePath)) {
					groups.put(group);
				}
			}
		}
		return groups;
	}

// End ILibrary
	private boolean isUserAllowedForSecret(SecretModel secretModel, AccountModel accountModel) throws JSONException {
		// Logins that fail userRegex are refused before any directory call. Local, non-external
		// accounts are allowed only for the login "admin".
		boolean result = false;
		if (!accountModel.login.matches(userRegex)) {
			logger.error("isUserAllowedForPC not matched regex for login " + accountModel.login);
			return result;
		}
		// Id path of the host's node. If it is null, every rule is skipped and only the managedby
		// check can grant access.
		String computerPath = nodeIdToPathId.get(secretModel.host.node_id);
		if (accountModel.getExternal()) {
			try {
				JSONArray jGroups = LdapManager.getUserGroupsFromAD(accountModel);
				if (jGroups.length() > 0) {
					logger.debug("For login " + accountModel.login + " found " + jGroups.length() + " groups");
					for(int i = 0; i<jGroups.length(); i++) {
						String group = jGroups.getString(i);
						// Each directory group is compared with every rule. A rule counts only if
						// its node path is a prefix of the computer's path.
						for (String accessId : accessMatrix.keySet()) {
							HashMap<String,String> groupToNodePath = accessMatrix.get(accessId);
							if (groupToNodePath.containsKey(group.toLowerCase())) {
								String nodePath = groupToNodePath.get(group.toLowerCase()).toLowerCase();
								if (computerPath == null || nodePath == null) continue; 
								if (computerPath.startsWith(nodePath)) {
									if (secretModel == null) {
										result = true;
										return result;									
									}
									JSONObject config = idToConfig.get(accessId);
									if (config != null) {
										// An empty "subjects" grants every secret on covered
										// hosts. Otherwise spaces are removed, so "Administrator;
										// user1" becomes "Administrator;user1", and each entry is
										// compared case-insensitively with the secret's subject.
										String subjects = config.optString("subjects","").replace(" ", "").trim();
										if (subjects.isEmpty()) {
											result = true;
											return result;									
										} else {
											String[] allowedSubjects = new String[1];
											// If both separators appear, ";" is used, so "a;b,c"
											// yields "a" and "b,c".
											if (subjects.contains(";")) {
												allowedSubjects = subjects.split(";");
											} else if (subjects.contains(",")) {
												allowedSubjects = subjects.split(",");
											} else {
												allowedSubjects[0] = subjects;
											}
											if (allowedSubjects.length > 0) {
												for(int j = 0; j < allowedSubjects.length ; j++) {
													if (secretModel.subject.toLowerCase().trim().equals(allowedSubjects[j].toLowerCase().trim())) {
														result = true;
														return result;		
													}								
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Used only when no rule granted access. It first compares the host's managedby
				// with the user's DN, then checks whether the user is a member of the group that
				// managedby names.
				if (!result && secretModel.host.managedby != null) {
					// PC has managed by
					String userDN = LdapManager.getDNbyLogin(accountModel.getLogin());
					if (secretModel.host.managedby.toLowerCase().equals(userDN.toLowerCase())) {
						logger.debug("Found PC " + secretModel.host + " managed by " + accountModel.login + " (" + secretModel.host.managedby + ")");
						result = true;
					} else {
						// PC has managed by group and user is a member
						String groupFilter = "(&(objectClass=group)(distinguishedName=" + escapeLdapFilterValue(secretModel.host.managedby) + ")(member=" + escapeLdapFilterValue(userDN) + "))";
						String groupAttribs = "distinguishedName,CN";
						// Returns at most one entry, and any entry counts as membership.
						ArrayList<HashMap<String, String>> groupSearchResults = LdapManager.search(groupFilter, LdapManager.groupSearchBase, groupAttribs, 1);			
						if (groupSearchResults.size() > 0) {
							logger.debug("Found PC " + secretModel.host + " managed by " + secretModel.host.managedby + " member: " + userDN + " " + accountModel.login);
							result = true;
						}
					}		
					if (!result) {
						logger.error("No access rights for " + secretModel.host + ": managedBy= " + secretModel.host.managedby + " user:" + accountModel.login);
						return result;
					}		
				}
			} catch (Exception e) {
				logger.error("isUserAllowedForSecret error",e);
			}
		} else {
			if (accountModel.getLogin().equals("admin")) {
				// TODO: hardcoded local admin
				result = true;
			}
		}
		return result;
	}

	/**
	 * Replaces backslash, asterisk, both parentheses and NUL with a backslash and two hex digits,
	 * as LDAP filter values require. For example, "a*b" becomes "a\2ab". Other characters are
	 * copied unchanged.
	 */
	private static String escapeLdapFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public JSONObject getCompInfo(String pc,AccountModel accountModel) {
		// Looks up the host by exact name. Each secret is listed either with its decrypted
		// current, old and temporary passwords or with an error. A host with no secrets gets a "No
		// access rights" error, and an unknown host gets a "not found" error.
		JSONObject result = new JSONObject();
		Integer expireMinutes = SettingModel.getInt("computers_agent:secret_expire");
		boolean isPwdFound = false;
		boolean isLapsInstalled = false;
		boolean isComputerFound = false;
		try {
			pc.equals("__test2__");

			HostModel hostModel = (HostModel)DBManager.findOne(HostModel.class,"name", pc);
			if (hostModel != null) {
				isComputerFound  = true;
				List<SecretModel> secrets = DBManager.findAll(SecretModel.class,"host_id",hostModel.id);

				if (secrets != null && secrets.size() > 0) {
					JSONArray jSecrets = new JSONArray();
					for(SecretModel secretModel : secrets) {
						String subject = secretModel.subject;
						// Access is checked for each secret, so one host can return some secrets
						// in clear and others as errors.
						if (isUserAllowedForSecret(secretModel,accountModel)) {
							JSONObject j = new JSONObject();
							j.put("id",secretModel.id);
							j.put("subject",subject);
							j.put("type",secretModel.type);
							String password = decryptPassword(secretModel.secret);
							j.put("password",password);
							if (secretModel.oldsecret != null && !secretModel.oldsecret.isEmpty()) {
								j.put("oldpassword",decryptPassword(secretModel.oldsecret));
							}
							if (secretModel.tempsecret != null && !secretModel.tempsecret.isEmpty()) {
								j.put("temppassword",decryptPassword(secretModel.tempsecret));
							}
							
							Long expire = secretModel.ts_expire;
							// ts_expire is in epoch seconds, since setExpire stores milliseconds
							// divided by 1000.
							j.put("expire", expire);
							// When secret_expire is above zero, each read pushes the expiry
							// forward. For example, 30 minutes at now = 1000 s requests (1000 +
							// 1800) * 1000 = 2,800,000 ms, which setExpire may then clamp.
							if (expireMinutes != null && expireMinutes > 0) {
								long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
								Long newExpireMili = (now + expireMinutes * 60) * 1000l; 
								logger.info("Attempt to set new expire for host: " + pc + " subject: " + subject 
									+ ". Old " + expire + " New: " + newExpireMili);
								boolean expireSeted = setExpire(secretModel,accountModel,newExpireMili);
								if (expireSeted) {
									Long newExpire = newExpireMili / 1000l;
									j.put("expire", newExpire);
								}
							}
							
							
							jSecrets.put(j);
						} else {
							JSONObject j = new JSONObject();
							j.put("id",secretModel.id);
							j.put("subject",subject);
							j.put("type",secretModel.type);
							j.put("error","No access rights");	
							jSecrets.put(j);							
						}
					}
					result.put("secrets",jSecrets);
				} else {
					result.put("password","No access rights");
					result.put("error","No access rights");
				}
			} else {
				result.put("error", "Computer "+pc+" not found");
				logger.error("Host "+pc+" not found");
			}
		} catch (Exception e) {
			logger.error("getCompInfo error " + pc);
			try {
				// Any failure returns the JSON built so far plus the exception message under
				// "error".
				result.put("error",e.getMessage().toString());
			} catch (JSONException e1) { 
			} // ignore
		}
		return result;
	}


	/**
	 * Rechecks access, then clamps the requested milliseconds to the range from now to now plus
	 * secret_max_expire minutes, and stores the result in seconds. For example, with a 60-minute
	 * maximum, a request for now plus 2 hours becomes now plus 3,600,000 ms.
	 */
	public boolean setExpire(SecretModel secretModel,AccountModel accountModel,long unixMillis) {
		boolean result = false;

		Integer expireMaxMinDifference = SettingModel.getInt("computers_agent:secret_max_expire");
		long now = Instant.now().toEpochMilli();
		Long maxExpireMillis = now + expireMaxMinDifference * 60L * 1000; // + min max from settings
		
		String host="";
		String subject ="";
		try {
			host = secretModel.host.name;
			subject = secretModel.subject;
			if (secretModel == null || !isUserAllowedForSecret(secretModel,accountModel)) {
				logger.error("Secret not found or user not allowed. ID: " + secretModel.id + " Subject: " + subject + ", computer: " + host + " login:" + accountModel.getLogin() );
			} else {
				if (unixMillis < now) {
					unixMillis = now;
					logger.warn("unixMillis < Now fixing unixMillis=" + unixMillis + " PC: " + host + ", login: " + accountModel.login);						
				}
				if (unixMillis > maxExpireMillis ) {
					unixMillis = maxExpireMillis;
					logger.warn("unixMillis > maxExpireMillis fixing unixMillis=" + unixMillis + " PC: " + host + ", login: " + accountModel.login);						
				}							
				// After clamping, this can hold only when the maximum is earlier than now, such as
				// with a negative setting.
				if (unixMillis < now || unixMillis > maxExpireMillis) {
					logger.error("SetExpire constraint error. PC: " + host + " subject: " + subject + ", login: " + accountModel.login + " unixmillis: " + String.valueOf(unixMillis) + " maxExpireMillis: " + String.valueOf(maxExpireMillis));
				} else {
					// Seconds
					secretModel.ts_expire = unixMillis/1000l;
					DBManager.getDao(SecretModel.class).update(secretModel);
					result = true;						
				}
			}
		} catch (Exception e) {
			logger.error("setExpire error. Subject: " + subject + ", computer: " + host + " login:" + accountModel.getLogin() ,e);
		}
		return result;
	}

	/**
	 * Decrypts a value stored by SettingModel. null or empty input, or any failure, gives "".
	 */
	public String decryptPassword(String encrypted) {
		String result = "";
		try {			
			boolean isLicenseValid = CoreEngine.getLicenseManager().isLicenseValid();
			if (encrypted != null && !encrypted.isEmpty()) {
				String password = SettingModel.decrypt(encrypted);
				// Without a valid license, the last three characters are replaced by a suffix. For
				// example, "Abc12345" becomes "Abc12_UNLICENSED".
				if (! isLicenseValid) { 
					// return fake password if license is not valid
					int len = password.length();
					password = password.substring(0, len-3); // Cutting some symbols to confuse
					password += "_UNLICENSED";
				}
				result = password;
			}
		} catch (Exception e) {
			logger.error("decryptPassword error", e);
		}
		return result;
	}

	/**
	 * Computes HMAC-SHA256 over the UTF-8 message, using the UTF-8 bytes of the key, encodes it as
	 * standard Base64 and compares the text exactly with base64Mac. Any exception gives false.
	 */
	public boolean checkHMAC(String base64Mac,String key, String message) {
		boolean result = false;
		String HMAC_SHA256 = "HmacSHA256";
		try {
			byte[] byteKey = key.getBytes(StandardCharsets.UTF_8);

			Mac sha256Hmac = Mac.getInstance(HMAC_SHA256);
			SecretKeySpec keySpec = new SecretKeySpec(byteKey, HMAC_SHA256);
			sha256Hmac.init(keySpec);

			byte[] macData = sha256Hmac.doFinal(message.getBytes(StandardCharsets.UTF_8));

			String computedMac = Base64.getEncoder().encodeToString(macData);
			if (computedMac.equals(base64Mac)) {
				result = true;
			}
		} catch (Exception e) {
			logger.error("check hmac error",e);
		}
		return result;
	}


	/**
	 * A uuid that is already stored is refused. Otherwise the name is stored lowercased and placed
	 * in a node chosen in order: the conflict node on a name clash, then the node the agent asked
	 * for if it exists, then a guessed node.
	 */
	public boolean joinPC(String ip,String uuid, String nodeUUID, String name, String version) {
		boolean result = false;
		try {
			HostModel newPC = new HostModel();
			newPC.name = name.toLowerCase();
			newPC.uuid = uuid;
			newPC.ip = ip;
			newPC.version = version;

			HostModel model = (HostModel)DBManager.findOne(HostModel.class,"name", newPC.name);
			HostModel modelByUUID = (HostModel)DBManager.findOne(HostModel.class,"uuid", uuid);
			if (modelByUUID != null) {
				logger.error("Computer with uuid " + uuid + " already joined!");
				return false;
			}
			if (model != null) {
				logger.warn("Join pc name conflict. Name: " + name);
				// Uses the name as received, not lowercased, plus the uuid. For example, "PC1"
				// clashing gives "PC1~" followed by the uuid.
				newPC.name = name + "~" + uuid;
				newPC.node_id = NODES.NAME_CONFLICT.getValue();
			} else if (nodeUUID != null && getInstance().isNodeExists(nodeUUID)) {
				newPC.node_id = nodeUUID;
			} else { // Need to pick correct node!
				newPC.node_id = guesNodeForPC(newPC.name, ip);
			}
			newPC.beforeCreate();
			DBManager.getDao(HostModel.class).create(newPC);
			result = true;
		} catch (Exception e) {
			logger.error("joinPC " + name + " error",e);
		}
		return result;
	}

	/**
	 * Falls back to node "0" unless ComputersGroupsManager names a node that exists in the tree.
	 */
	private String guesNodeForPC(String name, String ip) {
		String result = NODES.ALL_COMPUTERS.getValue();
		String nodeId = ComputersGroupsManager.getInstance().getNodeIDforComputer(name, ip);
		if (nodeId != null) {
			if (isNodeExists(nodeId)) {
				result = nodeId;
			} else {
				logger.error("ComputersGroupsManager returned node that does not exist " + nodeId);
			}
		}
		return result;
	}

	/**
	 * Stores the password in the temporary slot under a fresh commit id and returns that id. The
	 * current secret is unchanged until passwordChangeCommit. An unknown host throws, and a
	 * decrypted password that is empty returns null with nothing stored.
	 */
	public String passwordChangePrepare(String pcUuid, String subject, String encrypted) throws Exception {
		String commitUUID = null;
		HostModel hostModel = (HostModel)DBManager.findOne(HostModel.class,"uuid", pcUuid);	
		if (hostModel == null) {
			logger.error("Computer " + pcUuid + " not found");
			throw new ComputerManagerException(ERROR_CODE.AGENT_NOTFOUND, "Computer not found");
		} else {
			String password = decryptWithPrivKey(encrypted);
			if (password != null && !password.isEmpty()) {
				boolean needToCreate = false;
				SecretModel secretModel = SecretModel.getSecretModelByHostAndSubject(hostModel.id,subject);
				// The first password for a subject creates a secret of type Windows_Local for this
				// host.
				if (secretModel == null) { 
					needToCreate = true;
					secretModel = new SecretModel();
					secretModel.subject = subject;
					secretModel.host = hostModel;
					secretModel.type = SecretModel.TYPE.Windows_Local.toString();
				}

				secretModel.tempsecret = SettingModel.encrypt(password);
				// A repeated prepare replaces both the temporary password and the commit id, so
				// only the latest commit id can be committed.
				secretModel.commituuid = UUID.randomUUID().toString();
				secretModel.beforeUpdate();

				if (needToCreate) {
					DBManager.getDao(SecretModel.class).create(secretModel);
				} else {
					DBManager.getDao(SecretModel.class).update(secretModel);
				}

				logger.debug("Password prepared for " + pcUuid);
				commitUUID = secretModel.commituuid;
			}
		}
		return commitUUID;
	}

	private String decryptWithPrivKey(String encrypted)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		// Base64 text goes through RSA with PKCS#1 padding, and the plaintext bytes become a
		// String in the platform default charset.
		byte[] data = Base64.getDecoder().decode(encrypted);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privKey);
		byte[] decrypted = cipher.doFinal(data);					

		return new String(decrypted);
	}

	/**
	 * The commit id must equal the stored one. The temporary password then becomes current, the
	 * current one moves to old, the temporary slot and commit id are cleared, and a new expiry is
	 * set. A mismatch returns false and changes nothing.
	 */
	public boolean passwordChangeCommit(String pcUUID, String subject, String commitUUID) throws GeneralSecurityException, IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, SQLException, JSONException {
		boolean result = false;

		HostModel hostModel = (HostModel)DBManager.findOne(HostModel.class,"uuid", pcUUID);	
		if (hostModel == null) {
			logger.error("Computer " + pcUUID + " not found");
			throw new ComputerManagerException(ERROR_CODE.AGENT_NOTFOUND, "Computer not found");
		}			
		SecretModel secretModel = SecretModel.getSecretModelByHostAndSubject(hostModel.id,subject);
		if (secretModel == null) {
			logger.error("Secret for subject " + subject + " at computer " + pcUUID + " not found");
			throw new ComputerManagerException(ERROR_CODE.SECRET_NOTFOUND, "Secret not found");
		} else {
			// Both values are decrypted before the commit id is checked, so a broken stored value
			// throws even when the commit id is wrong.
			String newPassword = SettingModel.decrypt(secretModel.tempsecret);
			String currentPassword = "";
			if (secretModel.secret != null && !secretModel.secret.isEmpty()) {
				currentPassword = SettingModel.decrypt(secretModel.secret);
			}

			if (secretModel.commituuid.equals(commitUUID)) {		
				if (newPassword != null) {
					secretModel.tempsecret = "";
					secretModel.commituuid = "";
					secretModel.secret = SettingModel.encrypt(newPassword);
					secretModel.oldsecret = SettingModel.encrypt(currentPassword);
					long now = ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
					long pwdAgeHours = LocalPCPolicyManager.getInstance().getPasswordAge(pcUUID,subject);
					secretModel.beforeUpdate();
					// Set after beforeUpdate so this value is the one saved. For example, a
					// password age of 720 hours gives now + 2,592,000 seconds.
					secretModel.ts_expire = now + pwdAgeHours * 60l * 60l;
					DBManager.getDao(SecretModel.class).update(secretModel);
					logger.debug("Password updated for " + subject + " at host " + pcUUID);
					result = true;
				}
			} else {
				logger.error("Wrong commit uuid for host " + pcUUID + " expected " + secretModel.commituuid + " recieved" + commitUUID );
			}
		}		
		return result;
	}

	/**
	 * A login is allowed if any of its memberOf groups has an access rule, or a host's managedby
	 * equals its DN. Failing both, it is allowed if any host's managedby is one of its memberOf
	 * groups. Any exception gives false.
	 */
	public boolean isUserAllowedToLogin(String login) {
		boolean result = false;
		try {
			HashMap<String,String> attributes = LdapManager.getUserAttributes(login);
			String distinguishedName = attributes.get("distinguishedName");
			String groups = attributes.get("memberOf");
	
			// memberOf may be JSON array text or a plain string. A string that does not parse as
			// an array is treated as one group.
			JSONArray jGroups = new JSONArray();
			if (groups != null) {
				try {
					jGroups = new JSONArray(groups);
				} catch (Exception e) {
					// One group represented as simple string
					jGroups.put(groups);
				}			
			}
			for(int i=0; i<jGroups.length(); i++) {
				String group = jGroups.getString(i).toLowerCase();
				// Matches on group name only, whatever node the rule covers.
				for (HashMap<String,String> groupOU : accessMatrix.values()) {
					if (groupOU.containsKey(group.toLowerCase())) {
						result = true;
						break;
					}						
				}
			}

			if (!result) { // Try to find
				// The DN is lowercased and must equal a stored managedby value exactly. A missing
				// DN throws, which gives false.
				HostModel hostModel = (HostModel)DBManager.findOne(HostModel.class,"managedby", distinguishedName.toLowerCase());
				if (hostModel != null) {
					logger.debug("Found local computer " + hostModel.name + " managed by " + login + " (" + hostModel.managedby + ")");
					result = true;
				}
			}
			
			if (!result) { // Try to find even more
				// Loads every host with a non-empty managedby and compares each one with every
				// group of the user, ignoring case.
				QueryBuilder builder = DBManager.getDao(HostModel.class).queryBuilder();
				builder.where().isNotNull("managedby").and().ne("managedby", "");
				List<HostModel> hostModels = DBManager.getDao(HostModel.class).query(builder.prepare());
				for(HostModel hostModel : hostModels) {
					for(int i=0; i<jGroups.length(); i++) {
						if (hostModel.managedby != null && jGroups.getString(i).equalsIgnoreCase(hostModel.managedby)) {
							result = true;
							break;
						}						
					}					
				}
			}
			if (!result) {
				logger.error("No access rights for user:" + login);
				return result;
			}		

		} catch (Exception e) {
			logger.error("isUserAllowedToLogin error",e);
		}
		return result;
	}

	/**
	 * Carried by ComputerManagerException so callers can tell an unknown agent from an unknown
	 * secret.
	 */
	public enum ERROR_CODE {
		AGENT_NOTFOUND, SECRET_NOTFOUND
	}

	/**
	 * Unchecked exception thrown by passwordChangePrepare and passwordChangeCommit. It is an inner
	 * class, so each instance is tied to a ComputersManager instance.
	 */
	public class ComputerManagerException extends RuntimeException {

    	public ERROR_CODE code;

    	public ComputerManagerException(ERROR_CODE code, String message) {
			super(message);
			this.code = code;
		}
		public ERROR_CODE getErrorCode() {
    		return code;
    	}
	};

}
