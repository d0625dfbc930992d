package com.daldato.dl.ad.interstitial;

import com.duapps.ad.AdError;

/**
 * The host app's callbacks, always on the main thread.
 */
public interface InterstitialAdListener {

    /**
     * The example waits for this or for onError before it calls show.
     */
    public void onAdLoaded(DLInterstitialAd ad);

    public void onAdClicked(DLInterstitialAd ad);

    public void onInterstitialDisplayed(DLInterstitialAd ad);

    public void onInterstitialDismissed(DLInterstitialAd ad);

    public void onError(DLInterstitialAd ad, AdError error);
}
