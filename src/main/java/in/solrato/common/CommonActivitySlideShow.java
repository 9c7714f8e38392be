package in.solrato.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * スライドショー. Shows the list handed in "messages" from "POS", one image at a time, and moves
 * on every CHANGE_SEC seconds (default 3), going round to the first after the last.
 */
public class CommonActivitySlideShow extends Activity {

	private List<CommonMessage> messages;
	private int pos;
	private long changeMsec;
	private ImageView imageView;
	private Handler handler = new Handler();

	private Runnable runNext = new Runnable() {
		public void run() {
			pos = (pos + 1) % messages.size();
			showImage();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		setContentView(imageView);
		messages = ((CommonMessages) getIntent().getSerializableExtra("messages")).getMessages();
		pos = getIntent().getIntExtra("POS", 0);
		changeMsec = PreferenceManager.getDefaultSharedPreferences(this).getInt("CHANGE_SEC", 3) * 1000L;
	}

	@Override
	protected void onResume() {
		super.onResume();
		showImage();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(runNext);
		super.onPause();
	}

	/**
	 * 画像を読み込んで表示し、次の切替えを予約する. A URL is fetched on a worker thread, a local
	 * path read from the file.
	 */
	private void showImage() {
		final String path = messages.get(pos).getImage();
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bit = loadBitmap(path);
				handler.post(new Runnable() {
					public void run() {
						imageView.setImageBitmap(bit);
						handler.removeCallbacks(runNext);
						handler.postDelayed(runNext, changeMsec);
					}
				});
			}
		}).start();
	}

	private Bitmap loadBitmap(String path) {
		try {
			if (!path.startsWith("http")) {
				return BitmapFactory.decodeFile(path);
			}
			InputStream is = new CommonPatchInputStream(new URL(path).openStream());
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
