/*
 * Image size helpers built on BitmapFactory and display metrics. decodeSampledBitmap reads a file
 * twice: first the bounds only, then the pixels with the power-of-two step from
 * calculateInSampleSize, so a large file is never decoded at full size when a smaller one is asked
 * for.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

    /**
     * Reads only the file's header; a file that cannot be decoded gives -1 by -1.
     */
    public static ImageSize getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(float dp, Context context) {
        // Rounded to the nearest pixel, e.g. 10 dp at density 1.5 gives 15.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at least the requested
     * size. A requested size of 0 does not limit that side; 0 for both keeps the full size.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }
        // Doubles while the next step still meets both sides; e.g. 4000x3000 for 500x500 goes to 2
        // (2000x1500), then 4 (1000x750), and stops because 8 would give height 375.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes the file down-sampled by calculateInSampleSize; null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // For an undecodable file the bounds stay -1, so with any positive request the loop stops
        // at 1 and the second decode returns null.
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                reqWidth, reqHeight);
        // Must be reset, or the second decode would also return only the bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
