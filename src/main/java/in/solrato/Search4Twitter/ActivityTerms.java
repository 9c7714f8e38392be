/*
 * Shows the terms layout and reports the user's choice as the activity result, which the calling
 * screen reads once this one finishes.
 */
package in.solrato.Search4Twitter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 利用条件の同意画面. Accept returns RESULT_OK; decline, or back, RESULT_CANCELED.
 */
public class ActivityTerms extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.terms);
		// Default result set before any tap, so decline and the back key, which set nothing
		// themselves, both leave it canceled.
		setResult(RESULT_CANCELED);

		findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.btnDecline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
