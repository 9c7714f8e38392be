/*
 * Dialog preference that lets the user pick a number of seconds from 1 to 60 with a seek bar and
 * saves it as an int under "CHANGE_SEC" in the default SharedPreferences. The seek bar works in
 * zero-based progress, so one second is added when saving and removed when loading. The label
 * above the bar is the seekbar_summary string with "###" replaced by the current value.
 */
package in.solrato.Search4Twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private static final int MIN_SEC = 1;
    private static final int OPT_SEEKBAR_DEF = 3;

    private static final String OPT_SEEKBAR_KEY = "CHANGE_SEC";


    private boolean blnInit = false;
    private static final int LAYOUT_PADDING = 10;
    private Context mContext;
    private SeekBar bar;
    /**
     * Static, so every instance shares it and each constructor reassigns it.
     */
    private static SharedPreferences sp;
    private TextView text;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // blnInit stays false while onCreateDialogView sets the first progress, so this only
        // reacts to later moves.
        if (text != null && bar != null && blnInit) {
            String tmp = mContext.getString(R.string.seekbar_summary);
            String sec  = " " + String.valueOf(bar.getProgress()+MIN_SEC);
            // Prefixes a space and keeps the last two characters, padding one-digit values:
            // progress 4 gives " 5", progress 59 gives "60".
            text.setText(tmp.replace("###",sec.substring(sec.length()-2, sec.length())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 何もしない
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 何もしない
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 設定値取得
        mContext = context;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setPadding(LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING);
        layout.setOrientation(LinearLayout.VERTICAL);

        text = new TextView(mContext);
        layout.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        bar = new SeekBar(mContext);
        bar.setOnSeekBarChangeListener(this);
        // Progress 0 to 59 maps to 1 to 60 seconds once MIN_SEC is added.
        bar.setMax(59);
        // With nothing saved the default of 3 seconds becomes progress 2.
        bar.setProgress(getValue());

        layout.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        String tmp = mContext.getString(R.string.seekbar_summary);
        String sec  = " " + String.valueOf(bar.getProgress() + MIN_SEC);
        text.setText(tmp.replace("###",sec.substring(sec.length() - 2, sec.length())));
        blnInit = true;
        return layout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

         // ここで、SeekBar用に用意したSharedPreferencesに設定情報を保存
        if (positiveResult) {
            // Only a positive close saves; cancelling leaves the stored value unchanged.
            setValue(bar.getProgress() + MIN_SEC);
        }
    }

    private void setValue(int v) {
        final SharedPreferences.Editor ed = sp.edit();
        ed.putInt(OPT_SEEKBAR_KEY, v);
        // commit writes synchronously before returning.
        ed.commit();
    }

    private int getValue() {
        return sp.getInt(OPT_SEEKBAR_KEY, OPT_SEEKBAR_DEF) - MIN_SEC;
    }
}
