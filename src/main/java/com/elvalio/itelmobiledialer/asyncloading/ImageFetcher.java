/*
 * Loads image files into ImageViews on AsyncTask's thread pool, with a memory cache, a loading
 * placeholder and an optional fade-in. On a cache miss, loadImage puts a LoadingDrawable into the
 * view that holds a weak reference to a new LoadTask; that drawable is how a later call or the
 * finished task learns which load the view belongs to now. LoadTask waits on pauseWorkLock while
 * work is paused, decodes with ImageUtils.decodeSampledBitmap, stores the result in the cache and
 * shows it only if the view still carries its LoadingDrawable. addImageCache must run before
 * loading for results to be cached.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.asyncloading.cache.ImageCacheParams;

import java.lang.ref.WeakReference;

/**
 * Shows image files in ImageViews, decoded off the UI thread and scaled down to the fetcher's
 * size (a size of 0 leaves that side free). Decoded images stay in a memory cache. Work can be
 * paused, e.g. while a list flings, and stops early once the screen is left.
 */
public class ImageFetcher {
    /**
     * Fade-in length in milliseconds, passed to startTransition.
     */
    private static final int FADE_IN_TIME = 200;

    private final Resources resources;
    /**
     * Passed to decodeSampledBitmap as the requested size; 0 leaves that side free.
     */
    private final int imageWidth;
    private final int imageHeight;
    private Bitmap loadingBitmap;
    private boolean fadeIn = true;
    /**
     * Checked before the decode and again before showing, so setting it stops both steps.
     */
    private boolean exitTasksEarly = false;
    /**
     * Read and written only while holding pauseWorkLock; tasks wait while it is true.
     */
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    /**
     * Null until addImageCache runs, and every use checks for null, so the fetcher also works
     * without a cache.
     */
    private LruCache<String, BitmapDrawable> memoryCache;

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        resources = context.getResources();
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Shown while an image loads.
     */
    public void setLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        memoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counts in kilobytes to match memCacheSize; the +1 keeps every entry at least 1,
                // e.g. a 100x100 ARGB_8888 bitmap is 40000 bytes, so 39 + 1 = 40.
                return value.getBitmap().getByteCount() / 1024 + 1;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue,
                    BitmapDrawable newValue) {
                // Called for eviction, replacement and evictAll alike, so every cache hold taken
                // in doInBackground is released here.
                if (oldValue instanceof RecyclableDrawable) {
                    ((RecyclableDrawable) oldValue).setIsCached(false);
                }
            }
        };
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            // Only unpausing wakes waiters; pausing just makes tasks that have not yet passed
            // their wait loop block.
            if (!pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * While set, pending loads finish without decoding or showing anything.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        // Unpauses so that blocked tasks wake, see exitTasksEarly and return at once instead of
        // staying blocked.
        setPauseWork(false);
    }

    /**
     * The cache is in memory only, so nothing waits to be written out.
     */
    public void flushCache() {
    }

    /**
     * Empties the cache; bitmaps no view shows any more are recycled.
     */
    public void closeCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Shows the image file at path in imageView: at once when it is cached, else the loading
     * image until the file is decoded.
     */
    public void loadImage(String path, ImageView imageView) {
        // A cache hit replaces the view's LoadingDrawable, so any older task for this view later
        // fails the getTask check and shows nothing.
        BitmapDrawable cached = memoryCache == null ? null : memoryCache.get(path);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        LoadTask previous = getTask(imageView);
        if (previous != null) {
            // The same path is already loading into this view, so that task is kept instead of
            // starting a duplicate.
            if (previous.path.equals(path)) {
                return;
            }
            // Interrupts the worker, which ends a pause wait through InterruptedException.
            previous.cancel(true);
        }
        LoadTask task = new LoadTask(path, imageView);
        // The placeholder must be in place before execute, because it is what ties this view to
        // the task for getTask and onPostExecute.
        imageView.setImageDrawable(new LoadingDrawable(resources, loadingBitmap, task));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static LoadTask getTask(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // The weak reference may already be cleared, which counts the same as no task.
        return drawable instanceof LoadingDrawable ? ((LoadingDrawable) drawable).task.get() : null;
    }

    private static class LoadingDrawable extends BitmapDrawable {
        final WeakReference<LoadTask> task;

        LoadingDrawable(Resources res, Bitmap bitmap, LoadTask task) {
            super(res, bitmap);
            this.task = new WeakReference<LoadTask>(task);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
        final String path;
        /**
         * Weak so that a pending load does not keep a discarded view alive; onPostExecute skips
         * the result once the view is gone.
         */
        private final WeakReference<ImageView> imageViewReference;

        LoadTask(String path, ImageView imageView) {
            this.path = path;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            synchronized (pauseWorkLock) {
                // Loops because notifyAll wakes every waiter and pauseWork may be set again before
                // this task gets the lock.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            // Cancellation and exit are checked right before the decode, which is the costly step.
            if (isCancelled() || exitTasksEarly) {
                return null;
            }
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(path, imageWidth, imageHeight);
            if (bitmap == null) {
                return null;
            }
            // Counted as cached before the put, so the later entryRemoved decrement balances it.
            RecyclableDrawable drawable = new RecyclableDrawable(resources, bitmap);
            if (memoryCache != null) {
                drawable.setIsCached(true);
                // Cached even if the view has moved on to another path, so a later loadImage of
                // this path is a hit.
                memoryCache.put(path, drawable);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            ImageView imageView = imageViewReference.get();
            // getTask(imageView) != this drops the result for a view that has since been given
            // another path or a cached image, e.g. a reused list row.
            if (drawable == null || exitTasksEarly || imageView == null || getTask(imageView) != this) {
                return;
            }
            if (fadeIn) {
                // The fade starts from transparent, not from the placeholder.
                TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT), drawable });
                imageView.setImageDrawable(transition);
                transition.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageDrawable(drawable);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable drawable) {
            // Runs on the UI thread after doInBackground returns and wakes the tasks still
            // waiting; each re-checks its loop and waits again while pauseWork is set and it is
            // not cancelled.
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }
    }
}
