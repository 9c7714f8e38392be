/*
 * Grabs one frame from a video as a Bitmap, either from a URL or from a local file path, using
 * MediaMetadataRetriever. Both methods return null on any failure and release the retriever in
 * finally.
 */
package in.solrato.Search4Twitter;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoThumbnail {

    /**
     * サムネイル生成
     * @param x_url 動画URL
     * @param x_time 秒
     * @return bitmap
     */
    public static Bitmap getCustomThumbnail(String x_url, long x_time) {
        Bitmap thumbnail = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // The empty header map selects the overload meant for network sources.
            retriever.setDataSource(x_url, new HashMap<String, String>());
            // Seconds become microseconds, the unit getFrameAtTime takes: 3 seconds gives
            // 3,000,000.
            thumbnail = retriever.getFrameAtTime(x_time * 1000000);
        } catch (Exception ignored) {
        } finally {
            // 使い終わったら解放する
            try { retriever.release(); } catch (Exception ignored) {}
        }
        return thumbnail;
    }

    /**
     * サムネイル生成
     * @param x_url ファイルパス
     * @param x_time 秒
     * @return bitmap
     */
    public static Bitmap getCustomThumbnailLocal(String x_url, long x_time) {
        Bitmap thumbnail = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(x_url);
            // Same conversion as the remote variant; here the path is passed without headers.
            thumbnail = retriever.getFrameAtTime(x_time * 1000000);
        } catch (Exception ignored) {
        } finally {
            // 使い終わったら解放する
            try { retriever.release(); } catch (Exception ignored) {}
        }
        return thumbnail;
    }
}
