/*
 * Keeps two counts on one bitmap, raised and lowered by paired setIsDisplayed and setIsCached
 * calls, and checks after each change whether the bitmap may be recycled. A bitmap that was never
 * displayed is kept even at zero counts.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that counts the views showing it and the caches holding it, and recycles its
 * bitmap once it has been shown and neither count is left.
 */
public class RecyclableDrawable extends BitmapDrawable {
    private int displayCount = 0;
    private int cacheCount = 0;
    /**
     * Set once and never cleared, so after a first display, reaching zero on both counts recycles.
     */
    private boolean hasBeenDisplayed;

    public RecyclableDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                displayCount++;
                hasBeenDisplayed = true;
            } else {
                displayCount--;
            }
        }
        // checkState takes the same lock, so it reads both counts as one consistent state.
        checkState();
    }

    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                cacheCount++;
            } else {
                cacheCount--;
            }
        }
        checkState();
    }

    private synchronized void checkState() {
        Bitmap bitmap = getBitmap();
        // Uses <= 0, so a count driven below zero still allows recycling; isRecycled prevents a
        // second recycle.
        if (cacheCount <= 0 && displayCount <= 0 && hasBeenDisplayed
                && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
