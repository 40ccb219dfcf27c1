// Stand-in for the player maker's video-cache library (not served): where the proxy cache lives.
package com.ox.videocache.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    public static File getVideoFileDir(Context context) {
        File base = context.getExternalCacheDir();
        return new File(base != null ? base : context.getCacheDir(), "video-cache");
    }
}
