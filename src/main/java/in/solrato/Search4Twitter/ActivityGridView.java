package in.solrato.Search4Twitter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import in.solrato.common.CommonActivitySlideShow;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Grid of image thumbnails for the current web or local result list. It is the video grid with
 * images: the thumbnail is the image itself, downscaled, a tap opens the slideshow at that image,
 * and downloads go to ActivityWebView.SD_FILEPATH.
 */
public class ActivityGridView extends ActivityVideoGridView {

	@Override
	public void onCreate(Bundle icicle) {
		// 古いグリッドは閉じて、このグリッドを登録する
		if (MyMessage.getInstance().getActGridView() != null &&
				MyMessage.getInstance().getActGridView() != this) {
			MyMessage.getInstance().getActGridView().finish();
		}
		MyMessage.getInstance().setActGridView(this);
		super.onCreate(icicle);
	}

	@Override
	protected void onDestroy() {
		if (MyMessage.getInstance().getActGridView() == this) {
			MyMessage.getInstance().setActGridView(null);
		}
		super.onDestroy();
	}

	@Override
	protected String getSavePath() {
		return ActivityWebView.SD_FILEPATH;
	}

	@Override
	protected Intent getViewerIntent() {
		return new Intent(this, CommonActivitySlideShow.class);
	}

	/** タップした画像から全件のスライドショー */
	@Override
	protected List<Message> getTapMessages(int position) {
		return messages;
	}

	@Override
	protected int getTapPos(int position) {
		return position;
	}

	/**
	 * サムネイル作成: the image is read once for its size and once more to decode it downscaled,
	 * then stored in thumbnail_cache.
	 */
	@Override
	public Bitmap getBitmap(String uri, boolean resize, ImageView imgView) {
		try {
			InputStream is = openImage(uri);
			BitmapFactory.Options opt = getBitmapOption(is);
			is.close();
			is = openImage(uri);
			Bitmap bit = createBitmap(is, opt);
			is.close();
			if (bit != null) {
				setBlob(uri, bit, imgView);
			}
			return bit;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** ローカルはファイル、Webはダウンロード */
	private InputStream openImage(String uri) throws IOException {
		if (getIntent().getBooleanExtra("LOCAL_MODE", false)) {
			return new FileInputStream(uri);
		}
		return getInputStream(uri);
	}
}
