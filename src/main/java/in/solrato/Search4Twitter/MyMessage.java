/*
 * Keeps app-wide state in one eagerly created singleton that the activities share through
 * getInstance. It caches the Twitter access key, secret and screen name, filling each lazily from
 * the default SharedPreferences. It also holds references to the current activities, message
 * lists, per-source include flags and image lists, and search settings such as keyword, page and
 * image filters. Setters store the given object as is, so lists passed in are shared with the
 * caller, not copied. No method is synchronized.
 */
package in.solrato.Search4Twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import in.solrato.common.CommonActivitySlideShow;

import java.util.List;

public class MyMessage {

	/**
	 * Created at class load, so getInstance never returns null.
	 */
	private static MyMessage instance = new MyMessage();
	/**
	 * In-memory cache; null or "" means not loaded yet, and the matching getter then reads the
	 * stored preference.
	 */
	private String	ACCESS_KEY = null;
	private String	ACCESS_SECRET = null;
	private String	SCREEN_NAME = null;

	/**
	 * Set by the activities themselves and held until replaced, so a getter returns null before
	 * the matching setter runs.
	 */
	private ActivityGridView	_actGridView;
	private CommonActivitySlideShow	_actSlideShow;
	private ActivityVideoGridView _actVideoGridView;
	private ActivityWebView		_actWebView;

	/**
	 * Three separate lists: the one to display, those fetched from the web and those read locally;
	 * nothing here keeps them in step.
	 */
	private List<Message> 		_messages;		// 表示対象
	private List<Message> 		_webMessages;	// Web取得分
	private List<Message> 		_localMessages;	// ローカルからの取得

	/**
	 * Default false, so a source is excluded until its setter is called with true.
	 */
	private boolean	includeGOOGLE;		// 表示要否
	private boolean	includeFLICKR;		// 表示要否
	private boolean	includePICASA;		// 表示要否
	private boolean	includeIMGUR;		// 表示要否
	private boolean	includeTWITPIC;		// 表示要否
	private boolean	includePHOTOZOU;	// 表示要否
	private boolean	includeHATENA_KEYWORD;	// 表示要否
	private boolean	includeHATENA_TAG;		// 表示要否
	private boolean	includeINSTAGRAM;		// 表示要否

	// 画像保持
	private List<Message> 		msgGOOGLE;		// 画像群
	private List<Message> 		msgFLICKR;		// 画像群
	private List<Message> 		msgPICASA;		// 画像群
	private List<Message> 		msgIMGUR;		// 画像群
	private List<Message> 		msgTWITPIC;		// 画像群
	private List<Message> 		msgPHOTOZOU;	// 画像群
	private List<Message> 		msgHATENA_KEYWORD;		// 画像群
	private List<Message> 		msgHATENA_TAG;			// 画像群
	private List<Message> 		msgINSTAGRAM;			// 画像群

	/**
	 * Stored with full-width spaces already turned into ASCII spaces by setKeyword.
	 */
	private String  _keyword;
	/** google指定用 Size*/
	private String _imgsz;
	/** google指定用 Color*/
	private String _imgc;
	private String _imgtype;

	/** google指定用 セーフサーチ */
	private String _safesearch;

	/** 検索ページ  */
	private long	_page = 1;

	/**
	 * When the cache is null or empty it reads C.ACCESS_KEY from preferences with "" as default,
	 * so with nothing saved it returns "" and rereads the preferences on every call.
	 */
	public String getAccessKey(Context context) {
		if ((ACCESS_KEY == null) || (ACCESS_KEY.equals(""))) {
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
			ACCESS_KEY = config.getString(C.ACCESS_KEY, "");
		}
		return ACCESS_KEY;
	}
	/**
	 * Only the in-memory copy changes; the preference is not written, and passing "" makes the
	 * next getter reload the stored value.
	 */
	public void setAccessKey(String accessKey) {
		ACCESS_KEY = accessKey;
	}

	/**
	 * Same lazy load as getAccessKey, for the secret stored under C.ACCESS_SECRET.
	 */
	public String getAccessSecret(Context context) {
		if ((ACCESS_SECRET == null) || (ACCESS_SECRET.equals(""))) {
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
			ACCESS_SECRET = config.getString(C.ACCESS_SECRET, "");
		}
		return ACCESS_SECRET;
	}
	public void setAccessSecret(String accessSecret) {
		ACCESS_SECRET = accessSecret;
	}

	/**
	 * Same lazy load, for the screen name stored under C.SCREEN_NAME.
	 */
	public String getScreenName(Context context) {
		if ((SCREEN_NAME == null) || (SCREEN_NAME.equals(""))) {
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
			SCREEN_NAME = config.getString(C.SCREEN_NAME, "");
		}
		return SCREEN_NAME;
	}
	public void setScreenName(String screenName) {
		SCREEN_NAME = screenName;
	}

	/**
	 * Private so the static instance stays the only one.
	 */
	private MyMessage() {
		// 何もしない
	}

	public static MyMessage getInstance(){
		return instance;
	}
	public CommonActivitySlideShow getActSlideShow() { return _actSlideShow; }

	public void setActSlideshow(CommonActivitySlideShow actSlideShow) { this._actSlideShow = actSlideShow; }

	public ActivityVideoGridView getActVideoGridView() { return _actVideoGridView; }

	public void setActVideoGridView(ActivityVideoGridView actVideoGridView) { this._actVideoGridView = actVideoGridView; }

	public ActivityGridView getActGridView() { return _actGridView; }

	public void setActGridView(ActivityGridView actGridView) { this._actGridView = actGridView; }

	public ActivityWebView getActWebView() {return _actWebView;}

	public void setActWebView(ActivityWebView x_actWebView) {this._actWebView = x_actWebView;}

	public boolean isIncludeGOOGLE() {
		return includeGOOGLE;
	}

	public void setIncludeGOOGLE(boolean includeGOOGLE) {
		this.includeGOOGLE = includeGOOGLE;
	}

	public boolean isIncludeFLICKR() {
		return includeFLICKR;
	}

	public void setIncludeFLICKR(boolean includeFLICKR) {
		this.includeFLICKR = includeFLICKR;
	}

	public boolean isIncludePICASA() {
		return includePICASA;
	}

	public void setIncludePICASA(boolean includePICASA) {
		this.includePICASA = includePICASA;
	}

	public boolean isIncludeIMGUR() {
		return includeIMGUR;
	}

	public void setIncludeIMGUR(boolean includeIMGUR) {
		this.includeIMGUR = includeIMGUR;
	}

	public boolean isIncludeTWITPIC() {
		return includeTWITPIC;
	}

	public void setIncludeTWITPIC(boolean includeTWITPIC) {
		this.includeTWITPIC = includeTWITPIC;
	}

	public boolean isIncludePHOTOZOU() {
		return includePHOTOZOU;
	}

	public void setIncludePHOTOZOU(boolean includePHOTOZOU) {
		this.includePHOTOZOU = includePHOTOZOU;
	}

	public boolean isIncludeHATENA_KEYWORD() {
		return includeHATENA_KEYWORD;
	}

	public void setIncludeHATENA_KEYWORD(boolean includeHATENA_KEYWORD) {
		this.includeHATENA_KEYWORD = includeHATENA_KEYWORD;
	}

	public boolean isIncludeHATENA_TAG() {
		return includeHATENA_TAG;
	}

	public void setIncludeHATENA_TAG(boolean includeHATENA_TAG) {
		this.includeHATENA_TAG = includeHATENA_TAG;
	}

	public boolean isIncludeINSTAGRAM() {
		return includeINSTAGRAM;
	}

	public void setIncludeINSTAGRAM(boolean includeINSTAGRAM) {
		this.includeINSTAGRAM = includeINSTAGRAM;
	}

	/**
	 * Stored as given and only read back by getSafeSearch; no value is checked here.
	 */
	public void setSafeSearch(String x_safesearch) {
		this._safesearch = x_safesearch;
	}

	public String getSafeSearch() {
		return this._safesearch;
	}

	/**
	 * google指定用 Size
	 */
	public void setGoogleImgsz(String x_imgsz) {
		this._imgsz = x_imgsz;
	}
	public String getGoogleImgsz() {
		return this._imgsz;
	}

	public void setGoogleImgc(String x_imgc) {
		this._imgc = x_imgc;
	}
	public String getGoogleImgc() {
		return this._imgc;
	}

	public void setGoogleImgtype(String x_imgtype) {
		this._imgtype = x_imgtype;
	}
	public String getGoogleImgtype() {
		return this._imgtype;
	}

	public void setKeyword(String x_key) {
		this._keyword = x_key.replaceAll("　", " ");
	}
	public String getKeyword() {
		return this._keyword;
	}

	/** 検索ページ */
	public void setPage(long x_page) {
		this._page = x_page;
	}
	public long getPage() {
		return this._page;
	}

	/**
	 * Each list getter returns the list last set, or null if none was set.
	 */
	public List<Message> getMsgGOOGLE() {
		return msgGOOGLE;
	}

	public void setMsgGOOGLE(List<Message> msgGOOGLE) {
		this.msgGOOGLE = msgGOOGLE;
	}

	public List<Message> getMsgFLICKR() {
		return msgFLICKR;
	}

	public void setMsgFLICKR(List<Message> msgFLICKR) {
		this.msgFLICKR = msgFLICKR;
	}

	public List<Message> getMsgPICASA() {
		return msgPICASA;
	}

	public void setMsgPICASA(List<Message> msgPICASA) {
		this.msgPICASA = msgPICASA;
	}

	public List<Message> getMsgIMGUR() {
		return msgIMGUR;
	}

	public void setMsgIMGUR(List<Message> msgIMGUR) {
		this.msgIMGUR = msgIMGUR;
	}

	public List<Message> getMsgTWITPIC() {
		return msgTWITPIC;
	}

	public void setMsgTWITPIC(List<Message> msgTWITPIC) {
		this.msgTWITPIC = msgTWITPIC;
	}

	public List<Message> getMsgPHOTOZOU() {
		return msgPHOTOZOU;
	}

	public void setMsgPHOTOZOU(List<Message> msgPHOTOZOU) {
		this.msgPHOTOZOU = msgPHOTOZOU;
	}

	public List<Message> getMsgHATENA_KEYWORD() {
		return msgHATENA_KEYWORD;
	}

	public void setMsgHATENA_KEYWORD(List<Message> msgHATENA_KEYWORD) {
		this.msgHATENA_KEYWORD = msgHATENA_KEYWORD;
	}

	public List<Message> getMsgHATENA_TAG() {
		return msgHATENA_TAG;
	}

	public void setMsgHATENA_TAG(List<Message> msgHATENA_TAG) {
		this.msgHATENA_TAG = msgHATENA_TAG;
	}

	public List<Message> getMsgINSTAGRAM() {
		return msgINSTAGRAM;
	}

	public void setMsgINSTAGRAM(List<Message> msgINSTAGRAM) {
		this.msgINSTAGRAM = msgINSTAGRAM;
	}

	/**
	 * Stores the display list by reference; getMessages returns the same object.
	 */
	public void setMessages(List<Message> x_messages){this._messages = x_messages;}
	public List<Message> getWebMessages(){return _webMessages;}
	public void setWebMessages(List<Message> x_messages){this._webMessages = x_messages;}
	public List<Message> getLocalMessages(){return _localMessages;}
	public void setLocalMessages(List<Message> x_messages){this._localMessages = x_messages;}

	/**
	 * 表示対象
	 */
	public List<Message> getMessages(){
		return _messages;
	}
}
