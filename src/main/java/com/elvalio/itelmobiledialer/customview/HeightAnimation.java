/*
 * Animates a view's layout height from the height it has when the animation is built to a given
 * target, writing each frame's height into the view's layout params and asking for a new layout.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation
{
    View view;
    int targetHeight;
    boolean expanding;
    int startHeight;
    int heightDelta;

    protected HeightAnimation(View view, int targetHeight, boolean expanding)
    {
        this.view = view;
        this.targetHeight = targetHeight;
        this.expanding = expanding;

        // The start is read once here, so the view should already be laid out; before layout
        // getHeight returns 0.
        startHeight = view.getHeight();

        heightDelta = targetHeight - startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transform)
    {
        // At time 0 this gives the start height and at 1 the target; start 300, target 200 gives a
        // delta of -100, so at 0.5 the height is 200 + 50 = 250.
        int animationHeight = (int)(targetHeight - (heightDelta * (1 - interpolatedTime)));
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        layoutParams.height = animationHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
