/*
 * Callbacks for a successful load, a click, and a failure carrying an AdError.
 */
package com.daldato.dl.ad.base;

import com.duapps.ad.AdError;

public interface InternalAdListener {

    public void onAdLoaded();

    public void onAdClicked();

    public void onError(AdError error);
}
