package com.zallatia.utils;

import android.content.Context;

import java.io.File;

/**
 * Settings holder for an image cache. Images themselves are loaded with Utils.loadImageWithPicasso.
 */
public class ImageCache {

    public static class ImageCacheParams {
        public final File diskCacheDir;
        /** In kilobytes. */
        public int memCacheSize;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /** Sets the memory cache to this fraction of the app's maximum memory, e.g. 0.25f. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
