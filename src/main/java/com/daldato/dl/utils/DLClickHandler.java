package com.daldato.dl.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.duapps.ad.stats.h;

/**
 * Opens a clicked ad's address.
 */
public class DLClickHandler {
    private Context context;

    public DLClickHandler(Context context) {
        this.context = context;
    }

    /**
     * Opens the ad's adUrl with ACTION_VIEW in a new task; flag changes nothing here.
     */
    public void handleClick(h adStats, boolean flag) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adStats.getAdData().adUrl));
        // The context may be the Application rather than an Activity, and Android refuses such a
        // start without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
