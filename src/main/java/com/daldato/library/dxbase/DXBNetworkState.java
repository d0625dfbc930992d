package com.daldato.library.dxbase;

import android.net.Proxy;
import android.text.TextUtils;

public class DXBNetworkState {

    /**
     * True when the system names a default proxy host.
     */
    public static boolean isNeedProxy() {
        // A null host and an empty host both count as no proxy.
        return !TextUtils.isEmpty(Proxy.getDefaultHost());
    }
}
