/*
 * Drives a WebView as a scripted browser: it loads a page, waits until loading finishes, runs a
 * JavaScript expression in the page and hands the value back to Java through a bridge object. The
 * constructor installs both the bridge and a WebViewClient. The client's page callbacks set the
 * load flag and post the optional start, end and resource runnables to the handler. The expected
 * order is setUrl, then execJs, then getJsString. Two volatile flags carry state between the
 * WebView callbacks and the waiting thread.
 */
package in.solrato.Search4Twitter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.solrato.common.HTML5WebView;

public class JavascriptInterface {
	private HTML5WebView	_webView;
	private WebViewClient	_webViewClient;
	private Runnable 		_runStart;
	private Runnable 		_runEnd;
	private Runnable 		_runLoadResource;
	private Handler 		_handler;
	private String			_js;
	private volatile String	_jsReturn;
	private String			_defaultUserAgent;
	private volatile boolean	blnLoad;	// 別スレッドから待つのでvolatile
	private volatile boolean	blnReturn;

	/**
	 * Desktop browser user-agent string that setPcAgent applies in place of the WebView default.
	 */
	static String userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.89 Safari/537.36";

	public JavascriptInterface(HTML5WebView x_webView, Handler x_handler) {
		_handler = x_handler;
		_webView = x_webView;
		// The name "android" must match the object that execJs's javascript: URL calls, or no
		// value ever comes back.
		_webView.addJavascriptInterface(new JsInterface(), "android");	// javascript呼び出し用
		_webViewClient = new ViewClient();
		_webView.setWebViewClient(_webViewClient);
		// javascript有効化
		WebSettings webSettings = _webView.getSettings();
		// Read before any agent change so setDefaultAgent can restore the original string.
		_defaultUserAgent = webSettings.getUserAgentString();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
	}

	/**
	 * 表示しない設定にする
	 */
	public void setInvisible() {
		_webView.setVisibility(View.GONE);

		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(false);	// 画像を自動読み込みしない
	}

	/**
	 * PC用agentに変更
	 */
	public void setPcAgent() {
		WebSettings webSettings = _webView.getSettings();
		webSettings.setUserAgentString(userAgent);
	}

	/**
	 *  デフォルトagentに変更
	 */
	public void setDefaultAgent() {
		WebSettings webSettings = _webView.getSettings();
		webSettings.setUserAgentString(_defaultUserAgent);
	}

	/**
	 * url設定
	 */
	public String setUrl(String x_url) {
		// Cleared here and set again only by onPageFinished, so a later execJs waits for this page
		// rather than running against the previous one.
		blnLoad = false;
		_webView.requestFocus(View.FOCUS_DOWN);
		_webView.loadUrl(x_url);
		// Returns whatever the last script left in _jsReturn, not a result of this load.
		return _jsReturn;
	}

	/**
	 * js実行
	 */
	public void execJs(String x_js) {
		blnReturn = false;
		_jsReturn = "";
		_js = x_js;
		// Spins until onPageFinished sets blnLoad, so this must run on a thread other than the one
		// delivering WebView callbacks, otherwise the flag never changes.
		while(!blnLoad){}
		_webView.getSettings().setJavaScriptEnabled(true);
		// For x_js "document.title" this loads javascript:android.jsReturn(document.title), so the
		// expression's value arrives in JsInterface.jsReturn.
		_webView.loadUrl("javascript:android.jsReturn(" + _js + ")");
	}

	/**
	 * js実行時のjavascriptからの戻り値のclass
	 */
	private class JsInterface {
		public JsInterface(){}
		public void jsReturn(String  x_ret) {
			_jsReturn = x_ret;
			blnReturn = true;
		}
	}

	/**
	 * 戻り値取得
	 */
	public String getJsString() {
		int cnt = 0;
		// Polls every 100 ms, so 6000 polls make the 600-second limit; on timeout it returns the
		// "" that execJs stored, unless a late reply arrived.
		while(!blnReturn){
			try { Thread.sleep(100); } catch(Exception ignored) {}
			if (++cnt >= 6000 ) break;		// 最大10分待ち
		}
		return _jsReturn;
	}

	/**
	 * WebViewClient
	 */
	public final class ViewClient extends WebViewClient {
		public ViewClient(){}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			blnLoad = false;
			// Only the URL handed to the superclass is rewritten; the flag and the start runnable
			// are unaffected.
			super.onPageStarted(view, url.replace("mobile.twitter","twitter"), favicon);
			if (_runStart != null) _handler.post(_runStart);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			String tmp = view.getTitle();
			if (tmp != null){	// タイトル取得OKの場合だけ限定
				blnLoad = true;
				if (_runEnd != null) _handler.post(_runEnd);
			}
			super.onPageFinished(view, url);
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (_runLoadResource != null) _handler.post(_runLoadResource);
		}
        /* cookie取得 */
		private String  getCookies(String x_url) {
			CookieManager cookieManager = CookieManager.getInstance();
            return cookieManager.getCookie(x_url);
		}
	}

	public void setRunStart(Runnable x_run) {this._runStart = x_run;}
	public void setRunEnd(Runnable x_run) {this._runEnd = x_run;}
	public void setRunLoadResource(Runnable x_run) {this._runLoadResource = x_run;}

	/**
	 * Drops every reference so the view, handler and callbacks can be collected; the object must
	 * not be used afterwards.
	 */
	public void clear() {
		_webView = null;
		_handler = null;
		_webViewClient = null;
		_runStart = null;
		_runEnd = null;
		_runLoadResource = null;
	}
}
