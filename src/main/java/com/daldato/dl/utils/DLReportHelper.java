/*
 * Turns ad events (invoke show, show, click, close, installed) into small JSON reports and posts
 * them to the server's /report path. Each public method picks a type and a code and passes the
 * inner ad data to report, which builds the body and starts the POST. One shared listener only
 * logs the status once a post ends.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.daldato.library.dnet.INetworkProgressListener;
import com.daldato.library.dnet.NetWorkTaskInfo;
import com.daldato.library.dnet.NetworkThreadHelper;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.stats.h;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Sends each ad event as one JSON object to {dl_ad_server}/report, without waiting for the answer.
 */
public class DLReportHelper {
    private static final String TAG = DLReportHelper.class.getSimpleName();

    /**
     * The caller type of reports, used as their traffic-stats tag.
     */
    private static final int TYPE_REPORT = 2;

    /**
     * One listener serves every report: the body of the answer is ignored, and the status goes
     * only to the log.
     */
    private static final INetworkProgressListener LISTENER = new INetworkProgressListener() {
        @Override
        public void onTaskStart(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo,
                long contentLength) {
        }

        @Override
        public void onUpdateProgress(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo,
                long completeSize) {
        }

        @Override
        public void onTaskEnd(@NonNull Context context, @NonNull NetWorkTaskInfo taskInfo,
                @Nullable byte[] data) {
            LogHelper.d(TAG, "report sent, status " + taskInfo.status);
        }
    };

    public static void reportInvokeShow(Context context, AdData adData) {
        report(context, "invoke_show", adData.duAdData, 0);
    }

    /**
     * code: 0 shown, 4 image failed, 6 no ad data (adData is null).
     */
    public static void reportShow(Context context, AdData adData, int code) {
        // A null adData is allowed here, for code 6, and yields a report without id, sid and
        // logId, e.g. {"type":"show","code":6}.
        report(context, "show", adData == null ? null : adData.duAdData, code);
    }

    /**
     * Click reports take the ad data from the stats object rather than from an AdData wrapper.
     */
    public static void reportClick(Context context, h adStats) {
        report(context, "click", adStats.getAdData(), 0);
    }

    public static void reportClose(Context context, AdData adData) {
        report(context, "close", adData.duAdData, 0);
    }

    public static void reportIsInstalled(Context context, AdData adData) {
        report(context, "installed", adData.duAdData, 0);
    }

    /**
     * Builds e.g. {"type":"close","code":0,"id":…,"sid":…,"logId":…}; when a put throws, the event
     * is only logged and nothing is sent.
     */
    private static void report(Context context, String type,
            com.duapps.ad.entity.AdData adData, int code) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("code", code);
            if (adData != null) {
                event.put("id", adData.id);
                event.put("sid", adData.sid);
                event.put("logId", adData.logId);
            }
        } catch (JSONException e) {
            LogHelper.w(TAG, "report " + type + " failed: " + e);
            return;
        }
        String url = context.getString(R.string.dl_ad_server) + "/report";
        // The body is the JSON text in UTF-8 with a JSON Content-Type, tagged with TYPE_REPORT;
        // the call only starts the post.
        NetworkThreadHelper.getInstance().commonPost(context, TYPE_REPORT, url,
                event.toString().getBytes(StandardCharsets.UTF_8), null, null,
                Collections.singletonMap("Content-Type", "application/json"), LISTENER);
    }
}
