/*
 * Writes info-level log lines under the CytalorSDK tag; the key forms print "key: value", with a
 * null value shown as null.
 */
package com.cytalor.platform.comm;

import android.util.Log;

/**
 * The SDK's log lines, all under one tag.
 */
public class LogHelp {
    private static final String TAG = "CytalorSDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String key, String msg) {
        Log.i(TAG, key + ": " + msg);
    }

    public static void i(String key, Object value) {
        Log.i(TAG, key + ": " + value);
    }
}
