package in.solrato.Search4Twitter;

import static in.solrato.Search4Twitter.TestSupport.png;
import static in.solrato.Search4Twitter.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import in.solrato.common.CommonActivitySlideShow;
import in.solrato.common.CommonMessages;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The image grid, its modes and downloads, and the slideshow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridTest {

	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	@Before
	public void setUp() throws Exception {
		TestSupport.emptySaveFolders();
	}

	static Bitmap shown(ImageView view) {
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static void cellsLoaded(GridView cells, int count) {
		until(() -> {
			if (cells.getChildCount() != count) return false;
			for (int i = 0; i < count; i++) {
				if (cells.getChildAt(i).findViewById(R.id.GridWaitBar).getVisibility() != View.GONE) return false;
			}
			return true;
		});
	}

	static long thumbnails(android.content.Context context) {
		return DatabaseUtils.queryNumEntries(new DatabaseHelper(context).getReadableDatabase(), "thumbnail_cache");
	}

	/** The back key, down and up, as the system sends it. */
	static void back(android.app.Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for the download's summary dialog and gives its text. */
	static String summary() {
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void gridShowsThumbnailsSlideshowAndDownloads() throws Exception {
		String big = server.put("/a.png", png(400, 300, Color.RED));
		// a Twitter-style ":orig" name: the saved file's extension comes from the image itself
		String small = server.put("/b.png:orig", png(200, 100, Color.BLUE));
		String page = server.put("/page", "<html></html>".getBytes());
		Intent intent = TestSupport.gridFromPage(page, R.id.btnShowGrid, big + "\t" + small + "\t" + server.url("/gone.png"));
		ActivityGridView grid = Robolectric.buildActivity(ActivityGridView.class, intent).setup().get();
		assertEquals(grid, MyMessage.getInstance().getActGridView());
		assertTrue(((ViewGroup) grid.findViewById(R.id.grid_admob)).getChildAt(0) instanceof AdView);
		GridView cells = grid.findViewById(R.id.ImageGrid);
		cellsLoaded(cells, 3);
		// thumbnails of other shapes and the missing image's placeholder: cells stay the same height
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 1; i < 3; i++) assertEquals(cells.getChildAt(0).getHeight(), cells.getChildAt(i).getHeight());
		// the thumbnail is the image decoded at a third of its size (sample size 400 / 120, floored)
		Bitmap thumb = shown((ImageView) cells.getChildAt(0).findViewById(R.id.GridImageThumb));
		assertEquals(133, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
		assertEquals(Color.RED, thumb.getPixel(66, 50));

		// a tap opens the slideshow at that image; it moves on after CHANGE_SEC (3 s)
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		Intent show = shadowOf(grid).getNextStartedActivity();
		assertEquals(CommonActivitySlideShow.class.getName(), show.getComponent().getClassName());
		assertEquals(0, show.getIntExtra("POS", -1));
		CommonActivitySlideShow slides = Robolectric.buildActivity(CommonActivitySlideShow.class, show).setup().get();
		ImageView image = (ImageView) ((ViewGroup) slides.findViewById(android.R.id.content)).getChildAt(0);
		until(() -> shown(image) != null);
		assertEquals(400, shown(image).getWidth());
		shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
		assertEquals(400, shown(image).getWidth());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		until(() -> shown(image) != null && shown(image).getWidth() == 200);

		// selected slideshow: only the chosen image
		shadowOf(grid).clickMenuItem(MenuGridView.SELSLIDESHOW.ordinal());
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		grid.findViewById(R.id.btnSelSlideshowStart).performClick();
		CommonMessages chosen = (CommonMessages) shadowOf(grid).getNextStartedActivity().getSerializableExtra("messages");
		assertEquals(1, chosen.getMessages().size());
		assertEquals(small, chosen.getMessages().get(0).getImage());

		// back leaves a mode before it leaves the grid
		back(grid);
		assertEquals(View.GONE, grid.findViewById(R.id.gridSelect).getVisibility());
		assertFalse(grid.isFinishing());

		// download all three: two files saved, the missing one counted as failed
		TestSupport.serviceForBinding();
		shadowOf(grid).clickMenuItem(MenuGridView.DOWNLOAD.ordinal());
		grid.findViewById(R.id.btnAllCheck).performClick();
		grid.findViewById(R.id.btnDlStart).performClick();
		String summary = summary();
		assertTrue(summary, summary.contains(grid.getString(R.string.success) + " : 2"));
		assertTrue(summary, summary.contains(grid.getString(R.string.failure) + " : 1"));
		assertTrue(new File(ActivityWebView.SD_FILEPATH, "a.png").isFile());
		assertTrue(new File(ActivityWebView.SD_FILEPATH, "b.png").isFile());
		assertEquals(View.GONE, grid.findViewById(R.id.gridSelect).getVisibility());
		// leaving the grid empties the thumbnail cache the cells were read from
		assertTrue(thumbnails(grid) > 0);
		back(grid);
		assertTrue(grid.isFinishing());
		until(() -> thumbnails(grid) == 0);
	}
}
