/*
 * Shows any bitmap as a circle: a non-square image is first center-cropped to a square whose side
 * is its shorter dimension. That square is then wrapped in a rounded drawable. Only setImageBitmap
 * differs from ImageView.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {


    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap newImage) {
        RoundedBitmapDrawable dr;
        Resources res = getResources();

        Bitmap image;
        // newImage must not be null, because its size is read before anything else.
        if (newImage.getWidth() != newImage.getHeight()) {
            // crop to a square so the drawable can be made round
            image = ThumbnailUtils.extractThumbnail(newImage,
                    Math.min(newImage.getWidth(), newImage.getHeight()),
                    Math.min(newImage.getWidth(), newImage.getHeight()));
        } else {
            image = newImage;
        }

        dr = RoundedBitmapDrawableFactory.create(res, image);
        // On a square, a corner radius of half the side makes a full circle; for example, a
        // 200x200 image gets radius 100.
        dr.setCornerRadius(Math.max(image.getWidth(), image.getWidth()) / 2);


        // Only the rounded drawable is shown, never the raw bitmap.
        super.setImageDrawable(dr);
    }

}
