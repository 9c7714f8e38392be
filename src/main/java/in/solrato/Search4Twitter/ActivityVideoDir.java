package in.solrato.Search4Twitter;

/**
 * ローカル動画参照: the videos saved by the video grid's download, shown in the video grid.
 */
public class ActivityVideoDir extends ActivityImageDir {

	@Override
	protected String getSavePath() {
		return ActivityVideoGridView.SD_FILEPATH;
	}

	@Override
	protected Class<?> getGridClass() {
		return ActivityVideoGridView.class;
	}
}
