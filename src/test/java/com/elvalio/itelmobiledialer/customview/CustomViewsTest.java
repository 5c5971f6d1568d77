/*
 * Covers four custom views: the side index built from a cursor of names, TwoTextButton drawing
 * with no texts set, DragTouchListener following the pointer across a change of finger, and
 * PresenceCache loading again for a new screen. Native graphics mode makes the draw calls render
 * into real bitmaps.
 */
package com.elvalio.itelmobiledialer.customview;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    @Test
    public void sideIndexLabelsTheGroupBeforeTheDigitsWithItsOwnLetter() {
        MatrixCursor names = new MatrixCursor(new String[] {"display_name"});
        // The expected index groups Zed and Zoe under Z at rows 0 to 1 and puts 1800 Flowers under
        // # at row 2. Each entry is a label, a first row and a last row.
        for (String name : new String[] {"Zed", "Zoe", "1800 Flowers"}) {
            names.addRow(new Object[] {name});
        }
        List<String> index = new ArrayList<>();
        for (Object[] entry : new CustomLinearLayout(RuntimeEnvironment.getApplication()).buildIndexFromCursor(names, "display_name")) {
            index.add(entry[0] + " " + entry[1] + "-" + entry[2]);
        }
        assertEquals(List.of("Z 0-1", "# 2-2"), index);
    }

    @Test
    public void aTwoTextButtonWithoutItsTextsDraws() {
        TwoTextButton button = new TwoTextButton(RuntimeEnvironment.getApplication());
        // Laid out by hand at 100x50. The test passes if draw does not throw while both texts are
        // unset.
        button.layout(0, 0, 100, 50);
        button.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
    }

    /** A touch event; pointers given as id, x pairs. */
    private static MotionEvent touch(int action, float... idX) {
        // Arguments come in pairs of id and x; y is left at 0 for every pointer.
        int n = idX.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) idX[2 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idX[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theDraggedViewFollowsTheFingerAndTheFingerThatStays() {
        View bounds = new View(RuntimeEnvironment.getApplication());
        View preview = new View(RuntimeEnvironment.getApplication());
        bounds.layout(0, 0, 1000, 1000);
        // The preview starts at x 100 inside 1000-wide bounds, so the moves below stay in range.
        preview.layout(0, 0, 100, 100);
        preview.setX(100);
        DragTouchListener drag = new DragTouchListener(RuntimeEnvironment.getApplication(), null, preview, bounds);
        drag.onTouch(preview, touch(MotionEvent.ACTION_DOWN, 0, 10));
        drag.onTouch(preview, touch(MotionEvent.ACTION_MOVE, 0, 20));
        drag.onTouch(preview, touch(MotionEvent.ACTION_MOVE, 0, 30));
        // Finger 0 moved from 10 to 30, which is 20 pixels, so 100 + 20 = 120.
        assertEquals(120, preview.getX(), 0);
        // A second finger comes down at 200, the first lifts, and the second moves by 5.
        drag.onTouch(preview, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 30, 1, 200));
        // ACTION_POINTER_UP with no index bits means index 0, so finger 0 lifts. From here the
        // listener must track finger 1 by its id.
        drag.onTouch(preview, touch(MotionEvent.ACTION_POINTER_UP, 0, 30, 1, 200));
        drag.onTouch(preview, touch(MotionEvent.ACTION_MOVE, 1, 205));
        // Only finger 1's 5-pixel move counts: 120 + 5 = 125.
        assertEquals(125, preview.getX(), 0);
    }

    @Test
    public void thePresenceCacheLoadsAgainForANewScreen() throws Exception {
        // PresenceCache holds a static instance. Clearing it makes the test start with no cache,
        // whatever earlier tests did.
        ReflectionHelpers.setStaticField(PresenceCache.class, "instance", null);
        ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
        PresenceCache cache = PresenceCache.getInstance(first.get(), first.get().getSupportLoaderManager());
        // Waits up to about five seconds for loadState to read 0 before the first screen goes
        // away.
        for (int i = 0; i < 500 && (int) ReflectionHelpers.getField(cache, "loadState") != 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first screen and its loader manager are destroyed, while the static cache outlives
        // them.
        first.pause().stop().destroy();
        FragmentActivity second = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PresenceCache.getInstance(second, second.getSupportLoaderManager());
        // The test expects the new screen's loader manager to hold loader 6276 after getInstance
        // is called with it.
        assertNotNull(second.getSupportLoaderManager().getLoader(6276));
    }
}
