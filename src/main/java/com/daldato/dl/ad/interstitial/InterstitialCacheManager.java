/*
 * Caches the interstitial ads fetched for one placement id and hands out the first usable one.
 * refresh starts a network request unless one is already pending. onSuccess replaces the whole
 * list, starts caching each background image, and signals onAdLoaded without waiting for those
 * images. getValidAdData prunes entries as it scans, so a readiness check also discards stale ads.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.ad.base.AdModel;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.DLRequestHelper;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.duapps.ad.AdError;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.q;
import com.duapps.ad.base.s;
import com.duapps.ad.stats.c;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class InterstitialCacheManager implements q<AdModel> {
    public static final String TAG = InterstitialCacheManager.class.getSimpleName();

    /**
     * Synchronized because network callbacks and UI calls both touch it; getValidAdData and
     * onSuccess also hold this manager's lock while they iterate over it or replace it.
     */
    private List<AdData> adList = Collections.synchronizedList(new LinkedList<AdData>());
    private Context context;
    private int pid;
    private InternalIsAdListener listener;
    /**
     * Set by onStart and cleared by onSuccess and onFail; while it is set, refresh returns without
     * starting another request.
     */
    private boolean loading;

    public InterstitialCacheManager(Context context, int pId, InternalIsAdListener listener) {
        this.context = context;
        this.pid = pId;
        this.listener = listener;
    }

    /**
     * Removes from the front each entry marked invalid and each entry for which s.a(context, pkg)
     * returns true, reporting the latter first. It then returns the first remaining entry, or null
     * when the list runs out. Example: [invalid A, B where the check is true, C] removes A and B
     * and returns C, leaving [C]. The returned entry stays in the list until show marks it
     * invalid.
     */
    public synchronized AdData getValidAdData() {
        Iterator<AdData> it = adList.iterator();
        AdData adData = null;
        while (it.hasNext()) {
            adData = it.next();
            if (adData.isValid()) {
                if (s.a(context, adData.getPkg())) {
                    // 如果应用已安装,则删除该adData显示
                    DLReportHelper.reportIsInstalled(context, adData);
                } else {
                    return adData;
                }
            }
            // 应用已安装或data无效,需要删除
            it.remove();
        }
        return null;
    }

    @Override
    public void onFail(int code, String message) {
        // Clearing the flag lets the next refresh try again.
        loading = false;
        listener.onError(new AdError(code, message));
    }

    @Override
    public void onStart() {
        loading = true;
    }

    @Override
    public synchronized void onSuccess(int resultCode, AdModel adModel) {
        loading = false;
        // Old entries, shown or not, are discarded rather than merged with the new ones.
        adList.clear();
        adList.addAll(adModel.getAdList());
        if (adList.isEmpty()) {
            // An empty result sends neither onAdLoaded nor onError to the listener.
            c.a(context, pid);
        } else {
            for (final AdData data : adList) {
                // Only warms the image cache: failures are ignored, and the activity loads the
                // same URI again when the ad is shown.
                ImageLoaderHelper.getInstance(context).loadImage(data.getBkgImg(),
                        ImageLoaderHelper.getDefaultOptions(), new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String uri, View view) {
                                LogHelper.d(TAG, "开始缓存插屏广告大图:"+uri);
                            }

                            @Override
                            public void onLoadingFailed(String uri, View view,
                                    FailReason reason) {
                            }

                            @Override
                            public void onLoadingComplete(String uri, View view,
                                    Bitmap bitmap) {
                                LogHelper.d(TAG, "缓存成功插屏广告大图:"+uri);
                            }

                            @Override
                            public void onLoadingCancelled(String uri, View view) {

                            }
                        });
            }
            // Fires once per non-empty response, possibly before any image has been cached.
            listener.onAdLoaded();
        }
    }

    public void refresh() {
        if (loading) {
            return;
        }
        DLRequestHelper.loadNetAd(context, pid, this);
    }
}
