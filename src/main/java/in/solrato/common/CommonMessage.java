/*
 * Data holder for one image or video entry: two strings, each a URL or a file path, plus two
 * display flags. It is serialized whole when a list of entries is put into an intent extra.
 */
package in.solrato.common;

import java.io.Serializable;

/**
 * 画像・動画1件分の情報. Serializable, so lists of it travel in an intent's "messages" extra.
 */
public class CommonMessage implements Serializable {

	/**
	 * An explicit id keeps the serialized form's version fixed, so adding methods does not stop
	 * intent extras from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/** 画像（動画）のURLまたはファイルパス */
	private String image;
	/** サムネイルのURLまたはファイルパス */
	private String thumbnail;
	/** 選択状態 */
	private boolean select;
	/** サムネイル表示済み */
	private boolean showedThumbnail;

	public String getImage() {return image;}
	public void setImage(String image) {this.image = image;}
	public String getThumbnail() {return thumbnail;}
	public void setThumbnail(String thumbnail) {this.thumbnail = thumbnail;}
	public boolean isSelect() {return select;}
	public void setSelect(boolean select) {this.select = select;}
	public boolean isShowedThumbnail() {return showedThumbnail;}
	public void setShowedThumbnail(boolean showedThumbnail) {this.showedThumbnail = showedThumbnail;}
}
