/*
 * Keeps a registry of just-in-time roles, each with a directory group that may claim it,
 * privileged groups it grants and a maximum lifetime. Roles come in through add/update/del.
 * getUserRoles maps a user's directory groups onto roles, and applyToRole uses that result to add
 * the user to each privileged group. Every step is recorded as a transaction. getActiveTasks lists
 * a user's committed, unexpired role transactions. stopRole reverses one by removing the group
 * memberships listed in it. All role maps are static, so every caller of the singleton shares
 * them.
 */
package com.dorribex.laps.core;

import com.dorribex.core.DBManager;
import com.dorribex.laps.db.AccountModel;
import com.dorribex.laps.db.LogModel;
import com.dorribex.laps.db.TransactionModel;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiaManager implements ILibrary {
	static JiaManager instance = new JiaManager();
	
	public static JiaManager getInstance() {
		return instance;
	}

	static Logger logger = Logger.getLogger( JiaManager.class.getName() );
	/**
	 * Each role map is keyed by the lowercased role name. idToRole maps the config id to that
	 * name, which is how del finds the entries to drop.
	 */
	static HashMap<String,String> idToRole = new HashMap<>();
	static HashMap<String,JSONArray> rolePrivelegedGroups = new HashMap<>();
	static HashMap<String,Integer> roleMaxTTL = new HashMap<>();
	static HashMap<String,JSONObject> roleConfig = new HashMap<>();
	/**
	 * Maps each role to the single directory group whose members may claim it.
	 */
	static HashMap<String,String> accessMatrix = new HashMap<>();

	@Override
	public void add(String id, String name, JSONObject config) {
		// A missing role_group, priv_groups or ttl key throws and is only logged, and puts made
		// before it remain. For example, without priv_groups only idToRole gets an entry.
		try {
			String roleName = name.toLowerCase();
			String roleGroup = config.getString("role_group").toLowerCase();
			idToRole.put(id, roleName);
			
			JSONArray privGroups = config.getJSONArray("priv_groups");
			rolePrivelegedGroups.put( roleName , privGroups );
			
			accessMatrix.put(roleName, roleGroup);
			roleMaxTTL.put(roleName, config.getInt("ttl"));
			roleConfig.put(roleName, config);
			
		} catch (Exception e) {
			logger.error("Unable to add role element "+id+" "+name,e);
		}
	}

	@Override
	public void update(String id, String name, JSONObject config) {
		// Overwrites the same keys. If the name changed, entries under the old role name stay,
		// since only idToRole[id] is replaced.
		add(id,name,config);
	}

	@Override
	public void del(String id) {
		// Unknown ids are only logged. Otherwise every map entry for that role name is dropped.
		if ( idToRole.containsKey(id) ) {
			String roleName = idToRole.get(id);
			idToRole.remove(id);
			rolePrivelegedGroups.remove(roleName);
			accessMatrix.remove(roleName);
			roleMaxTTL.remove(roleName);
			roleConfig.remove(roleName);
		} else {
			logger.error("Unable to delete role with id "+id+" not found");
		}
	}

	@Override
	public int importFromFile(String filePath) {
		//TODO: implement import through file

		return 0;
	}
	
	public Set<String> getUserRoles(AccountModel model) {
		Set<String> userRoles = new HashSet<String>();
		// Only external accounts get directory-derived roles. Local accounts get an empty set.
		if ( model.getExternal() ) {
			userRoles = getUserRoles( model.login );
		}
		return userRoles;
	}
	public Set<String> getUserRoles(String login) {
		Set<String> userRoles = new HashSet<String>();
		try {
			// Each user group is compared case-insensitively with every role's group, so one group
			// can grant several roles. For example, group Admins matches every role whose
			// role_group is admins.
			JSONArray userGroups = LdapManager.getUserGroups( login );
			for( int i=0 ; i < userGroups.length() ; i++ ) {
				String userGroup = userGroups.getString(i).toLowerCase();
				for ( String roleName : accessMatrix.keySet() ) {
					String roleGroup = accessMatrix.get(roleName).toLowerCase();
					if ( roleGroup.toLowerCase().equals(userGroup) ) {
						userRoles.add( roleName );
					}
				}
			}
		} catch (Exception e) {
			// Any failure returns the roles collected so far, possibly none, and the exception
			// itself is not logged.
			logger.error("Unable to getUserRoles "+login);
		}
		return userRoles;
	}
	
	
	/**
	 * True when at least one role's group appears among the user's directory groups.
	 */
	public boolean isUserAllowedJIA( String login ) {
		boolean result = false;

		Set<String> userRoles = getUserRoles( login );
		if ( userRoles.size() > 0 ) {
			result = true;
		}
		
		return result;
	}
	
	public boolean removeUserFromGroup( String login , String privGroup ) {
		boolean result = false;
		try {
			logger.debug( "Deleting "+login+" from "+privGroup );
			// Returns false both when the directory call reports failure and when it throws.
			result = LdapManager.removeUserFromGroup( login , privGroup ,true );
		} catch ( Exception e ) {
			logger.error("Unable to delete "+login+" from "+privGroup);
		}
		
		return result;
	}

	public boolean addUserToGroup( String login , String privGroup ) {
		boolean result = false;
		try {
			logger.debug( "Addint "+login+" to "+privGroup );
			result = LdapManager.addUserToGroup( login , privGroup ,true );
		} catch ( Exception e ) {
			logger.error("Unable add "+login+" from "+privGroup);
		}
		
		return result;
	}
	
	
	/**
	 * Returns the committed ROLE_APPLY transaction id, or -1 on any failure. An unknown role name
	 * makes the TTL lookup throw, which is caught and yields -1.
	 */
	public Integer applyToRole( AccountModel accountModel , String roleName , Long tillMilli ) {
		Integer result = -1;
		boolean isAddedToAllPirvGroups = true;
		try {
			// Long product. Example: ttl 3600 gives 3,600,000 ms, so a request for now + 5,000,000
			// is cut to now + 3,600,000.
			long roleTTLMilli = roleMaxTTL.get(roleName.toLowerCase())*1000L;
			Long now = Instant.now().toEpochMilli();

			Long tempTillMilli = tillMilli;
			if( tillMilli > now + roleTTLMilli ) {
				//Trying to apply for role > then max
				tempTillMilli = now + roleTTLMilli;
				logger.warn("User "+accountModel.getLogin()+" requested role "+roleName+" till "+tillMilli+" which is > than allowed "+tempTillMilli+" role ttl: "+roleTTLMilli );
			}
			
			// Checked against the requested time, not the capped one, so a past time is rejected
			// before anything is recorded.
			if( tillMilli < now ) {
				//Trying to apply for an expired role
				logger.error("User "+accountModel.getLogin()+" requested role "+roleName+" till "+tillMilli+" which is < now "+now );
				return -1;
			}
			
			logger.debug( "Attempt to apply to role "+roleName+" by "+accountModel.getLogin()+" tilll "+tempTillMilli );
			//add apply transaction
			int roleTransId = TransactionModel.addOrUpdateTransaction( accountModel.getLogin(), TransactionModel.TRANS_TYPE.ROLE_APPLY, roleName, null, null, tempTillMilli );
			ArrayList<String> groupTransactions = new ArrayList<>();
			
			Set<String> userRoles = getUserRoles( accountModel );
			if( userRoles.contains( roleName.toLowerCase() ) ) {
				JSONArray privGroups = rolePrivelegedGroups.get(roleName.toLowerCase());
				for( int i=0 ; i < privGroups.length() ; i++ ) {
					String privGroup = privGroups.getString(i);
					//user is allowed to add to the group
					int transId = TransactionModel.addOrUpdateTransaction( accountModel.getLogin(), TransactionModel.TRANS_TYPE.GROUP_APPLY, roleName, privGroup, null, tempTillMilli );
					// Per group, a GROUP_APPLY transaction is recorded, then the user is added,
					// then the transaction is committed. If the commit fails the membership is
					// undone, so only committed group transactions are collected.
					if( transId > 0 ) {
						boolean isAdded = LdapManager.addUserToGroup( accountModel.getLogin(), privGroup , true );
						if( isAdded ) {
							boolean isCommitted = TransactionModel.commitTransaction(transId);
							if( ! isCommitted ) {
								removeUserFromGroup( accountModel.getLogin(), privGroup );
								logger.error("Transaction "+transId+" for "+accountModel.getLogin()+" not committed!");
							} else {
								groupTransactions.add( String.valueOf(transId) );
							}
						} else {
							isAddedToAllPirvGroups = false;
							logger.error( "Unable to add "+accountModel.getLogin()+" to "+privGroup );
						}
					} else {
						logger.error("Unable to add transaction for "+accountModel.getLogin()+" skipping role assigment");
					}
				}

				// Value becomes the comma-joined committed group ids, e.g. "12,13", which stopRole
				// later splits. The role is committed even when some groups failed.
				TransactionModel roleTrans = (TransactionModel) DBManager.getDao( TransactionModel.class ).queryForId(roleTransId);
				if( roleTrans != null ) {
					roleTrans.value = String.join(",", groupTransactions);
					DBManager.getDao( TransactionModel.class ).update(roleTrans);
					
					if( TransactionModel.commitTransaction(roleTransId) ) {
						result = roleTransId;
						
					}
					
					
				} else {
					logger.error("Unable to find role transaction with id "+roleTransId+" during final commit");
				}
			} else {
				logger.error("User "+accountModel.getLogin()+" has no "+roleName+" rights");
				result = -1;
			}
		} catch (Exception e) {
			logger.error("Unable to apply to role "+roleName+" by "+accountModel.getLogin(),e);
		}
		
		return result;
	}
	
	/**
	 * No lowercasing here, so a role name that differs in case from the stored key, or an unknown
	 * role, gives null.
	 */
	public Integer getRoleTTLSeconds( String role ) {
		return roleMaxTTL.get(role);
	}
	
	/**
	 * Only ROLE_APPLY rows of this owner with ts_till after now and ts_committed above zero are
	 * returned, each as an object with id, name and three timestamps.
	 */
	public JSONArray getActiveTasks( AccountModel model ) throws SQLException, JSONException {
		JSONArray result = new JSONArray();
		Long now = Instant.now().toEpochMilli();
		
		//list transactions
		List<TransactionModel> transactions = DBManager.getDao(TransactionModel.class).queryBuilder().where().eq( "owner" , model.getLogin() ).and()
		.eq("type", TransactionModel.TRANS_TYPE.ROLE_APPLY )
		.and()
		.gt("ts_till", now)
		.and()
		.gt("ts_committed", 0)
		.query();
		for( TransactionModel t : transactions ) {
			JSONObject j = new JSONObject();
			j.put("id", t.id);
			j.put("name", t.name);
			j.put("ts_till", t.ts_till);
			j.put("ts_created", t.ts_created);
			j.put("ts_committed", t.ts_committed);
			result.put(j);
		}


		return result;
	}
	
	/**
	 * The lookup matches id, owner and type together, so the call only finds role sessions owned
	 * by the given account.
	 */
	public boolean stopRole( int id , AccountModel model ) throws SQLException {
		boolean result = false;
		//find the role transaction of this owner
		TransactionModel roleTrans = (TransactionModel) DBManager.getDao( TransactionModel.class ).queryBuilder().where()
				.idEq(id)
				.and()
				.eq( "owner" , model.getLogin() )
				.and()
				.eq("type", TransactionModel.TRANS_TYPE.ROLE_APPLY )
				.queryForFirst();

		if( roleTrans != null ) {
			// "12,13" becomes ["12","13"]. Group rows are again restricted to this owner and
			// GROUP_APPLY.
			List<String> groupTransIds = Arrays.asList( roleTrans.value.split(",") );
			List<TransactionModel> groupTransactions = DBManager.getDao(TransactionModel.class)
				.queryBuilder()
					.where()
						.eq( "owner" , model.getLogin() )
						.and()
						.eq("type", TransactionModel.TRANS_TYPE.GROUP_APPLY )
						.and()
						.in("id" , groupTransIds )
					.query();
			
			boolean allGroupsDeleted = true;
			for( TransactionModel groupTrans : groupTransactions ) {
				// The group name is read from the group transaction's value field.
				String groupName = groupTrans.value;
				boolean deleteResult = removeUserFromGroup( model.getLogin() , groupName );
				if( deleteResult == false ) {
					allGroupsDeleted = false;
				} else {
					// Only group rows whose removal succeeded are deleted, so calling stopRole
					// again targets just the groups still left.
					DBManager.getDao(groupTrans).delete(groupTrans);
				}
			}
			// The role row is deleted only when every group was removed. Otherwise it stays so the
			// session can be stopped again.
			if( allGroupsDeleted ) {
				DBManager.getDao(roleTrans).delete(roleTrans);
				logger.info( "Session "+roleTrans.name+" was stopped by user. Owner: "+roleTrans.owner);
				result = true;
				LogModel.register( LogModel.EVENT_TYPE.JITA_ROLE_STOP , "" , model.getLogin(), "", "Session "+roleTrans.name+" was stopped by user. Owner: "+roleTrans.owner );
			} else {
				LogModel.register( LogModel.EVENT_TYPE.JITA_ROLE_STOP , "" , model.getLogin(), "", "Not all groups were deleted from session "+roleTrans.name+" owner: "+roleTrans.owner );
				logger.error( "Not all groups were deleted from session "+roleTrans.name+" owner: "+roleTrans.owner);
			}
			
		} else {
			// session not found
			LogModel.register( LogModel.EVENT_TYPE.JITA_ROLE_STOP_FAIL , "" , model.getLogin(), "", "Session "+id+" not found" );
			logger.error( "Unable to stop role session "+id+" for "+model.getLogin());
		}
		
		return result;
	}
	
	public JSONObject getRoleConfig( String roleName ) {
		// Lookup is exact with no lowercasing, and null is returned when absent.
		if( roleConfig.containsKey(roleName) ) {
			return roleConfig.get(roleName);
		}
		return null;
	}
}
