package in.solrato.common;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The app's WebView: a plain WebView with a chrome client, so the page's HTML5 video and script
 * dialogs are handled by the view itself.
 */
public class HTML5WebView extends WebView {

	public HTML5WebView(Context context) {
		super(context);
		setWebChromeClient(new WebChromeClient());
	}
}
