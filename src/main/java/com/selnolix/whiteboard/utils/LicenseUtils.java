/*
 * Persists login-related values on the device. The license and "ut" strings live in a private
 * preferences file named after the package, and each has save, load and clear methods. Saving
 * ignores null or empty input, so clearing goes through the empty methods, which write "" rather
 * than removing the key. User info is kept separately in the default preferences, as a
 * Java-serialized object encoded in Base64, through a generic pair of helpers.
 */
package com.selnolix.whiteboard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.selnolix.whiteboard.network.data.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LicenseUtils {

    public static void saveLicence(Context context, String license) {
        if(license == null || license.equals("")) return;
        // commit() writes synchronously and blocks the calling thread until the file is saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("license", license);
        editor.commit();
    }

    public static void emptyLicense(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("license", "");
        editor.commit();
    }

    public static String loadLicense(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Returns "" both when nothing was saved and after emptyLicense, so callers test for empty
        // rather than for null.
        String license = sharedPreferences.getString("license", "");
        return license;
    }

    public static String loadUT(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String ut = sharedPreferences.getString("ut", "");
        return ut;
    }

    public static void saveUT(Context context, String utStr) {
        if(utStr == null || utStr.equals("")) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ut", utStr);
        editor.commit();
    }

    public static void emptyUT(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ut", "");
        editor.commit();
    }

    protected static boolean setObjectToShare(Context context, Object obj, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null object removes the key instead of storing anything; the return value is the
        // result of the commit.
        if(obj == null) return sharedPreferences.edit().remove(key).commit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream;
        try {
            objectOutputStream = new ObjectOutputStream(baos);
            objectOutputStream.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
            // If serialization fails, for example because the object is not Serializable, nothing
            // is written and false is returned.
            return false;
        }
        // Base64 turns the serialized bytes into text that a string preference can hold;
        // getObjectFromShare reverses this with the same DEFAULT flag.
        String objStr = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        try {
            baos.close();
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, objStr);
        return editor.commit();
    }

    protected static Object getObjectFromShare(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String wordBase64 = sharedPreferences.getString(key, "");
            // A missing key reads as "" and maps to null, the same result as any decoding or
            // deserialization error below.
            if(wordBase64 == null || wordBase64.equals("")) return null;

            // 将base64格式字符串还原成byte数组
            byte[] objBytes = Base64.decode(wordBase64.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(objBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // 将byte数组转换成对象
            Object obj = ois.readObject();
            bais.close();
            ois.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static void saveUserInfo(Context context, UserInfo userInfo) {
        // Null is ignored here, so stored user info can't be removed through this method.
        if(userInfo == null) return;
        setObjectToShare(context, userInfo, "userinfo");
    }

    public static UserInfo loadUserInfo(Context context) {
        // Returns null when nothing is stored or when the stored data can't be read back.
        return (UserInfo) getObjectFromShare(context, "userinfo");
    }

}
