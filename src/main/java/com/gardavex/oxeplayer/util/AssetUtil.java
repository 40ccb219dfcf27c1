package com.gardavex.oxeplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Page-relative resources and the configured scale mode. The base is either an asset path
 * ("apps/<id>/www") or a file:// or http(s):// URL ending in "www"; icon paths from the config are
 * taken relative to it.
 */
public class AssetUtil {
    private static AssetUtil sInstance;
    private Context mContext;
    private String mBaseUrl = "";
    private int mScaleMode;

    public static synchronized AssetUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AssetUtil();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        // The application context, so this singleton never holds on to an activity.
        mContext = context.getApplicationContext();
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /** Config "scaleMode": 0 automatic by the video's shape, 1 default, 2 match parent, 3 center crop. */
    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
    }

    public int getScaleMode() {
        return mScaleMode;
    }

    /** The image at path under the base, or null when path is empty, missing or not an image. */
    public Bitmap getBitmap(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // A leading "./" or slashes are dropped so the parts join with one slash: "img/a.png",
        // "./img/a.png" and "/img/a.png" all give base + "/img/a.png".
        final String full = mBaseUrl + "/" + path.replaceFirst("^\\.?/+", "");
        try {
            // https bases also match here.
            if (full.startsWith("http")) {
                // A network read may not run on the main thread, where the icons are set.
                FutureTask<Bitmap> task = new FutureTask<>(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        return BitmapFactory.decodeStream(HttpTask.fetch(full));
                    }
                });
                new Thread(task).start();
                // Blocks the caller for up to 10 s. A timeout returns null while the download
                // thread keeps running.
                return task.get(10, TimeUnit.SECONDS);
            }
            if (full.startsWith("file:")) {
                return decode(new FileInputStream(new File(URI.create(full))));
            }
            // Any other base is read as a path inside the app's assets.
            return decode(mContext.getAssets().open(full));
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap decode(InputStream in) throws Exception {
        try {
            // Gives null when the data is not a decodable image.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
