/*
 * Drives the Settings activity under Robolectric and reads the results back from the default
 * shared preferences. setInterval opens the CHANGE_SEC dialog preference, moves its seek bar,
 * checks the live summary text, then presses one dialog button and drains the main looper.
 * findSeekBar and findText search the dialog's view tree depth-first instead of looking the views
 * up by id. The safe-search list preference is then set directly, and its value is checked in the
 * same preferences.
 */
package in.solrato.Search4Twitter;

import static in.solrato.Search4Twitter.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings: the slideshow interval is saved only on OK; the safe-search list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Depth-first search that returns the first SeekBar in child order, or null when the tree
	 * holds none.
	 */
	private static SeekBar findSeekBar(View v) {
		if (v instanceof SeekBar) return (SeekBar) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SeekBar bar = findSeekBar(((ViewGroup) v).getChildAt(i));
				if (bar != null) return bar;
			}
		}
		return null;
	}

	/**
	 * Matches the first TextView whose current text contains "seconds", so it finds the summary
	 * label only once its text has been filled in.
	 */
	private static TextView findText(View v) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains("seconds")) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView text = findText(((ViewGroup) v).getChildAt(i));
				if (text != null) return text;
			}
		}
		return null;
	}

	private static void setInterval(Settings settings, int progress, int button) {
		DialogPreference pref = (DialogPreference) settings.findPreference("CHANGE_SEC");
		// Clicking item 0 of the preference screen opens the dialog of whichever preference sits
		// first, which here must be CHANGE_SEC.
		settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
		Dialog dialog = pref.getDialog();
		findSeekBar(dialog.getWindow().getDecorView()).setProgress(progress);
		// The label shows progress plus one, and a single digit is padded with a leading space:
		// progress 9 gives "10", progress 4 gives " 5".
		String sec = String.valueOf(progress + 1);
		assertEquals(settings.getString(R.string.seekbar_summary).replace("###", sec.length() == 1 ? " " + sec : sec),
				findText(dialog.getWindow().getDecorView()).getText().toString());
		((android.app.AlertDialog) dialog).getButton(button).performClick();
		// Idling lets the click handling and the dialog dismissal finish before the caller reads
		// the preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void intervalIsSavedOnlyOnOk() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		setInterval(settings, 9, DialogInterface.BUTTON_POSITIVE);
		// Progress 9 confirmed with OK is stored as 10.
		assertEquals(10, prefs().getInt("CHANGE_SEC", 0));
		setInterval(settings, 4, DialogInterface.BUTTON_NEGATIVE);
		// Cancelling at progress 4 must leave the stored 10 unchanged.
		assertEquals(10, prefs().getInt("CHANGE_SEC", 0));

		ListPreference safe = (ListPreference) settings.findPreference("google_safe");
		safe.setValue("active");
		assertEquals("active", prefs().getString("google_safe", null));
	}
}
