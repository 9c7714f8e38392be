/*
 * One HTTP handler serves every path: a request token records its callback, authorize ties a
 * verifier and user to it, access_token spends both once and issues a token bound to that user,
 * and any other path needs such a token before verify_credentials or a stored status is answered.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Twitter's API (the real one cannot be reached here), on 127.0.0.1, for the tests:
 * the OAuth 1.0a three-legged flow and statuses/show, as twitter4j sends them. It checks tokens
 * and verifiers, not signatures. start() points twitter4j at it through twitter4j's own system
 * properties, which twitter4j reads when its configuration is first built.
 */
public class TwitterApiStandIn {

	private static TwitterApiStandIn running;

	private final HttpServer server;
	/** request token → callback, then the verifier and user it was authorized for */
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> authorizedUsers = new ConcurrentHashMap<String, String>();
	/** access token → screen name */
	private final Map<String, String> accessUsers = new ConcurrentHashMap<String, String>();
	/** status id → status JSON */
	private final Map<Long, String> statuses = new ConcurrentHashMap<Long, String>();

	public static synchronized TwitterApiStandIn start() throws IOException {
		if (running == null) {
			running = new TwitterApiStandIn();
			String base = "http://127.0.0.1:" + running.server.getAddress().getPort() + "/";
			System.setProperty("twitter4j.restBaseURL", base + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		}
		return running;
	}

	private TwitterApiStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Adds a tweet by screenName with one video entity whose variants are the given URLs, in order.
	 */
	public void addVideoStatus(long id, String screenName, String... variantUrls) {
		StringBuilder variants = new StringBuilder();
		for (String url : variantUrls) {
			if (variants.length() > 0) variants.append(',');
			String type = url.contains(".mp4") ? "video/mp4" : "application/x-mpegURL";
			variants.append("{\"bitrate\":832000,\"content_type\":\"").append(type)
					.append("\",\"url\":\"").append(url).append("\"}");
		}
		String media = "{\"id\":" + (id + 1) + ",\"id_str\":\"" + (id + 1) + "\",\"type\":\"video\","
				+ "\"media_url\":\"\",\"media_url_https\":\"\",\"url\":\"\",\"display_url\":\"\",\"expanded_url\":\"\","
				+ "\"indices\":[0,0],\"sizes\":{},\"video_info\":{\"aspect_ratio\":[16,9],\"duration_millis\":1000,"
				+ "\"variants\":[" + variants + "]}}";
		statuses.put(id, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"\","
				+ "\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\",\"user\":" + userJson(screenName) + ","
				+ "\"entities\":{\"media\":[" + media + "]},\"extended_entities\":{\"media\":[" + media + "]}}");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		Map<String, String> oauth = parseOAuthHeader(ex.getRequestHeaders().getFirst("Authorization"));
		// OAuth parameters may also come in the form body
		oauth.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Matcher show = Pattern.compile("/1\\.1/statuses/show/(\\d+)\\.json").matcher(path);
		if (path.equals("/oauth/request_token")) {
			String token = UUID.randomUUID().toString();
			callbacks.put(token, oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : "oob");
			send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			// The user named in the request (screen_name) authorizes the app
			String token = query.get("oauth_token");
			String user = query.get("screen_name");
			// The grant is made at once for the screen_name given in the query, followed by a
			// redirect, whereas Twitter's real authorize page makes the user sign in and approve
			// first.
			if (token == null || user == null || !callbacks.containsKey(token)) {
				send(ex, 400, "unknown request token or no user");
				return;
			}
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			authorizedUsers.put(token, user);
			ex.getResponseHeaders().set("Location",
					callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			send(ex, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			String token = oauth.get("oauth_token");
			String verifier = verifiers.get(token == null ? "" : token);
			if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
				send(ex, 401, "invalid verifier");
				return;
			}
			verifiers.remove(token);
			String user = authorizedUsers.remove(token);
			String access = userId(user) + "-" + UUID.randomUUID();
			accessUsers.put(access, user);
			send(ex, 200, "oauth_token=" + access + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&user_id=" + userId(user) + "&screen_name=" + user);
		} else if (!accessUsers.containsKey(String.valueOf(oauth.get("oauth_token")))) {
			send(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		} else if (path.equals("/1.1/account/verify_credentials.json")) {
			send(ex, 200, userJson(accessUsers.get(oauth.get("oauth_token"))));
		} else if (show.matches() && statuses.containsKey(Long.parseLong(show.group(1)))) {
			send(ex, 200, statuses.get(Long.parseLong(show.group(1))));
		} else {
			send(ex, 404, "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}");
		}
	}

	/** Each screen name stands for one user, with an id of its own. */
	private static long userId(String screenName) {
		return Math.abs((long) screenName.hashCode());
	}

	private static String userJson(String screenName) {
		long id = userId(screenName);
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"name\":\"" + screenName + "\",\"screen_name\":\""
				+ screenName + "\",\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\"}";
	}

	private static Map<String, String> parseOAuthHeader(String header) {
		Map<String, String> map = new HashMap<String, String>();
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				map.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
