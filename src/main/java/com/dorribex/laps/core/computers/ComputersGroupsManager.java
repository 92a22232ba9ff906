/*
 * Routes computers to group nodes through rules of two kinds: a NAME rule tests a regular
 * expression against the computer name, and a NET rule holds an IPv4 span, written as "low-high"
 * or in CIDR form, stored as a closed range of numeric addresses. add, update and del keep the
 * maps keyed by rule id in step, and each lookup scans one map and resolves the matching rule's
 * node through ruleIdToNode. getNodeIDforComputer combines the two lookups in the order and
 * stopping mode read from settings. Scans walk HashMaps, so when several rules match, which one
 * wins is not fixed.
 */
package com.dorribex.laps.core.computers;

import com.google.common.collect.Range;
import com.dorribex.laps.core.ILibrary;
import com.dorribex.laps.db.SettingModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComputersGroupsManager implements ILibrary
{

	static ComputersGroupsManager instance = new ComputersGroupsManager();
	static Logger logger = Logger.getLogger(ComputersGroupsManager.class
			.getName());
	public enum RULETYPE {NAME, NET}

	/**
	 * Only rules that parsed and passed validation get an entry here, so lookups and
	 * getRulesForNode see just those.
	 */
	HashMap<String, String> ruleIdToNode = new HashMap<String, String>(); // ruleId -> node_id
	HashMap<String, String> ruleIdToValue = new HashMap<String, String>();
	HashMap<String, Pattern> patternsMap = new HashMap<String, Pattern>(); // ruleId -> pattern object
	private HashMap<String, Range<Long>> netMap = new HashMap<String, Range<Long>>();


	public static ComputersGroupsManager getInstance()
	{
		return instance;
	}

	public ComputersGroupsManager()
	{
	}


	@Override
	public void add(String id, String name, JSONObject config)
	{
		// config keys: type (name|net), rule_value, node_id
		try
		{
			
			String type = config.getString("type");
			
			String ruleValue = config.getString("rule_value");
			String nodeId = config.getString("node_id");

			// valueOf throws for any type other than name or net (case ignored), and the catch
			// below then runs before any map has been written.
			RULETYPE ruleType = RULETYPE.valueOf(type.toUpperCase());

			ruleIdToValue.put(id, ruleValue);
			switch (ruleType)
			{
				case NAME:
					Pattern pat = Pattern.compile(ruleValue);
					patternsMap.put(id, pat);
					ruleIdToNode.put(id, nodeId);
					break;
				case NET:
					if(ruleValue.contains("-")){
						String[] ips =  ruleValue.split("-");
						long lowestAddress = ipToLong(ips[0].trim());
						long highestAddress = ipToLong(ips[1].trim());
						if(!(lowestAddress > 0) || !(highestAddress > 0) || !(highestAddress >= lowestAddress))
							break;
						netMap.put(id, Range.closed(lowestAddress, highestAddress));
						ruleIdToNode.put(id, nodeId);
					}else if(ruleValue.contains("/")){
						SubnetUtils subnet = new SubnetUtils(ruleValue.trim());
						long lowestAddress = ipToLong(subnet.getInfo().getLowAddress());
						long highestAddress = ipToLong(subnet.getInfo().getHighAddress());
						if(!(lowestAddress > 0) || !(highestAddress > 0) || !(highestAddress >= lowestAddress))
							break;
						netMap.put(id, Range.closed(lowestAddress, highestAddress));
						ruleIdToNode.put(id, nodeId);
					}else{
						logger.error("Unknown net format for value " + ruleValue);
						break;
					}
					break;
			}

		}
		catch (Exception e)
		{
			logger.error("Unable to init element " + id, e);
			return;
		}
	}

	@Override
	public void update(String id, String name, JSONObject config)
	{
		// Deleting first means a change of type cannot leave the id in both the pattern and net
		// maps; if the new config fails to parse, the id ends with no rule.
		del(id);
		add(id, name, config);
	}

	@Override
	public void del(String id)
	{
		patternsMap.remove(id);
		netMap.remove(id);
		ruleIdToNode.remove(id);
		ruleIdToValue.remove(id);
	}

	public String getNodeIdByComputerName(String computerName)
	{
		String result = null;
		try
		{
			for (Map.Entry<String, Pattern> entry : patternsMap.entrySet())
			{
				String patternID = entry.getKey();
				Pattern pattern = entry.getValue();
				Matcher m = pattern.matcher(computerName);

				// find() matches anywhere in the name, so pattern "LAB" matches "XLAB-07"; anchor
				// with ^ and $ for whole-name matching.
				if (m.find())
				{
					String nodeID = ruleIdToNode.get(patternID); // get node id by rule id
					if (nodeID != null)
					{
						result = nodeID;
						break;
					}
					else
					{
						logger.error("getNodeIdByComputerName returned null for pattern "
								+ patternID);
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("getNodeIdByComputerName error " + computerName, e);
			return result;
		}
		return result;
	}

	public String getNodeIdByComputerIP(String ip)
	{
		String result = null;
		try
		{
			Long ipLong = ipToLong(ip);
	
			if (ipLong > 0)
			{
				for (Map.Entry<String, Range<Long>> entry : netMap.entrySet())
				{
					String rangeID = entry.getKey();
					Range<Long> range = entry.getValue();
					if(range.contains(ipLong))
					{
						String nodeID = ruleIdToNode.get(rangeID); // get node id by rule id
	
						if (nodeID != null)
						{
							result = nodeID;
							break;
						}
						else
						{
							logger.error("getNodeIdByComputerIP returned null for net range "
									+ rangeID);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("getNodeIdByComputerIP error" + ip, e);
		}
		return result;
	}

	public JSONArray getRulesForNode(String nodeId) throws JSONException{
		JSONArray rules = new JSONArray();

		for (String ruleId : ruleIdToNode.keySet()) {
			String tempNodeId = ruleIdToNode.get(ruleId);
			if(tempNodeId.equals(nodeId)){
				JSONObject json = new JSONObject();
				String type = "";
				// The type is rebuilt from whichever map holds the rule, and the value is the raw
				// rule_value text.
				if(patternsMap.containsKey(ruleId))
					type = "name";
				else if(netMap.containsKey(ruleId))
					type = "net";
				json.put("type", type);
				json.put("value", ruleIdToValue.get(ruleId));
				rules.put(json);
			}
		}

		return rules;
	}

	/**
	 * getNodeIDforComputer
	 * @param computerName
	 * @param ip
	 * @return - node id of group related to computer
	 */
	public String getNodeIDforComputer(String computerName, String ip)
	{
		String result = null;
		try
		{
			// The second lookup runs when the first found nothing or stop_after_match is off; a
			// match it finds wins, and finding nothing keeps the first lookup's match.
			if(SettingModel.getBool("computers_agent:rule_name_first"))
			{
				result = this.getNodeIdByComputerName(computerName);
				
				if(result == null || !SettingModel.getBool("computers_agent:rule_stop_after_match"))
					result = Optional.ofNullable(this.getNodeIdByComputerIP(ip)).orElse(result);
			}
			else 
			{
				result = this.getNodeIdByComputerIP(ip);
				if(result == null || !SettingModel.getBool("computers_agent:rule_stop_after_match"))
					result = Optional.ofNullable(this.getNodeIdByComputerName(computerName)).orElse(result);
			}
		}
		catch (Exception e)
		{
			logger.error("getNodeIDforComputer error " + computerName + " "
					+ ip, e);
		}
		return result;
	}

	@Override
	public int importFromFile(String filePath)
	{
		return 0;
	}
	
	public long ipToLong(String ipAddress) {
	    long result = 0;
	    try{
	    	String[] ipAddressInArray = ipAddress.split("\\.");
	
		    for (int i = 3; i >= 0; i--) {
		        long ip = Long.parseLong(ipAddressInArray[3 - i]);
		        result |= ip << (i * 8);
		    }
	    }catch(Exception e){
	    	// malformed address: keep whatever was parsed so far
	    }
	    return result;
	}

}
