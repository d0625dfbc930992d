/*
 * Sets up the shared Universal Image Loader instance on first use and supplies one shared set of
 * display options. getInstance initializes the loader once, under a class lock with a second
 * check, using a 10 MiB LRU disk cache in the app's own cache directory and five loader threads.
 * Later calls return the same instance and their context is not used.
 */
package com.daldato.dl.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class ImageLoaderHelper {
    private static DisplayImageOptions sOptions;

    private static void initImageLoader(Context context) {
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "dianxin/imagecache/");
        // A given disk cache overrides diskCacheSize, so it keeps to the same 10 MiB itself; null
        // leaves the loader's default cache, which keeps to diskCacheSize.
        DiskCache diskCache = null;
        try {
            diskCache = new LruDiscCache(cacheDir, DefaultConfigurationFactory.createFileNameGenerator(),
                    10 * 1024 * 1024);
        } catch (IOException ignored) {
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheSize(10 * 1024 * 1024)
                .diskCache(diskCache).threadPoolSize(5).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Built on the first call and reused after: ARGB_8888 bitmaps, cached on disk but not in
     * memory.
     */
    public static DisplayImageOptions getDefaultOptions() {
        if (sOptions == null) {
            sOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .build();
        }
        return sOptions;
    }


    public static ImageLoader getInstance(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            synchronized (ImageLoaderHelper.class) {
                // The second check stops a thread that waited on the lock from initializing again
                // after another thread already did.
                if(!ImageLoader.getInstance().isInited()) {
                    initImageLoader(context);
                }
            }
        }
        return ImageLoader.getInstance();
    }

}
