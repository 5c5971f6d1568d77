/*
 * Tells local paths from web URLs by a case-sensitive prefix test; null gives false.
 */
package com.elvalio.itelmobiledialer.afilechooser;

public class FileChooserUtil {

    /**
     * False for an http or https URL, true for any other path.
     */
    public static boolean isLocal(String path) {
        return path != null && !path.startsWith("http://") && !path.startsWith("https://");
    }
}
