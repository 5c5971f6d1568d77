/*
 * Adds no behaviour of its own: both constructors pass straight to SlidingDrawer, which reads the
 * handle and content ids from the XML attributes, so the drawer is meant to be inflated from a
 * layout.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * Drawer that slides its content in by dragging or tapping its handle. The layout names the
 * handle and content children with android:handle and android:content.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
