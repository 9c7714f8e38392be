/*
 * Exercises the video grid end to end. A page in the web view answers the video script with a
 * tab-separated URL list, and the resulting intent opens ActivityVideoGridView. The test then
 * checks the thumbnails, single play and selected play in ActivityVideoView, and downloading
 * through MyService. setUp empties the save folders first so that saved names such as clip_1.mp4
 * are predictable. The clips are served by a local Server rule, and GridTest helpers wait for
 * cells and read the bitmaps they show.
 */
package in.solrato.Search4Twitter;

import static in.solrato.Search4Twitter.GridTest.cellsLoaded;
import static in.solrato.Search4Twitter.GridTest.shown;
import static in.solrato.Search4Twitter.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The video grid, its play and download modes with MyService, and the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoGridTest {

	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	@Before
	public void setUp() throws Exception {
		TestSupport.emptySaveFolders();
	}

	/**
	 * Starts the player with the intent the grid started, and takes the first child of its content
	 * frame as the VideoView.
	 */
	private static VideoView play(Intent intent) {
		ActivityVideoView player = Robolectric.buildActivity(ActivityVideoView.class, intent).setup().get();
		return (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void videoGridPlaysAndDownloads() throws Exception {
		// PC is set to "0", so the single answer given to the button's script is read as the URL
		// list.
		prefs().edit().putString("PC", "0").commit();
		String one = server.put("/one/clip.mp4", "first video".getBytes());
		String two = server.put("/two/clip.mp4", "second video".getBytes());
		// This path has no extension, which lets the download step check that a plain name is
		// kept.
		String three = server.put("/three/clip", "third video".getBytes());
		// the decoder's part: a frame at 0 s for the first video only
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(one, new HashMap<String, String>()),
				0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		String page = server.put("/page", "<html></html>".getBytes());
		// vine's placeholder addresses and repeats are dropped
		Intent intent = TestSupport.gridFromPage(page, R.id.btnShowVideoGrid,
				"https://vine.co/\t" + one + "\t" + two + "\t" + one + "\thttps://vine.co/default.mp4\t" + three);
		assertEquals(ActivityVideoGridView.class.getName(), intent.getComponent().getClassName());
		ActivityVideoGridView grid = Robolectric.buildActivity(ActivityVideoGridView.class, intent).setup().get();
		GridView cells = grid.findViewById(R.id.ImageGrid);
		// Six entries give three cells: the two placeholder addresses are dropped and the repeat
		// of the first URL is kept only once.
		cellsLoaded(cells, 3);
		Bitmap frame = shown((ImageView) cells.getChildAt(0).findViewById(R.id.GridImageThumb));
		// Only the first clip has a decoded frame, and its 320x240 frame is shown halved as
		// 160x120.
		assertEquals(160, frame.getWidth());
		assertEquals(120, frame.getHeight());
		// The second clip has no decoded frame, yet its cell still gets a drawable.
		assertNotNull(((ImageView) cells.getChildAt(1).findViewById(R.id.GridImageThumb)).getDrawable());

		// a tap plays that video alone
		cells.performItemClick(cells.getChildAt(1), 1, 1);
		// Clicking position 1 starts the player with only that clip's path.
		assertEquals(two, shadowOf(play(shadowOf(grid).getNextStartedActivity())).getVideoPath());

		// selected play: the chosen videos in order, the next when one completes
		shadowOf(grid).clickMenuItem(MenuGridView.SELSLIDESHOW.ordinal());
		// Checking all the cells and then starting hands the player the clips in grid order.
		grid.findViewById(R.id.btnAllCheck).performClick();
		grid.findViewById(R.id.btnSelSlideshowStart).performClick();
		VideoView video = play(shadowOf(grid).getNextStartedActivity());
		assertEquals(one, shadowOf(video).getVideoPath());
		// Firing the completion listener by hand moves the same VideoView on to the next checked
		// clip.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(two, shadowOf(video).getVideoPath());
		GridTest.back(grid);

		// download all: MyService is bound with its notification, files get unique names
		MyService service = TestSupport.serviceForBinding();
		// serviceForBinding creates MyService in advance and registers its binder, so the grid's
		// bind can connect. Creating the service already posts the foreground notification with
		// the downloading text.
		assertEquals(grid.getString(R.string.downloading),
				shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
		// The menu item id is the ordinal of the MenuGridView constant, so the menu ids must
		// follow the enum's declaration order.
		shadowOf(grid).clickMenuItem(MenuGridView.DOWNLOAD.ordinal());
		grid.findViewById(R.id.btnAllCheck).performClick();
		grid.findViewById(R.id.btnDlStart).performClick();
		String summary = GridTest.summary();
		// All three clips succeed, and the summary ends with the folder they were saved to.
		assertTrue(summary, summary.contains(grid.getString(R.string.success) + " : 3"));
		assertTrue(summary, summary.endsWith(ActivityVideoGridView.SD_FILEPATH));
		assertArrayEquals("first video".getBytes(), Files.readAllBytes(new File(ActivityVideoGridView.SD_FILEPATH, "clip.mp4").toPath()));
		// Both URLs end in clip.mp4, so the second file is saved as clip_1.mp4 rather than
		// overwriting the first.
		assertArrayEquals("second video".getBytes(), Files.readAllBytes(new File(ActivityVideoGridView.SD_FILEPATH, "clip_1.mp4").toPath()));
		// no extension in the URL and none sniffed: the name stays as it is
		assertArrayEquals("third video".getBytes(), Files.readAllBytes(new File(ActivityVideoGridView.SD_FILEPATH, "clip").toPath()));
		// Exactly one connection has been unbound, so the grid releases MyService once the
		// downloads end.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		NotificationManager nm = (NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE);
		// The end of the download is posted as a notification whose id is R.string.app_name.
		assertEquals(grid.getString(R.string.download_end),
				shadowOf(nm).getNotification(R.string.app_name).extras.getString(Notification.EXTRA_TEXT));
	}
}
