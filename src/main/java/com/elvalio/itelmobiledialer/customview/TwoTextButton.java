/*
 * Draws two labels on top of a normal button: a larger left text and a half-size right text on one
 * baseline. The labels come from styleable indices 0 and 1, or from setText. The paints and
 * positions are static and shared by every instance. onDraw calls computeLayout while metricsReady
 * is false, passing the size of the button being drawn.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.elvalio.itelmobiledialer.dialer.AppResources;

public class TwoTextButton extends Button {

    private String leftText;
    private String rightText;
    private static TextPaint leftPaint = null;
    private static TextPaint rightPaint = null;
    private static int leftTextX = 0;
    private static int rightTextX = 0;
    private static int textY = 0;
    private static boolean metricsReady = false;

    public TwoTextButton(Context context){
        super(context);
    }
    public TwoTextButton(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        TypedArray a=context.obtainStyledAttributes(
                attributeSet,
                AppResources.Styleables.TwoTextButton,
                0, 0);
        leftText = a.getString(0);
        rightText = a.getString(1);
        a.recycle();
    }
    /**
     * No redraw is requested here, so the new labels appear the next time the button draws.
     */
    public void setText(String leftText, String rightText) {
        this.leftText = leftText;
        this.rightText = rightText;
    }
    public String getLabel() {
        return leftText;
    }
    @Override protected void onDraw(Canvas c){
        super.onDraw(c);
        if(!metricsReady)
            computeLayout(getWidth(), getHeight());
        // A label not given yet (built in code, or an attribute left out) draws nothing.
        if(leftText != null)
            c.drawText(leftText, leftTextX,  textY, leftPaint);
        if(rightText != null)
            c.drawText(rightText, rightTextX, textY, rightPaint);
    }

    public static void computeLayout(int width, int height){
        leftPaint = new TextPaint();
        leftPaint.setAntiAlias(true);
        // The left text is 60% of the button height and the right text half of that.
        float textSize = 0.6f * height;
        leftPaint.setTextSize(textSize);
        leftPaint.setColor(Color.BLACK);
        leftPaint.setTextAlign(Paint.Align.LEFT);
        rightPaint = new TextPaint(leftPaint);
        rightPaint.setTextSize(textSize / 2);

        // The width left over after the samples "2 " and "ABC" is split in three, and the left
        // text starts one third in; width 300 with samples 40 and 50 wide gives 70.
        leftTextX = (int)(width - leftPaint.measureText("2 ") - rightPaint.measureText("ABC")) / 3;

        // The right text starts where the sample "2 " ends, measured in the left paint.
        rightTextX = (int)(leftTextX + leftPaint.measureText("2 "));
        Rect result = new Rect();

        leftPaint.getTextBounds("2", 0, 1, result);
        // The baseline centres the digit's glyph vertically; height 100 with a glyph 44 tall gives
        // 72.
        textY = (height + result.height()) / 2;
    }

}
