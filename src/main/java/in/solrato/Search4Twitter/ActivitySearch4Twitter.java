/*
 * Builds an advanced search query for Twitter from text fields, checkboxes and spinners, then
 * opens the results either in the app's own ActivityWebView or in any activity that handles the
 * URL. onCreate first compares the stored terms value with the package versionCode and may show
 * one of two prompts, then wires every listener. The search handler turns each non-empty field
 * into search operators and saves the PC preference, which onResume reads back into the checkbox.
 * oAuth fetches a request token and opens the authorization page; onNewIntent later exchanges that
 * token, so oAuth must have run in the same activity instance before the callback arrives.
 */
package in.solrato.Search4Twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ActivitySearch4Twitter extends Activity {

	/** Menu Type */
	private enum MenuType{
		/**
		 * Declaration order sets each ordinal. onCreateOptionsMenu uses the ordinal as both item
		 * id and display order, and onOptionsItemSelected maps an id back through values(), so
		 * reordering constants changes ids and menu order together.
		 */
		LOCAL_MODE,
		LOCAL_VIDEO_MODE,
		SETTING,
		TWEET,
		MORE_APP,
	};

	/** 取り込み処理のためのRequestCode. */
	protected static final int REQUEST_GALLERY = 0;

    /**
     * Keys into the default SharedPreferences. PC holds "1" or "0", TERMS holds the versionCode
     * whose terms were accepted, and REVIEWS and TWEET hold "yes" or "no" once the user answers a
     * prompt.
     */
    static final String PC = "PC";
    static final String TERMS = "TERMS";
    static final String REVIEWS = "REVIEWS";
    static final String TWEET = "TWEET";

    // OAuth認証用
    private Twitter twitter;
    /**
     * Kept between oAuth and onNewIntent, because the access-token exchange needs the same request
     * token that produced the authorization URL.
     */
    private RequestToken oAuthRequestToken;

	/** And Search. */
	protected EditText txtAnd;
	/** Complete Search. */
	protected EditText txtPhrase;
	/** Or Search. */
	protected EditText txtOr;
	/** Minus Search. */
	protected EditText txtMinus;
	/** Hashtag Search. */
	protected EditText txtHashtag;
	/** User From Search. */
	protected EditText txtFrom;
	/** User To Search. */
	protected EditText txtTo;
	/** User At Search. */
	protected EditText txtAt;
	/** Date Since Search. */
	protected EditText txtSince;
	/** Date Until Search. */
	protected EditText txtUntil;
	/** Minimum Retweets Search. */
	protected EditText txtMinRetweets;
	/** Minimum Favorites Search. */
	protected EditText txtMinFaves;
	/** Minimum Replies Search. */
	protected EditText txtMinReplies;


	/** Open in app ? */
	protected CheckBox chkApp;
	/** Pc ? */
	protected CheckBox chkPc;
	/** :) */
	protected CheckBox chkPositive;
	/** :( */
	protected CheckBox chkNegative;
	/** ? */
	protected CheckBox chkQuestion;


	/** Include */
	protected Spinner spnRetweets;
	/** Include Links */
	protected Spinner spnConLinks;
	/** Include Images */
	protected Spinner spnConImages;
	/** Include Videos */
	protected Spinner spnConVideos;
	/** Include Vines */
	protected Spinner spnConVines;
	/** Verified Accounts */
	protected Spinner spnConVerified;

	/** 検索 */
	protected Button btnSearch;
	/** 内容をクリア */
	protected Button btnClear;
	/** Sinceクリア */
    protected Button btnSinceClear;
	/** Untilクリア */
    protected Button btnUntilClear;
	/** OAuth認証 */
    protected Button btnAuth;

    /** コンテキスト. */
    protected Context mContext;
    /** プログレスダイアログ. */
    protected ProgressDialog progressDialog = null;

    protected Handler handler = new Handler();

    /** SCREEN NAME */
    protected TextView txtScreenName;
	protected boolean modeUrl;
    protected Uri mPath;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the form opens, so it appears only after the user
        // taps a field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.main);

		mContext = this;

		try {

	        final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        final String terms = config.getString(TERMS, "");

	        // Get versionCode
	        PackageInfo packageInfo = null;
        	try {
				 packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

	        // Shows the terms screen whenever the stored value differs from the current
	        // versionCode, so every new version, and also a first run with an empty value, asks
	        // again; onActivityResult stores the code on acceptance.
	        if (!terms.equals(String.valueOf(packageInfo.versionCode))) {
	        	this.showTermsActivity();
	        }

	        // An empty TERMS value means terms were never accepted, so no prompt is stacked on top
	        // of the terms screen on a first run.
	        if (!terms.equals("")) {

				// レビュー依頼メッセージ
		        final String reviews = config.getString(REVIEWS, "");
		        // The review prompt comes first; the tweet prompt is considered only after REVIEWS
		        // holds any answer.
		        if (reviews.equals("")) {
		            // getRandom(5,1) returns 1 to 5 with equal weight, so the prompt appears on
		            // about one launch in five.
		            if (getRandom(5,1) == 1) {
			            // AlertDialogが作成します。
			            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivitySearch4Twitter.this);
			            // AlertDialogのメッセージ
			            alertDialogBuilder.setMessage(R.string.please_review);
			            // 「はい」ボタンが押されたときのリスナーを実装します。
			            alertDialogBuilder.setPositiveButton(R.string.review_yes, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(final DialogInterface dialog, final int which) {
			                	// Opens the store listing for this package through the market
			                	// scheme.
			                	String path =  "market://details?id=in.solrato.Search4Twitter";
			        			Intent viewMessage = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(path));
			        			startActivity(viewMessage);
				    	        final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				    	        final SharedPreferences.Editor e = config.edit();
				                // Any non-empty value stops the review prompt for good, since only
				                // an empty REVIEWS value leads into it; "later" writes nothing, so
				                // the prompt can return.
				                e.putString(REVIEWS, "yes");
				                e.commit();
			                }
			            });
			            // 「中立」ボタンが押されたときのリスナーを実装します。
			            alertDialogBuilder.setNeutralButton(R.string.review_no,new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(final DialogInterface dialog, final int which) {
			        	        final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			        	        final SharedPreferences.Editor e = config.edit();
			                    e.putString(REVIEWS, "no");
			                    e.commit();
			                }
			            });
			            // 「いいえ」ボタンが押されたときのリスナーを実装します。
			            alertDialogBuilder.setNegativeButton(R.string.review_later,new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(final DialogInterface dialog, final int which) {
			                    // 何もしません。
			                }
			            });
			            // Dismissing with back behaves like "later": nothing is saved, so the
			            // prompt can appear again.
			            alertDialogBuilder.setCancelable(true);

			            // AlertDialogを表示します。
			            final AlertDialog alertDialog = alertDialogBuilder.create();
			            alertDialog.show();
		            }
		        } else {
					// ツイート依頼メッセージ
			        final String tweet = config.getString(TWEET, "");
			        // Same pattern as the review prompt, keyed on TWEET: "yes" or "no" ends it,
			        // while "later" or a dismissal keeps it eligible.
			        if (tweet.equals("")) {
		            if (getRandom(5,1) == 1) {
			            // AlertDialogが作成します。
			            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivitySearch4Twitter.this);
			            // AlertDialogのメッセージ
			            alertDialogBuilder.setMessage(R.string.please_tweet);
			            // 「はい」ボタンが押されたときのリスナーを実装します。
			            alertDialogBuilder.setPositiveButton(R.string.tweet_yes, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(final DialogInterface dialog, final int which) {
			                    // Opens the share chooser first and then records "yes", so the
			                    // answer is saved even if no app can take the share.
			                    ActivitySearch4Twitter.this.showTwitterClient();
				    	        final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				    	        final SharedPreferences.Editor e = config.edit();
				                e.putString(TWEET, "yes");
				                e.commit();
			                }
			            });
			            // 「中立」ボタンが押されたときのリスナーを実装します。
			            alertDialogBuilder.setNeutralButton(R.string.tweet_no,new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(final DialogInterface dialog, final int which) {
			        	        final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			        	        final SharedPreferences.Editor e = config.edit();
			                    e.putString(TWEET, "no");
			                    e.commit();
			                }
			            });
			            // 「いいえ」ボタンが押されたときのリスナーを実装します。
			            alertDialogBuilder.setNegativeButton(R.string.tweet_later,new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(final DialogInterface dialog, final int which) {
			                    // 何もしません。
			                }
			            });
			            alertDialogBuilder.setCancelable(true);

			            // AlertDialogを表示します。
			            final AlertDialog alertDialog = alertDialogBuilder.create();
			            alertDialog.show();
		            }
	            }
		        }
	        }

		} catch (Exception e) {
			// NOP
		}

        txtAnd = (EditText) findViewById(R.id.txtAnd);
        txtPhrase = (EditText) findViewById(R.id.txtPhrase);
        txtOr = (EditText) findViewById(R.id.txtOr);
        txtMinus = (EditText) findViewById(R.id.txtMinus);
        txtHashtag = (EditText) findViewById(R.id.txtHashtag);
        txtFrom = (EditText) findViewById(R.id.txtFrom);
        txtTo = (EditText) findViewById(R.id.txtTo);
        txtAt = (EditText) findViewById(R.id.txtAt);
        txtSince  = (EditText) findViewById(R.id.txtSince);
        txtUntil  = (EditText) findViewById(R.id.txtUntil);
        txtMinRetweets  = (EditText) findViewById(R.id.txtMinRetweets);
        txtMinFaves  = (EditText) findViewById(R.id.txtMinFaves);
        txtMinReplies  = (EditText) findViewById(R.id.txtMinReplies);


        chkApp  = (CheckBox) findViewById(R.id.chkApp);
        chkPc  = (CheckBox) findViewById(R.id.chkPc);
        chkPositive  = (CheckBox) findViewById(R.id.chkPositive);
        chkNegative  = (CheckBox) findViewById(R.id.chkNegative);
        chkQuestion  = (CheckBox) findViewById(R.id.chkQuestion);

        spnRetweets = (Spinner)findViewById(R.id.spnRetweets);
        spnConLinks = (Spinner)findViewById(R.id.spnConLinks);
        spnConImages = (Spinner)findViewById(R.id.spnConImages);
        spnConVideos = (Spinner)findViewById(R.id.spnConVideos);
        spnConVines = (Spinner)findViewById(R.id.spnConVines);
        spnConVerified = (Spinner)findViewById(R.id.spnConVerified);

        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnSinceClear = (Button) findViewById(R.id.btnSinceClear);
        btnUntilClear = (Button) findViewById(R.id.btnUntilClear);
        btnAuth = (Button) findViewById(R.id.btnAuth);

        txtScreenName = (TextView) findViewById(R.id.txtScreenName);
        // Shows the screen name held by MyMessage, so a previously authorized account appears
        // before any new OAuth round trip.
        txtScreenName.setText(MyMessage.getInstance().getScreenName(this.getApplicationContext()));

		// Set here and never read in this class.
		this.modeUrl = false;

        // 認証ボタンを押したときの処理
        btnAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ActivitySearch4Twitter.this.oAuth();
            }
        });

		/*
		 * Sinceエディットのクリックイベント処理. <br />
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		txtSince.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Calendar calendar = Calendar.getInstance();
				// Full-width spaces become plain spaces, runs of spaces collapse to one, and the
				// ends are trimmed. The same cleanup is applied to every text field before use.
				String strSince = txtSince.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
				// Seeds the picker with the typed date when it parses in the locale's short date
				// format; an empty or unparseable value leaves the calendar at today.
				if (strSince.length() > 0) {
					try {
						final DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
						calendar.setTime(format.parse(strSince));
					} catch (Exception e) {

					}
				}
				// The chosen date is written back in the same locale short format that the parse
				// above and the search handler use, so the text round-trips between picker and
				// query.
				final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
							final int dayOfMonth) {
						final DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
						final Calendar calendar = Calendar.getInstance();
						// monthOfYear is zero-based, matching Calendar.set, so no adjustment is
						// needed here.
						calendar.set(year, monthOfYear, dayOfMonth);
						txtSince.setText(format.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		/*
		 * Untilエディットのクリックイベント処理. <br />
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		txtUntil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Calendar calendar = Calendar.getInstance();
				// Same cleanup and today fallback as the since field.
				String strUntil = txtUntil.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
				if (strUntil.length() > 0) {
					try {
						final DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
						calendar.setTime(format.parse(strUntil));
					} catch (Exception e) {

					}
				}
				final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
							final int dayOfMonth) {
						final DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
						final Calendar calendar = Calendar.getInstance();
						calendar.set(year, monthOfYear, dayOfMonth);
						txtUntil.setText(format.format(calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

        // 検索ボタンの処理
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				try
				{
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard before leaving the screen, so it does not stay open
					// behind the results.
					inputMethodManager.hideSoftInputFromWindow(txtAnd.getWindowToken(), 0);

					// Each non-empty part is appended with a leading space, and the whole string
					// is trimmed before encoding, so the first part starts without one.
					StringBuilder query = new StringBuilder();

					String strAnd = txtAnd.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					// And-terms pass through unchanged, because spaces already mean AND in the
					// query.
					if (strAnd.length() > 0) {
						query.append(" ");
						query.append(strAnd);
					}

					String strPhrase = txtPhrase.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					// The phrase is wrapped in double quotes so it matches as an exact sequence.
					if (strPhrase.length() > 0) {
						query.append(" ");
						query.append("\"");
						query.append(strPhrase);
						query.append("\"");
					}

					String strOr = txtOr.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strOr.length() > 0) {
						query.append(" ");
						// Each space becomes OR: "a b c" gives "a OR b OR c".
						query.append(strOr.replace(" ", " OR "));
					}

					String strMinus = txtMinus.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strMinus.length() > 0) {
						query.append(" ");
						// Every word gets a minus sign: "x y" gives "-x -y".
						query.append("-" + strMinus.replace(" ", " -"));
					}

					String strHashtag = txtHashtag.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strHashtag.length() > 0) {
						query.append(" ");
						// Every word becomes a hashtag joined by OR: "a b" gives "#a OR #b".
						query.append("#" + strHashtag.replace(" ", " OR #"));
					}

					String strFrom = txtFrom.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strFrom.length() > 0) {
						query.append(" ");
						// Every word becomes a from: operator joined by OR; the to: and @ fields
						// below follow the same pattern.
						query.append("from:" + strFrom.replace(" ", " OR from:"));
					}

					String strTo = txtTo.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strTo.length() > 0) {
						query.append(" ");
						query.append("to:" + strTo.replace(" ", " OR to:"));
					}

					String strAt = txtAt.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strAt.length() > 0) {
						query.append(" ");
						query.append("@" + strAt.replace(" ", " OR @"));
					}

					String strSince = txtSince.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strSince.length() > 0) {
						final DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
						final Calendar calendar = Calendar.getInstance();
						// Parsed with the locale short date format. An unparseable value throws,
						// the outer catch swallows it, and no search is started.
						calendar.setTime(format.parse(strSince));
						query.append(" ");
						query.append("since:");
						// Writes the date as year-month-day with zero padding. Calendar.MONTH is
						// zero-based, so a month value of 0 becomes 01 and a day of 5 becomes 05.
						query.append(String.format("%1$04d", calendar.get(Calendar.YEAR)));
						query.append("-");
						query.append(String.format("%1$02d", calendar.get(Calendar.MONTH) + 1));
						query.append("-");
						query.append(String.format("%1$02d", calendar.get(Calendar.DATE)));
					}

					String strUntil = txtUntil.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strUntil.length() > 0) {
						final DateFormat format = android.text.format.DateFormat.getDateFormat(getApplicationContext());
						final Calendar calendar = Calendar.getInstance();
						// Same parsing and output format as since, under the until: operator.
						calendar.setTime(format.parse(strUntil));
						query.append(" ");
						query.append("until:");
						query.append(String.format("%1$04d", calendar.get(Calendar.YEAR)));
						query.append("-");
						query.append(String.format("%1$02d", calendar.get(Calendar.MONTH) + 1));
						query.append("-");
						query.append(String.format("%1$02d", calendar.get(Calendar.DATE)));
					}

					String strMinRetweets = txtMinRetweets.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strMinRetweets.length() > 0) {
						query.append(" ");
						// The count is appended exactly as typed; no numeric check happens here.
						// The faves and replies fields below follow the same pattern.
						query.append("min_retweets:" + strMinRetweets);
					}

					String strMinFaves = txtMinFaves.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strMinFaves.length() > 0) {
						query.append(" ");
						query.append("min_faves:" + strMinFaves);
					}

					String strMinReplies = txtMinReplies.getText().toString().replaceAll("\u3000", " ").replaceAll("  *", " ").trim();
					if (strMinReplies.length() > 0) {
						query.append(" ");
						query.append("min_replies:" + strMinReplies);
					}

					// Each checked box adds its operator literally to the query.
					if (chkPositive.isChecked()) {
						query.append(" :)");
					}

					if (chkNegative.isChecked()) {
						query.append(" :(");
					}

					if (chkQuestion.isChecked()) {
						query.append(" ?");
					}

					// Each array maps a spinner position to a value string. "1" adds the positive
					// operator, "2" adds the negated or exclude form, and any other value or null
					// adds nothing.
					final TypedArray includeAry = getResources().obtainTypedArray(R.array.selIncludeVal);
					final TypedArray onlyAry = getResources().obtainTypedArray(R.array.selOnlyVal);
					final TypedArray verifiedAry = getResources().obtainTypedArray(R.array.selVerifiedVal);
					String strRetweets;
					spnRetweets = (Spinner)findViewById(R.id.spnRetweets);
					// Retweets use include:retweets and exclude:retweets rather than the filter:
					// form used by the spinners below.
					strRetweets = includeAry.getString(spnRetweets.getSelectedItemPosition());
					if (strRetweets != null) {
						if (strRetweets.equals("1")) {
							query.append(" include:retweets");
						} else if (strRetweets.equals("2")) {
							query.append(" exclude:retweets");
						}
					}

					String strConLinks;
					spnConLinks = (Spinner)findViewById(R.id.spnConLinks);
					strConLinks = onlyAry.getString(spnConLinks.getSelectedItemPosition());
					if (strConLinks != null) {
						if (strConLinks.equals("1")) {
							query.append(" filter:links");
						} else if (strConLinks.equals("2")) {
							query.append(" -filter:links");
						}
					}

					String strConImages;
					spnConImages = (Spinner)findViewById(R.id.spnConImages);
					strConImages = onlyAry.getString(spnConImages.getSelectedItemPosition());
					if (strConImages != null) {
						if (strConImages.equals("1")) {
							query.append(" filter:images");
						} else if (strConImages.equals("2")) {
							query.append(" -filter:images");
						}
					}

					String strConVideos;
					spnConVideos = (Spinner)findViewById(R.id.spnConVideos);
					strConVideos = onlyAry.getString(spnConVideos.getSelectedItemPosition());
					if (strConVideos != null) {
						if (strConVideos.equals("1")) {
							query.append(" filter:videos");
						} else if (strConVideos.equals("2")) {
							query.append(" -filter:videos");
						}
					}

					String strConVines;
					spnConVines = (Spinner)findViewById(R.id.spnConVines);
					strConVines = onlyAry.getString(spnConVines.getSelectedItemPosition());
					if (strConVines != null) {
						if (strConVines.equals("1")) {
							query.append(" filter:vine");
						} else if (strConVines.equals("2")) {
							query.append(" -filter:vine");
						}
					}

					String strConVerified;
					spnConVerified = (Spinner)findViewById(R.id.spnConVerified);
					strConVerified = verifiedAry.getString(spnConVerified.getSelectedItemPosition());
					if (strConVerified != null) {
						if (strConVerified.equals("1")) {
							query.append(" filter:verified");
						} else if (strConVerified.equals("2")) {
							query.append(" -filter:verified");
						}
					}
					// The typed arrays are released once every spinner value has been read.
					includeAry.recycle();
					onlyAry.recycle();
					verifiedAry.recycle();

					// The trimmed query is encoded as UTF-8 for the q parameter, so spaces,
					// quotes, # and @ survive in the URL.
					String intentUrl = "https://twitter.com/search?q=" + URLEncoder.encode(query.toString().trim(), "utf-8");

					Intent viewMessage = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(intentUrl));
					// With the box unchecked, the intent is pinned to this package's
					// ActivityWebView; when checked, the system picks any handler for the https
					// URL.
					if (chkApp.isChecked() == false) {
						viewMessage.setClassName("in.solrato.Search4Twitter", "in.solrato.Search4Twitter.ActivityWebView");
					}

					final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					final SharedPreferences.Editor e = config.edit();
					// PC defaults to "1". Cookies are removed only when switching to PC from a
					// stored "0", so staying in PC mode keeps the session.
					if (chkPc.isChecked()) {
						// 過去の設定がPCの場合はクッキーをクリアしない
				        final String pc = config.getString(PC, "1");
				        if (!pc.equals("1")) {
				            // クッキーをクリア
							final CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
				        }
				        // PCに設定を更新
						e.putString(PC, "1");
					} else {
						e.putString(PC, "0");
					}
			        // The preference is committed before the results activity starts, so onResume
			        // sees the new value on return.
			        e.commit();
					startActivity(viewMessage);
				}catch(Exception e) {
					// NOP
				}
			}
		});

		// 内容クリアボタンの処理
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				try
				{
					// Resets every field, chkApp and the emoji boxes; chkPc is left unchanged
					// because it mirrors the stored PC preference.
					txtAnd.setText("");
					txtPhrase.setText("");
					txtOr.setText("");
					txtMinus.setText("");
					txtHashtag.setText("");
					txtFrom.setText("");
					txtTo.setText("");
					txtAt.setText("");
					txtSince.setText("");
					txtUntil.setText("");
					txtMinRetweets.setText("");
					txtMinFaves.setText("");
					txtMinReplies.setText("");

					chkApp.setChecked(false);
					chkPositive.setChecked(false);
					chkNegative.setChecked(false);
					chkQuestion.setChecked(false);

					// Position 0 is the first entry of each spinner's array.
					spnRetweets.setSelection(0);
					spnConLinks.setSelection(0);
					spnConImages.setSelection(0);
					spnConVideos.setSelection(0);
					spnConVines.setSelection(0);
					spnConVerified.setSelection(0);
				}catch(Exception e) {
					// NOP
				}
			}
		});

		// Sinceクリアボタンの処理
		btnSinceClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				try
				{
					// Clears only the since date, leaving the rest of the form as it is.
					txtSince.setText("");
				}catch(Exception e) {
					// NOP
				}
			}
		});

		// Untilクリアボタンの処理
		btnUntilClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view)
			{
				try
				{
					// Clears only the until date.
					txtUntil.setText("");
				}catch(Exception e) {
					// NOP
				}
			}
		});


		// Any views already in the ad container are removed before the new banner is added, so the
		// layout holds only this one.
		final LinearLayout lay = (LinearLayout) findViewById(R.id.main_admob);
		lay.removeAllViewsInLayout();

		// Kept in myAdView so onDestroy can release it.
		myAdView = new AdView(this);
		myAdView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID));		// AD UNIT ID をセット
		myAdView.setAdSize(AdSize.BANNER);
		lay.addView(myAdView);


		/*
		 *  広告リクエスト作成
		 */
        final AdRequest adRequest = (new AdRequest.Builder())
     	  .build();

		/*
		 * 広告を読み込む
		 */
		myAdView.loadAd(adRequest);
    }

	/**
	 * The banner created in onCreate; onDestroy checks it for null before calling destroy.
	 */
	AdView myAdView;	/* admob modification */

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

        final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to "1", so on first run the PC box starts checked, matching the search
        // handler's default.
        final String pc = config.getString(PC, "1");
        if (pc.equals("1")) {
        	chkPc.setChecked(true);
        } else {
        	chkPc.setChecked(false);
        }

        // The same color is reapplied to the screen name and every text field on each resume.
        txtScreenName.setTextColor(Color.parseColor("#55acee"));
		txtAnd.setTextColor(Color.parseColor("#55acee"));
		txtPhrase.setTextColor(Color.parseColor("#55acee"));
		txtOr.setTextColor(Color.parseColor("#55acee"));
		txtMinus.setTextColor(Color.parseColor("#55acee"));
		txtHashtag.setTextColor(Color.parseColor("#55acee"));
		txtFrom.setTextColor(Color.parseColor("#55acee"));
		txtTo.setTextColor(Color.parseColor("#55acee"));
		txtAt.setTextColor(Color.parseColor("#55acee"));
		txtSince.setTextColor(Color.parseColor("#55acee"));
		txtUntil.setTextColor(Color.parseColor("#55acee"));
		txtMinRetweets.setTextColor(Color.parseColor("#55acee"));
		txtMinFaves.setTextColor(Color.parseColor("#55acee"));
		txtMinReplies.setTextColor(Color.parseColor("#55acee"));

	}

    /*
     * Spinnerの文字色変更
     * (非 Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);

        // The spinners get the same color; this runs on every focus change rather than once.
        setSpinnerColor(spnRetweets);
        setSpinnerColor(spnConLinks);
        setSpinnerColor(spnConImages);
        setSpinnerColor(spnConVideos);
        setSpinnerColor(spnConVines);
        setSpinnerColor(spnConVerified);
    }


    /*
     * Spinnerの文字色変更
     */
    private void setSpinnerColor(final Spinner spinner) {
    	// Only views currently attached as children are recolored, so a spinner with no child
    	// views is left unchanged.
    	int count = spinner.getChildCount();
        for (int i = 0 ; i < count; i++) {
        	View v = spinner.getChildAt(i);
            if (v instanceof TextView) {
            	((TextView)v).setTextColor(Color.parseColor("#55acee"));
            }
          }
    }

    /*
     * OAuth認証処理
     */
    private void oAuth() {
        try {
            // A new Twitter instance is created on each tap, replacing any earlier one that
            // onNewIntent would otherwise use.
            twitter = new TwitterFactory().getInstance();

            // Twitterオブジェクトにアプリの情報をセット
            twitter.setOAuthConsumer(C.API_KEY, C.API_SECRET);

            // スレッドポリシーを設定してOAuth通信を許可する
            final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // permitAll lets the blocking token request below run on the main thread without a
            // StrictMode network violation.
            StrictMode.setThreadPolicy(policy);

            // OAuthのリクエストトークンを取得
            oAuthRequestToken = twitter.getOAuthRequestToken(C.CALLBACK_URL);

            // 認証Url:Twitter の API 認証画面を表示する
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(oAuthRequestToken.getAuthorizationURL()));
            startActivity(intent);
        } catch (TwitterException e) {
            // A TwitterException is only logged, so no browser opens and onNewIntent has no token
            // to exchange.
            e.printStackTrace();
        }
    }

    /*
     * コールバックを受ける（OAuth認証）
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Any new intent with a data URI that arrives after oAuth() has run is treated as the OAuth
        // callback. That URI must carry oauth_verifier as a query parameter.
        if (twitter != null && intent.getData() != null){
            try {
                // OAuth認証からコールバックされてきた場合の処理
                final AccessToken at =
                        twitter.getOAuthAccessToken(oAuthRequestToken, intent.getData().getQueryParameter
                                ("oauth_verifier"));
                // スクリーンネームを取得し表示
                txtScreenName.setText(twitter.getScreenName());

                // アクセストークンを保持
                MyMessage.getInstance().setAccessKey(at.getToken());
                MyMessage.getInstance().setAccessSecret(at.getTokenSecret());

                final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final SharedPreferences.Editor e = config.edit();
                e.putString(C.SCREEN_NAME, twitter.getScreenName());
                e.putString(C.ACCESS_KEY, at.getToken());
                e.putString(C.ACCESS_SECRET, at.getTokenSecret());
		        e.commit();
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * (非 Javadoc)
     * アプリ終了
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The ad teardown is wrapped so a failure there does not stop the listener cleanup that
        // follows.
        try {
		    if (myAdView != null) {
				/* admob modification */
		    	myAdView.destroy();
		    }

		    final LinearLayout lay = (LinearLayout) findViewById(R.id.grid_admob);
		    lay.removeAllViewsInLayout();

        } catch(Exception e) {
            // 処理なし
        }

        // Listeners are detached and fields cleared so the anonymous listeners, which hold this
        // activity, are not kept reachable through the views.
        if (btnAuth != null) {
        	btnAuth.setOnClickListener(null);
        	btnAuth = null;
        }

        if (btnSearch != null) {
        	btnSearch.setOnClickListener(null);
        	btnSearch = null;
        }

        if (btnClear != null) {
        	btnClear.setOnClickListener(null);
        	btnClear = null;
        }

       if (btnSinceClear != null) {
    	   btnSinceClear.setOnClickListener(null);
       	btnSinceClear = null;
       }

       if (btnUntilClear != null) {
    	   btnUntilClear.setOnClickListener(null);
       	btnUntilClear = null;
       }



       chkApp = null;
       chkPc = null;

       txtAnd = null;
       progressDialog = null;


	}

    /*
     * ツイートを呼び出す
     */
    public void showTwitterClient() {
    	try {
			/* ==== Intentを用いてTwitterクライアント起動 ==== */

			// ツイート文設定
			final String TweetMsg = " " + getString(R.string.tweet_msg) + " ";

			// インテント作成
			final Intent intent = new Intent(Intent.ACTION_SEND);

			// 型設定(プレーンテキスト)
			intent.setType("text/plain");
			// ツイート文セット
			intent.putExtra(Intent.EXTRA_TEXT, TweetMsg);

			// ツイート起動
			try {
				// アクティビティの起動を試みる
				startActivityForResult(intent, 0);
			} catch (final ActivityNotFoundException e) {
				try {
					// Shown when no installed app accepts the share intent.
					Toast.makeText(mContext, R.string.tweet_error, Toast.LENGTH_LONG).show();
				} catch (Exception ex) {

				}
			}

    		} catch (Exception e) {
    			return;
    		}
    	}


    /**
     * Request code that tells the terms screen's result apart from others in onActivityResult.
     */
    private static final int TERMS_ACTIVITY = 999;

    /*
     * 利用条件の同意画面表示
     */
    public void showTermsActivity() {
		// Intent作成
		final Intent intent = new Intent(this, ActivityTerms.class);
		// The result is handled in onActivityResult, which either records acceptance or closes
		// this activity.
		startActivityForResult(intent, TERMS_ACTIVITY);
    }


    static String encoding = "UTF-8";
    static String userAgent = "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1";

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent)
     */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        try {

        	if (requestCode == TERMS_ACTIVITY) {
        		// Acceptance stores the current versionCode, so the next onCreate skips the terms
        		// screen until the version changes.
        		if (resultCode == RESULT_OK) {
		        final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        final SharedPreferences.Editor e = config.edit();
		        // Get versionCode
		        PackageInfo packageInfo = null;
	        	try {
					 packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException nnfe) {
					nnfe.printStackTrace();
				}
		        e.putString(TERMS, String.valueOf(packageInfo.versionCode));
		        e.commit();
        		} else {
        			// Any other result, including a back press, closes the search screen without
        			// recording acceptance.
        			finish();
        		}
        	}
		    // Sits inside the try, so an exception thrown above skips it.
		    super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {}
    }


	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Each item uses its MenuType ordinal as both id and order, which onOptionsItemSelected
		// depends on.
		super.onCreateOptionsMenu(menu);

		// メニューを作る（ローカル画像参照）
		menu.add(Menu.NONE, MenuType.LOCAL_MODE.ordinal(), MenuType.LOCAL_MODE.ordinal(), R.string.local_mode)
				.setIcon(R.drawable.ic_menu_archive);

		// メニューを作る（ローカル動画参照）
		menu.add(Menu.NONE, MenuType.LOCAL_VIDEO_MODE.ordinal(), MenuType.LOCAL_VIDEO_MODE.ordinal(),
				R.string.local_video_mode).setIcon(R.drawable.ic_menu_archive);

		// メニューを作る（設定）
		menu.add(Menu.NONE, MenuType.SETTING.ordinal(), MenuType.SETTING.ordinal(), R.string.setting).setIcon(
				android.R.drawable.ic_menu_preferences);

		// メニューを作る（ツイート）
		menu.add(Menu.NONE, MenuType.TWEET.ordinal(), MenuType.TWEET.ordinal(), R.string.tweet)
				.setIcon(android.R.drawable.ic_menu_share);

		// メニューを作る（他アプリ）
		menu.add(Menu.NONE, MenuType.MORE_APP.ordinal(), MenuType.MORE_APP.ordinal(), R.string.more_app).setIcon(
				android.R.drawable.ic_menu_add);

		// Returning true makes the menu show.
		return true;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);

		// どのアイテムが選択されたかはgetItemId()で分かります。
		final MenuType type = MenuType.values()[item.getItemId()];
		// The id is turned back into a MenuType by indexing values() with it, which works because
		// ids were created from ordinals.
		switch (type) {
		case LOCAL_MODE:
			final Intent localIntent = new Intent(ActivitySearch4Twitter.this, ActivityImageDir.class);
			startActivity(localIntent);
			break;
		case LOCAL_VIDEO_MODE:
			final Intent localVideoIntent = new Intent(ActivitySearch4Twitter.this, ActivityVideoDir.class);
			startActivity(localVideoIntent);
			break;
		case SETTING:
			final Intent settingintent = new Intent(ActivitySearch4Twitter.this, Settings.class);
			startActivity(settingintent);
			break;
		case TWEET:
			// ツイートの起動
			ActivitySearch4Twitter.this.showTwitterClient();
			break;
		case MORE_APP:
			// 他アプリの起動
			String path = "market://search?q=pub%3Aexample-dev";
			// Opens a store search through the market scheme.
			final Intent moreIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(path));
			startActivity(moreIntent);
			break;
		default:
			break;
		}

		// Returns true for every item, marking the selection as handled here.
		return true;
	}


	/**
	 * ランダムを取得する
	 * @param max			最大
	 * @param min			最小
	 * @return ret			ランダム整数
	 */
    private int getRandom(final int max,final int min) {
        // Returns a uniformly chosen integer from min to max, both inclusive.
        // Both bounds are inclusive. For max 5 and min 1, Math.random() lies in [0, 1), so the
        // product lies in [0, 5), floor gives 0 to 4, and adding min gives 1 to 5. When max equals
        // min, min is always returned.
        return (int)Math.floor(Math.random() * (max - min + 1)) + min;
    }

}
