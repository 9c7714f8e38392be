/*
 * Robolectric tests for local browsing. Each test starts from emptied save folders. The image and
 * video folder screens are opened first with no files and then with saved files, and the grid they
 * start is checked in local mode. UriForKitkat is checked against a fake provider registered under
 * both the media and downloads authorities. Helpers cellsLoaded and shown are reused from
 * GridTest.
 */
package in.solrato.Search4Twitter;

import static in.solrato.Search4Twitter.GridTest.cellsLoaded;
import static in.solrato.Search4Twitter.GridTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Saved images and videos open their grid in local mode; UriForKitkat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalTest {

	@Before
	public void setUp() {
		TestSupport.emptySaveFolders();
	}

	/**
	 * Both outcomes finish the folder screen at once, so the assertion holds whether a grid was
	 * started or only a toast shown; the result is null when nothing was started.
	 */
	private static Intent openDir(Class<? extends Activity> dir) {
		Activity activity = Robolectric.buildActivity(dir).setup().get();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void savedImagesOpenTheGridInLocalMode() throws Exception {
		// With an empty folder no intent is started, and the latest toast is the no_local_file
		// text.
		assertNull(openDir(ActivityImageDir.class));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_local_file), ShadowToast.getTextOfLatestToast());

		// Emptying may leave no folder, so it is created before the files are written.
		new File(ActivityWebView.SD_FILEPATH).mkdirs();
		Files.write(new File(ActivityWebView.SD_FILEPATH, "a.png").toPath(), TestSupport.png(300, 300, Color.GREEN));
		Files.write(new File(ActivityWebView.SD_FILEPATH, "b.png").toPath(), TestSupport.png(60, 60, Color.BLUE));
		Intent intent = openDir(ActivityImageDir.class);
		assertEquals(ActivityGridView.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("LOCAL_MODE", false));
		// Files are sorted by name, so a.png comes first; the expected path joins SD_FILEPATH and
		// the name directly, so it relies on the constant ending in a separator.
		assertEquals(ActivityWebView.SD_FILEPATH + "a.png", MyMessage.getInstance().getLocalMessages().get(0).getImage());

		ActivityGridView grid = Robolectric.buildActivity(ActivityGridView.class, intent).setup().get();
		GridView cells = grid.findViewById(R.id.ImageGrid);
		// Two files give two cells, read from the files in local mode rather than downloaded.
		cellsLoaded(cells, 2);
		// The green pixel shows the 300-pixel image was decoded; the 60-pixel image keeps its
		// width of 60, so an image smaller than a thumbnail is not shrunk.
		assertEquals(Color.GREEN, shown((ImageView) cells.getChildAt(0).findViewById(R.id.GridImageThumb)).getPixel(50, 50));
		assertEquals(60, shown((ImageView) cells.getChildAt(1).findViewById(R.id.GridImageThumb)).getWidth());
	}

	@Test
	public void savedVideosOpenTheVideoGridWithoutDownload() throws Exception {
		// One-byte files are enough here, because only the count and paths of the videos are
		// checked.
		assertNull(openDir(ActivityVideoDir.class));
		new File(ActivityVideoGridView.SD_FILEPATH).mkdirs();
		Files.write(new File(ActivityVideoGridView.SD_FILEPATH, "a.mp4").toPath(), new byte[]{1});
		Files.write(new File(ActivityVideoGridView.SD_FILEPATH, "b.mp4").toPath(), new byte[]{2});
		Intent intent = openDir(ActivityVideoDir.class);
		assertEquals(ActivityVideoGridView.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("LOCAL_MODE", false));
		assertEquals(2, MyMessage.getInstance().getLocalMessages().size());

		ActivityVideoGridView grid = Robolectric.buildActivity(ActivityVideoGridView.class, intent).setup().get();
		cellsLoaded((GridView) grid.findViewById(R.id.ImageGrid), 2);
		// The menu is prepared by hand to read item visibility: in local mode download is hidden
		// and the slideshow stays visible.
		RoboMenu menu = new RoboMenu(grid);
		grid.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(MenuGridView.DOWNLOAD.ordinal()).isVisible());
		assertTrue(menu.findItem(MenuGridView.SLIDESHOW.ordinal()).isVisible());
	}

	/** The media and downloads providers' rows, as Android's providers hold them. */
	public static class Provider extends ContentProvider {
		/**
		 * One in-memory database serves both authorities. A downloads query looks up the id from
		 * the URI's last segment; any other query goes to media with the caller's selection.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table media (_id integer primary key, _data text)");
			db.execSQL("create table downloads (_id integer primary key, _data text)");
			// b.jpg is in both tables, row 43 in media and row 7 in downloads, so a download
			// document can be matched to its media row by path.
			db.execSQL("insert into media values (42, '/sdcard/DCIM/a.jpg'), (43, '/sdcard/Download/b.jpg')");
			db.execSQL("insert into downloads values (7, '/sdcard/Download/b.jpg')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getAuthority().equals("downloads")) {
				return db.query("downloads", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
			}
			return db.query("media", projection, selection, args, null, null, order);
		}

		/**
		 * Operations the resolver does not use return null or zero.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void documentUrisBecomeMediaStoreImageUris() {
		// The same class is registered under both authorities, and each registration gets its own
		// instance and database.
		Robolectric.setupContentProvider(Provider.class, "media");
		Robolectric.setupContentProvider(Provider.class, "downloads");
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Document id image:42 carries a type and an id; the expected result is the images media
		// URI ending in 42.
		Uri media = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
		assertEquals("content://media/external/images/media/42",
				UriForKitkat.getUri(context, null, context.getContentResolver(), media).toString());
		// Download 7 gives the path /sdcard/Download/b.jpg, which is media row 43, so the result
		// is the media URI ending in 43.
		Uri download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "7");
		assertEquals("content://media/external/images/media/43",
				UriForKitkat.getUri(context, null, context.getContentResolver(), download).toString());
		// A URI from any other authority is expected back unchanged.
		Uri other = Uri.parse("content://other/doc/1");
		assertEquals(other, UriForKitkat.getUri(context, null, context.getContentResolver(), other));
	}
}
