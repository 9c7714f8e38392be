/*
 * Tests ActivityWebView through TestSupport helpers. openWeb starts the activity with an intent,
 * pageLoaded plays the page finishing, and answerScript answers each javascript: URL the app loads
 * through the page's android bridge. The first test covers the sources of URLs, the PC checkbox,
 * auto-scroll, back and the menu. The second covers the images grid and the messages it builds.
 * The third checks that an image URL becomes a search by image carrying the safe-search
 * preference, with SearchByImageStandIn stopped in a finally block.
 */
package in.solrato.Search4Twitter;

import static in.solrato.Search4Twitter.TestSupport.answerScript;
import static in.solrato.Search4Twitter.TestSupport.openWeb;
import static in.solrato.Search4Twitter.TestSupport.pageLoaded;
import static in.solrato.Search4Twitter.TestSupport.prefs;
import static in.solrato.Search4Twitter.TestSupport.until;
import static in.solrato.Search4Twitter.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.SearchByImageStandIn;

/** The web view: loading, the page's images, and search by image. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	@Test
	public void loadsViewedSharedAndTypedUrls() {
		String page = server.put("/page", "<html></html>".getBytes());
		ActivityWebView web = openWeb(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
		WebView view = webView(web);
		// openWeb has already let the delayed load run, so the viewed URL is the last one loaded.
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		assertTrue(((ViewGroup) web.findViewById(R.id.web_admob)).getChildAt(0) instanceof AdView);

		// the URL box and its button
		((EditText) web.findViewById(R.id.WV_EditText01)).setText("https://mobile.twitter.com/a");
		web.findViewById(R.id.WV_ImageButton01).performClick();
		// The typed URL is loaded without change.
		assertEquals("https://mobile.twitter.com/a", shadowOf(view).getLastLoadedUrl());

		// PC mode: the desktop agent, and the page again without "mobile."
		CheckBox pc = (CheckBox) web.findViewById(R.id.chkPC);
		// Unchecking first makes the later check a real change of state, and only a real change
		// fires the checkbox listener.
		pc.setChecked(false);
		assertFalse(JavascriptInterface.userAgent.equals(view.getSettings().getUserAgentString()));
		pc.setChecked(true);
		assertEquals(JavascriptInterface.userAgent, view.getSettings().getUserAgentString());
		// Turning PC on applies JavascriptInterface.userAgent and reloads the current page with
		// "mobile." removed from its host.
		assertEquals("https://twitter.com/a", shadowOf(view).getLastLoadedUrl());

		Button scroll = (Button) web.findViewById(R.id.btnAutoScroll);
		scroll.performClick();
		// The auto-scroll button shows #55acee text while on and white text while off.
		assertEquals(Color.parseColor("#55acee"), scroll.getCurrentTextColor());
		scroll.performClick();
		assertEquals(Color.WHITE, scroll.getCurrentTextColor());

		// back goes back in the page history
		shadowOf(view).setCanGoBack(true);
		// The web view's OnKeyListener is taken from View's internal ListenerInfo by reflection,
		// so that a BACK key-down with setCanGoBack true can be sent straight to it and must call
		// goBack once.
		Object listeners = ReflectionHelpers.callInstanceMethod(View.class, view, "getListenerInfo");
		View.OnKeyListener onKey = ReflectionHelpers.getField(listeners, "mOnKeyListener");
		onKey.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(view).getGoBackInvocations());

		// menu: open in browser, settings, more apps, exit
		shadowOf(view).pushEntryToHistory("https://mobile.twitter.com/b");
		// Setting originalUrl to the history entry makes it the current page, which menu item 1
		// opens in a browser, again without "mobile.".
		ReflectionHelpers.setField(shadowOf(view), "originalUrl", "https://mobile.twitter.com/b");
		shadowOf(web).clickMenuItem(1);
		assertEquals("https://twitter.com/b", shadowOf(web).getNextStartedActivity().getDataString());
		shadowOf(web).clickMenuItem(2);
		assertEquals(Settings.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		shadowOf(web).clickMenuItem(3);
		// Menu item 3 opens a market: link, and item 0 then finishes the activity.
		assertTrue(shadowOf(web).getNextStartedActivity().getDataString().startsWith("market://"));
		shadowOf(web).clickMenuItem(0);
		assertTrue(web.isFinishing());

		// shared text: the URL is cut out of it
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "look at this (" + page + ") now");
		// The manifest must route a plain-text ACTION_SEND to ActivityWebView, which loads only
		// the URL, leaving out the parentheses and the words around it.
		assertEquals(ActivityWebView.class.getName(),
				web.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		web = openWeb(send);
		assertEquals(page, shadowOf(webView(web)).getLastLoadedUrl());
	}

	@Test
	public void imagesButtonOpensTheGridWithThePageImages() throws Exception {
		String page = server.put("/dir/page", "<html></html>".getBytes());
		ActivityWebView web = openWeb(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
		WebView view = webView(web);
		pageLoaded(view);
		// The images button is enabled once the page has loaded.
		assertTrue(web.findViewById(R.id.btnShowGrid).isEnabled());

		web.findViewById(R.id.btnShowGrid).performClick();
		// Four tab-separated entries become three messages. The media URL gets :orig and :thumb
		// forms. The _bigger profile image is kept as the thumbnail and loses _bigger for the full
		// image. The relative path is resolved against the page's folder, and its duplicate is
		// dropped.
		String script = answerScript(view, page, "https://pbs.twimg.com/media/A1.jpg\t"
				+ "https://pbs.twimg.com/profile_images/9/me_bigger.png\timg/rel.png\timg/rel.png");
		assertTrue(script.contains("document.images"));
		Intent[] grid = new Intent[1];
		until(() -> (grid[0] = shadowOf(web).getNextStartedActivity()) != null);
		assertEquals(ActivityGridView.class.getName(), grid[0].getComponent().getClassName());
		// The grid is opened in web mode, not local mode.
		assertTrue(grid[0].getBooleanExtra("WEB_MODE", false));
		assertFalse(grid[0].getBooleanExtra("LOCAL_MODE", true));

		List<Message> messages = MyMessage.getInstance().getWebMessages();
		assertEquals(3, messages.size());
		assertEquals("https://pbs.twimg.com/media/A1.jpg:orig", messages.get(0).getImage());
		assertEquals("https://pbs.twimg.com/media/A1.jpg:thumb", messages.get(0).getThumbnail());
		assertEquals("https://pbs.twimg.com/profile_images/9/me.png", messages.get(1).getImage());
		assertEquals("https://pbs.twimg.com/profile_images/9/me_bigger.png", messages.get(1).getThumbnail());
		assertEquals(server.url("/dir/img/rel.png"), messages.get(2).getImage());

		// a page with no image
		web.findViewById(R.id.btnShowGrid).performClick();
		// An empty answer means the page has no images, so a toast is shown and no grid opens.
		answerScript(view, page, "");
		until(() -> web.getString(R.string.cannot_get_image).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(web).getNextStartedActivity());

		// pressed while the next page still loads: the script runs once that page has loaded
		((EditText) web.findViewById(R.id.WV_EditText01)).setText(page);
		// The button is pressed while a new load is under way, and its script must wait until
		// pageLoaded reports the new page.
		web.findViewById(R.id.WV_ImageButton01).performClick();
		web.findViewById(R.id.btnShowGrid).performClick();
		// Half a second passes before the load is reported, so the press is handled while the page
		// is still loading.
		Thread.sleep(500);
		pageLoaded(view);
		answerScript(view, page, "https://pbs.twimg.com/media/B2.jpg");
		until(() -> shadowOf(web).getNextStartedActivity() != null);
	}

	@Test
	public void imageUrlIsSearchedByImageWithTheSafeSetting() throws Exception {
		// Opening the URL of this 40x30 PNG starts a search by image instead of just showing the
		// file.
		String image = server.put("/photo.png", TestSupport.png(40, 30));
		prefs().edit().putString("google_safe", "active").commit();
		SearchByImageStandIn search = new SearchByImageStandIn(80);
		try {
			ActivityWebView web = openWeb(new Intent(Intent.ACTION_VIEW, Uri.parse(image)));
			WebView view = webView(web);
			// The test polls until the loaded URL has turned into the simg search address.
			until(() -> shadowOf(view).getLastLoadedUrl().startsWith("http://www.google.com/search?tbs=simg:CAQ"));
			String result = shadowOf(view).getLastLoadedUrl();
			// The result carries the device language and the safe value set in google_safe above.
			assertTrue(result, result.endsWith("&hl=" + Locale.getDefault().getLanguage() + "&safe=active"));
			// The URL box shows the result address as well.
			assertEquals(result, ((EditText) web.findViewById(R.id.WV_EditText01)).getText().toString());
		} finally {
			// Stopping SearchByImageStandIn in finally frees it even when an assertion fails.
			search.stop();
		}
	}
}
