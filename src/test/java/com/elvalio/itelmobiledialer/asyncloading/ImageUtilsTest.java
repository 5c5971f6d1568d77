/*
 * Checks the bitmap sample-size rule, and that ImageFetcher loads a picked file in the background
 * and shows it scaled.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void sampleSizeIsLargestPowerOfTwoKeepingRequestedSize() {
        // Worked numbers: 4000/8 = 500 still meets a width of 500 with no height asked, so the
        // result is 8. Asking for 700 high stops at 4, because 3000/8 = 375 < 700 but 3000/4 =
        // 750. A picture already smaller than asked, or no size asked, keeps 1.
        assertEquals(8, ImageUtils.calculateInSampleSize(4000, 3000, 500, 0));
        assertEquals(4, ImageUtils.calculateInSampleSize(4000, 3000, 500, 700));
        assertEquals(1, ImageUtils.calculateInSampleSize(400, 300, 500, 0));
        assertEquals(1, ImageUtils.calculateInSampleSize(4000, 3000, 0, 0));
    }

    @Test
    public void fetcherShowsPictureScaledToItsWidth() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // An all-black 800x600 PNG in the cache directory serves as the picked picture.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", file);
        // The expected result of 200x150 keeps the picture's 4:3 ratio.
        ImageFetcher fetcher = new ImageFetcher(RuntimeEnvironment.getApplication(), 150, 0);
        ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());

        fetcher.loadImage(file.getPath(), imageView);
        // Each round sleeps, then idles the main looper so a posted result can land, for at most
        // about five seconds. The loop ends once the view shows a TransitionDrawable, whose layer
        // 1 is the new picture.
        for (int i = 0; i < 500 && !(imageView.getDrawable() instanceof TransitionDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclableDrawable shown = (RecyclableDrawable) ((TransitionDrawable) imageView.getDrawable()).getDrawable(1);
        assertEquals(200, shown.getBitmap().getWidth());
        assertEquals(150, shown.getBitmap().getHeight());
    }
}
