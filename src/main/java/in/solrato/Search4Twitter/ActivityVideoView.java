package in.solrato.Search4Twitter;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import in.solrato.common.CommonMessage;
import in.solrato.common.CommonMessages;

import java.util.List;

/**
 * 動画再生. Plays the list handed in "messages" from "POS", and the next video when one completes.
 */
public class ActivityVideoView extends Activity {

	private VideoView mVideoView;
	private List<CommonMessage> messages;
	private int pos;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mVideoView = new VideoView(this);
		setContentView(mVideoView);
		messages = ((CommonMessages) getIntent().getSerializableExtra("messages")).getMessages();
		pos = getIntent().getIntExtra("POS", 0);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// 最後の動画の後は止まったまま
				if (pos + 1 < messages.size()) {
					pos++;
					play();
				}
			}
		});
		play();
	}

	private void play() {
		// A URL or a local file path
		mVideoView.setVideoPath(messages.get(pos).getImage());
		mVideoView.start();
	}
}
