package in.solrato.Search4Twitter;

/**
 * 定数.
 */
public class C {

	/**
	 * The app's own registration with Twitter (consumer key and secret, which Twitter now calls
	 * API key and secret). The repository does not hold it: fill both in for a release build.
	 */
	static final String CONSUMER_KEY = "";
	static final String CONSUMER_SECRET = "";
	static final String API_KEY = CONSUMER_KEY;
	static final String API_SECRET = CONSUMER_SECRET;

	/** OAuth認証後のコールバック先（ActivitySearch4Twitterのintent-filterと一致させる） */
	static final String CALLBACK_URL = "search4twitter://callback";

	/** 設定のキー */
	static final String ACCESS_KEY = "ACCESS_KEY";
	static final String ACCESS_SECRET = "ACCESS_SECRET";
	static final String SCREEN_NAME = "SCREEN_NAME";
}
