/*
 * Turns a document-provider Uri into a MediaStore image content Uri. For the media and downloads
 * document providers it reads the file path from the DATA column. fileUri2contentUri then finds
 * the image row with that path and builds its content Uri from the row id. Any other authority, or
 * a first query with no row, returns the Uri unchanged.
 */
package in.solrato.Search4Twitter;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriForKitkat {

    public static Uri getUri(Context x_con, DownloadManager x_dm, ContentResolver x_cr, Uri x_uri) {
        if ("com.android.providers.media.documents".equals(x_uri.getAuthority())) {
            String id = DocumentsContract.getDocumentId(x_uri);
            String selection = "_id=?";
            // The document id is split at ":" and the part after it is used as the row id, so
            // "image:42" queries _id 42; an id without ":" throws.
            String[] selectionArgs = new String[]{
                    id.split(":")[1]
            };
            Cursor cursor = x_cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Images.Media.DATA
            }, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                // The result can be null when the path has no MediaStore image row.
                x_uri = fileUri2contentUri(x_con, Uri.parse(cursor.getString(0)));
            }
            cursor.close();
        } else if ("com.android.providers.downloads.documents".equals(x_uri.getAuthority())) {
            String id = DocumentsContract.getDocumentId(x_uri);
            Uri docUri= ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            Cursor cursor = x_cr.query(docUri, new String[]{
                    MediaStore.Images.Media.DATA
            }, null, null, null);
            if (cursor.moveToFirst()) {
                x_uri = fileUri2contentUri(x_con, Uri.parse(cursor.getString(0)));
            }
            cursor.close();
        }
        return x_uri;
    }

    public static Uri fileUri2contentUri(Context context, Uri srcUri) {
        Uri uri = null;

        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] proj = { MediaStore.Images.Media._ID };
        String sel = MediaStore.Images.Media.DATA + " LIKE ?";
        String[] selArgs = { srcUri.getPath() };
        ContentResolver contentResolver = context.getContentResolver();

        Cursor cur = null;
        try {
            // When no row matches, reading from the empty cursor throws; the exception is
            // swallowed and null is returned.
            cur = contentResolver.query(baseUri, proj, sel, selArgs, null);
            cur.moveToFirst();
            int cidx = cur.getColumnIndex(proj[0]);
            long id = cur.getLong(cidx);

            // For id 42 this gives the external images content Uri ending in "/42".
            uri = Uri.parse(baseUri.toString() + "/" + id);
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }

        return uri;
    }
}
