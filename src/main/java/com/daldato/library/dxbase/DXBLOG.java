/*
 * Thin wrappers that send debug and error messages to the Android log under one fixed tag.
 */
package com.daldato.library.dxbase;

import android.util.Log;

public class DXBLOG {
    private static final String TAG = "DXBase";

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    public static void logE(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
