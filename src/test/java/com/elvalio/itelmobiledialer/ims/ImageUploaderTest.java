package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own profile picture as the status screen uploads it, against the stand-in picture service on
 * the stand-in switch's account (a contact's new picture: signalling.PresenceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {

    @Test
    public void ownPictureUploads() throws Exception {
        Switchboard switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        WebServices web = new WebServices(switchboard).start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            File picked = new File(activity.getCacheDir(), "picked.jpg");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            new ImageUploader(activity).uploadImage(web.getPictureUrl(), null, "1001", "secret", picked.getPath());
            for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(activity.getString(com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R.string.upload_successfull),
                    ShadowToast.getTextOfLatestToast());
            String hash = activity.getSharedPreferences("MobileDialer", 0).getString("mypichash", "");
            assertEquals(switchboard.accounts.get("1001").pictureHash, hash);
            assertTrue(ImageUploader.getMediaFile(activity, null).length() > 0);
        } finally {
            web.close();
            switchboard.close();
        }
    }
}
