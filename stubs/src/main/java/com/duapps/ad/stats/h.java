/*
 * Stand-in for the ad SDK's click and stats wrapper of an ad (an outside ad service that can't be
 * had here).
 */
package com.duapps.ad.stats;

import com.duapps.ad.entity.AdData;

public class h {
    private final AdData adData;

    public h(AdData adData) {
        this.adData = adData;
    }

    public AdData getAdData() {
        return adData;
    }
}
