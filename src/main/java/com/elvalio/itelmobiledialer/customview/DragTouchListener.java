/*
 * A touch listener that lets one view be dragged by a finger within the rectangle of a second
 * view, and passes confirmed single taps to the video call activity. Each event first goes to a
 * gesture detector. Then, while dragging is enabled, a down records the touch point and the view's
 * start position. A move adds the finger's offset to the tracked position, clamps it to the bounds
 * and applies it with setX/setY, and an up clears the tracked state. The tracked position (viewX,
 * viewY) persists between events and is read from the view on a down only when it is zero.
 */
package com.elvalio.itelmobiledialer.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

@SuppressLint("NewApi")
public class DragTouchListener implements View.OnTouchListener {

    /**
     * Id of the finger that drives the drag; it is invalid before the first down and after a
     * cancel.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Last touch point in event coordinates; each move measures its offset from here and then
     * overwrites it.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Tracked top-left of the dragged view, in the same coordinates setX/setY use; zero means it
     * is read again from the view on the next down.
     */
    private float viewX;
    private float viewY;
    /**
     * Allowed range for viewX/viewY, recomputed by clampToBounds on every move so that layout
     * changes of either view are picked up.
     */
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;
    private View dragView = null;
    private View boundsView;
    /**
     * Gates only the drag handling in onTouch; the gesture detector still sees every event when it
     * is false.
     */
    private boolean dragEnabled;
    private final Context context;
    // detects taps on the dragged view
    android.support.v4.view.GestureDetectorCompat gestureDetector;
    /**
     * The constructor casts the given activity to this type, so passing any other activity throws
     * ClassCastException.
     */
    VideoCallFrameActivity videoActivity;


    public DragTouchListener(Context context, Activity activity, View dragView, View boundsView) {
        super();
        this.dragView = dragView;
        dragEnabled = true;
        this.context = context;
        this.boundsView = boundsView;
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(this.context, new GestureTapListener());
        videoActivity = (VideoCallFrameActivity) activity;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onTouch(View view, MotionEvent event) {
        // Runs before and outside the dragEnabled check, so taps are detected whether or not
        // dragging is on.
        gestureDetector.onTouchEvent(event);
        if (dragEnabled) {

            // Get the masked action
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    float x = event.getX(activePointerId);
                    float y = event.getY(activePointerId);
                    lastTouchX = x;
                    lastTouchY = y;

                    // After resetDrag on the previous up both values are zero, so the start
                    // position is taken from the view's current place.
                    if (viewX == 0) {
                        viewX = dragView.getX();
                    }

                    if (viewY == 0) {
                        viewY = dragView.getY();
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    // Find the index of the active pointer and fetch its position
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);

                    // Calculate the distance moved
                    float dx = x - lastTouchX;
                    float dy = y - lastTouchY;
                    // Offset from the last position, e.g. down at x=40 and now at x=55 gives
                    // dx=15, and viewX grows by 15.
                    viewX += dx;
                    viewY += dy;
                    lastTouchX = x;
                    lastTouchY = y;

                    //check bounds
                    clampToBounds();

                    dragView.setX(viewX);
                    dragView.setY(viewY);

                    break;

                case MotionEvent.ACTION_UP:
                    // Zeroing the tracked position makes the next down resynchronise with wherever
                    // the view is then.
                    resetDrag();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // The index of the finger that lifted is encoded in the action bits and is
                    // extracted with the pointer-index mask and shift.
                    final int liftedPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(liftedPointerIndex);

                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
                        final int newPointerIndex = liftedPointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        lastTouchX = event.getX(newPointerIndex);
                        lastTouchY = event.getY(newPointerIndex);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
            }
        }

        // Returning true consumes every event, which keeps the rest of the gesture coming to this
        // listener.
        return true;
    }

    private void resetDrag() {
        viewX = 0;
        viewY = 0;
        lastTouchX = 0;
        lastTouchY = 0;
    }

    /**
     * Example: bounds at x=0 with width 300 and a drag view of width 100 give maxX=200, so
     * viewX=250 becomes 200 and viewX=-10 becomes 0. Any exception is printed and not rethrown,
     * and the move still applies whatever position results.
     */
    private void clampToBounds() {
        try {
            minX = boundsView.getX();
            minY = boundsView.getY();
            maxX = minX + boundsView.getWidth() - dragView.getWidth();
            maxY = minY + boundsView.getHeight() - dragView.getHeight();

            if (viewX < minX) {
                viewX = minX;
            }

            if (viewX > maxX) {
                viewX = maxX;
            }

            if (viewY < minY) {
                viewY = minY;
            }

            if (viewY > maxY) {
                viewY = maxY;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onSingleTapConfirmed fires only when no second tap follows, so a double tap, consumed here
     * with no action, does not toggle the preview.
     */
    class GestureTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            videoActivity.onSingleTap();
            videoActivity.togglePreviewSize();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

}
