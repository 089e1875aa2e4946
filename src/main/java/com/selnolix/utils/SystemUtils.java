/*
 * Static device and system queries. They cover the app version name, model and OS release, and a
 * device identifier built from a network MAC or the Android id. Also here: random codes,
 * dp-to-pixel conversion, setting a system property by reflection, and a check for carrier on the
 * wired link.
 */
package com.selnolix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.UUID;

public class SystemUtils {

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version name instead of an exception.
            return "";
        }
    }

    public static String getDeviceName(Context context) {
        return Build.MODEL;
    }

    public static String getSystemVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /** The device's identity: the wired (or else wireless) MAC, else the Android id. */
    public static String getMacAddress(Context context) {
        // eth0 is tried before wlan0, so the wired MAC wins when both exist. An exception on one
        // interface is printed and the next interface is tried.
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
                if (address != null && address.length > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : address) {
                        // Each byte becomes two uppercase hex digits, joined by colons. %02X
                        // prints a negative byte as its unsigned value, so the byte 0xAB gives
                        // "AB".
                        builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return builder.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With no readable MAC the Android id is used, and a fixed MAC-shaped string when that is
        // empty too.
        return TextUtils.isEmpty(androidId) ? "02:00:00:00:00:00" : androidId;
    }

    /** A random code that can stand in a URL as it is. */
    public static String getRandomCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /** Sets a system property. */
    public static void set(String key, String value) {
        try {
            // The call goes through reflection because SystemProperties is not in the public SDK;
            // any failure is printed and ignored.
            Class.forName("android.os.SystemProperties")
                    .getMethod("set", String.class, String.class).invoke(null, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean haveWiredNetwork() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/eth0/carrier"))) {
            // The carrier file holds "1" while eth0 has a link. A missing file or a read error
            // reports no wired network.
            return "1".equals(reader.readLine());
        } catch (Exception e) {
            return false;
        }
    }
}
