package com.gardavex.oxeplayer.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ox.player.exo.player.VideoView;

/**
 * The tiny window: moves the player, with its own controller, out of the page into an overlay
 * window at a given place, and takes it out again.
 */
public class PIPManager {
    /**
     * Created on the first getInstance call without locking, so all calls are expected on the main
     * thread.
     */
    private static PIPManager instance;
    private WindowManager mWindowManager;
    private FrameLayout mWindow;
    private WindowManager.LayoutParams mParams;
    private VideoView mVideoView;
    private boolean mShowing;

    public static PIPManager getInstance() {
        if (instance == null) {
            instance = new PIPManager();
        }
        return instance;
    }

    /** Takes videoView out of its parent into the window, placed at (x, y) px, half the screen wide. */
    public void addVideoView(VideoView videoView, Activity activity, int x, int y) {
        // Any earlier window is closed and emptied before a new one is built. The previous
        // mVideoView is replaced without being released.
        stopFloatWindow();
        mVideoView = videoView;
        Context app = activity.getApplicationContext();
        // Added through the application's WindowManager, not the activity's, so the overlay is not
        // tied to the page.
        mWindowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // A view can have only one parent; adding it to the window while it is still attached
        // would throw.
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        mWindow = new FrameLayout(activity);
        mWindow.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 16:9 at half the screen width; a 1080 px screen gives 540 × 303 (540 * 9 / 16 = 303.75,
        // cut to 303).
        int width = activity.getResources().getDisplayMetrics().widthPixels / 2;
        // TYPE_APPLICATION_OVERLAY exists from API 26. FLAG_NOT_FOCUSABLE leaves key input with
        // the app below.
        mParams = new WindowManager.LayoutParams(width, width * 9 / 16,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP | START, x and y are offsets from the top-left corner.
        mParams.gravity = Gravity.TOP | Gravity.START;
        mParams.x = x;
        mParams.y = y;
        // The window is only built here; it appears when startFloatWindow is called.
        videoView.enterTinyWindow();
    }

    public void startFloatWindow() {
        // mShowing keeps the same view from being added to the WindowManager twice.
        if (mWindow != null && !mShowing) {
            mWindowManager.addView(mWindow, mParams);
            mShowing = true;
        }
    }

    /** Plays on in the window. */
    public void resume() {
        if (mVideoView != null) {
            mVideoView.resume();
        }
    }

    /** Closes the window and takes the player out of it; nothing happens when none is shown. */
    public void stopFloatWindow() {
        if (mShowing) {
            mWindowManager.removeView(mWindow);
            mShowing = false;
        }
        if (mWindow != null) {
            mWindow.removeAllViews();
            mWindow = null;
        }
    }

    /** After a close: the player stops and is let go. */
    public void reset() {
        // Separate from stopFloatWindow, which leaves the player alive.
        if (mVideoView != null) {
            mVideoView.release();
            mVideoView = null;
        }
    }
}
