/*
 * Keeps static per-brand tables that describe a vendor's background-permission screen, and checks
 * whether the running device has one. The static block fills vendorSettingsByBrand with each
 * brand's message, button label and activity component. brandsWithSettings decides which brands
 * hasVendorSettings considers. hasVendorSettings upper-cases Build.BRAND, looks it up in both
 * tables and asks PackageManager whether the stored component resolves, so a listed brand still
 * returns false when its settings app is absent. ProtectionPrompt reads the same map to build its
 * dialog.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BrandSettings {

    public static String symphonyBrand = "SYMPHONY";
    public static String huaweiBrand = "HUAWEI";
    public static String meizuBrand = "MEIZU";
    public static String xiaomiBrand = "XIAOMI";


    public static HashMap<String, VendorSettings> vendorSettingsByBrand = new HashMap<String, VendorSettings>();
    public static ArrayList<String> brandsWithSettings = new ArrayList<String>();
    public static ArrayList<String> affectedModels = new ArrayList<String>();

    static {
        VendorSettings symphonyVendorSettings = new VendorSettings();
        symphonyVendorSettings.setBrand(symphonyBrand);
        // Each message is a format string whose %s takes the app name and whose %n ends it with a
        // line separator.
        symphonyVendorSettings.setMessage("%s requires to be enabled in 'Smart Clean up' to function properly.%n");
        symphonyVendorSettings.setButtonLabel("Smart Clean");
        symphonyVendorSettings.setPackageName("com.android.settings");
        symphonyVendorSettings.setActivityName("com.android.settings.fuelgauge.PowerUsageSummary");
        vendorSettingsByBrand.put(symphonyBrand, symphonyVendorSettings);

        VendorSettings huaweiVendorSettings = new VendorSettings();
        huaweiVendorSettings.setBrand(huaweiBrand);
        huaweiVendorSettings.setMessage("%s requires to be enabled in 'Protected App' to function properly.%n");
        huaweiVendorSettings.setButtonLabel("Protected App");
        huaweiVendorSettings.setPackageName("com.huawei.systemmanager");
        huaweiVendorSettings.setActivityName("com.huawei.systemmanager.optimize.process.ProtectActivity");
        vendorSettingsByBrand.put(huaweiBrand, huaweiVendorSettings);

        VendorSettings xiaomiVendorSettings = new VendorSettings();
        xiaomiVendorSettings.setBrand(xiaomiBrand);
        xiaomiVendorSettings.setMessage("%s requires to be enabled in 'Auto Start' to function properly.%n");
        xiaomiVendorSettings.setButtonLabel("Auto Start");
        xiaomiVendorSettings.setPackageName("com.miui.securitycenter");
        xiaomiVendorSettings.setActivityName("com.miui.permcenter.autostart.AutoStartManagementActivity");
        vendorSettingsByBrand.put(xiaomiBrand, xiaomiVendorSettings);

        VendorSettings meizuVendorSettings = new VendorSettings();
        meizuVendorSettings.setBrand(meizuBrand);
        meizuVendorSettings.setMessage("%s requires to be enabled in 'Permissions'->'Run in Background' to function properly.%n");
        meizuVendorSettings.setButtonLabel("Set Permission");
        meizuVendorSettings.setPackageName("com.meizu.safe");
        meizuVendorSettings.setActivityName("com.meizu.safe.SecurityMainActivity");
        vendorSettingsByBrand.put(meizuBrand, meizuVendorSettings);

        // Only brands added here are checked; SYMPHONY has a map entry but is not listed, so
        // hasVendorSettings returns false for it. HUAWEI is added twice, which contains is
        // unaffected by.
        brandsWithSettings.add(huaweiBrand);
        brandsWithSettings.add(xiaomiBrand);
        brandsWithSettings.add(meizuBrand);
        brandsWithSettings.add(huaweiBrand);


        affectedModels.add("Redmi 3S");
        affectedModels.add("Redmi Note 3");
    }


    public static boolean hasVendorSettings(Context ctx) {
        // Upper-casing lets a brand reported as "Xiaomi" match the key "XIAOMI".
        String brand = Build.BRAND.toUpperCase();
        Log.e("push: ", " brand" + brand);

        if (brandsWithSettings.contains(brand)) {
            // Every listed brand has a map entry, so vSettings is not null here.
            VendorSettings vSettings = vendorSettingsByBrand.get(brand);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(vSettings.getPackageName(), vSettings.getActivityName()));
            boolean res = isActivityResolvable(ctx, intent);
            Log.e("push", " " + res);
            return res;
        }

        return false;

    }

    private static boolean isActivityResolvable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Any matching activity means the stored component exists on this device.
        if (list.size() > 0) {
            return true;
        }
        return false;
    }
}
