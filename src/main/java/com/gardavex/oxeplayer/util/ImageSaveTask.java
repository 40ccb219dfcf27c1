/*
 * Takes a preview and a bitmap when built, writes the bitmap to the device gallery on a new
 * thread, then posts back to the main looper to hide the preview and show a short toast with the
 * outcome.
 */
package com.gardavex.oxeplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.gardavex.oxeplayer.R;

/**
 * Saves a screenshot to the gallery on a worker thread, then hides its preview and tells the user
 * whether it was saved.
 */
public class ImageSaveTask {
    private final Context mContext;
    private final ImageView mPreview;
    private final Bitmap mBitmap;

    public ImageSaveTask(Context context, ImageView preview, Bitmap bitmap) {
        mContext = context;
        mPreview = preview;
        mBitmap = bitmap;
    }

    public void execute() {
        // Bound to the main looper, so the closing UI work runs on the main thread whichever
        // thread calls execute.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uri = null;
                try {
                    // insertImage yields null when the insert fails; the millisecond title keeps
                    // two shots from sharing a name.
                    uri = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), mBitmap,
                            "shot_" + System.currentTimeMillis(), null);
                } catch (RuntimeException ignored) {
                    // no storage access, or no frame
                }
                // A caught exception leaves uri null, so it reads as a failed save.
                final boolean saved = uri != null;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        mPreview.setVisibility(View.GONE);
                        Toast.makeText(mContext, saved ? R.string.oxe_shot_saved : R.string.oxe_shot_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
