/*
 * Opens the cache database and creates its two tables on first open. On a version change it drops
 * and recreates both tables, so cached blobs are thrown away rather than migrated.
 */
package in.solrato.Search4Twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 画像とサムネイルのキャッシュ. Both tables hold a blob under its URL.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/** The grids pass this name on as db_name. */
	static final String DB_NAME = "in.solrato.Search4Twitter";
	/**
	 * Raising this makes onUpgrade run on the next open, which empties both caches.
	 */
	static final int DB_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The image_url primary key allows one row per URL, which is why CommonInsertBlobThumb
		// deletes before it inserts.
		db.execSQL("create table image_cache (image_url text primary key, bitmap blob)");
		db.execSQL("create table thumbnail_cache (image_url text primary key, bitmap blob)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists image_cache");
		db.execSQL("drop table if exists thumbnail_cache");
		onCreate(db);
	}
}
