/*
 * Derives a licence secret by hashing the app's package name with fixed strings, and compares a
 * supplied value against it. It also reports whether a licence string is stored in preferences
 * through MySpUtil.
 */
package com.example.uni_plugin_camera_crop.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Util {

    public static final String KEY_LICENCE_IN_SP = "sp_license_camera_crop";
    public static final String KEY_LICENCE = "license";
    public static final String PLUGIN_NAME = "IxveRa-CameraCrop";
    public static final String YAN_FA_DEPARTMENT = "yanfashisibu";
    public static String VALUE_INPUT_SECRET = "";

    /**
     * Returns an empty string for empty input. Otherwise it hashes the UTF-8 bytes and renders the
     * digest as lowercase hex.
     */
    private static String md5(String string) throws Exception {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(string.getBytes("UTF-8"));
        // Signum 1 makes the digest read as a positive number, but toString(16) drops leading zero
        // nibbles, hence the padding in fillMD5.
        return fillMD5(new BigInteger(1, md5.digest()).toString(16));
    }

    // Left-pads the hex digest with zeros to 32 characters
    private static String fillMD5(String md5) {
        return md5.length() == 32 ? md5 : fillMD5("0" + md5);
    }

    /**
     * A null or empty secret is rejected before any hashing. Otherwise it must equal the derived
     * value exactly, case included.
     */
    public static boolean validate(Context context, String secret) {
        if (TextUtils.isEmpty(secret)) {
            return false;
        }
        return TextUtils.equals(secret, getSecret(context));
    }

    private static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Two rounds: first md5(packageName + PLUGIN_NAME), then md5 of that 32-char hex plus
     * YAN_FA_DEPARTMENT. Any exception is printed and an empty string is returned.
     */
    private static String getSecret(Context context) {
        Log.e("getSecret->", getAppPackageName(context));
        try {
            String md5_1 = md5(getAppPackageName(context) + PLUGIN_NAME);
            String md5_2 = md5(md5_1 + YAN_FA_DEPARTMENT);
            return md5_2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * True when the value stored under KEY_LICENCE_IN_SP is missing or empty; MySpUtil.getString
     * falls back to an empty string when the key is absent.
     */
    public static boolean noSavedLicense(Context context) {
        String sp_licence = MySpUtil.getInstance(context).getString(KEY_LICENCE_IN_SP);
        if (TextUtils.isEmpty(sp_licence)) {
            return true;
        }
        return false;
    }
}
