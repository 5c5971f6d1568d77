package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.asyncloading.RecyclableDrawable;

/**
 * ImageView that tells a RecyclableDrawable when it starts and stops being shown, including
 * drawables nested in layers.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This has been detached from Window, so clear the drawable
        setImageDrawable(null);

        // Clearing first marks the last drawable as no longer displayed before the view leaves the
        // window.
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Keep hold of previous Drawable
        final Drawable previousDrawable = getDrawable();

        // Call super to set new Drawable
        super.setImageDrawable(drawable);

        // Notify new Drawable that it is being displayed
        notifyDrawable(drawable, true);

        // Notify old Drawable so that it can be recycled, if necessary
        notifyDrawable(previousDrawable, false);
    }

    /**
     * Null and other drawable types are ignored. LayerDrawables are walked recursively, so nested
     * layers are reached as well.
     */
    private static void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
        if (drawable instanceof RecyclableDrawable) {
            ((RecyclableDrawable) drawable).setIsDisplayed(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            // Pass the notification on to every layer
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int index = 0, layerCount = layerDrawable.getNumberOfLayers(); index < layerCount; index++) {
                notifyDrawable(layerDrawable.getDrawable(index), isDisplayed);
            }
        }
    }

}
