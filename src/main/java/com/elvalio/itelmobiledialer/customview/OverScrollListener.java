/*
 * Receives overScrollBy's arguments; returning true makes the scroll view skip its default
 * over-scroll.
 */
package com.elvalio.itelmobiledialer.customview;

public interface OverScrollListener
{
    public boolean onOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
}
