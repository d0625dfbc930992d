/*
 * Public interstitial handle that forwards every call to the shared InterstitialControler
 * singleton. Because the controller is shared, each new instance re-runs init and becomes the ad
 * named in callbacks. setAdListener also replaces any listener that was set through another
 * instance.
 */
package com.daldato.dl.ad.interstitial;

import android.content.Context;

import com.daldato.dl.ad.base.Ad;

public class DLInterstitialAd implements Ad {
    /**
     * Strategy name passed to the controller on each show; it stays "is" unless setStrategy
     * changes it.
     */
    private String strategy = "is";
    private InterstitialControler controler;

    public DLInterstitialAd(Context context) {
        controler = InterstitialControler.getInstance();
        controler.init(context, this);
    }

    /**
     * 释放广告占用的资源
     */
    @Override
    public void destroy() {
        controler.destroy();
    }

    /**
     * 广告是否准备就绪
     */
    @Override
    public boolean isReadyToShow() {
        return controler.isReadyToShow();
    }

    /**
     * 加载广告
     */
    @Override
    public void loadAd() {
        controler.load();
    }

    public void setAdListener(InterstitialAdListener adListener) {
        controler.setAdListener(adListener);
    }

    /**
     * 设置策略
     */
    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    /**
     * 显示广告
     */
    public void show() {
        controler.show(strategy);
    }

}
