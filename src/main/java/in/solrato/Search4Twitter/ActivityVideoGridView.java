/*
 * Shows a grid of video thumbnails for the message list held by the MyMessage singleton, either
 * the local list or the web list. The user can open one video, play a chosen subset, or download
 * the selected items to external storage. onResume calls dispList, which starts a thread that
 * posts showFeed to the main thread. showFeed builds a ListTemplateAdapter, whose getView starts
 * one ImageGetTask per bound cell; each task reads a cached thumbnail from the thumbnail_cache
 * table or, when a fetch slot is free, builds one through getBitmap. A download binds MyService
 * and runs downloadImage on a worker thread, which saves each selected file and posts progress
 * back through mHandler; the mode flags and each Message's select flag are shared by all these
 * paths.
 */
package in.solrato.Search4Twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.solrato.common.CommonGlobalVariable;
import in.solrato.common.CommonInsertBlobThumb;
import in.solrato.common.CommonMessages;
import in.solrato.common.CommonPatchInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivityVideoGridView extends Activity {
	static String LOG_TAG = "ActivityGridView";
	static final String IMAGE_QUALITY = "image_quality";
	static final String ENGINE_KEY = "engine";
	static final String FROM_GOOGLE = "from_google";
	static final String FROM_INSTAGRAM = "from_instagram";
	static final String FROM_FLICKR = "from_flickr";
	static final String FROM_PICASA = "from_picasa";
	static final String FROM_IMGUR = "from_imgur";
	static final String FROM_TWITPIC = "from_twitpic";
	static final String FROM_PHOTOZOU = "from_photozou";
	static final String FROM_HATENA_KEYWORD = "from_hatena_keyword";
	static final String FROM_HATENA_TAG = "from_hatena_tag";
	static final String SWIPE = "SWIPE";
	private boolean isFlip = false;
	static final String FROM_GOO = "from_goo";
	static final int REQUEST_OK = RESULT_FIRST_USER;
	private static final int ACT_SETTING = 1;
	private static final int ACT_SLIDESHOW = 10;
	/**
	 * When either downloadMode or selSlideshowMode is true, a grid tap toggles the item's
	 * selection instead of opening the viewer. onPrepareOptionsMenu offers the entries that turn
	 * these modes on only while both are false.
	 */
	private boolean downloadMode = false;
	private boolean selSlideshowMode = false;
	private float firstTouch;
	/**
	 * The number of ImageGetTask threads inside getBitmap right now. It is changed only under the
	 * activity's monitor and is capped by ImageGetTaskMax, which showFeed sets to 4.
	 */
	protected int ImageGetTaskCount = 0;
	protected int ImageGetTaskMax = 0;
	/**
	 * Every ViewHolder that getView inflates, so onDestroy can drop image references even for
	 * cells that are no longer attached to the grid.
	 */
	private List<ViewHolder> holders;
	private boolean blnSwipeMsg = false;
	/**
	 * Set on the main thread by the progress dialog's cancel listener and polled by downloadImage
	 * on the worker thread before each message. A file that is already being fetched finishes
	 * before the flag is seen.
	 */
	private boolean mDlCancel = false;
	/**
	 * True while the viewer started with ACT_SLIDESHOW is open; onActivityResult clears it. While
	 * it is true, a thumbnail task waiting for a fetch slot retries without sleeping.
	 */
	private boolean isOpenSlideshow = false;
	
	/**
	 * Body of the download thread that downloadAll starts. If downloadAllMain lets an exception
	 * out, the service is unbound and the progress dialog is dismissed.
	 */
	private Runnable runDownloadAll = new Runnable() {
		public void run() {
			try {
				downloadAllMain();
			} catch (Exception e) {
				doUnbindService();
				progressDialog.dismiss();
				progressDialog = null;
				System.out.println(e);
			}
		}
	};
	/**
	 * Shared between saveImage and the scanner callback. onMediaScannerConnected scans whatever
	 * _savePath holds at that moment, which is the most recently saved file.
	 */
	MediaScannerConnection _MediaScannerConnection;
	String _savePath;

	
	private NotificationManager mNM;
	
	/**
	 * Outcome of one file in downloadImage. mDlStatus is reset to null before each message, and
	 * only SUCCEED and FAILED change the counters.
	 */
	private enum DlStatusType {FAILED, PROCESSING, SUCCEED};

	//Downloadレスポンス値
	private DlStatusType mDlStatus;
	//広告ビュー
	AdView myAdView;
	
	private ActivityVideoGridView mActivity;
	private LinearLayout mLayoutId;
	private LinearLayout mLayoutSelect;
	private LinearLayout mLayoutSelSlideshow;
	private LinearLayout mLayoutDownload;
	private GridView mImageGrid;
	private Button mSelectButton;
	private Button mUnselectButton;
	private Button mDlCancelButton;
	private Button mDlStartButton;
	private Button mSelSlideshowCancelButton;
	private Button mSelSlideshowStartButton;
	private Handler mHandler;
	protected Bitmap mNotFoundImage;
	private Menu _menu = null;
	private ProgressDialog progressDialog;
	private WindowManager wm;
	private boolean isDestroy;
	private boolean isLocalMode;
	
	/**
	 * Incremented on the worker thread and read by runnables posted to the main thread to build
	 * the progress text. Their sum is the number of selected items handled so far.
	 */
	private int mDlSucceed, mDlFailed;
	private int mDlPos;
	
	/**
	 * Application context, refreshed in onCreate and onResume and cleared in onDestroy.
	 * getViewerIntent, getBitmapOption and the fallback thumbnail drawable all read it.
	 */
	private static Context mContext;

	// データベースヘルパー
	private DatabaseHelper _helper;

	// 読込み用データベースハンドル
	private SQLiteDatabase _ReadDb;

	// 書込み用データベースハンドル
	private SQLiteDatabase _WriteDb;

	/**
	 * Passed to the viewer as the "db_name" extra, together with the read handle's version as
	 * "db_version".
	 */
	private static final String TABLE_FILE_NAME = "in.solrato.Search4Twitter";
	/**
	 * Base wait unit. A thumbnail task that finds no free fetch slot waits WAIT_TIME * 10 = 100 ms
	 * before it tries again.
	 */
	private static final int WAIT_TIME = 10;

	/**
	 * The list being shown. Grid positions, adapter rows and list indexes match one to one,
	 * because showFeed adds one map per message in list order.
	 */
	protected List<Message> messages;
	
	ListTemplateAdapter adapter;


    /**
     * Set as soon as bindService is called, so the several paths that call doUnbindService unbind
     * at most once per bind.
     */
    private boolean mIsBound;
    private MyService mBoundService;

	/**
	 * Wires up the views, opens the read and write database handles, sets the click listeners and
	 * loads the banner ad. Any exception during setup finishes the activity. The grid data is
	 * loaded later, in onResume.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			try {
				// The LOCAL_MODE extra decides which singleton list onResume and showFeed use, and
				// it hides the download menu item.
				isLocalMode = getIntent().getBooleanExtra("LOCAL_MODE",false);
				// Only one instance stays alive. An older registered grid activity is finished
				// before this one registers itself, and onDestroy unregisters only if this
				// instance is still the one registered.
				if (MyMessage.getInstance().getActVideoGridView() != null){
					if (MyMessage.getInstance().getActVideoGridView() != this){
						MyMessage.getInstance().getActVideoGridView().finish();
					}
				}
				MyMessage.getInstance().setActVideoGridView(this);
			} catch (Exception e) {}
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			setContentView(R.layout.act_videogridview);
			// Decoded once here and recycled in onDestroy. Cells without a thumbnail load the same
			// resource separately in ImageGetTask.
			mNotFoundImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.video);
			mActivity = this;
			mSelectButton = (Button)findViewById(R.id.btnAllCheck);
			mUnselectButton = (Button)findViewById(R.id.btnAllUncheck);
			mDlCancelButton = (Button)findViewById(R.id.btnDlCancel);
			mDlStartButton = (Button)findViewById(R.id.btnDlStart);
			mSelSlideshowCancelButton = (Button)findViewById(R.id.btnSelSlideshowCancel);
			mSelSlideshowStartButton = (Button)findViewById(R.id.btnSelSlideshowStart);
			mImageGrid = (GridView) findViewById(R.id.ImageGrid);
			mContext = getApplicationContext();
			mLayoutId = (LinearLayout) findViewById(R.id.LayoutId);
			mLayoutSelect = (LinearLayout) findViewById(R.id.gridSelect);
			mLayoutSelSlideshow = (LinearLayout) findViewById(R.id.gridSelSlideshow);
			mLayoutDownload = (LinearLayout) findViewById(R.id.gridDownload);
			mHandler = new Handler();


			// OPEN SQLite Database
			_helper = new DatabaseHelper(mContext);

			// 読込み用データベースオブジェクト取得
			_ReadDb = _helper.getReadableDatabase();

			// 書込み用データベースオブジェクト取得
			_WriteDb = _helper.getWritableDatabase();
			// 画像リスト

			mImageGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					try{
						// In a selection mode the tap flips the Message's select flag and
						// recolours this cell's overlay: cyan when selected, black when not.
						// getView uses the same colours when it binds a cell again.
						if (downloadMode || selSlideshowMode){
							boolean select = messages.get(position).isSelect();
							if (select){
								select = false;
							}
							else{
								select = true;
							}
							messages.get(position).setSelect(select);
							LinearLayout lay = (LinearLayout)view.findViewById(R.id.GridviewSelect);
							if (messages.get(position).isSelect()){
								lay.setBackgroundColor(Color.CYAN);
							}else{
								lay.setBackgroundColor(Color.BLACK);
							}
						}else{
						if (!isFlip) {
							if (messages != null) {
								// In browse mode the viewer gets only the tapped message.
								// getTapMessages returns a one-item list and getTapPos returns 0,
								// so playback starts on that item. The second setMessages call
								// replaces the full list set just before it.
								Intent intent = getViewerIntent();
								intent.putExtra("POS", getTapPos(position));
								CommonMessages cms = new CommonMessages();
								cms.setMessages(messages);
								List<Message> msg = getTapMessages(position);
								cms.setMessages(msg);
								intent.putExtra("messages", cms);
								intent.putExtra("db_name", TABLE_FILE_NAME);
								intent.putExtra("db_version", _ReadDb.getVersion());
								intent.putExtra("google_safe",
										MyMessage.getInstance().getSafeSearch());
								intent.putExtra("save_path", getSavePath());
								intent.putExtra("webview_app", getString(R.string.webview_app));
								intent.putExtra("webview_activity", getString(R.string.webview_activity));
								// The flag is raised and the pending thumbnail tasks are marked
								// cancelled before the viewer starts. A running task notices the
								// cancel only at the top of its retry loop.
								isOpenSlideshow = true;
								if (adapter != null)
									adapter.clearTask();
								startActivityForResult(intent, ACT_SLIDESHOW);
							}
						}
						}
					} catch (Exception e) {
						System.out.println(e);
					}

				}
			});

			mSelectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						selectAll();
					} catch (Exception e) {
					}

				}
			});
			mUnselectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						unselectAll();
					} catch (Exception e) {
					}
				}
			});
			mSelSlideshowCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						endSelSlideshowMode();
					} catch (Exception e) {
					}
				}
			});
			// Plays only the selected messages. getSelectMessage returns null only when it throws,
			// for example when messages is null, and that case shows cannot_get_video; an empty
			// selection shows not_select_video instead.
			mSelSlideshowStartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = getViewerIntent();
						CommonMessages cms = new CommonMessages();
						List<Message> msg = getSelectMessage();
						if (msg == null){
							Toast.makeText(mActivity, R.string.cannot_get_video, Toast.LENGTH_LONG).show();
						}else{
							if (msg.size() == 0){
								Toast.makeText(mActivity, R.string.not_select_video, Toast.LENGTH_LONG).show();
							}
							else{
								cms.setMessages(msg);
								intent.putExtra("messages", cms);
								intent.putExtra("db_name", TABLE_FILE_NAME);
								intent.putExtra("db_version", _ReadDb.getVersion());
								intent.putExtra("google_safe",
										MyMessage.getInstance().getSafeSearch());
								intent.putExtra("save_path", getSavePath());
								intent.putExtra("webview_app", getString(R.string.webview_app));
								intent.putExtra("webview_activity", getString(R.string.webview_activity));
								isOpenSlideshow = true;
								if (adapter != null)
									adapter.clearTask();
								startActivityForResult(intent, ACT_SLIDESHOW);
							}
						}
					} catch (Exception e) {
					}
				}
			});
			
			mDlCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						endDownloadMode();
					} catch (Exception e) {
					}
				}
			});
			
			
			mDlStartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Binds the service before the download thread starts. The normal end,
						// cancel and error paths and onDestroy all unbind it.
						doBindService();
						downloadAll();
					} catch (Exception e) {
					}
				}
			});
			
					
			// The container is emptied before the AdView is added, so it holds a single banner.
			// onDestroy destroys the AdView and empties the container again.
			LinearLayout lay = (LinearLayout) findViewById(R.id.grid_admob);
			lay.removeAllViewsInLayout();
			myAdView = new AdView(this);
			myAdView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID));
			myAdView.setAdSize(AdSize.BANNER);
			lay.addView(myAdView);
			AdRequest adRequest = new AdRequest.Builder().build();
			myAdView.loadAd(adRequest);
			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Created last in onCreate. If setup fails before this line, holders stays null, and
			// both getView and onDestroy check for that.
			holders = new ArrayList<ViewHolder>();

		} catch (Exception e) {
			finish();
		}

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Only the viewer's result matters here. Returning from Settings (ACT_SETTING) changes
			// nothing.
			if (requestCode == ACT_SLIDESHOW){
				isOpenSlideshow = false;
			}
		} catch (Exception e) {
		}
	}

	public void finishActivity(){
		finish();
	}


	/**
	 * Releases things in this order: the ad, the service binding, the background runnables, the
	 * singleton registration, the thumbnail tasks, the database handles and then their helper, and
	 * last the view and listener references. isDestroy is set before cleanupView walks the main
	 * layout.
	 */
	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		try {
			if (myAdView != null){
				myAdView.destroy();
			}
			LinearLayout lay = (LinearLayout) findViewById(R.id.grid_admob);
			lay.removeAllViewsInLayout();
		} catch (Exception e) {
		}
		try {
			doUnbindService();
		} catch (Exception e) {
		}
		// Threads that are already running keep their own reference to these runnables. Nulling
		// the fields only stops new threads from being started with them.
		runnable = null;
		runDownloadAll = null;
		try {
			if (MyMessage.getInstance().getActVideoGridView() != null){
				if (MyMessage.getInstance().getActVideoGridView() == this){
					MyMessage.getInstance().setActVideoGridView(null);
				}
			}
		} catch (Exception e) {}
		try {
			if (adapter != null){
				adapter.clearTask();
			}
		} catch (Exception e) {}
		adapter = null;
		// The write handle is closed first, then the read handle, then the helper that opened
		// both.
		try {
			if (_WriteDb != null){
				_WriteDb.close();
			}
		} catch (Exception e) {}
		_WriteDb = null;
		try {
			if (_ReadDb != null){
				_ReadDb.close();
			}
		} catch (Exception e) {}
		_ReadDb = null;
		if (_helper != null){
			try {
				_helper.close();
			} catch (Exception e) {}
		}
		_helper = null;
		if (_menu != null){
			_menu.clear();
			_menu = null;
		}
		messages = null;
		if (mLayoutId != null){
			mLayoutId.setOnTouchListener(null);
			mLayoutId = null;
		}
		// Two passes. The first covers every holder ever inflated; the second covers the children
		// still attached to the grid and also clears their tags.
		if (holders != null){
			ViewHolder holder;
			for (int i = 0, cnt = holders.size(); i < cnt; i++){
				holder = holders.get(i);
				if (holder != null){
					if (holder.imageView != null){
						holder.imageView.setImageDrawable(null);
						holder.imageView.setImageBitmap(null);
						holder.imageView.setTag(null);
						holder.imageView = null;
					}
					holder.lay = null;
					holder.waitBar = null;
					Log.d(LOG_TAG, "onDestroy ViewHolder 解放");
				}
			}
			holders.clear();
		}
		if (mImageGrid != null){
			ViewHolder holder;
			for (int i = 0, cnt = mImageGrid.getChildCount(); i < cnt; i++){
				holder = (ViewHolder)mImageGrid.getChildAt(i).getTag();
				if (holder != null){
					if (holder.imageView != null){
						holder.imageView.setImageDrawable(null);
						holder.imageView.setImageBitmap(null);
						holder.imageView.setTag(null);
						holder.imageView = null;
					}
					holder.lay = null;
					holder.waitBar = null;
					mImageGrid.getChildAt(i).setTag(null);
					Log.d(LOG_TAG, "onDestroy ViewHolder 解放");
				}
			}
			mImageGrid.setAdapter(null);
			mImageGrid.setOnTouchListener(null);
			mImageGrid.setOnItemClickListener(null);
			mImageGrid = null;
		}
		if (mSelectButton != null){
			mSelectButton.setOnClickListener(null);
			mSelectButton = null;
		}
		if (mUnselectButton != null){
			mUnselectButton.setOnClickListener(null);
			mUnselectButton = null;
		}
		if (mSelSlideshowCancelButton != null){
			mSelSlideshowCancelButton.setOnClickListener(null);
			mSelSlideshowCancelButton = null;
		}
		if (mSelSlideshowStartButton != null){
			mSelSlideshowStartButton.setOnClickListener(null);
			mSelSlideshowStartButton = null;
		}
		if (mDlCancelButton != null){
			mDlCancelButton.setOnClickListener(null);
			mDlCancelButton = null;
		}
		if (mDlStartButton != null){
			mDlStartButton.setOnClickListener(null);
			mDlStartButton = null;
		}
		progressDialog = null;
		mActivity = null;
		wm = null;
		mLayoutSelect = null;
		mLayoutSelSlideshow = null;
		mLayoutDownload = null;
		mContext = null;
		if (mNotFoundImage != null){
			mNotFoundImage.recycle();
			mNotFoundImage = null;
		}
		mNM = null;
		isDestroy = true;
		try {
			cleanupView(findViewById(R.id.GridViewMain));		
		} catch (Exception e) {}
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth first and detaches drawables from image views, image buttons and
	 * seek bars, plus every view's background, so the views stop holding bitmaps. ImageButton is
	 * tested before ImageView because it is a subclass of it; both branches do the same thing.
	 */
	public static final void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar){
			SeekBar sb = (SeekBar)view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
		    final ViewGroup vg = (ViewGroup) view;
		    for (int i = 0, size = vg.getChildCount(); i < size; ++i)
		        cleanupView(vg.getChildAt(i));
		}
	}
	
    /**
     * Stores the bound MyService instance when the connection arrives. mBoundService becomes null
     * again if the system reports the connection lost.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keep a reference to the bound local service.
            mBoundService = ((MyService.MyServiceBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    /**
     * mIsBound is set right away, without waiting for onServiceConnected, so doUnbindService can
     * unbind even before the connection has arrived. BIND_AUTO_CREATE creates the service if it is
     * not already running.
     */
    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this, 
                MyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
	
    /**
     * Posts the progress notification under the id R.string.app_name, so each call replaces the
     * previous one. With 3 successes and 1 failure out of 10 selected, the text ends with "(4/10)"
     * and the bar stands at 4 of 10.
     */
    void setNotificationDownloading() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.downloading)
        		 + " (" + String.valueOf(mDlSucceed + mDlFailed) + "/"
        		 + String.valueOf(countSelect()) + ")");
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setProgress(countSelect(), mDlSucceed+mDlFailed, false);
        if (mNM == null) {
			mNM = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        }
		mNM.notify(R.string.app_name, builder.build());
    }

    /**
     * cancelAll removes every notification this app has posted, not only the download one.
     */
    void setNotificationDownloadCancel() {
		if (mNM == null) {
			mNM = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		}
		mNM.cancelAll();
    }

    /**
     * Uses the same id as setNotificationDownloading, so the finished notice replaces the progress
     * notification.
     */
    void setNotificationDownloadEnd() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.download_end));
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        if (mNM == null) {
			mNM = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        }
		mNM.notify(R.string.app_name, builder.build());
    }

    
	/**
	 * Neither override calls super, so no view state is saved or restored. The grid is rebuilt
	 * from the singleton lists in onResume.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onResume() {
		try {
			System.out.println("onResume");
			super.onResume();
			mContext = getApplicationContext();
			// The grid is loaded only when messages is null, so coming back from the viewer keeps
			// the current grid. If the chosen singleton list is null, the activity finishes
			// instead.
			if (messages == null) {
				if (isLocalMode){
					if (MyMessage.getInstance().getLocalMessages() == null){
						finish();
					}else{
						dispList();
					}
				}else{
					if (MyMessage.getInstance().getWebMessages() == null){
						finish();
					}else{
						dispList();
					}
				}
			}
		} catch (Exception e) {
			System.out.println("onResume_Error");
			finish();
		}
	}

	/**
	 * Back first leaves download mode, then selection mode. Only when neither mode is on does it
	 * cancel the thumbnail tasks, empty both cache tables in the background and fall through to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (downloadMode){
				endDownloadMode();
				ret = true;
			}else{
				if (selSlideshowMode){
					endSelSlideshowMode();
					ret = true;
				}else{
					if (adapter != null)
						adapter.clearTask();
					try {
						deleteImageCache(null);
					} catch (Exception e) {}
					ret = super.onKeyDown(keyCode, event);
				}
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Rebuilds the menu each time it is shown, and adds entries only in browse mode. Item ids and
	 * orders are MenuGridView ordinals. getItem takes a menu position, so these lookups rely on
	 * the items, sorted by order, sitting at their ordinal positions.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		_menu = menu;
		menu.clear();
		if (!downloadMode && !selSlideshowMode){
			menu.add(0, MenuGridView.SELSLIDESHOW.ordinal(),
					MenuGridView.SELSLIDESHOW.ordinal(), R.string.sel_playvideo)
					.setIcon(android.R.drawable.ic_menu_slideshow);
			menu.add(0, MenuGridView.SLIDESHOW.ordinal(),
					MenuGridView.SLIDESHOW.ordinal(), R.string.playvideo)
					.setIcon(android.R.drawable.ic_menu_slideshow);
			menu.add(0, MenuGridView.DOWNLOAD.ordinal(),
					MenuGridView.DOWNLOAD.ordinal(), R.string.download)
					.setIcon(android.R.drawable.ic_menu_save);
			menu.add(0, MenuGridView.SETTING.ordinal(),
					MenuGridView.SETTING.ordinal(), R.string.setting)
					.setIcon(android.R.drawable.ic_menu_preferences);
			// Play-all and download are disabled when the list is null or empty. Select-and-play
			// stays enabled.
			if (messages != null){
				if (messages.size() <= 0){
					menu.getItem(MenuGridView.SLIDESHOW.ordinal()).setEnabled(false);
					menu.getItem(MenuGridView.DOWNLOAD.ordinal()).setEnabled(false);
				}
			}else{
				menu.getItem(MenuGridView.SLIDESHOW.ordinal()).setEnabled(false);
				menu.getItem(MenuGridView.DOWNLOAD.ordinal()).setEnabled(false);
			}
			// setVisible keeps the item in the menu, so the positions used by getItem above do not
			// shift.
			if (isLocalMode){
				menu.getItem(MenuGridView.DOWNLOAD.ordinal()).setVisible(false);
			}
		}
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// The item id is turned back into the enum by ordinal, which works because
		// onPrepareOptionsMenu used the ordinals as ids.
		MenuGridView type = MenuGridView.values()[item.getItemId()];
		switch (type) {
		case SELSLIDESHOW:
			startSelSlideshowMode();
			break;
		case SLIDESHOW:
			// Unlike a grid tap, this passes the whole list to the viewer.
			Intent intent = getViewerIntent();
			CommonMessages cms = new CommonMessages();
			cms.setMessages(messages);
			intent.putExtra("messages", cms);
			intent.putExtra("db_name", TABLE_FILE_NAME);
			intent.putExtra("db_version", _ReadDb.getVersion());
			intent.putExtra("google_safe",
					MyMessage.getInstance().getSafeSearch());
			intent.putExtra("save_path", getSavePath());
			intent.putExtra("webview_app", getString(R.string.webview_app));
			intent.putExtra("webview_activity", getString(R.string.webview_activity));
			isOpenSlideshow = true;
			if (adapter != null)
				adapter.clearTask();
			startActivityForResult(intent, ACT_SLIDESHOW);
			break;
		case DOWNLOAD:
			startDownloadMode();
			break;
		case SETTING:
			startActivityForResult(new Intent(this, Settings.class), ACT_SETTING);
			break;
		}
		return true;

	}

	/**
	 * Runs on the main thread, posted by runnable. It cancels old tasks, empties the cache tables,
	 * takes the current singleton list and builds one row map per message, keyed "viewImage" with
	 * the thumbnail URL, before setting the adapter. A null or empty list shows an error dialog
	 * instead.
	 */
	private void showFeed(){
		try {
			System.out.println("showFeed1");
			isDestroy = false;
			if (adapter != null)
				adapter.clearTask();
			deleteImageCache(null);
			if (isLocalMode){
				messages = MyMessage.getInstance().getLocalMessages();
			}else{
				messages = MyMessage.getInstance().getWebMessages();
			}				
			System.out.println("showFeed2");
			if (messages != null) {
				int intCnt = 0;
				String strImage = "";
				// At most four thumbnail tasks may be inside getBitmap at the same time.
				ImageGetTaskMax = 4;
				ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				Map<String, Object> map;
				if (messages != null) {
					System.out.println("showFeed3");
					adapter = null;
					final String[] from_template = { "viewImage" };
					final int[] to_template = { R.id.GridImageThumb };
					GridView list_group = (GridView) findViewById(R.id.ImageGrid);
					System.out.println("showFeed4");
					for (Message msg : messages) {
						if (strImage.equals(""))
							strImage = msg.getThumbnail();
						map = new HashMap<String, Object>();
						map.put("viewImage", msg.getThumbnail());
						data.add(map);
						intCnt += 1;
					}
					System.out.println("showFeed5");
					if (intCnt == 0) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								this);
						alert.setTitle(R.string.error);
						// The page-limit message is chosen only when the page number is above 8
						// and Google is the only source included. For example, page 9 with only
						// Google gives error_cant_get_9page; any other case gives error_no_Image.
						if (MyMessage.getInstance().getPage() > 8
								&& MyMessage.getInstance().isIncludeGOOGLE()
								&& !MyMessage.getInstance()
										.isIncludeINSTAGRAM()
								&& !MyMessage.getInstance().isIncludeFLICKR()
								&& !MyMessage.getInstance().isIncludePICASA()
								&& !MyMessage.getInstance().isIncludeIMGUR()
								&& !MyMessage.getInstance().isIncludeTWITPIC()
								&& !MyMessage.getInstance().isIncludePHOTOZOU()
								&& !MyMessage.getInstance()
										.isIncludeHATENA_KEYWORD()
								&& !MyMessage.getInstance().isIncludeHATENA_TAG()) {
							alert.setMessage(R.string.error_cant_get_9page);
						} else {
							alert.setMessage(R.string.error_no_Image);
						}
						alert.setPositiveButton("OK", null);
						alert.show();
						return;
					}
					
					System.out.println("showFeed6");
					// getView inflates its own row layout and fills the cell itself, so
					// SimpleAdapter's own binding of from_template to to_template is not what
					// draws the cells.
					adapter = new ListTemplateAdapter(
							getApplicationContext(), data,
							R.layout.act_videogridview, from_template, to_template);
					if (data != null) {
						if (data.size() > 0){
							System.out.println("showFeed8");
							adapter.setListData(data);
							list_group.setFocusable(false);
							list_group.setAdapter(adapter);
							list_group.setScrollingCacheEnabled(false);
							list_group.setTextFilterEnabled(true);

							// The thread only posts to the main thread. An alpha animation from 0
							// to 1 with zero duration and fill-after shows the grid fully opaque
							// at once.
							new Thread(new Runnable() {
								public void run() {
									try {
										mHandler.post(new Runnable() {
											public void run() {
												try {
													AlphaAnimation alphaDispSoon = new AlphaAnimation(0, 1);
													alphaDispSoon.setDuration(0);
													alphaDispSoon
															.setFillAfter(true);
										            alphaDispSoon.setFillEnabled(true);
													mImageGrid
													.startAnimation(alphaDispSoon);
												} catch (Exception e) {
												}
											}
										});
									} catch (Exception e) {
									}
								}
							}).start();
						}
					}
					System.out.println("showFeed7");

				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.error);
				if (MyMessage.getInstance().getPage() > 8
						&& MyMessage.getInstance().isIncludeGOOGLE()
						&& !MyMessage.getInstance().isIncludeINSTAGRAM()
						&& !MyMessage.getInstance().isIncludeFLICKR()
						&& !MyMessage.getInstance().isIncludePICASA()
						&& !MyMessage.getInstance().isIncludeIMGUR()
						&& !MyMessage.getInstance().isIncludeTWITPIC()
						&& !MyMessage.getInstance().isIncludePHOTOZOU()
						&& !MyMessage.getInstance().isIncludeHATENA_KEYWORD()
						&& !MyMessage.getInstance().isIncludeHATENA_TAG()) {
					alert.setMessage(R.string.error_cant_get_9page);
				} else {
					alert.setMessage(R.string.error_no_Image);
				}
				alert.setPositiveButton("OK", null);
				alert.show();
			}
		} catch (Throwable e){
			System.out.println("showFeedErr");
			moveTaskToBack(true);
		}
	}

    /**
     * Waits on the activity's own monitor for up to msec milliseconds and releases the monitor
     * meanwhile, so the ImageGetTaskCount blocks that lock the same object are not held up. An
     * interrupt just ends the wait early.
     */
    public synchronized void sleep(long msec) {
        try { 
            wait(msec);      
        } catch(InterruptedException ie) {
        }
    }
    
	/**
	 * Body of the thread that dispList starts. It only posts showFeed to the main thread and then
	 * dismisses the spinner; because post returns at once, the dismiss can run before showFeed has
	 * run.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			try {
				System.out.println("runnable1");
				// showFeed sets isDestroy back to false when it runs.
				isDestroy = true;
					try {
						mHandler.post(new Runnable() {
							public void run() {
								showFeed();
							}
						});
					} catch (Exception e) {
						try {
							progressDialog.dismiss();
							progressDialog = null;
						} catch (Exception e2) {
						}
						System.out.println(e);
						return;
					}
			} catch (Exception e) {
				finish();
				return;
			}
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e2) {
			}
		}
	};

	
	/**
	 * Shows a cancellable spinner and starts the loading thread. The cache delete started here
	 * runs alongside the one that showFeed starts.
	 */
	public void dispList() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.show();
		new Thread(runnable).start();
		System.out.println("dispList5");
		deleteImageCache(null);
		System.out.println("dispList6");
	}

	
	/**
	 * Resets the counters and flags, shows a horizontal progress dialog whose max is the selected
	 * count, posts the first notification and starts the worker. setCancelable(false) stops Back
	 * from closing the dialog, so the Cancel button is the only way to stop the run.
	 */
	public void downloadAll() {
		try {
			mDlPos = 0;
			mDlSucceed = 0;
			mDlFailed = 0;
			mDlCancel = false;
			mDlStatus = null;
			progressDialog = new ProgressDialog(this);
			// dialog.cancel() in the Cancel button fires this listener. It is the only place
			// mDlCancel becomes true during a run.
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					mDlCancel = true;
				}
			});
			progressDialog.setTitle(getString(R.string.download));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// For example, with 5 items selected the bar runs from 0 to 5, one step per processed
			// file whether it succeeded or failed.
			final int max = countSelect();
			progressDialog.setMax(max);
			progressDialog.setProgress(0);
			setNotificationDownloading();
			progressDialog.setCancelable(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {
			        try {
						doUnbindService();
						dialog.cancel();
                    	setNotificationDownloadCancel();
                        progressDialog = null;
					} catch (Exception e) {}
                }  
            }); 
			progressDialog.setMessage(getString(R.string.success) + " : "
					+ String.valueOf(0) + "\n" + getString(R.string.failure)
					+ " : " + String.valueOf(0));
			progressDialog.show();
			new Thread(runDownloadAll).start();
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Shows the selection overlay on the cells that are attached now; cells bound later get it
	 * from getView, which reads the mode flags. The download bar is hidden, and the slideshow bar
	 * and select-all bar are shown.
	 */
	private void startSelSlideshowMode(){
		try {
			for (int i = 0, cnt = mImageGrid.getChildCount(); i < cnt; i++){
				((LinearLayout)mImageGrid.getChildAt(i).findViewById(R.id.GridviewSelect)).setVisibility(View.VISIBLE);
			}
			mLayoutDownload.setVisibility(View.GONE);
			mLayoutSelSlideshow.setVisibility(View.VISIBLE);
			mLayoutSelect.setVisibility(View.VISIBLE);
			selSlideshowMode = true;
		} catch (Exception e) {}
	}
	
	/**
	 * Hides the overlays and the select-all bar. The messages' select flags are kept for the next
	 * time a selection mode starts.
	 */
	private void endSelSlideshowMode(){
		try {
			for (int i = 0, cnt = mImageGrid.getChildCount(); i < cnt; i++){
				((LinearLayout)mImageGrid.getChildAt(i).findViewById(R.id.GridviewSelect)).setVisibility(View.GONE);
			}
			mLayoutSelect.setVisibility(View.GONE);
			selSlideshowMode = false;
		} catch (Exception e) {}
	}
	
	private void startDownloadMode(){
		try {
			for (int i = 0, cnt = mImageGrid.getChildCount(); i < cnt; i++){
				((LinearLayout)mImageGrid.getChildAt(i).findViewById(R.id.GridviewSelect)).setVisibility(View.VISIBLE);
			}
			mLayoutSelSlideshow.setVisibility(View.GONE);
			mLayoutDownload.setVisibility(View.VISIBLE);
			mLayoutSelect.setVisibility(View.VISIBLE);
			downloadMode = true;
		} catch (Exception e) {}
	}
	
	/**
	 * Besides hiding the selection UI, it clears mDlCancel and unbinds the service. downloadImage
	 * posts it on its cancel, error and normal finishing paths.
	 */
	private void endDownloadMode(){
		try {
			for (int i = 0, cnt = mImageGrid.getChildCount(); i < cnt; i++){
				((LinearLayout)mImageGrid.getChildAt(i).findViewById(R.id.GridviewSelect)).setVisibility(View.GONE);
			}
			mLayoutSelect.setVisibility(View.GONE);
			downloadMode = false;
			mDlCancel = false;
			doUnbindService();
		} catch (Exception e) {}
	}
	
	/**
	 * Recolours the attached cells and sets the flag on every message. Cells bound later take the
	 * colour from the flag in getView.
	 */
	private void selectAll(){
		try {
			for (int i = 0, cnt = mImageGrid.getChildCount(); i < cnt; i++){
				((LinearLayout)mImageGrid.getChildAt(i).findViewById(R.id.GridviewSelect)).setBackgroundColor(Color.CYAN);
			}
			for (int i = 0, cnt = messages.size(); i < cnt; i++){
				messages.get(i).setSelect(true);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Clears every message's flag and blacks out the overlays of the attached cells.
	 */
	private void unselectAll(){
		try {
			LinearLayout lay;
			for (int i = 0, cnt = mImageGrid.getChildCount(); i < cnt; i++){
				lay = (LinearLayout)mImageGrid.getChildAt(i).findViewById(R.id.GridviewSelect);
				messages.get(i).setSelect(false);
				lay.setBackgroundColor(Color.BLACK);
			}
			for (int i = 0, cnt = messages.size(); i < cnt; i++){
				messages.get(i).setSelect(false);
			}
		} catch (Exception e) {}
	}

	
	/**
	 * Returns the selected messages in list order, or an empty list if none is selected. Returns
	 * null when the scan throws, for example when messages is null.
	 */
	private List<Message> getSelectMessage(){
		List<Message> selMessages;
		try {
			selMessages = new ArrayList<Message>();
		} catch (Exception e) {
			return null;
		}
		try {
			for (int i = 0, cnt = messages.size(); i < cnt; i++){
				if (messages.get(i).isSelect()){
					selMessages.add(messages.get(i));
				}
			}
			return selMessages;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns a list holding only the message at pos. It is empty when pos is outside the list and
	 * null when messages is null.
	 */
	private List<Message> getSelectMessage(int pos){
		List<Message> selMessages;
		try {
			selMessages = new ArrayList<Message>();
		} catch (Exception e) {
			return null;
		}
		try {
			for (int i = 0, cnt = messages.size(); i < cnt; i++){
				if (i == pos){
					selMessages.add(messages.get(i));
				}
			}
			return selMessages;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns 0 when messages is null, because the exception is caught.
	 */
	private int countSelect(){
		try {
			int ret = 0;
			for (int i = 0, cnt = messages.size(); i < cnt; i++){
				if (messages.get(i).isSelect()){
					ret++;
				}
			}
			return ret;
		} catch (Exception e) {
		}
		return 0;
	}
	/**
	 * Any Throwable from the download loop moves the task to the back instead of reaching
	 * runDownloadAll.
	 */
	private void downloadAllMain() {
		try {
			downloadImage();
			
			
		} catch (Throwable e) {
			moveTaskToBack(true);
		}
	}


	/**
	 * Computed once when the class loads. It ends with a slash so that saveImage can append file
	 * names directly.
	 */
	static String SD_FILEPATH = Environment.getExternalStorageDirectory()
			.getPath() + "/Search4Twitter/videos/";

	/** 保存先フォルダ */
	protected String getSavePath() {
		// The same folder is passed to the viewer as "save_path" and shown in the download
		// summary.
		return SD_FILEPATH;
	}

	/** 表示画面：動画の再生 */
	protected Intent getViewerIntent() {
		// Built from the static mContext, so onCreate or onResume must have run first.
		return new Intent(mContext, ActivityVideoView.class);
	}

	/** タップ時に渡す一覧：タップした動画1件のみ */
	protected List<Message> getTapMessages(int position) {
		return getSelectMessage(position);
	}

	/** タップ時の開始位置 */
	protected int getTapPos(int position) {
		// Always 0, because getTapMessages hands the viewer a list with only the tapped item.
		return 0;
	}

	/**
	 * Runs on the worker thread. It walks every message by mDlPos and, for each selected one,
	 * opens a connection, saves the file, counts the result and posts a UI update. mDlCancel is
	 * checked before each message and again after the loop.
	 */
	public void downloadImage() {
		try {
			// With a null or empty list the service is unbound and the activity is asked to
			// finish.
			if (messages == null) {
				doUnbindService();
				finish();
			}
			if (messages.size() == 0){
				doUnbindService();
				finish();
			}
			if (!mDlCancel){
				mDlPos = 0;
				while (messages.size() > mDlPos) {
					if (mDlCancel){
						mDlCancel = false;
						mHandler.post(new Runnable() {
							public void run() {
								try {
									endDownloadMode();
								} catch (Exception e) {}
							}
						});
						return;
					}
					mDlStatus = null;
					if (messages.get(mDlPos).isSelect()) {
						CommonPatchInputStream imageIsTmp;
						BufferedInputStream imageIs;
						// The same URL is both the download source and the basis of the saved
						// file's name in saveImage.
						String path = messages.get(mDlPos).getImage();
						imageIsTmp = getInputStream(path);
						if (imageIsTmp != null) {
							imageIs = new BufferedInputStream(imageIsTmp,
							32 * 1024);
							// saveImage returns true only when the file exists after writing. A
							// null stream and a failed write both count as failures.
							if (saveImage(imageIs, path)){
								mDlStatus = DlStatusType.SUCCEED;
							}else{
								mDlStatus = DlStatusType.FAILED;
							}
						} else {
							mDlStatus = DlStatusType.FAILED;
						}
						if (mDlStatus != null) {
							switch (mDlStatus) {
							case FAILED:
								mDlFailed++;
								// The counter is raised on the worker thread before the post, so
								// the text reflects the counts at the time the runnable runs,
								// which may already include later files.
								mHandler.post(new Runnable() {
									public void run() {
										try {
											// The bar moves by one per file rather than being set
											// from the counters.
											progressDialog.setProgress(progressDialog.getProgress() + 1);
										    setNotificationDownloading();
											progressDialog.setMessage(getString(R.string.success) + " : "
												+ String.valueOf(mDlSucceed) + "\n" + getString(R.string.failure)
												+ " : " + String.valueOf(mDlFailed));
										} catch (Exception e) {}
									}
								});
								break;
							case SUCCEED:
								mDlSucceed++;
								mHandler.post(new Runnable() {
									public void run() {
										try {
											progressDialog.setProgress(progressDialog.getProgress() + 1);
										    setNotificationDownloading();
											progressDialog.setMessage(getString(R.string.success) + " : "
												+ String.valueOf(mDlSucceed) + "\n" + getString(R.string.failure)
												+ " : " + String.valueOf(mDlFailed));
										} catch (Exception e) {}
									}
								});
								break;
							case PROCESSING:
								// まだ終わっていない
								break;
							}
						}
					}
					mDlPos++;
				}
				// A cancel seen after the last item leaves download mode without the summary
				// dialog.
				if (mDlCancel){
					mDlCancel = false;
					mHandler.post(new Runnable() {
						public void run() {
							try {
								endDownloadMode();
							} catch (Exception e) {}
						}
					});
					return;
				}else{
					// Normal end: unbind, post the finished notification, fill and dismiss the
					// progress dialog, show a summary such as "Success : 4 / Failure : 1" with the
					// folder, and leave download mode.
					mHandler.post(new Runnable() {
						public void run() {
							try {
								doUnbindService();
								setNotificationDownloadEnd();
								progressDialog.setProgress(progressDialog.getMax());
								progressDialog.dismiss();
								progressDialog = null;
								AlertDialog.Builder alert = new AlertDialog.Builder(
										mActivity);
								alert.setTitle(R.string.download);
								alert.setMessage(getString(R.string.dl_finish)
										+ "\n\n" + getString(R.string.success)
										+ " : " + String.valueOf(mDlSucceed)
										+ "\n" + getString(R.string.failure)
										+ " : " + String.valueOf(mDlFailed)
										+ "\n" + getString(R.string.saveto) + " : "
										+ getSavePath());
								alert.setPositiveButton("OK", null);
								alert.show();
								mDlCancel = false;
								endDownloadMode();
							} catch (Exception e) {}
						}
					});
				}
			}else{
				// Cancelled before the loop began: the flag is reset and the mode is left without
				// a summary.
				mDlCancel = false;
				endDownloadMode();
			}
		} catch (Exception e) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						endDownloadMode();
					} catch (Exception e) {}
				}
			});
		}
	}

	/**
	 * Builds a file name from the URL: it strips everything up to the last slash, removes
	 * characters that are invalid in file names and splits off the extension at the last dot. If
	 * there is no usable extension it probes the MIME type. It then picks a name that does not
	 * exist yet, copies the stream in 1 KB blocks and hands the file to the media scanner.
	 */
	private boolean saveImage(final InputStream imageIs, final String path) {
		if (imageIs != null) {
			OutputStream imageOs = null;
			try {

				// 保存用フォルダの存在確認
				File dir = new File(getSavePath());
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// ファイル存在確認
				Pattern pattern = Pattern
						.compile("^http.+/");
				Matcher matcher = pattern.matcher(path);
				// 該当文字列を置換
				String fileName = matcher.replaceAll("");
				
				fileName = replaceFileName(fileName);
				String fileHead, ext;
				int pos = fileName.lastIndexOf(".");
				if (pos >= 0){
					fileHead = fileName.substring(0,pos);
					ext = fileName.substring(pos);
					// The length includes the dot: ".mp4" (4) and ".jpeg" (5) are kept, while
					// anything longer is dropped.
					if (ext.length()>5){
						ext = null;
					}
				}else{
					fileHead = fileName;
					ext = null;
				}
				if (ext == null || ext.equals("")){
					// getMimeType makes a second request and decodes only the image bounds. Only
					// the four image types below map to an extension; any other result saves the
					// file with no extension.
					String mimeType = getMimeType(path);
					if (mimeType != null){
						if (mimeType.equals("image/jpeg")){
							ext = ".jpg";
						}else if (mimeType.equals("image/png")){
							ext = ".png";
						}else if (mimeType.equals("image/gif")){
							ext = ".gif";
						}else if (mimeType.equals("image/bmp")){
							ext = ".bmp";
						}
					}
					if (ext == null) ext = "";	// 拡張子なしで保存
				}

				String filePath = getSavePath()
						+ fileHead
						+ ext;

				File imageFile = new File(filePath);
				int idx = 0;
				// For example, if clip.mp4 and clip_1.mp4 both exist, the file is saved as
				// clip_2.mp4.
				while (imageFile.exists()) {
					idx++;
					filePath = getSavePath() + fileHead + "_"
							+ String.valueOf(idx) + ext;
					imageFile = new File(filePath);

				}

				imageOs = new FileOutputStream(filePath);
				byte[] buf = new byte[1024];
				int len;
				// InputStream.read returns -1 at end of stream; the "> 0" test stops the copy
				// there and also on a zero-length read.
				while ((len = imageIs.read(buf)) > 0) {
					imageOs.write(buf, 0, len);
				}
				imageOs.flush();
				// ギャラリーに登録
				if (imageFile.exists()){
						try {
							
							_savePath = filePath;
							// When connected, the client scans _savePath. When the scan completes,
							// it disconnects and clears the shared connection field.
							MediaScannerConnectionClient scannerConnectionClient = new MediaScannerConnectionClient() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
							        Log.d("MediaScannerConnection", "Scanned " + path + ":");
							        Log.d("MediaScannerConnection", "-> uri=" + uri);
							        _MediaScannerConnection.disconnect();
							        _MediaScannerConnection = null;
								}
								
								@Override
								public void onMediaScannerConnected() {
									try {
										Log.d("MediaScannerConnection", "onMediaScannerConnected ");
										_MediaScannerConnection.scanFile(_savePath, null);
									} catch (Exception e) {}
								}
							};
						     
							// Wait until the previous scanner connection has finished
							if (_MediaScannerConnection != null){
								for(; _MediaScannerConnection.isConnected(); );
							}
		
							// connect returns at once and the callbacks come later; by then
							// _savePath holds the filePath set just above.
							_MediaScannerConnection = new MediaScannerConnection(getApplicationContext(), scannerConnectionClient);
							_MediaScannerConnection.connect();
					    } catch (Exception e) {
							System.out.println(e);
						}
						return true;
				}
			} catch (Exception e) {
				return false;
			} finally {
				// Closes both streams; any exception while closing is ignored.
				try {
					imageIs.close();
					imageOs.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns a subfolder name with a trailing slash when the "save_file_dir" preference is true,
	 * which is also its default. Returns "" when the preference is false, and "unknown/" for a
	 * null keyword or on error. For example, "cats?" gives "cats/".
	 */
	private String getConvKeywordToDir(String keyword){
		try {
			if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("save_file_dir", true)){
				return "";
			}else{
				if (keyword == null){
					return "unknown/";
				}else{
					return replaceFileName(keyword) + "/";
				}
			}
		} catch (Exception e) {
			return "unknown/";
		}
	}

	/**
	 * Removes each of < > : * ? " / \ | from the name. The regex needs escapes for *, ?, \ and |.
	 * For example, "a:b*c" gives "abc". Returns null if a replacement throws.
	 */
	private String replaceFileName(String fileName){
		String strTmp = fileName;
		try {
			strTmp = strTmp.replaceAll("<", "");
			strTmp = strTmp.replaceAll(">", "");
			strTmp = strTmp.replaceAll(":", "");
			strTmp = strTmp.replaceAll("\\*", "");
			strTmp = strTmp.replaceAll("\\?", "");
			strTmp = strTmp.replaceAll("\"", "");
			strTmp = strTmp.replaceAll("/", "");
			strTmp = strTmp.replaceAll("\\\\", "");
			strTmp = strTmp.replaceAll("\\|", "");
		} catch (Exception e) {
			e.printStackTrace();
			strTmp = null;
		}
		return strTmp;
	}
	
	/**
	 * Returns null for HTTP status 400 or above. BufferedHttpEntity reads the whole body into
	 * memory before the bounds-only decode. outMimeType is null when the data is not an image that
	 * BitmapFactory can decode, so getMimeType then returns null.
	 */
	private String getMimeType(String url){
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet getMethod = new HttpGet();
			getMethod.setURI(new URI(url));
			HttpResponse resp = client.execute(getMethod);

			if (resp.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
				return null;
			}

			// レスポンスをストリームで取得
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
					resp.getEntity());
			InputStream imageIsTmp = bufHttpEntity.getContent();
			if (imageIsTmp == null) {
				return null;
			} else {
				BufferedInputStream imageIs = new BufferedInputStream(imageIsTmp,
						32 * 1024);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(imageIs, null, opt);
				return opt.outMimeType;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}	
	/**
	 * where stays null, so every row of image_cache and thumbnail_cache is deleted, whatever url
	 * is passed. The delete runs on its own thread through _WriteDb.
	 */
	private void deleteImageCache(final String url) {
		final String where = null;
		new Thread(new Runnable() {
			public void run() {
				try{
					SQLiteDatabase db = null;
					boolean isClosedSQL = false;
					try {
						_WriteDb.delete("image_cache", where, null);
						_WriteDb.delete("thumbnail_cache", where, null);
					} catch (Exception e) {

					} finally {
						try {
							if (isClosedSQL && db != null) {
								db.close();
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Uses a 10-second connect timeout and a 10-second read timeout. On any failure it returns
	 * null, which downloadImage counts as a failed file. The stream is buffered here, and
	 * downloadImage wraps it in another buffer.
	 */
	public CommonPatchInputStream getInputStream(String uri) {
		try {
			URL imageUrl = new URL(uri);
			URLConnection conn = imageUrl.openConnection();
			conn.setReadTimeout(10 * 1000); // 10 seconds
			conn.setConnectTimeout(10 * 1000); // 10 seconds
			conn.connect();
			InputStream is = conn.getInputStream();
			final BufferedInputStream bis = new BufferedInputStream(is,
					32 * 1024);// bufferのバイト数
			return new CommonPatchInputStream(bis);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a thumbnail from the video, from the local or remote source, only on Android 4.0
	 * (ICE_CREAM_SANDWICH) or later; on older versions it returns null and the cell shows the
	 * fallback drawable. A non-null result is scaled by resizeBitmap and stored through setBlob.
	 */
	public Bitmap getBitmap(String uri, boolean resize, ImageView imgView) {
		try {
			Bitmap bit = null;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				if (isLocalMode){
					bit = resizeBitmap(VideoThumbnail.getCustomThumbnailLocal(uri, 0L));
				}else{
					bit = resizeBitmap(VideoThumbnail.getCustomThumbnail(uri, 0L));
				}
			}
			if (bit != null){
				setBlob(uri, bit, imgView);
			}
			return bit;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Computes a sample size for a 120x120 target. It reads the image bounds, compares long
	 * side/120 with short side/120, floors the larger ratio and clamps it to at least 1. For
	 * example, 640x480 gives 5.33 against 4.0, so inSampleSize is 5. The returned options also ask
	 * for RGB_565 and the screen's density.
	 */
	protected BitmapFactory.Options getBitmapOption(InputStream is) {
		
		try {
			double d_width = 120.0f;
			double d_height = 120.0f;

			double d_max_size;
			double d_min_size;

			if (d_width > d_height) {
				d_max_size = d_width;
				d_min_size = d_height;
			} else {
				d_max_size = d_height;
				d_min_size = d_width;
			}

			// ////////////////////////////
			// 画像全体を読み込まずに、画像の幅と高さだけを取得する
			// ////////////////////////////
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			// The bounds-only decode reads bytes from is, so the later full decode needs a fresh
			// or reset stream.
			BitmapFactory.decodeStream(is, null, opt);
			double width = opt.outWidth;
			double height = opt.outHeight;

			// ////////////////////////////
			// 縮小率の計算
			// ////////////////////////////
			double bmp_max_size;
			double bmp_min_size;

			if (width > height) {
				bmp_max_size = width;
				bmp_min_size = height;
			} else {
				bmp_max_size = height;
				bmp_min_size = width;
			}

			int inSampleSize;
			if ((float) bmp_max_size / (float) d_max_size > (float) bmp_min_size
					/ (float) d_min_size) {
				inSampleSize = (int) Math.floor((float) bmp_max_size
						/ (float) d_max_size);
			} else {
				inSampleSize = (int) Math.floor((float) bmp_min_size
						/ (float) d_min_size);
			}

			// 縮小率が１より小さければ、縮小しない
			if (inSampleSize < 1) {
				inSampleSize = 1;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = inSampleSize;

			SharedPreferences config = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			config.getBoolean(IMAGE_QUALITY, false);

			// RGB 565 の 16bit
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			options.inPurgeable = true;
			options.inInputShareable = true;

			DisplayMetrics dm = getResources().getDisplayMetrics();
			options.inDensity = dm.densityDpi;
		
			return options;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Looks up one cached thumbnail by image_url. The loop body runs at most once because of the
	 * break. Returns null when there is no row or the query fails.
	 */
	protected Bitmap getBlobBitmap(String url) {
		Cursor cursor = null;
		Bitmap bit = null;
		try {
			final String[] columns = { "bitmap" };
			final String[] selectionArgs = { url };
			final String sql = String.format("select %s from %s where %s = ?",
					columns[0], "thumbnail_cache", "image_url");
			cursor = _ReadDb.rawQuery(sql, selectionArgs);
			while (cursor.moveToFirst()) {
				bit = data2bmp(cursor.getBlob(0));
				break;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
			}

		}
		return bit;
	}

	/**
	 * Returns true as soon as any row exists for the URL, and false on no row or on error.
	 */
	protected Boolean isExistBlobBitmap(String url) {
		Cursor cursor = null;
		try {
			final String[] columns = { "image_url" };
			final String[] selectionArgs = { url };
			final String sql = String.format("select %s from %s where %s = ?",
					columns[0], "thumbnail_cache", "image_url");
			cursor = _ReadDb.rawQuery(sql, selectionArgs);
			while (cursor.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Decodes with the given options and calls resizeBitmap only when options were supplied.
	 * Returns null if decoding throws.
	 */
	protected Bitmap createBitmap(InputStream pis, BitmapFactory.Options opt) {

		Bitmap bitmap = null;
		try {
			Bitmap image = BitmapFactory.decodeStream(pis, null, opt);
			if (opt != null){
				image = resizeBitmap(image);
			}
			bitmap = image;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	/**
	 * Scales the bitmap down so that its short side becomes 120 px; rate is the larger of 120/long
	 * and 120/short. For example, 400x300 gives 0.3 and 0.4, so rate is 0.4 and the result is
	 * 160x120. Bitmaps that already fit are returned unchanged, and a null input returns null.
	 */
	protected Bitmap resizeBitmap(Bitmap bmp) {
		try {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay();
			// コントロールの大きさに合わせる
			float d_width = 120.0f;
			float d_height = 120.0f;

			float d_max_size;
			float d_min_size;

			if (d_width > d_height) {
				d_max_size = d_width;
				d_min_size = d_height;
			} else {
				d_max_size = d_height;
				d_min_size = d_width;
			}

			// ////////////////////////////
			// 縮小率の計算
			// ////////////////////////////
			float bmp_max_size;
			float bmp_min_size;

			if (bmp.getWidth() > bmp.getHeight()) {
				bmp_max_size = bmp.getWidth();
				bmp_min_size = bmp.getHeight();
			} else {
				bmp_max_size = bmp.getHeight();
				bmp_min_size = bmp.getWidth();
			}

			// 小さい方の辺を基準にリサイズ率を計算。その条件をみたす大きい方の辺の長さを計算
			// 例　300:400 -> 200:x で x はもとの 300:400 をみたせば ok。その場合は 200:267
			float rate;
			if (d_max_size / bmp_max_size > d_min_size / bmp_min_size) {
				// 縦横比より、高さをあわせて、長い辺の長さを決めた方が画像が大きくなるなら、高さをあわせる
				rate = d_max_size / bmp_max_size;
			} else {
				// 縦横比より、低い方の高さをあわせて、長い辺の長さを決める
				rate = d_min_size / bmp_min_size;
			}

			if (rate < 1.0f) {
				// 高さや幅をこえない範囲で処理
				Matrix matrix = new Matrix();
				matrix.postScale(rate, rate);
				Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
						bmp.getHeight(), matrix, true);
				// The source is recycled once the scaled copy exists, so callers must use only the
				// returned bitmap.
				bmp.recycle();
				return newBmp;
			}
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * PNG is lossless, so the quality value of 100 has no effect on the output.
	 */
	private byte[] bmp2data(Bitmap src) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/**
	 * Decodes the whole byte array. Returns null when the bytes are not a decodable image.
	 */
	protected static Bitmap data2bmp(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Hands the URL, bitmap, write handle and target view to CommonInsertBlobThumb. Anything it
	 * throws is ignored.
	 */
	protected void setBlob(String url, Bitmap bit, ImageView imgView) {

		try {
			new CommonInsertBlobThumb(mContext, url,
					bit, _WriteDb, imgView, false);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Uses SimpleAdapter for the row count but fills each cell in its own getView. tasks holds
	 * every started ImageGetTask and is always accessed inside synchronized (tasks), because
	 * clearTask and clearEndTask run on their own threads.
	 */
	private class ListTemplateAdapter extends SimpleAdapter {
		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> items;
		private List<ImageGetTask> tasks;

		public ListTemplateAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			tasks = new ArrayList<ImageGetTask>();
		}

		private void setListData(ArrayList<Map<String, Object>> data) {
			this.items = data;
		}

		/**
		 * Removes the tasks already marked cancelled, including finished ones, since a task sets
		 * _cancel when it completes. It loops over a copy so that removing from the list does not
		 * break the iteration.
		 */
		public void clearEndTask() {
			new Thread(new Runnable() {
				public void run() {
					try {
						synchronized (tasks) {
							// 複製を回して元の一覧から外す
							for (ImageGetTask task : new ArrayList<ImageGetTask>(tasks)) {
								if (task != null && task.isCancelled()) {
									task.clear();
									tasks.remove(task);
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}).start();
		}

		/**
		 * Marks every task cancelled and empties the list. A thread that is already running sees
		 * the flag only at the top of its retry loop.
		 */
		public void clearTask() {
			new Thread(new Runnable() {
				public void run() {
					try {
						synchronized (tasks) {
							for (ImageGetTask task : tasks) {
								if (task != null) {
									task.cancel(true);
								}
							}
							tasks.clear();
						}
					} catch (Exception e) {
					}
				}
			}).start();
		}

		/**
		 * Reuses the holder of a recycled view. It hides the image, tags it with the new thumbnail
		 * URL, shows the wait bar, sets the overlay colour and visibility from the flags, and then
		 * starts a new ImageGetTask for this cell.
		 */
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolder holder;
			try {
				if (v == null) {
					v = inflater.inflate(R.layout.image_grid_rowdata, null);
					holder = new ViewHolder();
					holder.imageView = (ImageView) v
							.findViewById(R.id.GridImageThumb);
					holder.waitBar = (LinearLayout) v
							.findViewById(R.id.GridWaitBar);
					holder.lay = (LinearLayout) v
							.findViewById(R.id.GridviewSelect);
					v.setTag(holder);
					holders.add(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}
				final String thumbUrl = items.get(position).get(
						"viewImage").toString();
				holder.imageView.setVisibility(View.GONE);
				holder.imageView.setImageDrawable(null);
				// The tag is how a task checks whether the view is still showing its URL;
				// rebinding the cell changes the tag and so invalidates any older task for it.
				holder.imageView.setTag(thumbUrl);
				messages.get(position).setShowedThumbnail(true);
				holder.waitBar.setVisibility(View.VISIBLE);
				CommonGlobalVariable.getInstance().setEnd(true);
				if (messages.get(position).isSelect()){
					holder.lay.setBackgroundColor(Color.CYAN);
				}else{
					holder.lay.setBackgroundColor(Color.BLACK);
				}
				if (downloadMode || selSlideshowMode){
					holder.lay.setVisibility(View.VISIBLE);
				}else{
					holder.lay.setVisibility(View.GONE);
				}

				try {
					ImageGetTask task = new ImageGetTask(holder.imageView, holder.waitBar, position);
					synchronized (tasks) { tasks.add(task); }
					task.execute(thumbUrl);
				} catch (Exception e) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}

		/**
		 * A plain object that runs its own thread rather than an AsyncTask. _cancel means either
		 * cancelled or done, which lets clearEndTask prune finished tasks.
		 */
		public class ImageGetTask {
			private boolean _cancel = false;
			private ImageView image;
			private LinearLayout progress;
			private String url;
			private int _pos;
			private int mRetry;
			private Bitmap bitmap;

			public ImageGetTask(ImageView iv, LinearLayout _progress,
					int position) {
				image = iv;
				progress = _progress;
				_pos = position;
			}

			public void cancel(boolean cancel) {
				_cancel = cancel;
			}

			public boolean isCancelled() {
				return _cancel;
			}

			public void clear() {
				image = null;
				bitmap = null;
				progress = null;
			}

			/**
			 * On a cache hit, the image is shown on the main thread. On a miss, while the view
			 * still shows this URL, the task loops: it re-checks the cache, takes a fetch slot,
			 * builds the thumbnail and releases the slot, or waits and retries. It then shows the
			 * result or the fallback drawable.
			 */
			public void execute(String pUrl) {
				try {
					url = pUrl;
					Log.d("ImageGetTask", "ImageGetTask start");
					new Thread(new Runnable() {
						public void run() {
							try {
								bitmap = getBlobBitmap(url);
								if (bitmap != null) {
									mHandler.post(new Runnable() {
										public void run() {
											try {
												// Checked again on the main thread, because the cell
												// may have been rebound between the post and the
												// run.
												if (url.equals(image.getTag()
														.toString())) {
													image.setTag(url);
													image.setImageBitmap(bitmap);
													image.setVisibility(View.VISIBLE);
													progress
															.setVisibility(View.GONE);
													_cancel = true;
													if (adapter != null)
														adapter.clearEndTask();
												}
											} catch (Exception e) {
											}
										}
									});
									return;
								} else {
									if (url.equals(image.getTag().toString())) {
										image.setTag(url);
										// The loop ends only by a cancel return, a cache hit, or a
										// completed fetch attempt.
										while (true) {
											if (image == null) {
												cancel(true);
											} else if (!image.getTag()
													.toString().equals(url)) {
												cancel(true);
												Log.d("ImageGetTask",
														"ImageGetTask url change");
											}
											if (isCancelled()) {
												return;
											}
											// Reading the cache again lets this task pick up a
											// thumbnail that another task stored for the same URL
											// while this one waited.
											bitmap = getBlobBitmap(url);
											if (bitmap == null) {
												boolean blnGet;
												// Checking and taking a slot under one lock means
												// two tasks cannot both take the last slot. With 4
												// tasks fetching, a fifth sees 4 < 4 as false and
												// waits.
												synchronized (ActivityVideoGridView.this) {
													blnGet = ImageGetTaskCount < ImageGetTaskMax;
													if (blnGet) ImageGetTaskCount++;
												}
												if (blnGet) {
													Log.d("ImageGetTask", "ImageGetTaskCount "
															+ String.valueOf(ImageGetTaskCount));
													Log.d("ImageGetTask",
															"getBitmap Start");
													try {
														if (bitmap == null) {
															bitmap = getBitmap(
																	url,
																	true,
																	image);
														}
													} catch (Exception e) {
													}
													Log.d("ImageGetTask",
															"getBitmap End");
													synchronized (ActivityVideoGridView.this) { ImageGetTaskCount--; }
													Log.d("ImageGetTask", "ImageGetTaskCount "
															+ String.valueOf(ImageGetTaskCount));
													break;
												}
												else{
													// The wait is skipped while the viewer is open, so
													// the task retries at once.
													if (!isOpenSlideshow){
														sleep(WAIT_TIME * 10);// 100ミリ秒
													}
													Log.d("ImageGetTask", "ImageGetTaskCount "
															+ String.valueOf(ImageGetTaskCount));
												}
											}else{
												break;
											}
										}
										
										mHandler.post(new Runnable() {
											public void run() {
												try {
													if (bitmap != null) {
														if (url.equals(image.getTag().toString())) {
															image.setImageBitmap(bitmap);
														}
													} else {
														if (url.equals(image.getTag().toString())) {
											                // No thumbnail could be built, so the generic video
											                // drawable is shown in its place.
											                image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.video));
										                }
													}
													image.setVisibility(View.VISIBLE);
													progress
															.setVisibility(View.GONE);
													// Marks the task done so that clearEndTask removes
													// it from the list.
													_cancel = true;
													if (adapter != null)
														adapter.clearEndTask();
												} catch (Exception e) {
												}
											}
										});
										return;
									} else {
										// The cell was rebound before the fetch began, so the task
										// only hides the wait bar and marks itself done.
										mHandler.post(new Runnable() {
											public void run() {
												try {
													image.setVisibility(View.VISIBLE);
													progress
															.setVisibility(View.GONE);
													_cancel = true;
													if (adapter != null)
														adapter.clearEndTask();
												} catch (Exception e) {
												}
											}
										});
									}
								}
							} catch (Exception e) {
							}
						}
					}).start();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The child views of one grid cell. It is stored as the cell's tag and also in holders so
	 * onDestroy can release it.
	 */
	static class ViewHolder {
		ImageView imageView;
		LinearLayout waitBar;
		LinearLayout lay;
	}
	
}
