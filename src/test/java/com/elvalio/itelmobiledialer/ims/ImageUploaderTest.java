package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile pictures as the status screen uploads one and the service downloads a contact's, against
 * the stand-in picture service on the stand-in switch's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {
    private final List<String> updated = new ArrayList<>();
    private Switchboard switchboard;
    private WebServices web;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        switchboard.addAccount("1002", "other", "1.00", "USD");
        web = new WebServices(switchboard).start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.add(intent.getStringExtra("image_updated"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
    }

    @After
    public void tearDown() {
        web.close();
        switchboard.close();
    }

    private void upload(String user, String password, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File picked = new File(activity.getCacheDir(), user + ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowToast.reset();
        new ImageUploader(activity).uploadImage(web.getPictureUrl(), null, user, password, picked.getPath());
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R.string.upload_successfull),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownPictureUploadsAndAContactsNewPictureDownloads() throws Exception {
        upload("1001", "secret", Color.RED);
        String hash = activity.getSharedPreferences("MobileDialer", 0).getString("mypichash", "");
        assertEquals(switchboard.accounts.get("1001").pictureHash, hash);
        assertTrue(ImageUploader.getMediaFile(activity, null).length() > 0);

        upload("1002", "other", Color.BLUE);
        File target = ImageUploader.getMediaFile(activity, "1002");
        new ImageUploader(activity).downloadImage(target, null, web.getPictureUrl(), "1001", "secret", "1002");
        for (int i = 0; i < 100 && updated.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("1002"), updated);
        assertEquals(switchboard.accounts.get("1002").pictureHash, String.valueOf(ImageUploader.computeChecksum(ImageUploader.readFileBytes(target.getPath()))));
    }
}
