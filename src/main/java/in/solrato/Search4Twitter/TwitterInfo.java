/*
 * Builds a twitter4j client from the app consumer key and secret plus the user's access token and
 * secret read through MyMessage. The client is then used to find the MP4 address of a tweet's
 * video. Without a saved access key the client stays null and every lookup returns null.
 */
package in.solrato.Search4Twitter;

import android.content.Context;

import twitter4j.ExtendedMediaEntity;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.json.DataObjectFactory;

/**
 * ツイッター情報用
 */
public class TwitterInfo {

	// ツイッター接続
	private Twitter twitter = null;

	public TwitterInfo (Context x_ctx) {
		oAuth(x_ctx);
	}

	/**
	 * 認証
	 */
	private void oAuth(Context x_ctx) {
		// Any failure while building leaves twitter null; the error is only printed.
		try {
			if ((MyMessage.getInstance().getAccessKey(x_ctx) != null)
					&& (!MyMessage.getInstance().getAccessKey(x_ctx).equals(""))) {
				ConfigurationBuilder confbuilder = new ConfigurationBuilder();
				confbuilder.setOAuthConsumerKey(C.CONSUMER_KEY);
				confbuilder.setOAuthConsumerSecret(C.CONSUMER_SECRET);
				confbuilder.setOAuthAccessToken(MyMessage.getInstance().getAccessKey(x_ctx));
				confbuilder.setOAuthAccessTokenSecret(MyMessage.getInstance().getAccessSecret(x_ctx));
				this.twitter = new TwitterFactory(confbuilder.build()).getInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Videoのurlを取得
	 */
	public String getVideoUrl(String x_id){
		// Returns null for a null or non-numeric id, a missing client, no video entity, no MP4
		// variant, or any exception.
		String s = null;
		if (x_id == null || !this.isNumber(x_id)) return s;

		long id = Long.parseLong(x_id);
		try {
			if (twitter != null) {
				Status sts = twitter.showStatus(id);

				ExtendedMediaEntity[] mentitys = sts.getExtendedMediaEntities();
				if (mentitys != null && mentitys.length > 0) {
					for (int i=0; i<mentitys.length; i++) {
						ExtendedMediaEntity mentity = mentitys[i];
						if (mentity.getType().equalsIgnoreCase("video")) {
							ExtendedMediaEntity.Variant[] variants = mentity.getVideoVariants();
							if (variants != null && variants.length > 0) {
								for (int j=0; j<variants.length; j++) {
									// The first variant whose URL contains ".mp4" wins; other
									// formats are skipped.
									if (variants[j].getUrl().indexOf(".mp4") >= 0)
										return variants[j].getUrl();
								}
							}
						}
					}
				}

				String json = DataObjectFactory.getRawJSON(sts);
			}
		}catch (Exception ignored){}

		return s;
	}

	/**
	 * True only when the string parses as a long, so "", "12a" and values beyond the long range
	 * give false.
	 */
	public boolean isNumber(String val) {
		boolean blnRet = false;
		try {
			Long.parseLong(val);
			blnRet = true;
		} catch(NumberFormatException ignored) {
		}
		return blnRet;
	}
}
