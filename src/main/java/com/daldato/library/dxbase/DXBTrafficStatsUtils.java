/*
 * Tags and untags the calling thread's network traffic through Android TrafficStats; set before
 * network use, clear after.
 */
package com.daldato.library.dxbase;

import android.net.TrafficStats;

public class DXBTrafficStatsUtils {

    public static void setThreadStatsTag(int tag) {
        TrafficStats.setThreadStatsTag(tag);
    }

    public static void clearThreadStatsTag() {
        TrafficStats.clearThreadStatsTag();
    }
}
