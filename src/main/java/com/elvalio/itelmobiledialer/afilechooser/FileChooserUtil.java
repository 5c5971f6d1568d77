package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.net.Uri;

public class FileChooserUtil {

    /**
     * See FileUtils.getFilePathFromUri.
     */
    public static String getPath(Context context, Uri uri) {
        return FileUtils.getFilePathFromUri(context, uri);
    }

    /**
     * False for an http or https URL, true for any other path.
     */
    public static boolean isLocal(String path) {
        return path != null && !path.startsWith("http://") && !path.startsWith("https://");
    }
}
