package com.daldato.library.dnet;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The stored state of one url: the columns het, tln, hcl, rc and nf.
 */
interface INetworkStroage {

    void deleteData(@NonNull String url);

    int getInt(@NonNull String name, int defaultValue);

    long getLong(@NonNull String name, long defaultValue);

    /**
     * May return null. DownloadTask treats null and "" alike through TextUtils.isEmpty.
     */
    @Nullable
    String getString(@NonNull String name);

    void initData(@NonNull String key);

    boolean putInt(@NonNull String key, int val);

    boolean putLong(@NonNull String key, long val);

    boolean putString(@NonNull String key, String val);
}
