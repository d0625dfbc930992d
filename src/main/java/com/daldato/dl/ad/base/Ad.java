package com.daldato.dl.ad.base;

/**
 * What every ad type offers a host app.
 */
public interface Ad {

    public void loadAd();

    /**
     * Checked by the example after the first listener event and before show.
     */
    public boolean isReadyToShow();

    public void destroy();
}
