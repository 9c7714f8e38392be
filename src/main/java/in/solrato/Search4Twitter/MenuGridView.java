package in.solrato.Search4Twitter;

/**
 * Actions offered by the grid view menu, one constant per entry.
 */
public enum MenuGridView {
	/** 選択分のスライドショー */
	SELSLIDESHOW,
	/** スライドショー */
	SLIDESHOW,
	/** ダウンロード */
	DOWNLOAD,
	/** 設定 */
	SETTING
}
