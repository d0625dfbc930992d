/*
 * Stand-in for the ad SDK's request callback (an outside ad service that can't be had here).
 */
package com.duapps.ad.base;

public interface q<T> {

    void onStart();

    void onSuccess(int code, T result);

    void onFail(int code, String message);
}
