package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the search-by-image address that ActivityWebView asks (the search engine itself is
 * not rebuilt here). /searchbyimage?image_url=..&hl=..[&safe=..] redirects, as the real address
 * does, to a result page keyed by the image ("tbs=simg:CAQ..."), keeping hl and safe; /search
 * answers that page. The tests point the address's host at 127.0.0.1 with a hosts file, so this
 * listens on the address's own port.
 */
public class SearchByImageStandIn {

	private final HttpServer server;

	public SearchByImageStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/searchbyimage", this::redirect);
		server.createContext("/search", this::results);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void redirect(HttpExchange ex) throws IOException {
		String image = null, rest = "";
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			if (pair.startsWith("image_url=")) {
				image = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
			} else {
				rest += "&" + pair;
			}
		}
		String key = "CAQ" + Integer.toHexString(image.hashCode());
		ex.getResponseHeaders().set("Location", "/search?tbs=simg:" + key
				+ "&q=" + URLEncoder.encode(image, StandardCharsets.UTF_8) + rest);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private void results(HttpExchange ex) throws IOException {
		byte[] body = ("<html><body><a href=\"/search?" + ex.getRequestURI().getRawQuery()
				+ "\">tbs=simg</a></body></html>").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
