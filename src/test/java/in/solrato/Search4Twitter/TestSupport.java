package in.solrato.Search4Twitter;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the tests: preferences, a local web server, and waiting on the app's threads. */
final class TestSupport {

	private TestSupport() {
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Terms accepted and both prompts answered, so a launch shows only the form. */
	static void termsAccepted() {
		prefs().edit().putString("TERMS", "1").putString("REVIEWS", "no").putString("TWEET", "no").commit();
	}

	/** Runs the main looper until the condition holds, while the app's own threads work. */
	static void until(BooleanSupplier condition) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	static WebView webView(ActivityWebView web) {
		return (WebView) ((ViewGroup) web.findViewById(R.id.WV_webViewLinear)).getChildAt(0);
	}

	/**
	 * Opens the web view as an intent would, in a fresh process (no earlier web view left), and
	 * lets onResume's delayed load run.
	 */
	static ActivityWebView openWeb(Intent intent) {
		ReflectionHelpers.setStaticField(ActivityWebView.class, "mContext", null);
		ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		return web;
	}

	/** Plays the renderer: the page that was asked for has loaded. */
	static void pageLoaded(WebView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the renderer for one page script: waits for the app to load it, answers it through the
	 * page's "android" bridge, and keeps the page's URL as a real WebView does.
	 */
	static String answerScript(WebView view, String pageUrl, String answer) throws Exception {
		until(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith("javascript:"));
		String script = shadowOf(view).getLastLoadedUrl();
		ReflectionHelpers.setField(shadowOf(view), "originalUrl", pageUrl);
		ReflectionHelpers.setField(shadowOf(view), "lastUrl", pageUrl);
		Object bridge = shadowOf(view).getJavascriptInterface("android");
		Method jsReturn = bridge.getClass().getMethod("jsReturn", String.class);
		jsReturn.setAccessible(true);
		jsReturn.invoke(bridge, answer);
		return script;
	}

	/** Opens a local page in the web view, presses an analysis button and answers its scripts. */
	static Intent gridFromPage(String page, int button, String... answers) throws Exception {
		ActivityWebView web = openWeb(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
		WebView view = webView(web);
		pageLoaded(view);
		web.findViewById(button).performClick();
		for (String answer : answers) {
			answerScript(view, page, answer);
		}
		Intent[] grid = new Intent[1];
		until(() -> (grid[0] = shadowOf(web).getNextStartedActivity()) != null);
		return grid[0];
	}

	/**
	 * Plays the system's part in binding MyService: creates the service and hands its binder to
	 * whoever binds it.
	 */
	static MyService serviceForBinding() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyService.class);
		MyService service = Robolectric.buildService(MyService.class, intent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				intent.getComponent(), service.onBind(intent));
		return service;
	}

	/** The save folders are fixed for the process: each test starts with them empty. */
	static void emptySaveFolders() {
		for (String path : new String[]{ActivityWebView.SD_FILEPATH, ActivityVideoGridView.SD_FILEPATH}) {
			File[] files = new File(path).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	static byte[] png(int width, int height, int color) {
		Bitmap bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bit).drawColor(color);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bit.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	static byte[] png(int width, int height) {
		return png(width, height, Color.RED);
	}

	/** A web server on 127.0.0.1 for one test, answering the paths put into it; others get 404. */
	static final class Server extends ExternalResource {
		HttpServer http;
		final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

		@Override
		protected void before() throws IOException {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", ex -> {
				byte[] body = files.get(ex.getRequestURI().getPath());
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.sendResponseHeaders(200, body.length);
					try (OutputStream os = ex.getResponseBody()) { os.write(body); }
				}
				ex.close();
			});
			http.start();
		}

		@Override
		protected void after() {
			http.stop(0);
		}

		String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		String put(String path, byte[] body) {
			files.put(path, body);
			return url(path);
		}
	}
}
