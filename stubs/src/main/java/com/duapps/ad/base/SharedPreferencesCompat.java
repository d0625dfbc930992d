/*
 * Stand-in for the ad SDK's SharedPreferencesCompat (an outside ad service that can't be had
 * here).
 */
package com.duapps.ad.base;

import android.content.SharedPreferences;

public class SharedPreferencesCompat {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
