/*
 * Runs loadCursor() off the main thread through AsyncTaskLoader and keeps the cursor last
 * delivered in a field. onStartLoading hands that cursor back at once, and deliverResult swaps it
 * out. A change reported to the shared ForceLoadContentObserver starts a new load while the loader
 * is started. While it is stopped the change is only recorded, and takeContentChanged picks it up
 * at the next start. Cursors that arrive after reset, or from a canceled load, are closed instead
 * of delivered.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a Cursor on the loader thread and loads it again whenever the data behind the URI it was
 * registered for changes. Subclasses return their query from loadCursor() and pass the cursor to
 * registerContentObserver(). The loader closes the cursors it replaces and the last one on reset.
 */
public class AsyncCursorLoader extends AsyncTaskLoader {
    private final ForceLoadContentObserver observer;
    private Cursor cursor;

    public AsyncCursorLoader(Context context) {
        super(context);
        observer = new ForceLoadContentObserver();
    }

    @Override
    public Object loadInBackground() {
        return loadCursor();
    }

    /**
     * Returns null here, so without an override every delivery is null and nothing is ever stored,
     * which makes each onStartLoading force another load.
     */
    public Cursor loadCursor() {
        return null;
    }

    /**
     * A notifyChange on uri, or on a URI under it, makes the loader load again.
     */
    public void registerContentObserver(Cursor cursor, Uri uri) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        cursor.registerContentObserver(observer);
    }

    @Override
    public void deliverResult(Object data) {
        Cursor newCursor = (Cursor) data;
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        // The old cursor is closed only after the new one has gone out, so a listener never holds
        // a closed cursor. The identity check keeps a redelivered cursor open, as when
        // onStartLoading passes the stored one back in.
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // A change recorded while stopped, or having nothing stored yet, starts a fresh load after
        // the redelivery above.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        Cursor canceled = (Cursor) data;
        if (canceled != null && !canceled.isClosed()) {
            canceled.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
