/*
 * Stand-in for the app back end (https://<coim_app_code>.appserver.example) and for Facebook's
 * Graph /me, neither of which can be had here. A small working replacement for the tests, on the
 * JDK's HttpsServer at 127.0.0.1:443, with accounts and tokens kept in memory. Its key is the
 * keystore that the test JVM trusts (javax.net.ssl.trustStore); stubs/hosts maps the names to it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServerStub {
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** accName → password as received (already salted and hashed by the SDK). */
	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	/** actID → accName of an account not yet activated. */
	private final Map<String, String> inactive = new ConcurrentHashMap<String, String>();
	/** token → accName of each sign-in. */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final HttpsServer server;

	public AppServerStub() throws Exception {
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod()) && path.equals("/me")) {
				answer(ex, 200, graphMe(ex.getRequestURI().getRawQuery()));
				return;
			}
			if (path.equals("/demo/noContent")) {
				answer(ex, 204, null);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				// One char a byte, so that a file's length is its byte count.
				answer(ex, 200, upload(new String(body, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9)));
				return;
			}
			answer(ex, 200, route(path, new JSONObject(new String(body, StandardCharsets.UTF_8))));
		} catch (JSONException e) {
			// Neither JSON nor multipart, or a field that the path needs is missing.
			answer(ex, 400, null);
		} catch (Exception e) {
			answer(ex, 500, null);
		}
	}

	private JSONObject route(String path, JSONObject req) throws JSONException {
		if (path.equals("/core/user/register")) {
			String acc = req.getString("accName");
			if (!req.getString("passwd").equals(req.getString("passwd2")))
				return refuse("passwords do not match");
			if (accounts.putIfAbsent(acc, req.getString("passwd")) != null)
				return refuse("account exists");
			String actID = UUID.randomUUID().toString();
			inactive.put(actID, acc);
			return ok().put("value", new JSONObject().put("actID", actID));
		}
		if (path.startsWith("/core/user/activate/")) {
			String acc = inactive.remove(path.substring("/core/user/activate/".length()));
			return acc == null ? refuse("unknown activation") : signIn(acc);
		}
		if (path.equals("/core/user/login")) {
			String acc = req.optString("accName");
			if (inactive.containsValue(acc) || !req.optString("passwd").equals(accounts.get(acc)))
				return refuse("wrong account or password");
			return signIn(acc);
		}
		if (path.equals("/sws/fb/setLogin")) {
			String acc = "fb:" + req.getString("userID");
			accounts.putIfAbsent(acc, "");
			return signIn(acc);
		}
		if (path.equals("/core/user/logout")) {
			tokens.remove(req.optString("token"));
			return ok();
		}
		String acc = tokens.get(req.optString("token"));
		if (acc == null)
			return invalidToken();
		if (path.equals("/core/user/updPasswd")) {
			if (!req.getString("oldPasswd").equals(accounts.get(acc)))
				return refuse("wrong password");
			if (!req.getString("passwd").equals(req.getString("passwd2")))
				return refuse("passwords do not match");
			accounts.put(acc, req.getString("passwd"));
			return ok();
		}
		return ok().put("value", new JSONObject().put("accName", acc).put("path", path));
	}

	/** The parts are token, nType and att0…attN, each file with a filename. */
	private JSONObject upload(String body, String boundary) throws JSONException {
		String delimiter = "--" + boundary;
		int end = body.indexOf(delimiter + "--");
		if (end < 0)
			return refuse("multipart body has no closing boundary");
		Map<String, String> fields = new HashMap<String, String>();
		JSONArray list = new JSONArray();
		for (String part : body.substring(0, end).split(Pattern.quote(delimiter))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String content = part.substring(head + 4, part.length() - 2);
			Matcher name = NAME.matcher(headers);
			Matcher file = FILENAME.matcher(headers);
			if (file.find())
				list.put(new JSONObject().put("name", file.group(1)).put("size", content.length()));
			else if (name.find())
				fields.put(name.group(1), content);
		}
		if (!fields.containsKey("token") || !tokens.containsKey(fields.get("token")))
			return invalidToken();
		return ok().put("value", new JSONObject().put("nType", fields.get("nType")).put("list", list));
	}

	/**
	 * Any non-empty access_token is accepted and the id is derived from the token's hash, unlike
	 * Facebook's Graph /me, which checks the token and answers with the id, and by default the
	 * name, of the user it belongs to.
	 */
	private static JSONObject graphMe(String query) throws Exception {
		String token = "";
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith("access_token="))
				token = URLDecoder.decode(pair.substring(13), "UTF-8");
		if (token.isEmpty())
			return new JSONObject().put("error", new JSONObject().put("message", "An active access token must be used"));
		return new JSONObject().put("id", Integer.toString(token.hashCode() & 0x7fffffff));
	}

	private JSONObject signIn(String acc) throws JSONException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, acc);
		return ok().put("token", token);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("errCode", 0).put("message", "ok");
	}

	private static JSONObject refuse(String message) throws JSONException {
		return new JSONObject().put("errCode", 1).put("message", message);
	}

	private static JSONObject invalidToken() throws JSONException {
		return new JSONObject().put("errCode", 2).put("message", "please sign in").put("token", "");
	}

	private static void answer(HttpExchange ex, int status, JSONObject json) throws IOException {
		byte[] out = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, json == null ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
