package in.solrato.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

/**
 * サムネイルをthumbnail_cacheに保存する. The thumbnail is stored as a PNG blob under its URL
 * through the write handle given; a row already there for the URL is replaced.
 */
public class CommonInsertBlobThumb {

	/**
	 * @param x_context	呼び出し元
	 * @param x_url		サムネイルのURL（キー）
	 * @param x_bit		サムネイル
	 * @param x_db		書込み用データベースハンドル
	 * @param x_view	サムネイルを表示するビュー（ここでは触らない）
	 * @param x_close	true: 保存後にハンドルを閉じる
	 */
	public CommonInsertBlobThumb(Context x_context, String x_url, Bitmap x_bit,
			SQLiteDatabase x_db, ImageView x_view, boolean x_close) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		x_bit.compress(Bitmap.CompressFormat.PNG, 100, os);
		try {
			x_db.beginTransaction();
			x_db.delete("thumbnail_cache", "image_url = ?", new String[]{x_url});
			ContentValues values = new ContentValues();
			values.put("image_url", x_url);
			values.put("bitmap", os.toByteArray());
			x_db.insert("thumbnail_cache", null, values);
			x_db.setTransactionSuccessful();
		} finally {
			x_db.endTransaction();
			if (x_close) {
				x_db.close();
			}
		}
	}
}
