/*
 * Wraps one private SharedPreferences file behind a static instance bound to the application
 * context. getInstance(Context) builds a new instance when none exists or the application context
 * differs; the no-argument getInstance returns whichever was last built, null before the first
 * call with a context.
 */
package com.yolanda.health.qnblesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one preferences file.
 */
public class SharedPrefsUtils {
    private static final String SP_NAME = "qn_ble_sdk";
    private static SharedPrefsUtils instance;
    private final Context context;
    private final SharedPreferences sp;

    private SharedPrefsUtils(Context context) {
        this.context = context;
        this.sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefsUtils getInstance(Context context) {
        // Keeping the application context rather than the caller's avoids holding an Activity
        // alive through the static field.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new SharedPrefsUtils(appContext);
        }
        return instance;
    }

    /**
     * @return the instance that getInstance(Context) made, for callers without a context
     */
    public static synchronized SharedPrefsUtils getInstance() {
        return instance;
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }
}
