/*
 * Tests OAuth sign-in and the lookup from tweet to video against TwitterApiStandIn, which is
 * started once for the class, with a local Server rule for the media URLs. authorize presses the
 * Auth button, requests the browser intent's URL directly with a screen name, and turns the 302
 * Location into a callback intent. signIn delivers that intent to a running ActivitySearch4Twitter
 * through newIntent. Sign-in state is kept both in shared preferences and in the MyMessage
 * singleton, so tearDown clears the singleton's key, secret and screen name after each test.
 */
package in.solrato.Search4Twitter;

import static in.solrato.Search4Twitter.TestSupport.prefs;
import static in.solrato.Search4Twitter.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterApiStandIn;

/** Signing in with Twitter, and tweet ids turned into videos, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	/**
	 * The instance is created once per class, so statuses added with addVideoStatus in one test
	 * are still there in later tests.
	 */
	private static TwitterApiStandIn api;
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	@BeforeClass
	public static void startApi() throws Exception {
		api = TwitterApiStandIn.start();
	}

	@After
	public void tearDown() {
		// a new process: nothing signed in
		MyMessage.getInstance().setAccessKey(null);
		MyMessage.getInstance().setAccessSecret(null);
		MyMessage.getInstance().setScreenName(null);
	}

	/**
	 * Presses Auth, lets the user authorize in the browser, and gives the callback intent that the
	 * authorization redirect names.
	 */
	private static Intent authorize(ActivitySearch4Twitter main, String user) throws Exception {
		main.findViewById(R.id.btnAuth).performClick();
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// Requests the authorize URL from the browser intent with screen_name appended, which
		// plays the user's approval. Redirects are not followed, so the 302 and its Location
		// header can be read.
		HttpURLConnection conn = (HttpURLConnection) new URL(browse.getDataString() + "&screen_name=" + user).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		// The BROWSABLE category matches what a browser-launched intent carries, and the assert
		// below checks that the manifest routes this callback to ActivitySearch4Twitter.
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location")))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(ActivitySearch4Twitter.class.getName(),
				main.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		return callback;
	}

	private static ActivityController<ActivitySearch4Twitter> signIn(String user) throws Exception {
		TestSupport.termsAccepted();
		ActivityController<ActivitySearch4Twitter> main = Robolectric.buildActivity(ActivitySearch4Twitter.class).setup();
		// newIntent hands the callback to the activity that is already running, not to a new
		// instance.
		main.newIntent(authorize(main.get(), user));
		return main;
	}

	@Test
	public void signInStoresTheTokenAndShowsTheScreenName() throws Exception {
		ActivityController<ActivitySearch4Twitter> controller = signIn("alice");
		ActivitySearch4Twitter main = controller.get();
		assertEquals("alice", ((TextView) main.findViewById(R.id.txtScreenName)).getText().toString());
		assertEquals("alice", prefs().getString(C.SCREEN_NAME, null));
		// Only non-emptiness is checked, because the token values come from the API instance.
		assertFalse(prefs().getString(C.ACCESS_KEY, "").isEmpty());
		assertFalse(prefs().getString(C.ACCESS_SECRET, "").isEmpty());
		// a relaunch brings an intent with no data: it is no callback
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals("alice", prefs().getString(C.SCREEN_NAME, null));

		// a wrong verifier stores nothing
		prefs().edit().clear().commit();
		// The preferences were cleared just above, so an empty key and screen name afterwards show
		// that the forged callback stored nothing.
		Uri callback = authorize(main, "bob").getData();
		// Only the oauth_verifier value is replaced with "wrong" and the rest of the callback URI
		// is kept, so the rejection comes from the verifier alone.
		String forged = callback.toString().replace(callback.getQueryParameter("oauth_verifier"), "wrong");
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(forged)));
		assertEquals("", prefs().getString(C.ACCESS_KEY, ""));
		assertEquals("", prefs().getString(C.SCREEN_NAME, ""));
	}

	@Test
	public void tweetLookupGivesNullOnEachFailure() throws Exception {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// Status 42 offers only an .m3u8 variant, so getVideoUrl must give null for it even after
		// sign-in.
		api.addVideoStatus(42L, "erin", server.url("/media/only.m3u8"));
		assertEquals(null, new TwitterInfo(context).getVideoUrl("42"));	// not signed in
		signIn("frank");
		TwitterInfo info = new TwitterInfo(context);
		assertEquals(null, info.getVideoUrl("42"));	// no .mp4 variant
		assertEquals(null, info.getVideoUrl("43"));	// no such status
		// An id that is not a number also gives null rather than an exception.
		assertEquals(null, info.getVideoUrl("4x2"));
		api.addVideoStatus(44L, "erin", server.url("/media/a.mp4"));
		// Once a status has an .mp4 variant, its URL is returned unchanged.
		assertEquals(server.url("/media/a.mp4"), info.getVideoUrl("44"));
	}

	@Test
	public void tweetIdsBecomeVideosOnlyWhenSignedIn() throws Exception {
		signIn("carol");
		String mp4 = server.url("/media/720.mp4");
		// The status lists a playlist and then two .mp4 variants, and the message checked below
		// must hold the first .mp4, the 720 one, not the 360 one.
		api.addVideoStatus(1234567890123L, "dave", server.url("/media/pl.m3u8"), mp4, server.url("/media/360.mp4"));
		prefs().edit().putString("PC", "0").commit();
		String page = server.put("/status", "<html></html>".getBytes());
		// The script answer is JSON carrying a tweet_id, and the grid receives the .mp4 looked up
		// for that id instead of the video_url given here.
		String config = "{\"video_url\":\"https://video.example/pl.m3u8\",\"tweet_id\":\"1234567890123\",\"x\":1}";
		Intent grid = TestSupport.gridFromPage(page, R.id.btnShowVideoGrid, config);
		assertEquals(ActivityVideoGridView.class.getName(), grid.getComponent().getClassName());
		List<Message> messages = MyMessage.getInstance().getWebMessages();
		assertEquals(1, messages.size());
		assertEquals(mp4, messages.get(0).getImage());

		// signed out, in PC mode: the hint to sign in
		tearDown();
		// With tearDown clearing the singleton and the preferences wiped here, the app sees no
		// sign-in, and PC is switched to "1".
		prefs().edit().clear().putString("PC", "1").commit();
		ActivityWebView web = TestSupport.openWeb(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
		TestSupport.pageLoaded(TestSupport.webView(web));
		web.findViewById(R.id.btnShowVideoGrid).performClick();
		// In PC mode the button runs three scripts one after another, and these answers carry the
		// flow on to the point where sign-in is needed.
		for (String answer : new String[]{"0", "true", ""}) {
			TestSupport.answerScript(TestSupport.webView(web), page, answer);
		}
		until(() -> web.getString(R.string.alertAuth).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(web).getNextStartedActivity());
		// After the aborted analysis, the web view gets its MATCH_PARENT height back.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, TestSupport.webView(web).getLayoutParams().height);

		// a script that answers nothing: the error shows and the page gets its height back
		web.findViewById(R.id.btnShowVideoGrid).performClick();
		TestSupport.answerScript(TestSupport.webView(web), page, "0");
		// Answering the second script with null makes the app report error_load_data, read here
		// through GridTest.summary.
		TestSupport.answerScript(TestSupport.webView(web), page, null);
		assertEquals(web.getString(R.string.error_load_data), GridTest.summary());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, TestSupport.webView(web).getLayoutParams().height);
	}
}
