/*
 * Stand-in for the mobile app vendor's cloud relay, the service MobileManager talks to at mobile:url.
 * It keeps queues per organisation (each known by its key, the program's mobile:password):
 *   POST push            {from:key, to:token, title, text, payload}  queues a push for that phone
 *   POST enroll/fromserver {from:key, session}                        opens one enrolment for the organisation
 *   POST fromserver      {from:key}          hands back {"messages":{id:message}} sent by the organisation's phones;
 *                        {from:key, token}   forgets that phone
 * and the phone's side:
 *   POST fromdevice      {org, type, from:token, payload}  a phone message for the program ("register" needs an open
 *                        enrolment; other types only from phones the relay knows)
 *   POST todevice        {token}  hands back {"messages":[push, ...]} queued for the phone
 * Run: java -cp <classpath> stubs.MobileRelayStandIn <port> <org>=<key> ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileRelayStandIn {
	private final Map<String, String> orgByKey = new HashMap<>();
	private final Map<String, List<JSONObject>> toServer = new HashMap<>();
	private final Map<String, List<JSONObject>> toDevice = new HashMap<>();
	private final Map<String, Integer> enrolments = new HashMap<>();
	private final Map<String, String> deviceOrg = new HashMap<>();
	private int nextId;

	/** Port 0 takes a free port; orgKeys maps organisation to key. */
	public static HttpServer start(int port, Map<String, String> orgKeys) throws IOException {
		MobileRelayStandIn relay = new MobileRelayStandIn();
		orgKeys.forEach((org, key) -> relay.orgByKey.put(key, org));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", relay::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> orgKeys = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			orgKeys.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
		}
		start(Integer.parseInt(args[0]), orgKeys);
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		JSONObject reply = new JSONObject();
		try {
			JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			synchronized (this) {
				code = route(path.substring(path.lastIndexOf('/') + 1), path.endsWith("enroll/fromserver"), req, reply);
			}
		} catch (Exception e) {
			code = 400;
			reply.put("error", String.valueOf(e.getMessage()));
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private int route(String op, boolean enroll, JSONObject req, JSONObject reply) {
		if (op.equals("fromdevice")) {
			String org = req.getString("org"), from = req.getString("from"), type = req.getString("type");
			if (type.equals("register") && enrolments.getOrDefault(org, 0) > 0) {
				enrolments.merge(org, -1, Integer::sum);
			} else if (!org.equals(deviceOrg.get(from)) && !type.equals("register_otp")) {
				return 403;
			}
			deviceOrg.put(from, org);
			if (type.equals("update_token")) {
				deviceOrg.put(req.getJSONObject("payload").getString("new_token"), org);
			}
			toServer.computeIfAbsent(org, o -> new ArrayList<>()).add(req);
			return 200;
		}
		if (op.equals("todevice")) {
			List<JSONObject> pushes = toDevice.remove(req.getString("token"));
			reply.put("messages", new JSONArray(pushes == null ? List.of() : pushes));
			return 200;
		}
		String org = orgByKey.get(req.optString("from"));
		if (org == null) {
			reply.put("error", "unknown organisation key");
			return 401;
		}
		if (enroll) {
			enrolments.merge(org, 1, Integer::sum);
		} else if (op.equals("push")) {
			toDevice.computeIfAbsent(req.getString("to"), t -> new ArrayList<>()).add(req);
		} else if (op.equals("fromserver") && req.has("token")) {
			toDevice.remove(req.getString("token"));
			deviceOrg.remove(req.getString("token"));
		} else if (op.equals("fromserver")) {
			JSONObject messages = new JSONObject();
			for (JSONObject m : toServer.getOrDefault(org, List.of())) {
				messages.put(String.valueOf(++nextId), m);
			}
			toServer.remove(org);
			reply.put("messages", messages);
		} else {
			return 404;
		}
		return 200;
	}
}
