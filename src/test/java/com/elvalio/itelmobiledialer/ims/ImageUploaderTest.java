/*
 * Exercises ImageUploader both directly and through the status page of IMSFragmentActivity. Each
 * test that needs a server builds a Switchboard holding account "1001" and a WebServices server on
 * it, and closes both in finally. Outcomes are read from the first toast, which firstToast waits
 * for while idling the main looper, so a result posted after the call returns still counts. State
 * carried between steps lives in the "MobileDialer" preferences, in files under external storage
 * and in the static SIPProvider.getStunInfo(), whose picture URL one test sets and then resets.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.switchboard.Switchboard;
import stubs.web.WebServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own profile picture as the status screen uploads it, against the stand-in picture service on
 * the stand-in switch's account (a contact's new picture: signalling.PresenceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {

    /** Writes a picture to the file, as the gallery or the camera leaves one. */
    private static File picture(File file) throws Exception {
        // A 400×300 bitmap filled red and compressed as JPEG at quality 90, so the file holds real
        // image data and not arbitrary bytes.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Try-with-resources closes the stream before the file is returned, so its whole content
        // is on disk when the uploader reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The first toast's text, waited for while the upload runs. */
    private static String firstToast() throws Exception {
        // At most 100 rounds of 50 ms, about 5 seconds, stopping at the first toast shown; each
        // round idles the main looper so toasts posted to it get shown.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The Messages tab's status page, shown. */
    private static StatusFragment statusPage(Activity messages) {
        // The click switches to the status page; idling runs the pending fragment transaction so
        // the fragment is attached before the search below.
        messages.findViewById(R.id.status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : ((IMSFragmentActivity) messages).getSupportFragmentManager().getFragments()) {
            if (page instanceof StatusFragment) return (StatusFragment) page;
        }
        throw new AssertionError("no status page");
    }

    @Test
    public void ownPictureUploads() throws Exception {
        Switchboard switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        WebServices web = new WebServices(switchboard).start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            File picked = picture(new File(activity.getCacheDir(), "picked.jpg"));
            new ImageUploader(activity).uploadImage(web.getPictureUrl(), null, "1001", "secret", picked.getPath());
            assertEquals(activity.getString(R.string.upload_successfull), firstToast());
            // The hash the app keeps in its preferences must equal the pictureHash the switchboard
            // recorded for account 1001 after the upload.
            String hash = activity.getSharedPreferences("MobileDialer", 0).getString("mypichash", "");
            assertEquals(switchboard.accounts.get("1001").pictureHash, hash);
            // The media file for a null number must hold data once the upload is done.
            assertTrue(ImageUploader.getMediaFile(activity, null).length() > 0);
        } finally {
            web.close();
            switchboard.close();
        }
    }

    @Test
    public void aTempFileThatCannotBeWrittenFailsTheUpload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A directory named temp.jpg sits where the temporary file goes, so writing that file
        // fails; mkdirs returning true shows the path was free before.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "temp.jpg").mkdirs());
        new ImageUploader(activity).uploadImage("http://127.0.0.1:1/", null, "1001", "secret",
                picture(new File(activity.getCacheDir(), "picked.jpg")).getPath());
        assertEquals(activity.getString(R.string.uploading_failed), firstToast());
    }

    @Test
    public void withoutAMediaFolderNoPictureIsShownOrFetchedAndTheUploadStillSucceeds() throws Exception {
        Switchboard switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        WebServices web = new WebServices(switchboard).start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // A file where the app's folder goes, so its media folder cannot be made.
            File appFolder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
            // The parent is made first because createNewFile needs its directory to exist.
            appFolder.getParentFile().mkdirs();
            assertTrue(appFolder.createNewFile());
            // With no media folder there is no own picture, and getOwnProfilePicture gives null
            // rather than throwing.
            assertNull(ImageUploader.getOwnProfilePicture(activity, 50, 50));
            // Opening the status page must not fail even though no stored picture can be shown.
            statusPage(Robolectric.buildActivity(IMSFragmentActivity.class).setup().get());
            // A download for "1002" into a media file that cannot be created must return without
            // throwing.
            new ImageUploader(activity).downloadImage(ImageUploader.getMediaFile(activity, "1002"), null, web.getPictureUrl(), "1001", "secret", "1002");
            new ImageUploader(activity).uploadImage(web.getPictureUrl(), null, "1001", "secret",
                    picture(new File(activity.getCacheDir(), "picked.jpg")).getPath());
            assertEquals(activity.getString(R.string.upload_successfull), firstToast());
        } finally {
            web.close();
            switchboard.close();
        }
    }

    @Test
    public void cancellingThePickerWhenNoCameraFileCouldBeMadeSaysNoImage() throws Exception {
        // A pictures folder no file can be made in (read-only; tests run as root), so the camera gets none.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // delete only succeeds on an existing empty directory, so the folder is known to be
        // present and empty before the link takes its place.
        assertTrue(pictures.delete());
        // The link points at /proc, where no file can be created, so no camera file can be made.
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
        Activity messages = Robolectric.buildActivity(IMSFragmentActivity.class).setup().get();
        statusPage(messages).getView().findViewById(R.id.upload_image).performClick();
        // The intent the click started for a result is answered with RESULT_CANCELED and no data.
        shadowOf(messages).receiveResult(shadowOf(messages).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Read at once, without firstToast, so the toast must already be shown when receiveResult
        // returns.
        assertEquals(messages.getString(R.string.no_image_was_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoTakenWhileTheStatusPageWasRecreatedIsUploaded() throws Exception {
        Switchboard switchboard = new Switchboard(0);
        switchboard.addAccount("1001", "secret", "10.00", "USD");
        WebServices web = new WebServices(switchboard).start();
        // Points the static picture base URL at this server so the status page's upload reaches
        // it; it is reset in finally so later tests do not inherit it.
        SIPProvider.getStunInfo().profilePictureBaseUrl = web.getPictureUrl();
        try {
            ActivityController<IMSFragmentActivity> screen = Robolectric.buildActivity(IMSFragmentActivity.class);
            // Credentials are committed before setup so the screen finds them from its first
            // creation; commit writes synchronously.
            screen.get().getSharedPreferences("MobileDialer", 0).edit().putString("username", "1001").putString("password", "secret").commit();
            screen.setup();
            statusPage(screen.get()).getView().findViewById(R.id.upload_image).performClick();
            // The camera writes its photo to the file prepared for it while the screen is recreated.
            picture(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0]);
            screen.recreate();
            // The new fragment gets request code 100 with null data, so it has to find the photo
            // without anything in the result intent and across recreation.
            statusPage(screen.get()).onActivityResult(100, Activity.RESULT_OK, null);
            assertEquals(screen.get().getString(R.string.upload_successfull), firstToast());
        } finally {
            SIPProvider.getStunInfo().reset();
            web.close();
            switchboard.close();
        }
    }
}
