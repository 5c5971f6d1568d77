/*
 * Refits the text whenever the view's size or its text changes, stepping the pixel size down one
 * at a time from the size captured at construction.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, down to half the size set in the layout, so that it fits on
 * one line.
 */
public class DynamicTextView extends TextView {
    /**
     * Pixel size from the layout, captured once. fitText always starts from it, so shorter text
     * grows back to full size.
     */
    private float maxTextSize;

    public DynamicTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public DynamicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before the first layout the width is 0, and while the TextView constructor sets its
        // initial text, maxTextSize is still 0. Both cases wait for onSizeChanged.
        if (width <= 0 || maxTextSize <= 0) {
            return;
        }
        // Measuring on a copy leaves the view's own paint untouched until the final setTextSize.
        Paint paint = new Paint(getPaint());
        String text = getText().toString();
        float size = maxTextSize;
        paint.setTextSize(size);
        // Take maxTextSize 40 and text measuring 300 px at 40 in a 240 px width. Size drops by 1
        // px until the text fits or size reaches the floor of 20.
        while (size > maxTextSize / 2 && paint.measureText(text) > width) {
            size--;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
