/*
 * Holds the memory cache size that ImageFetcher.addImageCache gives its LruCache; the constructor
 * keeps none of its arguments.
 */
package com.elvalio.itelmobiledialer.asyncloading.cache;

import android.content.Context;

/**
 * Settings of an ImageFetcher's cache, which is kept in memory only.
 */
public class ImageCacheParams {
    /** Size of the memory cache in kilobytes. */
    public int memCacheSize = 5 * 1024;

    public ImageCacheParams(Context context, String uniqueName) {
    }

    /**
     * Sizes the memory cache as this fraction of the largest heap the app may use.
     */
    public void setMemCacheSizePercent(float percent) {
        // percent is a fraction, e.g. 0.25 with a 64 MB heap gives 16384 KB.
        memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
}
