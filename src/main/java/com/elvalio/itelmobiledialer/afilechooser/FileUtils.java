/*
 * Turns a Uri into a path on the device's filesystem. A file: Uri gives its path directly. From
 * KitKat on, a document Uri is mapped either to a path on primary storage or to a MediaStore table
 * and row id. Any remaining content: Uri has the DATA column of its first row read, and every
 * other scheme or provider gives null.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

    /**
     * The local file path behind a file: Uri, a MediaStore content: Uri or a document of the
     * external storage or media providers; null when the Uri names no local file.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Uri contentUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids are split on the colon, e.g. image:42 gives image and 42; the checks
            // below need exactly two parts.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                    && split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                // Only the primary volume maps to a path, e.g. primary:DCIM/a.jpg gives DCIM/a.jpg
                // under external storage; other volumes fall through to the check below and give
                // null.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if (!"com.android.providers.media.documents".equals(uri.getAuthority())
                    || split.length != 2) {
                return null;
            }
            // Every type besides image and video is looked up in the audio table.
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // Limits the query to the row whose _ID is the id's second part; a plain content: Uri
            // leaves both null and reads its own rows.
            selection = MediaStore.MediaColumns._ID + "=?";
            selectionArgs = new String[] { split[1] };
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri,
                    new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException e) {
            // getColumnIndexOrThrow throws this when the result has no DATA column; it is logged
            // and null is returned.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the return inside try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
