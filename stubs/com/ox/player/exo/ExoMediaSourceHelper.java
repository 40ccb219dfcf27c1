// Stand-in for the player maker's Exo media-source helper (its player fork is not served): owns the player's cache
// folder, getExternalCacheDir()/exo-video-cache as DK's helper has it, and empties it.
package com.ox.player.exo;

import android.content.Context;

import java.io.File;

public class ExoMediaSourceHelper {

    private final File mCacheDir;

    private ExoMediaSourceHelper(Context context) {
        File base = context.getExternalCacheDir();
        mCacheDir = new File(base != null ? base : context.getCacheDir(), "exo-video-cache");
    }

    /** The helper holds no state but the folder, so each call may give a new one. */
    public static ExoMediaSourceHelper getInstance(Context context) {
        return new ExoMediaSourceHelper(context);
    }

    /** Deletes everything in the cache folder; the folder stays. */
    public void clearCache() {
        clear(mCacheDir);
    }

    private static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                clear(file);
                file.delete();
            }
        }
    }
}
