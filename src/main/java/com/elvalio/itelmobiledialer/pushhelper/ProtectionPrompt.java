/*
 * Shows a dialog asking the user to enable the app in a vendor's power or permission screen, and
 * opens that screen on request. checkAndPrompt shows the dialog only after
 * BrandSettings.hasVendorSettings confirms the brand is listed and its settings activity resolves.
 * That check ensures showPrompt finds a VendorSettings entry for the brand.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

public class ProtectionPrompt {


    public void checkAndPrompt(Context ctx) {

        String device_name = Build.MODEL;
        // Computed the same way as in hasVendorSettings, so the key passed to showPrompt matches
        // the one that was checked.
        String brand = Build.BRAND.toUpperCase();
        Log.e("push: ", "device name: " + device_name + " brand" + brand);

        if (BrandSettings.hasVendorSettings(ctx)) {
            showPrompt(ctx, brand);
        }
    }


    private void showPrompt(final Context ctx, String brand) {
        final VendorSettings settings = BrandSettings.vendorSettingsByBrand.get(brand);
        Log.e("push", " mobile type: " + brand);
        new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(settings.getBrand())
                .setMessage(String.format(settings.getMessage(), ctx.getString(R.string.app_name)))
                .setPositiveButton(settings.getButtonLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The flag is committed synchronously before the settings screen opens;
                        // cancelling the dialog leaves the flag unchanged.
                        ctx.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putBoolean("key_is_first_run_protected", false).commit();
                        openVendorSettings(ctx, settings);
                    }

                }).setCancelable(true).show();
    }

    private void openVendorSettings(Context ctx, VendorSettings settings) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(settings.getPackageName(), settings.getActivityName()));
            ctx.startActivity(intent);
        } catch (
                ActivityNotFoundException e) {
            // A missing activity is only logged, so the tap then opens nothing.
            e.printStackTrace();
        }
    }

}
