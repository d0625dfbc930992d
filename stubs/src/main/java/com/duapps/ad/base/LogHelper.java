/*
 * Stand-in for the ad SDK's log helper (an outside ad service that can't be had here): writes to
 * android.util.Log.
 */
package com.duapps.ad.base;

import android.util.Log;

public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
