/*
 * Holds password policy objects attached to group nodes and answers which of them apply to a host.
 * A policy config is filed under its node_id only when ComputersManager reports that node exists,
 * and idToNode remembers the node so del can find the entry. Lookups ask ComputersManager for the
 * node's comma-separated path of node ids and gather the policies of every node on that path.
 * Hosts are resolved to nodes through the HostModel row found by uuid.
 */
package com.dorribex.laps.core.computers;

import com.dorribex.core.DBManager;
import com.dorribex.laps.core.ILibrary;
import com.dorribex.laps.db.HostModel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPCPolicyManager implements ILibrary
{

	static Logger logger = Logger.getLogger(LocalPCPolicyManager.class
			.getName());
	private static LocalPCPolicyManager instance = new LocalPCPolicyManager();

	HashMap<String, String> ploicyIdToPathId = new HashMap<String, String>();
	/**
	 * node id -> (policy id -> policy config); the inner map is created with the first policy for
	 * a node.
	 */
	HashMap<String, HashMap<String, JSONObject>> nodePolicy = new HashMap<String, HashMap<String, JSONObject>>();
	HashMap<String, String> idToNode = new HashMap<String, String>();
	ComputersManager compManager = ComputersManager.getInstance();

	@Override
	public void add(String id, String name, JSONObject config)
	{
		try
		{
			String nodeId = config.getString("node_id");
			// Policies for unknown nodes are dropped with only a log line, so nodes must be known
			// to ComputersManager before their policies are added.
			if (compManager.isNodeExists(nodeId))
			{
				idToNode.put(id, nodeId);
				if (nodePolicy.containsKey(nodeId))
				{
					nodePolicy.get(nodeId).put(id, config);
				}
				else
				{
					HashMap<String, JSONObject> p = new HashMap<String, JSONObject>();
					p.put(id, config);
					nodePolicy.put(nodeId, p);
				}
			}
			else
			{
				logger.error("Node " + id + " not exists");
			}
		}
		catch (Exception e)
		{
			logger.error("LocalPCPolicy error", e);
		}
	}

	@Override
	public void update(String id, String name, JSONObject config)
	{
		// Moving a policy to another node works because del takes it off the old node's map before
		// add files it under the new node_id.
		del(id);
		add(id, name, config);
	}

	@Override
	public void del(String id)
	{
		if (idToNode.containsKey(id))
		{
			String nodeId = idToNode.get(id);
			if (nodePolicy.containsKey(nodeId))
			{
				nodePolicy.get(nodeId).remove(id);
			}
			else
			{
				logger.error("Node " + nodeId + " not exists");
			}
		}
		else
		{
			logger.error("id not registered " + id);
		}
	}

	@Override
	public int importFromFile(String filePath)
	{
		return 0;
	}

	public static LocalPCPolicyManager getInstance()
	{
		return instance;
	}

	public JSONArray getPolicyForNode(String nodeId)
	{
		JSONArray policy = new JSONArray();
		
		if (compManager.isNodeExists(nodeId))
		{
			String computerPath = compManager.getNodePathId(nodeId); // get node path id
			// Every id in the path is checked in order; within one node the policies follow
			// HashMap iteration order, which is not fixed.
			String[] path = computerPath.split(",");
			// check policy of path
			for (int i = 0; i < path.length; i++)
			{
				String node = path[i];
				if (nodePolicy.containsKey(node))
				{
					HashMap<String, JSONObject> p = nodePolicy.get(node);
					p.forEach((k,userPolicy) ->
						{
							try
							{
								policy.put(userPolicy);
							}
							catch (Exception e)
							{
								logger.error("Unable to get policy " + k);
							}
						});
				}
			}
		}
		else
		{
			logger.error("node uuid not exists");
		}

		return policy;
	}

	/**
	 * getPolicyForHost
	 * @param pcUuid
	 * @return JSONArray of json objects {pwdAge, pwdLength, subject uCase, lCase, num, sym}
	 */
	public JSONArray getPolicyForHost(String pcUuid) throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException,
			ClassNotFoundException, SQLException, IOException, JSONException        {
		JSONArray policy = new JSONArray();
		// An unknown uuid yields an empty array, while database errors propagate as the declared
		// exceptions.
		HostModel hostModel = (HostModel)DBManager
				.findOne(HostModel.class, "uuid",pcUuid);
				
				if (hostModel != null)
				{
					policy = this.getPolicyForNode(hostModel.node_id);
				}else
				{
					logger.error("Host " + pcUuid + " does "
							+ "not exist");
				}

		return policy;
	}

	public long getPasswordAge(String pcUuid, String subject) throws JSONException, InstantiationException, IllegalAccessException, 
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, 
			ClassNotFoundException, SQLException, IOException 
	{
		long result = 0L;
		
		HostModel hostModel = (HostModel)DBManager.findOne(HostModel.class, "uuid",pcUuid);
		if (hostModel == null)
		{
			logger.error("Host " + pcUuid + " does not exist");
			return result;
		}
		if (compManager.isNodeExists(hostModel.node_id))
		{
			// subject -> policy; because path entries are visited in order, a policy for the same
			// subject on a later node in the path replaces one from an earlier node.
			HashMap<String, JSONObject> policyHash = new HashMap<String, JSONObject>();
			String computerPath = compManager.getNodePathId(hostModel.node_id); // get host path id
			String[] path = computerPath.split(",");
			// check policy of path
			for (int i = 0; i < path.length; i++)
			{
				String node = path[i];
				if (nodePolicy.containsKey(node))
				{
					HashMap<String, JSONObject> p = nodePolicy.get(node);
					p.forEach((k,userPolicy) ->
						{
							try
							{
								// A policy without a subject makes getString throw; it is logged
								// and skipped without ending the scan.
								String user = userPolicy.getString("subject");
								policyHash.put(user, userPolicy);
							}
							catch (Exception e)
							{
								logger.error("Unable to get policy " + k);
							}
						});
				}
			}
			
			if(policyHash.containsKey(subject))
			{
				JSONObject p = policyHash.get(subject);
				// A missing or non-numeric pwdAge yields 0, the same value returned when the host,
				// node or subject is not found.
				result = p.optLong("pwdAge", 0L);
			}else
			{
				logger.error("Policy for " + subject + " not found pc uuid:" + pcUuid);
			}
		}
		else
		{
			logger.error("node uuid of pc not exists");
		}

		return result;
	}
	/**
	 * getDefaultPolicy
	 * @return default password policy for the local Administrator account
	 */
	public static JSONObject getDefaultPolicy(){
		// A new object is built on each call, so changes made by one caller do not reach another;
		// the catch is there because put declares JSONException.
		JSONObject json = new JSONObject();

		try
		{
			json.put("subject", "Administrator");
			json.put("pwdAge", 1);
			json.put("pwdLength", 8);
			json.put("uCase", true);
			json.put("lCase", true);
			json.put("num", true);
			json.put("sym", true);
		}
		catch (JSONException e)
		{
			logger.error(e);
		}
		
		return json;
	}

}
