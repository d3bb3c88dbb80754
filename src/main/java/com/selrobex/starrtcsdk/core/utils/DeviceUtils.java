/*
 * Reads the device's identity for the SDK with static calls: the Android ID from the secure
 * settings, or an empty string for a null context, and the Build fields for device, brand, model
 * and OS release.
 */
package com.selrobex.starrtcsdk.core.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {
    public static String getDeviceID(Context context) {
        if (context == null) {
            return "";
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Has the form "Android <release> (API <sdk level>)".
     */
    public static String getSystemVersionInfo() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
