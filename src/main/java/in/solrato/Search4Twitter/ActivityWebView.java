/*
 * Loads an address that was typed, shared or opened into an embedded web view, then collects the
 * image or video addresses on the loaded page and opens a grid screen with them. Page loads,
 * user-agent switches and injected scripts all go through the JavascriptInterface wrapper, which
 * is handed three callbacks that toggle the title-bar spinner, the grid buttons and the address
 * field. Each grid button shows a cancellable progress dialog and starts a worker thread. The
 * worker runs parse or parseVideo, stores the resulting list in the MyMessage singleton and posts
 * its UI work back through mHandler. The dialog's cancel listener sets progressCancel, and the
 * workers poll that flag. When the initial address decodes as an image, it is sent to a reverse
 * image search instead, and the final redirected address of that search is loaded.
 */
package in.solrato.Search4Twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.solrato.common.CommonPatchInputStream;
import in.solrato.common.HTML5WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class ActivityWebView extends Activity {
	
	/**
	 * Computed once, when the class is initialised, from the external storage root.
	 */
	static String SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/Search4Twitter/";
	
	/**
	 * Static application context. It is set on the first onResume and nulled in onDestroy, and
	 * onResume uses its null state to run the initial load once. setBlob, showTwitterClient and
	 * runGoogleImageInfo also read it.
	 */
	private static Context mContext;
	/**
	 * Desktop browser user-agent, sent with the reverse image search request only while the PC
	 * check box is ticked.
	 */
	static String userAgent = "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1";
	
	AdView adView;
	private enum DlStatusType {FAILED, PROCESSING, SUCCEED, SAVED, CANCEL};
	private HTML5WebView mWebView;
	private ImageButton mImageButton;
	private EditText mEditText;
	private WebSettings mWebSettings;
	private ProgressDialog progressDialog;
	private boolean mCancel = false;
	/**
	 * Bound to the thread that creates the activity, so worker threads post dialog and view work
	 * through it. onDestroy nulls it, and the delayed loads in onResume check for that.
	 */
	private Handler mHandler = new Handler();
	static String LOG_TAG = "ActivityWebView";
	private Button mbtnShowVideoGrid;
	private Button mbtnShowGrid;
	/**
	 * Toggled by the arrow button. While it is true, autoScroll reschedules itself every 100 ms.
	 * Either grid button and onDestroy clear it.
	 */
	protected boolean _autoScroll;
	private Button mbtnAutoScroll;
	/**
	 * Set when the activity was started by a send or view intent, and again after each delayed
	 * initial load.
	 */
	protected boolean _catchIntent;
	private int _MinWidth;
	private int _MinHeight;
	private CheckBox chkPc;
	/**
	 * Wrapper through which pages are loaded, the agent is switched and scripts are run. Script
	 * results are read back with getJsString after execJs.
	 */
	private JavascriptInterface jsif;
	/**
	 * Preference key whose value "1" means desktop mode. A missing key also counts as "1".
	 */
	final static String PC = "PC";
	/**
	 * Reset to false whenever a progress dialog is created and set to true by that dialog's cancel
	 * listener. The worker threads read it to stop early.
	 */
	protected boolean progressCancel = false;
	private ActivityWebView mActivity;
	/**
	 * Number of player elements as a decimal string, spliced into the waiting script in
	 * parseVideo. A non-numeric reply is replaced by "0".
	 */
	private String strFrameCnt;
	/**
	 * Each constant's ordinal is used as both the menu item id and its order, and
	 * onMenuItemSelected maps an id back with values()[id]. Reordering the constants changes both.
	 */
	private enum MenuType { BACK, OPEN, SETTING, MORE_APP };
	final static int REQUEST_OK = 1;
	/**
	 * Created lazily in parseVideo the first time an embedded player config carries a tweet id,
	 * then reused.
	 */
	protected TwitterInfo twitterInfo;

	
    /**
     * Start callback handed to jsif. It shows the spinner, disables both grid buttons and clears
     * the stored list, so a result from the previous page cannot be opened.
     */
    private Runnable runnableStart = new Runnable() { 
        public void run() { 
            try {
            	setProgressBarIndeterminateVisibility(true);
            	mbtnShowGrid.setEnabled(false);
            	mbtnShowVideoGrid.setEnabled(false);
        		MyMessage.getInstance().setWebMessages(null);
    		} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
	
    /**
     * End callback handed to jsif. It re-enables both grid buttons and hides the spinner.
     */
    private Runnable runnableEnd = new Runnable() { 
        public void run() { 
            try {
            	mbtnShowVideoGrid.setEnabled(true);
            	mbtnShowGrid.setEnabled(true);
            	setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
    
    /**
     * Resource callback that copies the web view's current address into the field. A null or empty
     * address is skipped so the field is not blanked.
     */
    private Runnable runnableLoadResource = new Runnable() { 
        public void run() { 
            try {
            	if (mWebView.getUrl() != null && !mWebView.getUrl().equals("")) {
            		mEditText.setText(mWebView.getUrl());
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
    
	/**
	 * 画像からURLを取得
	 */
	private Runnable runnableAnalysis = new Runnable() {
		// Runs on the worker thread started by the image grid button. The list is stored in
		// MyMessage before branching, because the grid activity reads it from there.
		public void run() {
			try {
				List<Message> messages = parse();
				MyMessage.getInstance().setWebMessages(messages);

				// After a cancel the dialog is already gone, so only the view height is reset and
				// no grid or toast is shown.
				if (progressCancel) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								ViewGroup.LayoutParams params = mWebView.getLayoutParams();
								params.height = ViewGroup.LayoutParams.MATCH_PARENT;
								mWebView.setLayoutParams(params);
							} catch (Exception e) {
							}
						}
					});
				} else {
    				try {
    					mHandler.post(new Runnable() {
    						public void run() {
    							try {
    								// Re-reads the list from the singleton. The buttons are
    								// enabled only for a non-empty list, the dialog is dropped on
    								// both outcomes, and then either the grid opens or a toast
    								// says no image was found.
    								List<Message> msg = MyMessage.getInstance().getWebMessages();
    								if (msg != null && msg.size() > 0) {
    									mbtnShowVideoGrid.setEnabled(true);
    									mbtnShowGrid.setEnabled(true);
    								}
    								progressDialog.dismiss();
    								progressDialog = null;
    								if (msg != null && msg.size() > 0) {
    									showActivityGridView();
    								} else {
    									Toast.makeText(mActivity, 
    											R.string.cannot_get_image,
    											Toast.LENGTH_LONG).show();
    								} 
    	        	    		} catch(Exception e) {
    	        	    			e.printStackTrace();
    	        	    		}
    						}
    					});
    				} catch(Exception e) {
    					// If posting itself fails, the dialog is dismissed directly from this
    					// worker thread as a fallback.
    					try {
    						e.printStackTrace();
        					progressDialog.dismiss();
        					progressDialog = null;
        					System.out.println(e);
    					} catch(Exception ex) {
    						try {
    							ex.printStackTrace();
    						} catch(Exception exx) {
    						}
    					}
    				}
				}
			} catch (final Exception e) {
				// ダイアログはUIスレッドで操作する
				try {
					// parse wraps any failure in a RuntimeException, which lands here. The dialog
					// is dismissed and an error alert is shown from the main thread.
					mHandler.post(new Runnable() {
						public void run() {
							try {
								progressDialog.dismiss();
								progressDialog = null;
								System.out.println(e);
								AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
								alert.setTitle(R.string.error);
								alert.setMessage(R.string.error_load_data);
								alert.setPositiveButton("OK", null);
								alert.show();
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * Video counterpart of runnableAnalysis. Every path restores the WebView height that
	 * parseVideo enlarged.
	 */
	private Runnable runnableAnalysisVideo = new Runnable() {
		public void run() {
			try {
				// parseVideo returns null when cancelled during its waiting loop, and that null is
				// stored unchanged. That happens only when progressCancel is set, so the branch
				// below then takes the cancel path.
				List<Message> messages = parseVideo();
				MyMessage.getInstance().setWebMessages(messages);
				// The cancel path only undoes the Integer.MAX_VALUE height set by parseVideo.
				if (progressCancel) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								ViewGroup.LayoutParams params = mWebView.getLayoutParams();
								params.height = ViewGroup.LayoutParams.MATCH_PARENT;
								mWebView.setLayoutParams(params);
							} catch (Exception e) {
							}
						}
					});
				} else {
    				try {
    					mHandler.post(new Runnable() {
    						public void run() {
    							try {
    								List<Message> msg = MyMessage.getInstance().getWebMessages();
    								if (msg != null && msg.size() > 0) {
    									mbtnShowVideoGrid.setEnabled(true);
    									mbtnShowGrid.setEnabled(true);
    								}
    								progressDialog.dismiss();
    								progressDialog = null;
    								if (msg != null && msg.size() > 0) {
    									showActivityVideoGridView();
    								} else {
    									// In PC mode an empty result with no stored access key
    									// shows the authorisation hint instead of the "no video"
    									// toast.
    									String ak = MyMessage.getInstance().getAccessKey(getApplicationContext());
    									if (chkPc.isChecked() && (ak == null || ak.equals(""))) {
    										Toast.makeText(mActivity, 
    												R.string.alertAuth,
    												Toast.LENGTH_LONG).show();
    									} else {
	    									Toast.makeText(mActivity, 
	    											R.string.cannot_get_video,
													Toast.LENGTH_LONG).show();
    									}
    								} 
        							// Restores the height after either the grid launch or the
        							// toast, since parseVideo may have enlarged the view.
        							ViewGroup.LayoutParams params = mWebView.getLayoutParams();
        							params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        							mWebView.setLayoutParams(params);
    	        	    		} catch(Exception e) {
    	        	    			e.printStackTrace();
								ViewGroup.LayoutParams params = mWebView.getLayoutParams();
								params.height = ViewGroup.LayoutParams.MATCH_PARENT;
								mWebView.setLayoutParams(params);
    	        	    		}
    						}
    					});
    				} catch(Exception e) {
    					try {
    						e.printStackTrace();
        					progressDialog.dismiss();
        					progressDialog = null;
        					System.out.println(e);
    					} catch(Exception ex) {
    						ex.printStackTrace();
    					}
    					// Reached only when posting fails. The height reset then runs on this
    					// worker thread.
    					ViewGroup.LayoutParams params = mWebView.getLayoutParams();
    					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    					mWebView.setLayoutParams(params);
    				}
				}
			} catch (final Exception e) {
				// 高さとダイアログはUIスレッドで操作する
				try {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								ViewGroup.LayoutParams params = mWebView.getLayoutParams();
								params.height = ViewGroup.LayoutParams.MATCH_PARENT;
								mWebView.setLayoutParams(params);
								progressDialog.dismiss();
								progressDialog = null;
								System.out.println(e);
								AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
								alert.setTitle(R.string.error);
								alert.setMessage(R.string.error_load_data);
								alert.setPositiveButton("OK", null);
								alert.show();
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);

			try {
				// Keeps one registered instance: an earlier, different instance is finished before
				// this one registers. onDestroy clears the registration only while it still points
				// at its own instance.
				if (MyMessage.getInstance().getActWebView() != null &&
						MyMessage.getInstance().getActWebView() != this) {
					MyMessage.getInstance().getActWebView().finish();
				}
				MyMessage.getInstance().setActWebView(this);
			} catch(Exception e) {
				e.printStackTrace();
			}

			// Keeps the soft keyboard closed when the screen opens, even though the address field
			// exists.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			// 進捗表示をウィンドウのタイトル領域に表示
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			// requestWindowFeature on the previous line must come before setContentView, because
			// the platform rejects feature requests once content is set.
			setContentView(R.layout.act_webview);
	
			mActivity = this;
			mbtnShowVideoGrid = (Button) findViewById(R.id.btnShowVideoGrid);
			mbtnShowGrid = (Button) findViewById(R.id.btnShowGrid);
			// Both grid buttons start disabled until runnableEnd or a non-empty result enables
			// them.
			mbtnShowVideoGrid.setEnabled(false);
			mbtnShowGrid.setEnabled(false);
			mbtnAutoScroll = (Button) findViewById(R.id.btnAutoScroll);
			mEditText   = (EditText)    findViewById(R.id.WV_EditText01);
		    mImageButton = (ImageButton) findViewById(R.id.WV_ImageButton01);
	
		    // キーバインド
		    mEditText.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean blnRet = false;
					if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
						// Enter on key-down is routed through the go button, so typed and clicked
						// loads share one path. Returning true consumes the key.
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							// URLボタンを押す
							mImageButton.performClick();
							blnRet = true;
						}
					}
					return blnRet;
				}
			});
	
		    // Hides the keyboard, then loads the trimmed field text through jsif. jsif is assigned
		    // further down in onCreate, and this listener needs it to be set before any click.
		    mImageButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					try {
						InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
						String url = mEditText.getText().toString().trim();
						jsif.setUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	
		    LinearLayout webViewLinear = (LinearLayout) findViewById(R.id.WV_webViewLinear);
	
		    mWebView = new HTML5WebView(this);
	
			// A view that already has a parent cannot be added to another one, so any parent is
			// detached first.
			ViewGroup parent = (ViewGroup)mWebView.getParent();
			if(parent != null) {
				parent.removeView(mWebView);
			}
			webViewLinear.addView(mWebView);
	
		    mWebSettings = mWebView.getSettings();
		    mWebSettings.setBuiltInZoomControls(true);
		    
		    mWebView.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean blnRet = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						// Back steps back through the web view history when possible. Otherwise
						// the event is left unconsumed, so the activity's normal back handling
						// runs.
						case KeyEvent.KEYCODE_BACK:
							// バックキーを押す
							if (mWebView.canGoBack()) {
								mWebView.goBack();
								blnRet = true;
							} else {
								Log.d(LOG_TAG, "onKey finish");
							}
							break;
						}
					}
					return blnRet;
				}
			});
		    
		    // Requests focus on each touch so key events go to the web view's key listener.
		    // Returning false lets the web view still handle the touch itself.
		    mWebView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
	    			try {
	    				mWebView.requestFocus(View.FOCUS_DOWN);
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    			return false;
				}
			});
	    
		    chkPc = (CheckBox)findViewById(R.id.chkPC);
		    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    String ret = pref.getString(PC, "1");
			// The state is set before the listener is attached, so restoring it does not trigger a
			// reload.
			if (ret.equals("1")) {
				chkPc.setChecked(true);
			} else {
				chkPc.setChecked(false);
			}
			
		    chkPc.setOnCheckedChangeListener(new OnCheckedChangeListener()
	        {
		    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    	{
		    		if (chkPc.isChecked()) {
		    			CookieManager.getInstance().removeAllCookie();
		    			jsif.setPcAgent();
						// 再読込み
		    			String url = mEditText.getText().toString().trim();
		    			url = url.replace("mobile.twitter", "twitter");
		    			mEditText.setText(url);
						mImageButton.performClick();
		    		} else {
		    			jsif.setDefaultAgent();	// モバイル版にする
		    			mImageButton.performClick();
		    		}
		    	}

		    });
			// jsif receives the web view, the handler and the three callbacks above. The agent
			// then follows the check box, and desktop is the fallback if the box is missing.
			jsif = new JavascriptInterface(mWebView, mHandler);
			jsif.setRunStart(runnableStart);
			jsif.setRunEnd(runnableEnd);
			jsif.setRunLoadResource(runnableLoadResource);
			if (chkPc != null) {
				if (chkPc.isChecked()) {
					jsif.setPcAgent();
				} else {
					jsif.setDefaultAgent();
				}
			} else {
				jsif.setPcAgent();
			}
		    
	        // Stops auto-scroll first, because parseVideo zooms and resizes the view. Each click
	        // builds a new dialog and a new worker thread, replacing progressDialog.
	        mbtnShowVideoGrid.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					try {
						_autoScroll = false;
 	        			mbtnAutoScroll.setTextColor(Color.WHITE);
						progressDialog = new ProgressDialog(mActivity);
						progressCancel = false;
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                        		progressCancel = true;
                            }
                        });
						
				        // The back key can cancel the dialog but a touch outside cannot.
				        // Cancelling only sets progressCancel; the worker notices it at its next
				        // check.
				        progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getString(R.string.loading));
						progressDialog.setCancelable(true);
						progressDialog.show();
						
						new Thread(runnableAnalysisVideo).start();
					} catch (Exception e) {
						try {
							e.printStackTrace();
							progressDialog.dismiss();
		    	    		progressDialog = null;
						} catch (Exception ex) {
							
						}
					}
				}
			});
	        
	        // Image counterpart of the video button. It runs runnableAnalysis, which calls parse,
	        // instead.
	        mbtnShowGrid.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					try {
						_autoScroll = false;
 	        			mbtnAutoScroll.setTextColor(Color.WHITE);
						progressDialog = new ProgressDialog(mActivity);
						progressCancel = false;
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                        		progressCancel = true;
                            }
                        });
						
				        progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getString(R.string.loading));
						progressDialog.setCancelable(true);
						progressDialog.show();
						
						new Thread(runnableAnalysis).start();
					} catch (Exception e) {
						try {
							e.printStackTrace();
							progressDialog.dismiss();
		    	    		progressDialog = null;
						} catch (Exception ex) {
							
						}
					}
				}
			});
			
	        // Down-arrow label. The text colour, not the label, shows whether auto-scroll is on.
	        mbtnAutoScroll.setText("\u2193");
	        mbtnAutoScroll.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Turning auto-scroll on starts the 100 ms loop, and turning it off lets the
					// loop end at its next tick.
					_autoScroll = !_autoScroll;
					if (_autoScroll) {
						mbtnAutoScroll.setTextColor(Color.parseColor("#55acee"));
						autoScroll();
					} else {
						mbtnAutoScroll.setTextColor(Color.WHITE);
					}
				}
			});
	        
			// 広告を表示するViewGroup
			LinearLayout lay = (LinearLayout) findViewById(R.id.web_admob);
			lay.removeAllViewsInLayout();
			// AdView の作成
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID));
			adView.setAdSize(AdSize.BANNER); // ここでは、バナーサイズを指定する
			lay.addView(adView);
			// 広告の取得
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
	        
			String url = "";
			if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
				url = getIntent().getExtras().getCharSequence(Intent.EXTRA_TEXT).toString();
				if (url.indexOf("http") >= 0) {
					url = url.substring(url.indexOf("http"));
				}
				if (url.indexOf("）") >= 0) {
					url = url.substring(0, url.indexOf("）"));
				}
				if (url.indexOf(")") >= 0) {
					url = url.substring(0, url.indexOf(")"));
				}
				_catchIntent = true;
			} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				// A view intent uses its data URI unchanged.
				url = getIntent().getData().toString();
				_catchIntent = true;
			}
			// The address is only placed in the field here. The actual load happens in onResume
			// after a 400 ms delay.
			mEditText.setText(url);
		} catch (Exception e) {
			// Any failure during setup closes the screen.
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onPause() {
		// The ad is paused before the platform pause runs.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		// Releases listeners, views and callbacks so nothing keeps the destroyed activity
		// reachable. Each step is guarded so that one failure does not skip super.onDestroy.
		try {
			try {
				if (adView != null) {
					adView.destroy();
				}
				LinearLayout lay = (LinearLayout) findViewById(R.id.web_admob);
				lay.removeAllViewsInLayout();
			} catch (Exception e) {
			}

			progressDialog = null;
			mActivity = null;
			if (mEditText != null) {
				mEditText.setOnKeyListener(null);
				mEditText = null;
			}
			if (mImageButton != null) {
				mImageButton.setOnClickListener(null);
				mImageButton = null;
			}
			if (mbtnShowVideoGrid != null) {
				mbtnShowVideoGrid.setOnClickListener(null);
				mbtnShowVideoGrid = null;
			}
			if (mbtnShowGrid != null) {
				mbtnShowGrid.setOnClickListener(null);
				mbtnShowGrid = null;
			}
			_autoScroll = false;
			if (mbtnAutoScroll != null) {
				mbtnAutoScroll.setOnClickListener(null);
				mbtnAutoScroll = null;
			}
			// Nulling the static context makes the next instance's onResume treat itself as the
			// first resume.
			mContext = null;
			// Delayed loads scheduled in onResume check for this null before posting.
			mHandler = null;
			if (jsif != null) {
				jsif.clear();
				jsif = null;
			}
			if (mWebView != null) {
				mWebView.clearCache(true);
				mWebView.clearHistory();
				mWebView.clearMatches();
				mWebView.setOnKeyListener(null);
				mWebView.setOnTouchListener(null);
				mWebView = null;
			}
			if (chkPc != null) {
				chkPc.setOnCheckedChangeListener(null);
				chkPc = null;
			}
			mWebSettings = null;
			runnableStart = null;
			runnableEnd = null;
			runnableLoadResource = null;
			runnableAnalysis = null;
			
			try {
				// Clears drawables across the whole layout tree. It is wrapped in a try because a
				// failed lookup would pass null into cleanupView.
				cleanupView (findViewById(R.id.WV_Main));
			} catch (Exception e){
			}

			// A newer instance may already have registered itself in its own onCreate, so the
			// registration is cleared only while it still points here.
			if (MyMessage.getInstance().getActWebView() != null &&
					MyMessage.getInstance().getActWebView() == this) {
				MyMessage.getInstance().setActWebView(null);
			}
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a fixed text, padded with spaces, as a plain-text share. When no app can take it a
	 * toast is shown, and every other failure is swallowed.
	 */
	public void showTwitterClient() {
		try {
			String msg = " " + getString(R.string.tweet_msg) + " ";
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType ("text/plain");
			intent.putExtra (Intent.EXTRA_TEXT,  msg);

			try {
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				try {
					Toast.makeText(mContext,
							R.string.tweet_error,
				            Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	//全ビューを破棄し、メモリ解放
	public static final void cleanupView(View view) {
		// Walks the tree depth first, dropping image, progress, thumb and background drawables.
		// The view must be non-null because setBackgroundDrawable is called unconditionally.
		if (view instanceof ImageButton){
			ImageButton ib = (ImageButton)view;
			ib.setImageDrawable(null);
		}
		else if (view instanceof ImageView){
			ImageView iv = (ImageView)view;
			iv.setImageDrawable(null);
		}
		else if(view instanceof SeekBar){
			SeekBar sb = (SeekBar)view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}

		view.setBackgroundDrawable(null);

		if(view instanceof ViewGroup){
			ViewGroup vg = (ViewGroup)view;
			int size = vg.getChildCount();
			for(int i = 0 ; i< size ; i++){
				cleanupView(vg.getChildAt(i));
			}
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// Saves the web view state and the address text under the key "url".
    		// onRestoreInstanceState reads only that key back.
    		mWebView.saveState(outState);
    		if (mEditText.getText() != null) {
	    		outState.putString("url", mEditText.getText().toString());
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    		System.out.println("onSaveInstanceStateErr");
    	}
    }
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	try {
    		// Only the address text is restored. The web view keeps whatever it has loaded.
    		mEditText.setText(savedInstanceState.getString("url"));
	    } catch(Exception e) {
    		e.printStackTrace();
    		System.out.println("onRestoreInstanceStateErr");
    	}
    }
    
	@Override
	protected void onResume() {
		try {
			Log.d(LOG_TAG, "onResume");
			super.onResume();
			if (adView != null) {
				adView.resume();
			}

			// A null static context marks the first resume after creation or destroy. Later
			// resumes skip the initial load.
			if (mContext == null) {
				mContext = getApplicationContext();
				
				// The initial load runs when the view has no page yet, or when its page equals the
				// field text. Both branches do the same thing after a 400 ms delay.
				if (mWebView.getUrl() == null) {
					Log.d(LOG_TAG, "jsif.setUrl");
					mHandler.postDelayed(new Runnable() {
						public void run(){
							// onDestroy may have nulled the handler during the delay, which
							// cancels the load.
							if (mHandler != null) {
								mHandler.post(new Runnable() {
									public void run() {
										jsif.setUrl(mEditText.getText().toString());
										_catchIntent = true;
										// isImageUrl fetches the address over the network inside
										// this posted runnable. An image address then goes to the
										// reverse image search.
										if (isImageUrl(mEditText.getText().toString())) {
											googleImageInfo();
										}
									}
							    });
							}
						}
					}, 400);
				} else if (mWebView.getUrl().equals(mEditText.getText().toString())) {
					Log.d(LOG_TAG, "jsif.setUrl");
					mHandler.postDelayed(new Runnable() {
						public void run(){
							if (mHandler != null) {
								mHandler.post(new Runnable() {
									public void run() {
										jsif.setUrl(mEditText.getText().toString());
										_catchIntent = true;
										if (isImageUrl(mEditText.getText().toString())) {
											googleImageInfo();
										}
									}
							    });
							}
						}
					}, 400);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("onResume_Error");
			// Any failure while resuming closes the screen.
			finish();
		}
	}
	
    public void showActivityGridView() {
		try {
			final Intent startIntent = new Intent(this, ActivityGridView.class);
			// The grid screen opens in web mode and reads its list from the MyMessage singleton,
			// which the analysis runnables filled.
			startIntent.putExtra("WEB_MODE", true);
			startIntent.putExtra("LOCAL_MODE", false);
			startActivity(startIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public void showActivityVideoGridView() {
		try {
			final Intent startIntent = new Intent(this, ActivityVideoGridView.class);
			startIntent.putExtra("WEB_MODE", true);
			startIntent.putExtra("LOCAL_MODE", false);
			startActivity(startIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			super.onPrepareOptionsMenu(menu);			
			// The menu is rebuilt each time it is shown, so the four items never duplicate.
			menu.clear();
			
			menu.add(Menu.NONE,    MenuType.BACK.ordinal(), MenuType.BACK.ordinal(),
					R.string.exit_web_mode).setIcon(
					android.R.drawable.ic_menu_revert);
			menu.add(Menu.NONE,    MenuType.OPEN.ordinal(), MenuType.OPEN.ordinal(),
					R.string.open_in_browser).setIcon(
					android.R.drawable.ic_menu_share);
	    	menu.add(Menu.NONE,    MenuType.SETTING.ordinal(), MenuType.SETTING.ordinal(),
	    			R.string.setting).setIcon(
	    			android.R.drawable.ic_menu_preferences);
	    	menu.add(Menu.NONE,    MenuType.MORE_APP.ordinal(), MenuType.MORE_APP.ordinal(),
	    			R.string.more_app).setIcon(
	    			android.R.drawable.ic_menu_add);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			super.onMenuItemSelected(featureId, item);
			MenuType type;
			// Maps the item id back to its enum by ordinal. An id outside the enum throws and is
			// only logged.
			type = MenuType.values()[item.getItemId()];
			switch (type) {
			case BACK:
				finish();
				break;
			case OPEN:
				Intent viewMessage =
					new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl().replace("mobile.twitter.com", "twitter.com")));
				startActivity(viewMessage);
				break;
			case SETTING:
				startActivity(new Intent(getApplicationContext(), Settings.class));
				break;
			case MORE_APP:
				// Opens a publisher search in the app store through the market scheme.
				String path = "market://search?q=pub%3AExamplePublisher";
				Intent viewMessage2 =
					new Intent(Intent.ACTION_VIEW, Uri.parse(path));
				startActivity(viewMessage2);
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
    }
    
    private void autoScroll() {
		mWebView.postDelayed(new Runnable(){
			public void run(){
				try {
					// Computes the bottom scroll offset as the scaled content height minus the
					// view height. For example, scale 1.5, content height 2000 and view height 800
					// give 1.5 × 2000 − 800 = 2200.
					int calcheight = (int) (mWebView.getScale() * mWebView.getContentHeight() - mWebView.getHeight());
					mWebView.scrollTo(0, calcheight);
					// Reschedules only while auto-scroll is on. An exception ends the loop
					// silently.
					if (_autoScroll) {
						autoScroll();
					}
				} catch(Exception e) {}
			}
		}, 100);
    }
    
	/**
	 * Opens a stream on the address and wraps it. Returns null on any failure, and the caller must
	 * close the stream.
	 */
	public CommonPatchInputStream getInputStream(String uri) {
		CommonPatchInputStream result = null;
		try {
			URL imageUrl = new URL(uri);
		    InputStream is = imageUrl.openStream();
		    result = new CommonPatchInputStream(is);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	result = null;
	    }
	    return result;
	}
	
	protected boolean isLarger(String uri) {
		// Returns true for every argument.
		return (true);
	}
	
	/**
	 * Collects every img src, plus on mobile pages the background-image style of media-indicator
	 * elements. It drops repeats while keeping first-seen order, resolves each value against the
	 * page address and builds full-size and thumbnail pairs. Failures outside the loop are
	 * rethrown as RuntimeException for runnableAnalysis to handle.
	 */
	private List<Message> parse() {
		int iPhotoCnt = 0;
	    
	    try {
        	List<Message> messages = new ArrayList<Message>();
			HashSet<String> hash = new HashSet<String>();
        	List<String> urls = new ArrayList<String>();
			StringBuilder p_js = new StringBuilder();
			String strTmp;
			
			p_js.append("(function(){");
			p_js.append("    var images = document.images;");
			p_js.append("    var srcs = '';");
			p_js.append("    for (var i = 0;i < images.length; i++) {");
			p_js.append("        if (srcs.length > 0) {");
			p_js.append("            srcs = srcs + '\t';");
			p_js.append("        }");
			p_js.append("    \tsrcs = srcs + images[i].src;");
			p_js.append("    }");
			p_js.append("    return srcs;");
			p_js.append("}())");

			jsif.execJs(p_js.toString());
			strTmp = jsif.getJsString();
			// The script joins its values with tabs, so splitting on tabs restores them. Empty
			// pieces are skipped.
			if (strTmp != null && strTmp != "") {
				String[] strAry = strTmp.split("\t");
				for (String strVal : strAry) {
					if (!strVal.equals("")) {
						// A value counts as new only when adding it grows the set, so repeats keep
						// their first position in urls.
						int size = hash.size();
						hash.add(strVal);
						if (size < hash.size()) {
							urls.add(strVal);
						}
					}
				}
			}

			if (mWebView.getUrl().indexOf("mobile.twitter") >= 0) {
				p_js.setLength(0);
				p_js.append("(function(){");
				p_js.append("    var images = document.getElementsByClassName('media-indicator');");
				p_js.append("    var srcs = '';");
				p_js.append("    for (var i = 0;i < images.length; i++) {");
				p_js.append("        if (srcs.length > 0) {");
				p_js.append("            srcs = srcs + '\t';");
				p_js.append("        }");
				p_js.append("    \tsrcs = srcs + images[i].style.backgroundImage;");
				p_js.append("    }");
				p_js.append("    return srcs;");
				p_js.append("}())");
				       
				jsif.execJs(p_js.toString());
				strTmp = jsif.getJsString();
				if (strTmp != null && strTmp != "") {
					String[] strAry = strTmp.split("\t");
					for (String strVal : strAry) {
						if (!strVal.equals("")) {
							int size = hash.size();
							hash.add(strVal);
							if (size < hash.size()) {
								urls.add(strVal);
							}
						}
					}
				}
			}
			
			Iterator<String> it = urls.iterator();
			// Relative values such as "/img/a.png" are resolved against the current page address.
			// If that address cannot be parsed, the exception goes to the outer catch.
			URL baseUrl = new URL(mWebView.getUrl());
			while (it.hasNext()) {
				try {
					Message currentMessage = new Message();
					try {
						String sUrl = it.next();
						sUrl = new URL(baseUrl, sUrl).toString();
						if (sUrl.indexOf("https://pbs.twimg.com/media/") >= 0) {
			        		currentMessage.setImage(sUrl + ":orig");
			        		currentMessage.setThumbnail(sUrl + ":thumb");
						} else if (sUrl.indexOf("https://pbs.twimg.com/profile_images/") >= 0) {
							// プロフィール画像はサイズ付きのファイル名なので元のサイズに変換する
							// Profile image names carry a size suffix. For example, abc_bigger.jpg
							// becomes abc.jpg for the full image, while the sized URL is kept as
							// the thumbnail.
							String sTmp = sUrl.replace("_reasonably_small.", ".");
							sTmp = sTmp.replace("_bigger.", ".");
							sTmp = sTmp.replace("_200x200.", ".");
			        		currentMessage.setImage(sTmp);
			        		currentMessage.setThumbnail(sUrl);
						} else {
			        		currentMessage.setImage(sUrl);
			        		currentMessage.setThumbnail(sUrl);
						}
						messages.add(currentMessage);
						iPhotoCnt++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return messages;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PicsDownloader::PullFeedParser", e.getMessage(), e);
		    throw new RuntimeException(e);
		}
	}
	
	/**
	 * In desktop mode it first waits for the page's players to finish loading, then runs one
	 * script that gathers video sources and player configs from the page and its iframes. Config
	 * entries are turned into video addresses through TwitterInfo. It returns null if cancelled
	 * while waiting, and a possibly empty list if cancelled later.
	 */
	private List<Message> parseVideo() {
	    String strTmp = "";
	    String strTmp2 = "";
	    int retryCnt = 0;
	    
	    try {
        	List<Message> messages = new ArrayList<Message>();
			HashSet<String> hash = new HashSet<String>();
        	List<String> urls = new ArrayList<String>();
			StringBuilder p_js = new StringBuilder();
			String[] strAry;
			int isNotFirst = 0;
			
			if (chkPc.isChecked()) {
				p_js.setLength(0);
	    		p_js.append("(function(){");
            	// Counts the player elements. The waiting script below compares frame counts
            	// against this number.
            	p_js.append("    return document.getElementsByClassName('PlayableMedia-player').length;");
	    		p_js.append("}())");

				jsif.execJs(p_js.toString());
				strFrameCnt = jsif.getJsString();

				try {
					Integer.parseInt(strFrameCnt);
				} catch (NumberFormatException e) {
					strFrameCnt = "0";
				}
				
    			mHandler.post(new Runnable() {
    				public void run() {
						try {
						// 縮小
						while (mWebView.zoomOut()) {}
							ViewGroup.LayoutParams params = mWebView.getLayoutParams();
							params.height = Integer.MAX_VALUE;
							mWebView.setLayoutParams(params);
						} catch (Exception e) {
						}
    				}
				});
					
				// The script answers "false1" while there are fewer iframes than players, "true"
				// once enough iframes hold a video or a video_url config, and otherwise the number
				// found so far. The worker polls once a second until it gets "true".
				while(!strTmp.equals("true")) {
		        	if (progressCancel) {
		        		// キャンセル時
		        		return null;
		        	}
		        	if ((isNotFirst >= 1)) Thread.sleep(1000);
	
    	    		p_js.setLength(0);
    	    		p_js.append("(function(){");
		        	p_js.append("    var video;");
		        	p_js.append("    var div;");
		        	p_js.append("    var i = 0;");
		        	p_js.append("    if (document.getElementsByTagName('iframe').length < " + strFrameCnt + ") {");
		        	p_js.append("        return 'false1';");
		        	p_js.append("    } else {");
		        	p_js.append("        var frame = document.getElementsByTagName('iframe');");
		        	p_js.append("        for (var j = 0;j < frame.length; j++) {");
		        	p_js.append("            if (frame[j].id.indexOf('player_tweet_') >= 0) {");
		        	p_js.append("                video = frame[j].contentWindow.document.getElementsByTagName('video');");
		        	p_js.append("                if (video[0]) {");
		        	p_js.append("                    i = i + 1;");
		        	p_js.append("                } else {");
		        	p_js.append("                    div = frame[j].contentWindow.document.getElementById('playerContainer');");
		        	p_js.append("                    if (div) {");
		        	p_js.append("                        tmp = div.getAttribute('data-config');");
		        	p_js.append("                        if (tmp.indexOf('video_url') >= 0) {");
		        	p_js.append("                            i = i + 1;");
		        	p_js.append("                        }");
		        	p_js.append("                    }");
		        	p_js.append("                }");
		        	p_js.append("            } else {");
		        	p_js.append("                    i = i + 1;");
		        	p_js.append("            }");
		        	p_js.append("        }");
		        	p_js.append("        if (i >= " + strFrameCnt + ") {");
		        	p_js.append("            return 'true';");
		        	p_js.append("        } else {");
		        	p_js.append("            return i;");
		        	p_js.append("        }");
		        	p_js.append("    }");
		        	p_js.append("}())");
				          
					jsif.execJs(p_js.toString());
					strTmp = jsif.getJsString();
					// The same partial count repeating ends the wait. For example, answers
					// 2,2,2,2,2,2 set strTmp2 and then raise retryCnt to 5, so the next pass
					// forces "true". "false1" answers leave the counter unchanged.
					if (retryCnt >= 5) {
						strTmp = "true";
					}
					if (!strTmp.equals("false1") && !strTmp.equals("true")) {
						if (strTmp2.equals(strTmp)) {
							retryCnt++;
						} else {
							strTmp2 = strTmp;
						}
					}
					isNotFirst = 1;
				}
			}
			
        	if (progressCancel) {
        		// キャンセル時
        		return messages;
        	}
        	
			p_js.setLength(0);
			p_js.append("(function(){");
        	p_js.append("    var video = document.getElementsByTagName('video');");
        	p_js.append("    var div;");
        	p_js.append("    var config;");
        	p_js.append("    var ifdoc;");
			p_js.append("    var srcs = '';");
        	p_js.append("    var tmp = '';");
			p_js.append("    for (var i = 0;i < video.length; i++) {");
			p_js.append("        if (srcs.length > 0) {");
			p_js.append("            srcs = srcs + '\t';");
			p_js.append("        }");
			p_js.append("    \tsrcs = srcs + video[i].src;");
			p_js.append("    }");
			p_js.append("    var frame = document.getElementsByTagName('iframe');");
			p_js.append("    for (var j = 0;j < frame.length; j++) {");
			p_js.append("        ifdoc = frame[j].contentWindow.document;");
			if (mWebView.getUrl() != null && mWebView.getUrl().indexOf("https://twitter") < 0) {
				p_js.append("        video = ifdoc.getElementsByTagName('video');");
				p_js.append("        if (video[0]) {");
				p_js.append("            for (var i = 0;i < video.length; i++) {");
				p_js.append("                if (srcs.length > 0) {");
				p_js.append("                    srcs = srcs + '\t';");
				p_js.append("                }");
				p_js.append("    \t         srcs = srcs + video[i].src;");
				p_js.append("            }");
				p_js.append("        } else {");
			}
			p_js.append("            div = ifdoc.getElementById('playerContainer');");
			p_js.append("            if (div) {");
			p_js.append("                tmp = div.getAttribute('data-config');");
			p_js.append("                if (tmp.indexOf('video_url') >= 0) {");
			p_js.append("                    if (srcs.length > 0) {");
			p_js.append("                        srcs = srcs + '\t';");
			p_js.append("                    }");
			p_js.append("    \t             srcs = srcs + tmp;");
			p_js.append("                }");
			p_js.append("            }");
			if (mWebView.getUrl() != null && mWebView.getUrl().indexOf("https://twitter") < 0) {
			p_js.append("        }");
			}
			p_js.append("    }");
			p_js.append("    return srcs;");
			p_js.append("}())");

			jsif.execJs(p_js.toString());
			strTmp = jsif.getJsString();
			if (strTmp != null && strTmp != "") {
				strAry = strTmp.split("\t");
				for (String strVal : strAry) {
					// Drops empty values and two fixed placeholder addresses, and removes repeats
					// in first-seen order.
					if (!strVal.equals("") && !strVal.equals("https://vine.co/default.mp4") && !strVal
							.equals("https://vine.co/")) {
						int size = hash.size();
						hash.add(strVal);
						if (size < hash.size()) {
							urls.add(strVal);
						}
					}
				}
			}
			
        	if (progressCancel) {
        		// キャンセル時
        		return messages;
        	}
        	
			Iterator<String> it = urls.iterator();
			URL baseUrl = new URL(mWebView.getUrl());
			while (it.hasNext()) {
				try {
					Message currentMessage = new Message();
					try {
						String sUrl = it.next();
						// Config text carries the id between "tweet_id":" and the next quote. For
						// example, …"tweet_id":"123",… gives 123, which is resolved to a video
						// address through TwitterInfo.
						if (sUrl.indexOf("\"tweet_id\":\"") >= 0) {
							String x_id = sUrl.substring(sUrl.indexOf("\"tweet_id\":\"")).replace("\"tweet_id\":\"", "");
							x_id = x_id.substring(0, x_id.indexOf("\""));
							if (twitterInfo == null) {
								twitterInfo = new TwitterInfo(getApplicationContext());
							}
							sUrl = twitterInfo.getVideoUrl(x_id);
						} else {
							sUrl = new URL(baseUrl, sUrl).toString();
						}
						// A null or empty resolved address adds no entry.
						if (sUrl != null && sUrl != "") {
			        		currentMessage.setImage(sUrl);
			        		currentMessage.setThumbnail(sUrl);
			        		messages.add(currentMessage);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return messages;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PicsDownloader::PullFeedParser", e.getMessage(), e);
		    throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the stored image bytes for an address from thumbnail_cache. Returns null when no row
	 * matches or on error. The bytes are copied into memory first, so the stream stays usable
	 * after the finally block closes the cursor and database.
	 */
	private InputStream getBlobIs(String url) {
		InputStream is = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
			db = helper.getReadableDatabase();
			String sql =
					String.format(
							"select %s from %s where %s = ?",
							"bitmap",
							"thumbnail_cache",
							"image_url");
			String[] args = {url};
			cursor = db.rawQuery(sql, args);
			if (!cursor.moveToFirst()) {
				return null;
			}
			is = new ByteArrayInputStream(cursor.getBlob(0));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
	    	}
	    }
		return is;
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks. An IOException returns the bytes read so
	 * far, and the input stream is left open.
	 */
	private byte[] getBytes(InputStream is) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		OutputStream os = new BufferedOutputStream(b);
		try {
			byte[] buf = new byte[1024];
			int c =0;
			while ((c = is.read(buf)) != -1) {
				os.write(buf, 0, c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					// Flushing is needed before toByteArray, because the buffered wrapper may
					// still hold the last partial chunk.
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return b.toByteArray();
	}

	private Bitmap getBlobBitmap(String url) {
		InputStream is = getBlobIs(url);
		return createBitmap(is);
	}
	
	private Bitmap createBitmap(InputStream pis) {
		Bitmap image;
		try {
			// decodeStream returns null for data it cannot decode, and an exception also gives
			// null.
			image = BitmapFactory.decodeStream(pis);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return (image);
	}
	
	/*
	 *   Bitmap -> byte[]
	 */
	private byte[] bmp2data(Bitmap src) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail, at the cost of larger cache rows.
		src.compress(Bitmap.CompressFormat.JPEG, 100, os);
		return os.toByteArray();
	}
	
	/* BLOBに保存 */
	private void setBlob(String url, byte[] bit) {
		SQLiteDatabase db = null;

		try {
			DatabaseHelper helper = new DatabaseHelper(mContext);
			db = helper.getWritableDatabase();
			db.beginTransaction();

			db.delete("image_cache",
				"image_url = ?",
				new String[]{url});

			ContentValues values = new ContentValues();
			values.put("image_url", url);
			values.put("bitmap", bit);
			db.insert("image_cache", null, values);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Downloads one image per execution, retrying once, and caches it in image_cache as JPEG
	 * bytes. mblnTaskEnd is set on every exit from doInBackground, and callers can poll it through
	 * isTaskEnd.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Bitmap> {
	    /**
	     * The loop runs while mRetry <= MAX_RETRY, and downloadImage increments it before each
	     * request. Starting from 0, that allows two attempts.
	     */
	    private static final int MAX_RETRY = 1;
	    private Context mContext;
	    private HttpClient mClient;
	    private HttpGet mGetMethod;
	    private int mRetry;
	    private boolean mblnTaskEnd;

	    public DownloadTask(Context context) {
	        mContext = context;
	        mClient = new DefaultHttpClient();
	        mGetMethod = new HttpGet();
	        mRetry = 0;
	        mblnTaskEnd = false;
	    }

	    public boolean isTaskEnd() {
	    	return mblnTaskEnd;
	    }
	    
	    /**
	     * Reuses the single HttpGet and treats any status below 400 as success. Other statuses,
	     * undecodable data or exceptions give null.
	     */
	    Bitmap downloadImage(String uri) {
	        try {
	            mRetry++;
	            mGetMethod.setURI(new URI(uri));
	            HttpResponse resp = mClient.execute(mGetMethod);
	            if (resp.getStatusLine().getStatusCode() < 400) {
	                InputStream is = resp.getEntity().getContent();
	    			Bitmap bitmap = createBitmap(is);
	    			is.close();
	    			return bitmap;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return null;
	    }

	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	Bitmap bit = null;
	        String uri = params[0];
	        // Cancellation is checked before the loop, before each attempt and after the loop. A
	        // cancelled task stores nothing.
	        if (isCancelled()) {
	        	mblnTaskEnd = true;
	        	return null;
	        }
	        
	    	while (mRetry <= MAX_RETRY && bit == null) {
	    		if (isCancelled()) {
	    			mblnTaskEnd = true;
	        		return null;
	    		}
	    		bit = downloadImage(uri);
	        }
    		
	        if (isCancelled()) {
	        	mblnTaskEnd = true;
        		return null;
        	} else {
		        if (bit != null) {
			        setBlob(uri, bit);
		        }
	        }
	        mblnTaskEnd = true;
	        	return bit;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        // Only sets the end flag again when a bitmap arrived.
	        if (result != null) {
	        	try {
	        		mblnTaskEnd = true;
		        }
	        	catch (Exception e) {
		        	e.printStackTrace();
		        }
	        }
	    }
	    
	    /*
	     *   Bitmap -> byte[]
	     */
	    private byte[] bmp2data(Bitmap src) {
	    	ByteArrayOutputStream os = new ByteArrayOutputStream();
	    	src.compress(Bitmap.CompressFormat.JPEG, 100, os);
	    	return os.toByteArray();
	    }
	    
	    /* BLOBに保存 */
	    private void setBlob(String url, Bitmap bit) {
	    	SQLiteDatabase db = null;
	    	
	    	try {
	    		byte[] blob = bmp2data(bit);
	        	DatabaseHelper helper = new DatabaseHelper(mContext);
	        	db = helper.getWritableDatabase();
	            db.beginTransaction();
	            db.delete("image_cache",
	        			  "image_url = ?",
	        			  new String[]{url});
	            ContentValues values = new ContentValues();
	            values.put("image_url", url);
	            values.put("bitmap", blob);
	            db.insert("image_cache", null, values);
	            db.setTransactionSuccessful();
	        } catch (SQLiteException e) {
	        	e.printStackTrace();
	        } finally {
	        	if (db != null) {
	        		db.endTransaction();
	        		db.close();
	        	}
	        }
	    }
	}
	
	/**
	 * Returns capture group 1 of each match, in order. For example, the pattern id=(\d+) over
	 * "id=1 id=22" gives ["1", "22"]. The pattern must contain at least one group, or group(1)
	 * throws.
	 */
	public String[] getMatchStrings(String string, String pattern) {
		String[] array;
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		while (m.find()) {
			list.add(m.group(1));
		}
		array = new String[list.size()];
		list.toArray(array);
		return array;
	}

	/**
	 * Returns the whole text of the first match, or null when nothing matches.
	 */
	public String getMatchString(String string, String pattern) {
		String str = null;
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		if (m.find()) {
			str = m.group();
		}
		return str;
	}

	/**
	 * Downloads the full body into memory, then decodes only the image bounds, which fills
	 * outMimeType without allocating pixels. Returns null for a status of 400 or above, a
	 * non-image body or any failure.
	 */
	protected String getMimeType(String url) {
		String mimeType = null;
	    try {
	    	HttpClient client = new DefaultHttpClient();
	        HttpGet  getMethod  = new HttpGet();
	        getMethod.setURI (new URI (url));
	        HttpResponse resp = client.execute (getMethod);
		    if(resp.getStatusLine().getStatusCode() < 400) {
			    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resp.getEntity());
			   	InputStream isTmp = bufHttpEntity.getContent();
			    if(isTmp == null) {
			    	mimeType = null;
			    } else {
			    	// 画像のサイズ情報だけを読んでMIMEタイプを得る
			        BufferedInputStream is = new BufferedInputStream(isTmp,262144);
			        final BitmapFactory.Options opt = new BitmapFactory.Options();
			        opt.inJustDecodeBounds = true;
			        BitmapFactory.decodeStream(is, null, opt);
			        mimeType = opt.outMimeType;
			    }
		    }
	    } catch(Exception e) {
		    e.printStackTrace();
		    mimeType = null;
	    }

	    return mimeType;
	  }

	/**
	 * Only JPEG, PNG, GIF and BMP count as images. Any failure gives false.
	 */
	protected boolean isImageUrl(String url) {
		boolean ret = false;
		try {
			String mimetype = getMimeType(url);
			Log.d(LOG_TAG, "mimeType : " + mimetype);
			if (mimetype != null) {
		    	if (mimetype.equals("image/jpeg")) {
		    		ret = true;
		    	} else if (mimetype.equals("image/png")) {
		    		ret = true;
		    	} else if (mimetype.equals("image/gif")) {
		    		ret = true;
		    	} else if (mimetype.equals("image/bmp")) {
		    		ret = true;
		    	}
			}
		} catch(Exception e) {}
		return (ret);
	}
	
	/**
	 * Shows a cancellable spinner and starts runGoogleImageInfo on a new thread. That worker
	 * dismisses the dialog itself.
	 */
	protected void googleImageInfo() {
		try {
			Log.d(LOG_TAG, "googleImageInfo");
			progressDialog = new ProgressDialog(mActivity);
			progressCancel = false;
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progressCancel = true;
				}
			});

			progressDialog.setCanceledOnTouchOutside(false);
			Log.d(LOG_TAG, "googleImageInfo 1");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Log.d(LOG_TAG, "googleImageInfo 2");
			progressDialog.setMessage(getString(R.string.loading));
			Log.d(LOG_TAG, "googleImageInfo 3");
			progressDialog.setCancelable(true);
			Log.d(LOG_TAG, "googleImageInfo 4");
			progressDialog.show();
			Log.d(LOG_TAG, "googleImageInfo 5");

			Log.d(LOG_TAG, "googleImageInfo 6");
			new Thread(runGoogleImageInfo).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written by the worker thread and read by the runnable it posts, so the final address crosses
	 * threads through this field.
	 */
	protected String _imageInfoUrl;
	protected Runnable runGoogleImageInfo = new Runnable() {
		@Override
		public void run() {
			try {
		        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
		        String _safe = config.getString("google_safe", "");
				Log.d(LOG_TAG, "runGoogleImageInfo");
			    String url = mEditText.getText().toString();
			    if (!url.substring(0, "http://".length()).equals("http://") &&
			          !url.substring(0, "https://".length()).equals("https://")) {
			    	url = "http://" + url;
			    }
			    String intentUrl = "http://www.google.com/searchbyimage?image_url=";
			    intentUrl = intentUrl + URLEncoder.encode(url, "UTF-8");
				// Reduces locales such as ja_JP to ja, but keeps zh_CN and zh_TW whole so the two
				// Chinese scripts stay distinct.
				String lang = Locale.getDefault().toString();
			    if(!lang.equals(Locale.CHINA.toString()) &&
			          !lang.equals(Locale.TAIWAN.toString()) &&
			          (lang.indexOf("_") >= 0)) {
			    	lang = lang.substring(0, lang.indexOf("_"));
			    }
			    intentUrl = intentUrl + "&hl=" + lang;
			    // The safe parameter is added only when the stored preference is non-empty.
			    if (_safe != null && !_safe.equals("")) intentUrl += "&safe=" + _safe;

				HttpClient client = new DefaultHttpClient();
				HttpGet httpGetObj = new HttpGet(intentUrl);
				if (chkPc.isChecked()) {
					httpGetObj.addHeader("User-Agent", userAgent);
				}

				if (chkPc.isChecked()) {
					client.getParams().setParameter("http.useragent", userAgent);
				}

				// リダイレクト後のURIを取得する
				HttpContext context = new BasicHttpContext();
				HttpResponse res = client.execute(httpGetObj, context);

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				res.getEntity().writeTo(os);

				String tmp;
				// 最大10秒待つ
				for (int intRetry = 0; intRetry <= 50; intRetry++) {
					if (intRetry > 0) Thread.sleep(200);
					tmp = os.toString();
					// Stops early once the buffered body contains the marker. Otherwise it sleeps
					// 200 ms between 50 further checks, and the code continues either way.
					if (tmp.indexOf("tbs=simg:CAQ") >= 0) {
						break;
					}
				}

				HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost currentHost = (HttpHost)  context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				_imageInfoUrl = (currentReq.getURI().isAbsolute()) ?
						currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());

	    		// The field and the page load are updated on the main thread.
	    		mHandler.post(new Runnable() {
    				public void run() {
    					try {
	    					mEditText.setText(_imageInfoUrl);
	    					jsif.setUrl(_imageInfoUrl);
    					} catch (Exception e) {
    					}
    				}
				});
				// The dialog is dismissed from this worker thread once the redirected address has
				// been posted.
				progressDialog.dismiss();
			} catch (Exception e) {
				try {
					e.printStackTrace();
					progressDialog.dismiss();
				} catch(Exception ex) {
				}
			}
		}
	};
	
	@Override
    public void onStop() {
		super.onStop();
		// Stops any page that is still loading once the screen is no longer visible.
		mWebView.stopLoading();
  	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only delegates. Back-key history handling is done by the web view's own key listener.
		return super.onKeyDown(keyCode, event);	   
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The platform calls this only for configuration changes the manifest declares as handled.
		// For any other change it recreates the activity instead.
		super.onConfigurationChanged(newConfig);
	}
}
