/*
 * Keeps a process-wide expiring key/value cache and copies it to the other nodes listed in the
 * semicolon-separated "cluster:uri" setting, together with settings, library changes and
 * certificate deletions. Static helpers read and write the local Guava cache. When asked, they
 * forward each write or removal through the singleton instance to every other node over a TLS
 * client, sending an engine token as the X-Token cookie. Each method that exchanges data with
 * nodes first checks the shared isClusterModeEnabled flag set by setEnabled, skips URLs that
 * isUrlIsAtThisHost judges to be this node, and handles each node in its own try block so one
 * failing node does not stop the rest. syncCacheFromRemote and syncSettingsFromRemote merge remote
 * state into local state, while the put, remove, notify and delete methods push local changes out.
 */
package com.dorribex.laps.core;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorribex.core.DBManager;
import com.dorribex.laps.db.SettingModel;
import com.dorribex.tls.TlsHelper;
import com.dorribex.web.AuthFilter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClusterManager
{
	/**
	 * Operation names for library notifications. toString returns the lowercase value, so a
	 * constant can be concatenated straight into the notification URL path; for example RELOAD
	 * gives "reload".
	 */
	public enum LibraryNotification
	{
		RELOAD ("reload"), DEL ("del");

		private final String value;

		private LibraryNotification (String value)
		{
			this.value = value;
		}

		public String getValue ()
		{
			return value;
		}

		public String toString ()
		{
			return value;
		}
	}

	static Logger logger = Logger.getLogger (ClusterManager.class.getName ());

	/**
	 * The single shared instance, which the static cache helpers use to reach the
	 * remote-forwarding instance methods; getInstance returns it.
	 */
	static ClusterManager instance = new ClusterManager ();
	/**
	 * Static flag shared by all callers. While it is false the remote methods return at once, but
	 * the local cache keeps working.
	 */
	static boolean isClusterModeEnabled = false;

	/**
	 * Entries expire 30 minutes after their last write, and at most 10000 are kept. Reads go
	 * through getIfPresent and asMap, which never invoke the loader, so a missing or expired key
	 * yields null instead of being loaded.
	 */
	public static LoadingCache<String, String> expireCache = CacheBuilder.newBuilder ().concurrencyLevel (4).maximumSize (10000) .expireAfterWrite (30, TimeUnit.MINUTES).build (
		new CacheLoader<String, String> ()
		{
			public String load (String key) throws Exception
			{
				return null;
			}
		});

	/**
	 * Writes locally first, then forwards the pair to every other node when sendRemote is true.
	 * syncCacheFromRemote passes false, so imported entries are not broadcast back out.
	 */
	public static void putToCache (String key, String value, boolean sendRemote)
	{
		expireCache.put (key, value);

		if (sendRemote)
			instance.putToRemoteCache ("cluster", key, value);
	}

	public static String get (String key)
	{
		return expireCache.getIfPresent (key);
	}

	public static long getCacheSize ()
	{
		return expireCache.size ();
	}

	/**
	 * Returns null when the key is absent or expired, and also when the stored text is not a valid
	 * int. For example "12" gives 12, while "12.5" or "abc" is logged and gives null.
	 */
	public static Integer getInteger (String key)
	{
		Integer result = null;
		String s = expireCache.getIfPresent (key);

		try
		{
			if (s != null)
			{
				result = Integer.parseInt (s);
			}
		}
		catch (Exception e)
		{
			logger.error ("Unable to get Integer from cache " + key, e);
		}
		return result;
	}

	/**
	 * Works the same as getInteger but parses a long, so a value beyond int range such as
	 * "3000000000" parses here.
	 */
	public static Long getLong (String key)
	{
		Long result = null;
		String s = expireCache.getIfPresent (key);

		try
		{
			if (s != null)
			{
				result = Long.parseLong (s);
			}
		}
		catch (Exception e)
		{
			logger.error ("Unable to get Long from cache " + key, e);
		}
		return result;
	}

	/**
	 * Mirrors putToCache: the entry is invalidated locally first, then removed from the other
	 * nodes only when sendRemote is true.
	 */
	public static void remove (String key, boolean sendRemote)
	{
		expireCache.invalidate (key);
		if (sendRemote)
			instance.removeRemoteCache ("cluster", key);
	}

	/**
	 * Each entry becomes its own single-key object, so a cache holding a=1 and b=2 yields
	 * [{"a":"1"},{"b":"2"}] in no fixed order. This is the one-key-per-object shape that
	 * syncCacheFromRemote parses.
	 */
	public static JSONArray getFullCache () throws org.json.JSONException
	{
		JSONArray jarray = new JSONArray ();

		for (Map.Entry<String, String> entry : expireCache.asMap ().entrySet ())
		{
			JSONObject json = new JSONObject ();

			json.put (entry.getKey (), entry.getValue ());
			jarray.put (json);
		}
		return jarray;

	}

	/**
	 * A URL without an explicit port has getPort of -1, so in debug mode it never matches the SSL
	 * port. Outside debug mode the host is resolved and counts as local when it is the wildcard or
	 * loopback address or is bound to one of this machine's interfaces. A failed lookup throws
	 * UnknownHostException, which each caller's per-node catch logs.
	 */
	public static boolean isUrlIsAtThisHost (URL url) throws UnknownHostException
	{
		// in debug mode local instances differ only by port
		if (LapsLauncher.debugCluster)
		{
			int port = url.getPort ();
			int sslPort = SettingsManager.getSslPort ();

			if (port == sslPort)
				return true;
			else
				return false;
		}
		else
		{
			String host = url.getHost ();
			InetAddress addr = InetAddress.getByName (host);

			if (addr.isAnyLocalAddress () || addr.isLoopbackAddress ())
				return true;

			try
			{
				if (NetworkInterface.getByInetAddress (addr) != null)
					return true;
				else
					return false;
			}
			catch (SocketException e)
			{
				return false;
			}
		}
	}

	/**
	 * Applies the same locality test as the non-debug branch of isUrlIsAtThisHost to an address
	 * that is already resolved. A SocketException from the interface lookup counts as not local.
	 */
	public static boolean isAdressIsLocal (InetAddress addr)
	{
		if (addr.isAnyLocalAddress () || addr.isLoopbackAddress ())
			return true;

		try
		{
			if (NetworkInterface.getByInetAddress (addr) != null)
				return true;
			else
				return false;
		}
		catch (SocketException e)
		{
			return false;
		}
	}

	public String checkConnection ()
	{
		String result = "";
		String urls_s = SettingModel.get ("cluster:uri");
		String[] urls = urls_s.split (";");

		for (String u : urls)
		{
			try
			{
				URL url = new URL (u);

				if (isUrlIsAtThisHost (url))
				{
					continue;
				}

				// The engine token goes in the X-Token cookie. Only status 200 is reported as OK;
				// any other status is reported with its code.
				Response responseEntity = TlsHelper.getTlsClient ().target (u).path ("/api/cluster/info").request ().cookie ("X-Token", AuthFilter.generateTokenForEngine ()).get ();

				if (responseEntity.getStatus () == 200)
				{
					if (result != "")
						result += ("\n");

					result += (u + " OK");
				}
				else
				{
					if (result != "")
						result += ("\n");

					result += (u + " FAIL " + responseEntity.getStatus ());
				}

			}
			catch (Exception e)
			{
				if (result != "")
					result += ("\n");

				result += (u + " " + (e.getCause () != null ? e.getCause () : e).toString () );
				logger.error ("Unable to connect to " + u);
			}
		}

		return result;

	}

	/**
	 * Pulls the whole cache from each other node and adds only keys not already present locally,
	 * so local entries are kept over remote ones. A failure on one node is logged, and the loop
	 * moves to the next.
	 */
	public void syncCacheFromRemote ()
	{
		if (!isClusterModeEnabled)
			return;

		logger.debug ("syncCacheFromRemote started");

		try
		{
			String urls_s = SettingModel.get ("cluster:uri");

			// When the URI setting contains domain.com, the method returns without contacting any
			// node; the other remote methods apply the same check.
			if (urls_s.contains ("domain.com"))
				return;

			String[] urls = urls_s.split (";");

			for (String u : urls)
			{
				try
				{
					URL url = new URL (u);

					if (isUrlIsAtThisHost (url))
					{
						continue;
					}

					Response responseEntity = TlsHelper.getTlsClient ().target (u).path ("/api/cluster/cache").request ().cookie ("X-Token", AuthFilter.generateTokenForEngine ()).get ();

					if (responseEntity.getStatus () == 200)
					{
						int c = 0;
						String resp = responseEntity.readEntity (String.class);

						JSONArray arr = new JSONArray (resp);

						for (int i = 0; i < arr.length (); i++)
						{
							JSONObject json = arr.getJSONObject (i);
							Iterator<String> keys = json.keys ();
							// Each array element is expected to hold one key, and only the first
							// key its iterator yields is read.
							String key = keys.next ();
							String value = json.optString (key);

							if ((ClusterManager.containsKey (key)))
							{
								continue;
							}
							else
							{
								c++;
								ClusterManager.putToCache (key, value, false);
							}

						}
						logger.debug ("Imported " + c + " keys from remote cache " + u);
					}
					else
						logger.error ("Unable to get remote cache" + u + " status " + responseEntity.getStatus ());

				}
				catch (Exception e)
				{
					logger.error ("Unable to get remote cache " + u);
				}
			}
		}
		catch (Exception e)
		{
			logger.error ("Unable to sync remote cache ", e);
		}
	}

	/*
	 * get settings from all remote nodes
	 */
	public void syncSettingsFromRemote ()
	{
		// Adopts a remote setting only when its modified timestamp is positive and newer than the
		// local one and its value differs. Adopted settings are written to the settings cache and
		// the database, and the engine is notified once per changed group. Failures are logged per
		// node.
		if (!isClusterModeEnabled)
			return;

		logger.debug ("syncSettingsFromRemote started");

		String urls_s = SettingModel.get ("cluster:uri");

		if (urls_s.contains ("domain.com"))
			return;

		String[] urls = urls_s.split (";");

		for (String u : urls)
		{
			try
			{
				URL url = new URL (u);

				if (isUrlIsAtThisHost (url))
				{
					continue;
				}

				DBManager.findAll (SettingModel.class);
				Response responseEntity = TlsHelper.getTlsClient ().target (u).path ("/api/cluster/settings").request ().cookie ("X-Token", AuthFilter.generateTokenForEngine ()).get ();

				if (responseEntity.getStatus () == 200)
				{
					String resp = responseEntity.readEntity (String.class);

					JSONArray settings = new JSONArray (resp);

					// An empty array from a node ends the whole method, so later nodes in the list
					// are not asked.
					if (settings.length () == 0)
						return;

					// sort by key
					ArrayList<JSONObject> al = new ArrayList<JSONObject> ();
					for (int i = 0; i < settings.length (); i++)
						al.add (settings.getJSONObject (i));

					al.sort (new Comparator<JSONObject> ()
					{
						public int compare (JSONObject o1, JSONObject o2)
						{
							String s1 = o1.optString ("key");
							String s2 = o2.optString ("key");

							return s1.compareTo (s2);
						}
					});

					String group;
					// Keys are grouped by the text before the first colon. After sorting, a
					// group's notification fires when the loop reaches the first key of the next
					// group. For example, with mail:host, mail:port and web:port where only
					// mail:port changed, the notification for "mail" fires on reaching web:port. A
					// key without a colon forms a group equal to the whole key.
					String preGroup = al.get (0).getString ("key").split (":")[0];
					boolean needNotify = false;

					for (int i = 0; i < settings.length (); i++)
					{
						JSONObject s = al.get (i);
						String key = s.getString ("key");

						// check group end
						group = key.split (":")[0];

						if (!group.equals (preGroup) && needNotify)
						{
							// notify to engine
							needNotify = false;
							CoreEngine.getInstance ().notifySettingsUpdate (preGroup, false);
						}

						preGroup = group;

						Long remote_modified = s.optLong ("modified", 0);
						String remoteValue = s.getString ("value");

						// Entries lacking a positive timestamp are never adopted; a missing
						// "modified" field defaults to 0 and is skipped.
						if (remote_modified <= 0)
							continue;

						Long cachedModified = SettingModel.getModified (key);
						String cachedValue = SettingModel.get (key);

						// A setting with no local timestamp counts as 0, so any positive remote
						// timestamp is newer. For example, with local 100, remote 150 and a
						// different value, the remote setting is adopted; remote 90 is not.
						if (cachedModified == null)
							cachedModified = (long)0;

						// Only a newer entry whose value differs is applied and marks its group
						// for notification. An equal value is skipped without touching the cache
						// or the database.
						if (remote_modified > cachedModified)
						{
							if (!remoteValue.equals (cachedValue))
							{
								needNotify = true;
							}
							else
							{
								logger.error ("Sync settings error from " + u +". " + key + " does not exist in current engine" );
								continue;
							}

							logger.debug ("New settings from " + u + " " + key + " existing timestamp: " + cachedModified + " remote timestamp: " + remote_modified );

							// update in cache
							SettingModel.updateCache (key, remoteValue, remote_modified);

							// go to DB
							SettingModel oldModel = (SettingModel) DBManager.createDao (SettingModel.class).queryForId (key);
							// The database row is written only when it already exists; for a key
							// missing from the table, only updateCache has been applied. The
							// refresh reloads the row after the update.
							if (oldModel != null)
							{
								oldModel.value = remoteValue;
								oldModel.modified = remote_modified;
								DBManager.getDao (oldModel).update (oldModel);
								DBManager.getDao (oldModel).refresh (oldModel);
							}
						}

					}

					// notify the last group
					if (needNotify)
					{
						// Flushes the last group, which the in-loop check never reaches because no
						// later key changes the group.
						CoreEngine.getInstance ().notifySettingsUpdate (preGroup, false);
					}

				}
				else
				{
					logger.error ("Unable to sync with " + u);
				}
			}
			catch (Exception e)
			{
				logger.error ("Sync settings error " + u, e);
			}

		}

	}

	public static ClusterManager getInstance ()
	{
		return instance;
	}

	/*
	 * send settings of a group to all remote nodes
	 */
	public void putSettingsToRemote (String group) throws SQLException, org.json.JSONException
	{
		if (!isClusterModeEnabled)
			return;

		// Selects stored settings whose key matches group followed by a colon (group "mail"
		// matches "mail:host" via LIKE "mail:%"), ordered by the order column. The pattern is
		// bound through SelectArg instead of being placed in the SQL text. An SQLException from
		// this query reaches the caller, while failures on individual nodes are only logged.
		QueryBuilder qb = DBManager.getDao (SettingModel.class).queryBuilder ();
		SelectArg selectArg = new SelectArg ();
		selectArg.setValue (group + ":%");
		qb.orderBy ("order", true).where ().like ("key", selectArg);
		List<SettingModel> models = DBManager.getDao (SettingModel.class).query (qb.prepare ());

		JSONArray array = new JSONArray ();

		for (SettingModel model : models)
		{
			JSONObject json = new JSONObject ();
			json.put ("key", model.key);
			json.put ("value", model.value);
			json.put ("modified", model.modified);
			array.put (json);
		}

		try
		{
			String urls_s = SettingModel.get ("cluster:uri");

			if (urls_s.contains ("domain.com"))
			{
				return;
			}

			String[] urls = urls_s.split (";");

			for (String u : urls)
			{
				try
				{
					URL url = new URL (u);

					if (isUrlIsAtThisHost (url))
					{
						continue;
					}

					// The JSON array of key, value and modified is posted to
					// /api/cluster/settings/{group} on each other node.
					Response responseEntity = TlsHelper.getTlsClient ().target (u).path ("/api/cluster/settings/" + group).request ().cookie ("X-Token", AuthFilter.generateTokenForEngine ())
						.post (Entity.entity (array.toString (), "application/json"));

					if (responseEntity.getStatus () == 200)
					{
						logger.debug ("Settings " + group + " sent to remote " + u);
					}
					else
					{
						logger.error ("Unable send settings " + group + " to remote " + u);
					}
				}
				catch (Exception e)
				{
					logger.error ("Unable to send settings " + group + " " + u, e);
				}
			}
		}
		catch (Exception e)
		{
			logger.error ("Unable to send settings " + group, e);
		}
	}

	/**
	 * Posts a {"key","value"} object to /api/cluster/cache on each other node, and cacheName
	 * appears only in the outer error log. Non-200 responses and exceptions are logged per node
	 * without retry, so a node can miss an entry that was written locally.
	 */
	public void putToRemoteCache (String cacheName, String key, String value)
	{
		if (!isClusterModeEnabled)
			return;

		try
		{
			JSONObject json = new JSONObject ();
			json.put ("key", key);
			json.put ("value", value);

			String urls_s = SettingModel.get ("cluster:uri");

			if (urls_s.contains ("domain.com"))
			{
				return;
			}

			String[] urls = urls_s.split (";");

			for (String u : urls)
			{
				try
				{
					URL url = new URL (u);

					if (isUrlIsAtThisHost (url))
					{
						continue;
					}
					
					Response responseEntity = TlsHelper.getTlsClient ().target (u).path ("/api/cluster/cache").request ().cookie ("X-Token", AuthFilter.generateTokenForEngine ())
						.post (Entity.entity (json.toString (), "application/json"));

					if (responseEntity.getStatus () == 200)
					{
						logger.debug ("Key " + key + " put to remote cache " + u);
					}
					else
					{
						logger.error ("Unable to put key " + key + " to remote cache " + u);
					}
				}
				catch (Exception e)
				{
					logger.error ("Unable to remove " + key + " from cache " + u, e);
				}
			}
		}
		catch (Exception e)
		{
			logger.error ("Unable to update remote cache " + cacheName, e);
		}
	}

	/**
	 * Sends DELETE /api/cluster/cache/{key} to each other node. Unlike putToRemoteCache it has no
	 * outer try, so only failures inside the node loop are caught here.
	 */
	public void removeRemoteCache (String cacheName, String key)
	{
		if (!isClusterModeEnabled)
			return;

		String urls_s = SettingModel.get ("cluster:uri");

		if (urls_s.contains ("domain.com"))
		{
			return;
		}

		String[] urls = urls_s.split (";");

		for (String u : urls)
		{
			try
			{
				URL url = new URL (u);

				if (isUrlIsAtThisHost (url))
				{
					continue;
				}

				Response responseEntity = TlsHelper.getTlsClient ().target (u).path ("/api/cluster/cache/" + key).request ().cookie ("X-Token", AuthFilter.generateTokenForEngine ()).delete ();

				if (responseEntity.getStatus () == 200)
				{
					logger.debug ("Key " + key + " removed from remote cache " + u);
				}
				else
				{
					logger.error ("Unable to remove key " + key + " from remote cache " + u);
				}
			}
			catch (Exception e)
			{
				logger.error ("Unable to remove " + key + " from cache " + u, e);
			}
		}
	}

	public void syncLibraryFromRemote ()
	{
	}
	
	/**
	 * Tells each other node about a library change with a GET to
	 * /api/cluster/library/{libType}/{reload|del}/{id}. The status is only logged, and nothing is
	 * returned to the caller.
	 */
	public void notifyRemoteLibrary (String libType, LibraryNotification notifyType, String id)
	{
		if (!isClusterModeEnabled)
			return;

		try
		{
			String urls_s = SettingModel.get ("cluster:uri");
			
			if (urls_s.contains ("domain.com"))
			{
				return;
			}

			String[] urls = urls_s.split (";");

			for (String u : urls)
			{
				try
				{
					URL url = new URL (u);

					if (isUrlIsAtThisHost (url))
					{
						continue;
					}

					Response responseEntity = TlsHelper.getTlsClient ().target (u).path ("/api/cluster/library/" + libType.toString () + "/" + notifyType.toString() + "/" + id).request ().cookie ("X-Token", AuthFilter.generateTokenForEngine ()).get ();

					if (responseEntity.getStatus () == 200)
					{
						logger.debug ("Library: " + libType + " operation: " + notifyType + " id: "+ id + " " + u);
					}
					else
					{
						logger.error ("Library: " + libType + " operation: " + notifyType + " id: "+ id + " " + u);
					}
				}
				catch (Exception e)
				{
					logger.error ("ERROR occured! Library: " + libType + " operation: " + notifyType + " id: "+ id + " " + u, e);
				}
			}
		}
		catch (Exception e)
		{
			logger.error ("Unable to notifyRemoteLibrary " + libType + " operation: " + notifyType + " id: "+ id, e);
		}
	}
	
	/**
	 * Sends DELETE /api/cluster/cert/{selectedIds} to each other node, passing the whole
	 * selectedIds string as one path piece. This method deletes nothing locally, and failures are
	 * only logged.
	 */
	public void deleteCertificates (String selectedIds)
	{
		if (!isClusterModeEnabled)
			return;

		try
		{
			String urls_s = SettingModel.get ("cluster:uri");

			if (urls_s.contains ("domain.com"))
			{
				return;
			}
			
			String[] urls = urls_s.split (";");
			
			for (String u : urls)
			{
				try
				{
					URL url = new URL (u);

					if (isUrlIsAtThisHost (url))
					{
						continue;
					}

					Response responseEntity = TlsHelper.getTlsClient ().target (u).path ("/api/cluster/cert/" + selectedIds).request ().cookie ("X-Token", AuthFilter.generateTokenForEngine ()).delete ();

					if (responseEntity.getStatus () == 200)
					{
						logger.debug ("Certificates with IDs : " + selectedIds + " deleted ");
					}
					else
					{
						logger.error ("Certificates with IDs : " + selectedIds + " status: "+ responseEntity.getStatus ());
					}
				}
				catch (Exception e)
				{
					logger
					.error ("ERROR occured! Certificates with IDs : " + selectedIds + " delete operation ",
							e);
				}
			}
		}
		catch (Exception e)
		{
			logger.error ("Unable to deleteCertificates " + selectedIds, e);
		}
	}

	/**
	 * Checks membership through the asMap view, which never triggers the loader and leaves out
	 * expired entries, so an expired key counts as absent.
	 */
	public static boolean containsKey (String key)
	{
		return expireCache.asMap ().containsKey (key);
	}

	/**
	 * Only switches the shared flag; no sync starts here. The sync and push methods do work only
	 * once the flag is true.
	 */
	public void setEnabled (boolean isEnabled)
	{
		isClusterModeEnabled = isEnabled;

		if (isClusterModeEnabled)
			logger.debug ("Cluster mode activated, start syncing");

	}
}
