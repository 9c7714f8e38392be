/*
 * Robolectric tests for the main search screen. The launch helper builds the activity and idles
 * the main looper, so posted work such as the terms check and the prompts runs before the
 * assertions. The tests cover the terms round trip through activity results, the query built from
 * every form field, the two prompts stored in preferences, and the menu entries by index.
 */
package in.solrato.Search4Twitter;

import static in.solrato.Search4Twitter.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Terms, the search form, the prompts and the menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	private static ActivitySearch4Twitter launch() {
		ActivitySearch4Twitter main = Robolectric.buildActivity(ActivitySearch4Twitter.class).setup().get();
		// Idling runs what onCreate posted, so started intents and shown dialogs are visible to
		// the shadows.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void termsAcceptStoresVersionCodeAndDeclineCloses() {
		ActivitySearch4Twitter main = launch();
		// With no stored TERMS, the first launch starts the terms screen for a result.
		Intent terms = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityTerms.class.getName(), terms.getComponent().getClassName());
		ActivityTerms screen = Robolectric.buildActivity(ActivityTerms.class, terms).setup().get();
		screen.findViewById(R.id.btnAccept).performClick();
		assertTrue(screen.isFinishing());
		// The terms screen's result code is fed back to the main screen by hand; accepting is
		// expected to store "1".
		shadowOf(main).receiveResult(terms, shadowOf(screen).getResultCode(), null);
		assertEquals("1", prefs().getString("TERMS", null));
		assertFalse(main.isFinishing());

		// an older accepted version asks again; declining closes the app
		prefs().edit().putString("TERMS", "0").commit();
		main = launch();
		terms = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(ActivityTerms.class, terms).setup().get();
		screen.findViewById(R.id.btnDecline).performClick();
		shadowOf(main).receiveResult(terms, shadowOf(screen).getResultCode(), null);
		assertTrue(main.isFinishing());
		assertEquals("0", prefs().getString("TERMS", null));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void searchBuildsTheQueryAndOpensTheWebView() throws Exception {
		TestSupport.termsAccepted();
		prefs().edit().putString("PC", "0").commit();
		ActivitySearch4Twitter main = launch();
		assertTrue(((ViewGroup) main.findViewById(R.id.main_admob)).getChildAt(0) instanceof AdView);
		type(main, R.id.txtAnd, "a\u3000 b");
		type(main, R.id.txtPhrase, "x y");
		type(main, R.id.txtOr, "c d");
		type(main, R.id.txtMinus, "e f");
		type(main, R.id.txtHashtag, "h i");
		type(main, R.id.txtFrom, "u1 u2");
		type(main, R.id.txtTo, "t");
		type(main, R.id.txtAt, "m");
		type(main, R.id.txtMinRetweets, "5");
		((CheckBox) main.findViewById(R.id.chkPositive)).setChecked(true);
		((CheckBox) main.findViewById(R.id.chkQuestion)).setChecked(true);
		((CheckBox) main.findViewById(R.id.chkPc)).setChecked(true);
		((Spinner) main.findViewById(R.id.spnRetweets)).setSelection(2);
		((Spinner) main.findViewById(R.id.spnConImages)).setSelection(1);
		((Spinner) main.findViewById(R.id.spnConVerified)).setSelection(2);
		// the since date comes from its picker
		main.findViewById(R.id.txtSince).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's months count from zero, so month 2 appears as 03 in the since: operator.
		picker.updateDate(2020, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		main.findViewById(R.id.btnSearch).performClick();
		Intent search = shadowOf(main).getNextStartedActivity();
		// Each field maps to an operator: the phrase is quoted; OR words and hashtags are joined
		// by OR; minus words are prefixed with -; from: entries are joined by OR; the checkboxes
		// add :) and ?; spinner positions 2, 1 and 2 give exclude:retweets, filter:images and
		// -filter:verified.
		String query = "a b \"x y\" c OR d -e -f #h OR #i from:u1 OR from:u2 to:t @m since:2020-03-05"
				+ " min_retweets:5 :) ? exclude:retweets filter:images -filter:verified";
		// The query is URL-encoded as UTF-8 into the q parameter of the search URL.
		assertEquals("https://twitter.com/search?q=" + URLEncoder.encode(query, "utf-8"), search.getDataString());
		assertEquals(ActivityWebView.class.getName(), search.getComponent().getClassName());
		// Checking chkPc stores "1" over the "0" written before the launch.
		assertEquals("1", prefs().getString("PC", null));

		// "open in app" leaves the choice to any viewer; PC off is stored
		((CheckBox) main.findViewById(R.id.chkApp)).setChecked(true);
		((CheckBox) main.findViewById(R.id.chkPc)).setChecked(false);
		main.findViewById(R.id.btnSearch).performClick();
		// With chkApp checked the intent names no component, so any app that handles the URL may
		// open it.
		assertNull(shadowOf(main).getNextStartedActivity().getComponent());
		assertEquals("0", prefs().getString("PC", null));

		// an until date that does not parse starts nothing
		type(main, R.id.txtUntil, "not a date");
		main.findViewById(R.id.btnSearch).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		// btnUntilClear empties only the until field; btnClear resets the text fields, the since
		// date, the spinners to position 0 and the checkboxes.
		main.findViewById(R.id.btnUntilClear).performClick();
		assertEquals("", ((EditText) main.findViewById(R.id.txtUntil)).getText().toString());
		main.findViewById(R.id.btnClear).performClick();
		assertEquals("", ((EditText) main.findViewById(R.id.txtAnd)).getText().toString());
		assertEquals("", ((EditText) main.findViewById(R.id.txtSince)).getText().toString());
		assertEquals(0, ((Spinner) main.findViewById(R.id.spnRetweets)).getSelectedItemPosition());
		assertFalse(((CheckBox) main.findViewById(R.id.chkApp)).isChecked());
	}

	/** Launches until the one-in-five prompt shows. */
	private static void answer(AlertDialog prompt, int button) {
		// Clicks the button, then idles so its handler's effects, such as preference writes or a
		// started intent, are done before the assertions.
		prompt.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The prompt shows on only some launches, so up to 200 fresh launches are tried. The dialog
	 * record is reset each time so an older dialog is not taken for a new one, and main[0] returns
	 * the launch that showed the prompt.
	 */
	private static AlertDialog launchUntilPrompt(ActivitySearch4Twitter[] main) {
		for (int i = 0; i < 200; i++) {
			ShadowDialog.reset();
			main[0] = launch();
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
				return (AlertDialog) ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no prompt in 200 launches");
	}

	@Test
	public void promptsStoreTheAnswers() {
		// TERMS is set to "1" so no terms screen is started in front of the prompts.
		prefs().edit().putString("TERMS", "1").commit();
		ActivitySearch4Twitter[] main = new ActivitySearch4Twitter[1];
		// A yes to the first prompt is stored as "yes" and opens the app's market page.
		answer(launchUntilPrompt(main), DialogInterface.BUTTON_POSITIVE);
		assertEquals("yes", prefs().getString("REVIEWS", null));
		assertEquals("market://details?id=in.solrato.Search4Twitter",
				shadowOf(main[0]).getNextStartedActivity().getDataString());

		// the tweet prompt comes once the review was answered; "later" stores nothing
		answer(launchUntilPrompt(main), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", prefs().getString("TWEET", ""));
		answer(launchUntilPrompt(main), DialogInterface.BUTTON_POSITIVE);
		assertEquals("yes", prefs().getString("TWEET", null));
		assertEquals(Intent.ACTION_SEND, shadowOf(main[0]).getNextStartedActivity().getAction());
	}

	@Test
	public void menuOpensEachEntry() {
		TestSupport.termsAccepted();
		ActivitySearch4Twitter main = launch();
		// Menu ids 0 to 2 open the local image folder, the local video folder and the settings, in
		// that order.
		String[] targets = {ActivityImageDir.class.getName(), ActivityVideoDir.class.getName(), Settings.class.getName()};
		for (int id = 0; id < targets.length; id++) {
			shadowOf(main).clickMenuItem(id);
			assertEquals(targets[id], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// Id 3 shares the tweet text with one space on each side; id 4 opens a market search.
		shadowOf(main).clickMenuItem(3);
		Intent tweet = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals(" " + main.getString(R.string.tweet_msg) + " ", tweet.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(main).clickMenuItem(4);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search"));
	}
}
