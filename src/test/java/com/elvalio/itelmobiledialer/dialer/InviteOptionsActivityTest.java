/*
 * Checks the invite screen's two buttons. The package manager is first given a signature and the
 * INTERNET permission. The SMS button must then start InviteFriendsActivity with a "type" extra of
 * "sms", and the share button must start the Facebook SDK's FacebookActivity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteOptionsActivityTest {

    @Test
    public void smsOpensTheFriendsPickerAndShareOpensFacebooksDialog() {
        // An installed app is signed (the screen logs its key hash for Facebook) and holds the
        // manifest's INTERNET permission.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The package info is changed in place before the activity is built, so the signature is
        // already there when setup() runs onCreate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0102") };
        InviteOptionsActivity screen = Robolectric.buildActivity(InviteOptionsActivity.class).setup().get();

        screen.findViewById(R.id.inviteBySms).performClick();
        // getNextStartedActivity removes the intent it returns, so the share check below sees only
        // the intent started by its own click.
        Intent invite = shadowOf(screen).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("sms", invite.getStringExtra("type"));

        screen.findViewById(R.id.fb_share_button).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
