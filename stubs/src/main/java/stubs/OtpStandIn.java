package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stands in for the outside OTP sign-in services LinOTP (POST /validate/check), FortiAuthenticator
 * (POST /api/v1/auth/), Duo Auth API v2 (POST /auth/v2/auth, HMAC-signed) and MultiFactor
 * (POST /access/requests/ra). It accepts for a user only a current TOTP code of the secret it holds for him.
 * Configuration (properties): user.LOGIN=BASE32SECRET, forti.user, forti.key, duo.ikey, duo.skey, mf.nas, mf.secret.
 * Serves plain HTTP on one port and HTTPS (self-signed, made with keytool) on another, both on 127.0.0.1.
 */
public class OtpStandIn {
	final Properties conf;
	HttpServer http;
	HttpsServer https;

	OtpStandIn(Properties conf) {
		this.conf = conf;
	}

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		try (FileReader r = new FileReader(args[2])) {
			conf.load(r);
		}
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), conf);
		System.out.println("OTP stand-in on http://127.0.0.1:" + args[0] + " and https://127.0.0.1:" + args[1]);
	}

	public static OtpStandIn start(int httpPort, int httpsPort, Properties conf) throws Exception {
		OtpStandIn s = new OtpStandIn(conf);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		File ks = File.createTempFile("otpstandin", ".p12");
		ks.delete();
		ks.deleteOnExit();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "otp",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		s.https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		s.https.createContext("/", s::handle);
		s.https.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	boolean codeOk(String user, String code) {
		String secret = user == null ? null : conf.getProperty("user." + user.toLowerCase());
		try {
			return secret != null && new GoogleAuthenticator().authorize(secret, Integer.parseInt(code));
		} catch (Exception e) {
			return false;
		}
	}

	boolean basicOk(HttpExchange ex, String user, String key) {
		String expected = "Basic " + Base64.getEncoder().encodeToString((conf.getProperty(user) + ":" + conf.getProperty(key)).getBytes(StandardCharsets.UTF_8));
		return expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
	}

	static Map<String, String> form(String body) throws Exception {
		Map<String, String> m = new TreeMap<>();
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	/** The Duo signature the caller must have made over the request as received. */
	String duoSignature(HttpExchange ex, Map<String, String> params) throws Exception {
		StringBuilder canon = new StringBuilder(ex.getRequestHeaders().getFirst("Date") + "\n" + ex.getRequestMethod() + "\n"
				+ ex.getRequestHeaders().getFirst("Host").toLowerCase() + "\n" + ex.getRequestURI().getPath() + "\n");
		String sep = "";
		for (Map.Entry<String, String> e : params.entrySet()) {
			canon.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
			sep = "&";
		}
		Mac mac = Mac.getInstance("HmacSHA512");
		mac.init(new SecretKeySpec(conf.getProperty("duo.skey").getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
		StringBuilder sig = new StringBuilder();
		for (byte b : mac.doFinal(canon.toString().getBytes(StandardCharsets.UTF_8))) sig.append(String.format("%02x", b));
		return "Basic " + Base64.getEncoder().encodeToString((conf.getProperty("duo.ikey") + ":" + sig).getBytes(StandardCharsets.UTF_8));
	}

	static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	void handle(HttpExchange ex) {
		int status = 404;
		JSONObject out = new JSONObject().put("error", "not found");
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			if (!ex.getRequestMethod().equals("POST")) {
				status = 405;
			} else if (path.equals("/validate/check")) {
				Map<String, String> f = form(body);
				status = 200;
				out = new JSONObject().put("jsonrpc", "2.0").put("id", 0)
						.put("result", new JSONObject().put("status", true).put("value", codeOk(f.get("user"), f.get("pass"))));
			} else if (path.equals("/api/v1/auth/")) {
				JSONObject j = new JSONObject(body);
				if (!basicOk(ex, "forti.user", "forti.key")) {
					status = 401;
					out = new JSONObject().put("detail", "Authentication credentials were not provided or are invalid.");
				} else if (codeOk(j.optString("username"), j.optString("token_code"))) {
					status = 200;
					out = new JSONObject();
				} else {
					status = 403;
					out = new JSONObject().put("detail", "Invalid token code");
				}
			} else if (path.equals("/auth/v2/auth")) {
				Map<String, String> f = form(body);
				if (ex.getRequestHeaders().getFirst("Date") == null || !duoSignature(ex, f).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					status = 401;
					out = new JSONObject().put("stat", "FAIL").put("code", 40103).put("message", "Invalid signature in request credentials");
				} else if (!f.containsKey("username") || !f.containsKey("factor")) {
					status = 400;
					out = new JSONObject().put("stat", "FAIL").put("code", 40002).put("message", "Missing required request parameters");
				} else {
					// Only the passcode factor can allow here; a push or any other factor, which
					// Duo itself serves by reaching the user's device, always gets deny.
					boolean ok = "passcode".equals(f.get("factor")) && codeOk(f.get("username"), f.get("passcode"));
					status = 200;
					out = new JSONObject().put("stat", "OK").put("response", new JSONObject().put("result", ok ? "allow" : "deny")
							.put("status", ok ? "allow" : "deny").put("status_msg", ok ? "Success. Logging you in..." : "Incorrect passcode or no device for push."));
				}
			} else if (path.equals("/access/requests/ra")) {
				JSONObject j = new JSONObject(body);
				if (!basicOk(ex, "mf.nas", "mf.secret")) {
					status = 401;
					out = new JSONObject().put("success", false).put("message", "Unauthorized");
				} else {
					boolean ok = codeOk(j.optString("Identity"), j.optString("PassCode"));
					status = 200;
					out = new JSONObject().put("success", true).put("model", new JSONObject().put("id", UUID.randomUUID().toString())
							.put("identity", j.optString("Identity")).put("status", ok ? "Granted" : "Denied"));
				}
			}
		} catch (Exception e) {
			status = 400;
			out = new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
		try {
			byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		} catch (Exception ignored) {
			ex.close();
		}
	}
}
