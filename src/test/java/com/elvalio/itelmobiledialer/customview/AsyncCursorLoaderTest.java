/*
 * Checks that AsyncCursorLoader reloads when content under a URI it observes changes. The listener
 * must get a new cursor and the replaced one must be closed. reset must then close the last
 * cursor. The loader under test returns an empty MatrixCursor and registers the log URI on every
 * load. awaitDeliveries pumps the main looper until the listener has seen the expected number of
 * cursors.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AsyncCursorLoaderTest {
    /**
     * Used only as a URI to observe; the cursors come from loadCursor, not from a provider.
     */
    private static final Uri LOG_URI = Uri.parse("content://test.calllog/calllog");

    @Test
    public void notifyChangeOnObservedUriDeliversNewCursorAndClosesOld() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AsyncCursorLoader loader = new AsyncCursorLoader(context) {
            @Override
            public Cursor loadCursor() {
                MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
                // Registered on every load, so the reloaded cursor keeps watching too.
                registerContentObserver(cursor, LOG_URI);
                return cursor;
            }
        };
        final List<Cursor> delivered = new ArrayList<Cursor>();
        // The listener is registered directly, with no LoaderManager, so the list records every
        // delivery.
        loader.registerListener(1, new Loader.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(Loader l, Object data) {
                delivered.add((Cursor) data);
            }
        });
        loader.startLoading();
        awaitDeliveries(delivered, 1);

        // The change is on a child URI, .../calllog/7. The test expects it to reach the observer
        // registered on LOG_URI and cause a second load.
        context.getContentResolver().notifyChange(Uri.withAppendedPath(LOG_URI, "7"), null);
        awaitDeliveries(delivered, 2);
        assertTrue(delivered.get(0) != delivered.get(1));
        assertTrue(delivered.get(0).isClosed());

        loader.reset();
        assertTrue(delivered.get(1).isClosed());
    }

    private static void awaitDeliveries(List<Cursor> delivered, int count) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about five seconds, then fails showing the count
        // actually received.
        for (int i = 0; i < 500 && delivered.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, delivered.size());
    }
}
