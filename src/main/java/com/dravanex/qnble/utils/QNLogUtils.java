package com.dravanex.qnble.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * SDK log: the parts of each call are joined with spaces and written to android.util.Log.
 */
public class QNLogUtils {
    private static final String TAG = "QNBleSdk";

    public static void log(String... parts) {
        Log.d(TAG, TextUtils.join(" ", parts));
    }

    public static void logAndWrite(String... parts) {
        Log.i(TAG, TextUtils.join(" ", parts));
    }

    public static void error(String... parts) {
        Log.e(TAG, TextUtils.join(" ", parts));
    }

    /**
     * @return the bytes as upper-case hex pairs separated by spaces, such as "12 0F 2A"
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
