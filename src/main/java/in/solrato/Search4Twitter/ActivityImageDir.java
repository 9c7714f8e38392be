package in.solrato.Search4Twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ローカル画像参照. The images saved by the image grid's download become MyMessage's local messages
 * and the grid opens in local mode; with none saved, a message says so.
 */
public class ActivityImageDir extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		List<Message> messages = new ArrayList<Message>();
		File[] files = new File(getSavePath()).listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) {
					Message msg = new Message();
					msg.setImage(file.getPath());
					msg.setThumbnail(file.getPath());
					messages.add(msg);
				}
			}
		}
		if (messages.size() == 0) {
			Toast.makeText(this, R.string.no_local_file, Toast.LENGTH_LONG).show();
		} else {
			MyMessage.getInstance().setLocalMessages(messages);
			Intent intent = new Intent(this, getGridClass());
			intent.putExtra("LOCAL_MODE", true);
			startActivity(intent);
		}
		finish();
	}

	/** 保存先フォルダ */
	protected String getSavePath() {
		return ActivityWebView.SD_FILEPATH;
	}

	/** 表示するグリッド */
	protected Class<?> getGridClass() {
		return ActivityGridView.class;
	}
}
