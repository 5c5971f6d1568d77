/*
 * Opens the bundle details dialogue with a package's extras, checks the title and text it shows,
 * and checks that its OK button ends it with RESULT_OK and the package's id, price and name.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BundlePackageDetailsDialogueTest {

    @Test
    public void showsThePackageAndBuyReturnsIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BundlePackageDetailsDialogue.class)
                .putExtra("packageName", "Europe 100").putExtra("minutesAvailable", "100")
                .putExtra("packagePrice", "4.99").putExtra("packageID", 17).putExtra("randomColor", 3);
        BundlePackageDetailsDialogue dialogue = Robolectric.buildActivity(BundlePackageDetailsDialogue.class, intent).setup().get();

        assertEquals("Europe 100", ((TextView) dialogue.findViewById(R.id.dialog_title)).getText().toString());
        // Minutes and price go on separate lines, the price after a dollar sign.
        assertEquals("100 min\nPrice: $4.99", ((TextView) dialogue.findViewById(R.id.dialog_content)).getText().toString());

        dialogue.findViewById(R.id.ok_button).performClick();
        ShadowActivity shadow = shadowOf(dialogue);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The id comes back as an int, -1 being the default if it were absent.
        assertEquals(17, result.getIntExtra("package_id_to_activate", -1));
        assertEquals("4.99", result.getStringExtra("package_value_to_activate"));
        assertEquals("Europe 100", result.getStringExtra("package_name_to_activate"));
    }
}
