package com.vellalia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the SDK layer's preferences. They share the file in which WarriorLoginBridge
 * keeps the game-server user id, so Contants.WARRIOR_LOGIN_USER_ID reads what the last login
 * saved. Missing keys read as false, 0 or "".
 */
public class SPUtil {
    private static final String SP_NAME = "WarriorLoginPref";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanSP(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    public static void setBooleanSP(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static long getLongSP(Context context, String key) {
        return sp(context).getLong(key, 0L);
    }

    public static void setLongSP(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static int getIntSP(Context context, String key) {
        return sp(context).getInt(key, 0);
    }

    public static void setIntSP(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    // SharedPreferences holds no double, so the value is kept as its bits in a long.
    public static double getDoubleSP(Context context, String key) {
        return Double.longBitsToDouble(sp(context).getLong(key, Double.doubleToRawLongBits(0d)));
    }

    public static void setDoubleSP(Context context, String key, double value) {
        sp(context).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static String getStringSP(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void cleanSPData(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
