package in.solrato.Search4Twitter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 設定画面: the slideshow interval (CHANGE_SEC) and the safe search of the search by image
 * (google_safe).
 */
public class Settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.settings);
	}
}
