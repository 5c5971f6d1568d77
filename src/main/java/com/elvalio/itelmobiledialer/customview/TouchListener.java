/*
 * A one-method callback that takes the raw MotionEvent and returns nothing, so it cannot consume
 * the event.
 */
package com.elvalio.itelmobiledialer.customview;

/**
 * Sees every touch event before the view handles it.
 */
public interface TouchListener
{
    public void onTouch(android.view.MotionEvent ev);
}
