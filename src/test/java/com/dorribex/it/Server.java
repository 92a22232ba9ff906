package com.dorribex.it;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: an install folder in a temp dir (bin/classes: a copy of target/classes, conf/engine.conf), the program
 * started from it as a process on a free port, and HTTPS calls with the session cookies and the XSRF header.
 */
public class Server implements AutoCloseable {
	public final Path home;
	public final int port;
	public final CookieManager cookies = new CookieManager();
	HttpClient http;
	Process process;
	public final List<String> jvm = new ArrayList<>();

	public interface Setup {
		void run(Server server) throws Exception;
	}

	public Server() throws Exception {
		this(s -> {
		});
	}

	/** setup runs on the install folder before the first start (copy files in, add JVM options to jvm). */
	public Server(Setup setup) throws Exception {
		home = Files.createTempDirectory("laps");
		port = freePort();
		Files.createDirectories(home.resolve("bin"));
		Files.createDirectories(home.resolve("conf"));
		Files.createDirectories(home.resolve("logs"));
		Path classes = Paths.get("target/classes");
		try (java.util.stream.Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, home.resolve("bin/classes").resolve(classes.relativize(file).toString()));
			}
		}
		JSONObject conf = new JSONObject(Files.readString(Paths.get("src/main/install/conf/engine.conf")));
		Files.writeString(home.resolve("conf/engine.conf"), conf.put("sslport", port).toString());
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
		http = HttpClient.newBuilder().sslContext(trustAll).cookieHandler(cookies).connectTimeout(Duration.ofSeconds(5)).build();
		setup.run(this);
		start();
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The java command that runs main with args from the install folder's classes. */
	public List<String> command(String main, String... args) {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		cmd.addAll(List.of(System.getProperty("laps.exports").split(" ")));
		cmd.add("-Dwrapper.standin=true");
		cmd.add("-Ddns.server=127.0.0.1"); // dnsjava asks the local DNS stand-in, never the host's resolver
		cmd.addAll(jvm);
		StringBuilder cp = new StringBuilder(home.resolve("bin/classes").toString());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.contains("target" + File.separator + "classes") && !entry.contains("test-classes")) {
				cp.append(File.pathSeparator).append(entry);
			}
		}
		cmd.addAll(List.of("-cp", cp.toString(), main));
		cmd.addAll(List.of(args));
		return cmd;
	}

	/** Starts the program (again) and waits until it answers; its output goes to logs/laps.log. */
	public void start(String... args) throws Exception {
		process = new ProcessBuilder(command("com.dorribex.laps.core.LapsLauncher", args)).directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("logs/laps.log").toFile())).start();
		if (args.length > 0) {
			process.waitFor();
			return;
		}
		for (int i = 0; i < 240; i++) {
			try {
				if (call("GET", "/setting/default", null).statusCode() == 200) {
					return;
				}
			} catch (IOException e) {
				if (!process.isAlive()) {
					break;
				}
			}
			Thread.sleep(500);
		}
		throw new IllegalStateException("server did not start: " + Files.readString(home.resolve("logs/laps.log")));
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	@Override
	public void close() throws Exception {
		stop();
	}

	public HttpResponse<String> call(String method, String path, String body) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + (path.startsWith("/web/") ? "" : "/api") + path)).timeout(Duration.ofSeconds(60))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json");
		String xsrf = cookie("XSRF-TOKEN");
		if (xsrf != null) {
			req.header("X-XSRF-TOKEN", xsrf);
		}
		HttpResponse<String> reply = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
		// the DoS filter answers 429 past network:laps_req_per_sec: wait for the next second, as a user would
		for (int i = 0; i < 10 && reply.statusCode() == 429; i++) {
			Thread.sleep(1000);
			reply = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
		}
		return reply;
	}

	public String cookie(String name) {
		return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
	}

	/** Logs in and returns the JSON reply. */
	public JSONObject login(String login, String password) throws Exception {
		cookies.getCookieStore().removeAll();
		return new JSONObject(call("POST", "/account/auth", new JSONObject().put("login", login).put("password", password).toString()).body());
	}

	/** Sets settings through POST /api/setting, one request per group, as an admin does. */
	public void settings(Map<String, String> values) throws Exception {
		for (String group : values.keySet().stream().map(k -> k.split(":")[0]).distinct().toArray(String[]::new)) {
			JSONArray rows = new JSONArray();
			values.forEach((k, v) -> {
				if (k.startsWith(group + ":")) {
					rows.put(new JSONObject().put("key", k).put("value", v));
				}
			});
			HttpResponse<String> reply = call("POST", "/setting", rows.toString());
			if (reply.statusCode() != 200) {
				throw new IllegalStateException(reply.statusCode() + " " + reply.body());
			}
		}
	}
}
