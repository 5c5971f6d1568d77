package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens every activity of the manifest with the extras its callers give, so a layout, view or
 * resource a screen needs and lacks shows as a crash or an empty screen. The dial pad runs only as
 * RootActivity's tab, and the top-up confirmation only within a top-up; their own tests open them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EveryScreenOpensTest {

    @Test
    public void eachScreenOpensWithItsViews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An installed app is signed; the invite screen logs its key hash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        Bundle numbers = new Bundle();
        numbers.putSerializable("PhoneList", new ArrayList<>(Arrays.asList("", "5550101", "5550102")));
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith(".ITelMobileDialerGUI") || info.name.endsWith(".ConfirmTopUpActivity")) continue;
            Intent intent = new Intent().setClassName(app, info.name).putExtra("number", "5550101").putExtra("codec_type", "0")
                    .putExtra("packageName", "USA").putExtra("packagePrice", "2.00").putExtra("ListOfNumbers", numbers);
            try {
                @SuppressWarnings("unchecked")
                Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                ViewGroup content = screen.findViewById(android.R.id.content);
                if (!screen.isFinishing() && (content == null || content.getChildCount() == 0)) failed.add(info.name + ": nothing shown");
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
