/*
 * Keeps device facts in static fields. initDeviceInfo reads screen size and density from the
 * window manager and decides whether the device counts as a pad. init runs getprop to read the
 * hardware name into PLATFORM_IDENTITY. The platform checks compare that string, so they match
 * only after init has run; until then the default value stays in place.
 */
package com.selnolix.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.selnolix.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlatformUtils {
    private static final String TAG = "PlatformUtils";
    public static String PLATFORM_IDENTITY = "UNKNOW";
    private static int SCREEN_WIDTH;
    private static int SCREEN_HEIGHT;
    private static int SCREEN_DPI;
    private static boolean bisPadDevice;

    public static void initDeviceInfo(Context c) {
        // 获取屏幕分辨率
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        SCREEN_WIDTH = metric.widthPixels;
        SCREEN_HEIGHT = metric.heightPixels;
        SCREEN_DPI = metric.densityDpi;

        // 根据是否接有线网络和分辨率判断是pad还是电视
        Log.d(TAG, "---initDeviceInfo width: " + SCREEN_WIDTH
                + " height: " + SCREEN_HEIGHT
                + " DPI: " + SCREEN_DPI
                + " Dimension " + Math.sqrt(Math.pow(SCREEN_WIDTH, 2) + Math.pow(SCREEN_HEIGHT, 2)) / SCREEN_DPI);

        // At 1920x1080 or 3840x2160 the device counts as a pad only when there is no wired
        // network; any other resolution marks it as a pad.
        if (SCREEN_WIDTH == 1920 && SCREEN_HEIGHT == 1080
                || SCREEN_WIDTH == 3840 && SCREEN_HEIGHT == 2160) {
            bisPadDevice = !SystemUtils.haveWiredNetwork();
        } else {
            bisPadDevice = true;
        }

    }

    public static void init() {
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.hardware");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            String line;
            StringBuffer stringBuffer = new StringBuffer();
            try {
                // Output lines are joined with no separator between them.
                while ((line = input.readLine()) != null) {
                    stringBuffer.append(line);
                }
            } finally {
                // The process and its streams are released even if reading throws.
                process.destroy();
                process.getOutputStream().close();
                process.getErrorStream().close();
                input.close();
            }

            PLATFORM_IDENTITY = stringBuffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean is648Platform() {
        if (PLATFORM_IDENTITY.equals("mooney"))
            return true;

        return false;
    }

    public static boolean is828Platform() {
        if (PLATFORM_IDENTITY.equals("muji"))
            return true;

        return false;
    }

    public static boolean isPadDevice() {
        return false;
    }
}
