package com.daldato.dl.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdModel;
import com.daldato.library.dnet.INetworkProgressListener;
import com.daldato.library.dnet.NetWorkTaskInfo;
import com.daldato.library.dnet.NetworkThreadHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.q;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Fetches the ads of one pid from the ad server named by the string resource dl_ad_server.
 */
public class DLRequestHelper {
    /**
     * The caller type of ad requests, used as their traffic-stats tag.
     */
    private static final int TYPE_LOAD_AD = 1;

    /**
     * onStart first; then, on the network thread, onSuccess(200, model) for a 200 whose body
     * parses, or onFail with the status, or with INTERNAL_ERROR's code for a body that does not.
     */
    public static void loadNetAd(Context context, final int pid, final q<AdModel> callback) {
        // Called on the caller's thread, before the request is queued.
        callback.onStart();
        // For example, pid 1001 asks for {dl_ad_server}/ads?pid=1001.
        String url = context.getString(R.string.dl_ad_server) + "/ads?pid=" + pid;
        NetworkThreadHelper.getInstance().commonGet(context, TYPE_LOAD_AD, url,
                new INetworkProgressListener() {
                    @Override
                    public void onTaskStart(@NonNull Context context,
                            @NonNull NetWorkTaskInfo taskInfo, long contentLength) {
                    }

                    @Override
                    public void onUpdateProgress(@NonNull Context context,
                            @NonNull NetWorkTaskInfo taskInfo, long completeSize) {
                    }

                    @Override
                    public void onTaskEnd(@NonNull Context context,
                            @NonNull NetWorkTaskInfo taskInfo, @Nullable byte[] data) {
                        // A 200 without a body is also a failure, and it is reported with status
                        // 200.
                        if (taskInfo.status != 200 || data == null) {
                            callback.onFail(taskInfo.status,
                                    "load ad failed, status " + taskInfo.status);
                            return;
                        }
                        AdModel model;
                        // Covers bad JSON, a missing "list" and any exception from building an
                        // AdData, all reported with INTERNAL_ERROR's code.
                        try {
                            model = new AdModel(pid,
                                    new JSONObject(new String(data, StandardCharsets.UTF_8)));
                        } catch (Exception e) {
                            callback.onFail(AdError.INTERNAL_ERROR.getErrorCode(),
                                    "bad ad data: " + e);
                            return;
                        }
                        // Reached only when every item parsed. An empty "list" still succeeds,
                        // with no ads.
                        callback.onSuccess(200, model);
                    }
                });
    }
}
