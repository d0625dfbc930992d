/*
 * Process-wide singleton that ties DLInterstitialAd, the cache manager and the display activity
 * together. load and isReadyToShow consult the cache, and show checks a strategy and then launches
 * the activity. internalListener relays events from the cache manager and the activity to the
 * app's listener on the main thread, naming the last DLInterstitialAd passed to init. init must
 * run before the other methods, because they use cacheManager and context.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.SharedPreUtils;
import com.duapps.ad.AdError;
import com.duapps.ad.base.s;
import com.duapps.ad.stats.c;

public class InterstitialControler {
    private static InterstitialControler instance;
    private Context context;
    private DLInterstitialAd dlAd;
    private InterstitialCacheManager cacheManager;
    private InterstitialAdListener adListener;
    private int pid;
    /**
     * Static and shared, so destroy clears every pending callback, not just those of one ad.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private InterstitialControler() {
    }

    /**
     * Creates the instance lazily and checks again under the class lock, so two first callers get
     * the same object.
     */
    public static InterstitialControler getInstance() {
        if (instance == null) {
            synchronized (InterstitialControler.class) {
                if (instance == null) {
                    instance = new InterstitialControler();
                }
            }
        }

        return instance;
    }

    /**
     * Drops only callbacks that have not run yet. The cache, listener and context stay, so a later
     * load or show still works.
     */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each call replaces context, pid and the ad named in callbacks. The cache manager is built
     * only on the first call, though, so it keeps the first context and pid.
     */
    public synchronized void init(Context context, DLInterstitialAd dlAd) {
        this.context = context;
        pid = SharedPreUtils.getDLIsPid(this.context);
        this.dlAd = dlAd;

        if (cacheManager == null) {
            cacheManager = new InterstitialCacheManager(context, pid, internalListener);
        }
    }

    public boolean isReadyToShow() {
        if (cacheManager.getValidAdData() != null) {
            return true;
        }
        return false;
    }

    public void load() {
        AdData adData = cacheManager.getValidAdData();
        c.b(context, adData == null ? "FAIL" : "OK", pid);
        // A cached ad answers at once without a request. Otherwise s.a(context) decides between
        // refreshing the cache and reporting NETWORK_ERROR.
        if (adData != null) {
            internalListener.onAdLoaded();
        } else {
            if (s.a(context)) {
                cacheManager.refresh();
            } else {
                internalListener.onError(AdError.NETWORK_ERROR);
            }
        }
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * If the strategy returns true, the show is blocked with DL_STRATEGY_ERROR and the ad stays
     * valid for later. If it returns false, the activity is launched and the ad is marked invalid,
     * so the next cache scan removes it. An empty cache gives NO_FILL.
     */
    public synchronized void show(String strategyName) {
        AdData adData = cacheManager.getValidAdData();
        if (adData != null) {
            DLReportHelper.reportInvokeShow(context, adData);

            InterstitialStrategy strategy = new InterstitialStrategy(context, strategyName);
            boolean result = strategy.strategy(adData);
            if (result) {
                internalListener.onError(AdError.DL_STRATEGY_ERROR);
            } else {
                strategy.show();
                InterstitialAdActivity.startActivity(context, adData);
                adData.setValid(false);
            }
        } else {
            internalListener.onError(AdError.NO_FILL);
        }
    }

    /**
     * Each callback checks adListener when the event happens and posts the call to the main
     * looper, so the app receives events on the UI thread even when they come from network
     * callbacks. With no listener set, events are dropped. The posted code reads adListener and
     * dlAd only when it runs, so a listener set in between receives the event.
     */
    public InternalIsAdListener internalListener = new InternalIsAdListener() {
        @Override
        public void onInterstitialDisplayed() {
            if (adListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adListener.onInterstitialDisplayed(dlAd);
                    }
                });
            }
        }

        @Override
        public void onInterstitialDismissed() {
            if (adListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adListener.onInterstitialDismissed(dlAd);
                    }
                });
            }
        }

        @Override
        public void onAdLoaded() {
            if (adListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adListener.onAdLoaded(dlAd);
                    }
                });
            }
        }

        @Override
        public void onError(final AdError error) {
            if (adListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adListener.onError(dlAd, error);
                    }
                });
            }
        }

        @Override
        public void onAdClicked() {
            if (adListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adListener.onAdClicked(dlAd);
                    }
                });
            }
        }
    };
}
