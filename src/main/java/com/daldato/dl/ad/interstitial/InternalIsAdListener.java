/*
 * Adds display and dismissal callbacks for the interstitial screen to the base internal callbacks.
 */
package com.daldato.dl.ad.interstitial;

import com.daldato.dl.ad.base.InternalAdListener;

public interface InternalIsAdListener extends InternalAdListener {

    public void onInterstitialDisplayed();

    public void onInterstitialDismissed();
}
