/*
 * Stand-in for the ad SDK's stats events (an outside ad service that can't be had here): it only
 * logs them.
 */
package com.duapps.ad.stats;

import android.content.Context;

import com.duapps.ad.base.LogHelper;

public class c {
    private static final String TAG = "DuAdStats";

    /**
     * An empty result for pid.
     */
    public static void a(Context context, int pid) {
        LogHelper.d(TAG, "empty result, pid " + pid);
    }

    /**
     * A load result for pid.
     */
    public static void b(Context context, String result, int pid) {
        LogHelper.d(TAG, "load " + result + ", pid " + pid);
    }
}
