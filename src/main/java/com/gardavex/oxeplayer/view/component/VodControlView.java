/*
 * Extends the library's vod bottom bar with settings from the page: whether the seek bar can be
 * dragged, the play and full-screen icons, the colours of the progress layers, and full screen
 * with or without rotation. A full-screen request made before attach is kept and replayed once a
 * ControlWrapper arrives. A finished drag reports the new position, in the wrapper's duration
 * units, to a listener.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.adapter.SelectAdapter;
import com.gardavex.oxeplayer.adapter.SpeedAdapter;
import com.gardavex.oxeplayer.widget.ImageTextButton;

import org.json.JSONObject;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.util.PlayerUtils;

/**
 * The vod bottom bar of dkplayer-ui with its views opened to BottomView, plus the drag switch,
 * the seek listener, the progress colours and full screen with or without rotation.
 */
public class VodControlView extends xyz.doikki.videocontroller.component.VodControlView {

    /**
     * Read on each visibility and play-state change and passed to showBottomProgress before the
     * library handles that change.
     */
    public boolean mIsShowBottomProgress = true;
    protected SelectAdapter mSelectAdapter;
    protected SpeedAdapter mSpeedAdapter;
    protected int mCurIndex;
    protected boolean forceDeviceOrientation;
    /**
     * Field initializers run after the superclass constructor, so the library's layout is already
     * inflated when these lookups happen.
     */
    protected SeekBar mVideoProgress = findViewById(R.id.seekBar);
    protected ImageView mPlayButton = findViewById(R.id.iv_play);
    protected ImageView mFullScreen = findViewById(R.id.fullscreen);
    protected ImageView iv_snapshot;
    private OnProgressSeekListener mOnProgressSeekListener;
    /**
     * Null when nothing is waiting; otherwise the rotate flag of the last request made while
     * unattached.
     */
    private Boolean mPendingFullScreen;

    public VodControlView(Context context) {
        super(context);
    }

    public VodControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VodControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        super.attach(controlWrapper);
        // A full screen asked for before the bar was attached (a video ad was playing) is done now.
        if (mPendingFullScreen != null) {
            boolean rotate = mPendingFullScreen;
            // Cleared before the call, so the replayed request does not stay pending.
            mPendingFullScreen = null;
            toggleFullScreen(rotate);
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        showBottomProgress(mIsShowBottomProgress);
        super.onVisibilityChanged(isVisible, anim);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        showBottomProgress(mIsShowBottomProgress);
        super.onPlayStateChanged(playState);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        if (mOnProgressSeekListener != null && mControlWrapper != null) {
            // Scales the bar's progress to the duration. For example, a duration of 120000 with
            // progress 250 of max 1000 gives 30000.
            mOnProgressSeekListener.onChange(mControlWrapper.getDuration() * seekBar.getProgress() / seekBar.getMax());
        }
    }

    /** Full screen with rotation to landscape when rotate is true, in place otherwise. */
    public void toggleFullScreen(boolean rotate) {
        if (mControlWrapper == null) {
            // Without a wrapper the request is queued, and a later call before attach overwrites
            // it.
            mPendingFullScreen = rotate;
        } else if (rotate) {
            mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()));
        } else {
            mControlWrapper.toggleFullScreen();
        }
    }

    public void setIsDrag(boolean isDrag) {
        mVideoProgress.setEnabled(isDrag);
    }

    public void setFullIcon(String icon) {
        ImageTextButton.loadImage(mFullScreen, icon);
    }

    public void setPlayIcon(String icon) {
        ImageTextButton.loadImage(mPlayButton, icon);
    }

    /** Colours of the bar: "progressColor", "bufferColor" and "backgroundColor" ("#RRGGBB"). */
    public void setProgressStyle(JSONObject style) {
        if (style == null) {
            return;
        }
        // The index in keys is used as the layer index, so the progress drawable's layers must be
        // ordered background, buffer, progress.
        String[] keys = {"backgroundColor", "bufferColor", "progressColor"};
        LayerDrawable layers = (LayerDrawable) mVideoProgress.getProgressDrawable();
        for (int i = 0; i < keys.length; i++) {
            // A missing key yields "", and any value not starting with # is skipped, leaving that
            // layer unchanged.
            String color = style.optString(keys[i], "");
            if (color.startsWith("#")) {
                Drawable drawable = layers.getDrawable(i);
                // SRC mode paints the layer solid in the given colour, replacing its own colours.
                drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
            }
        }
        mVideoProgress.invalidate();
    }

    /** BottomView tells the url of the item it shows; this bar has no use for it. */
    protected void setCurUrl(String url) {
    }

    public void setOnProgressSeekListener(OnProgressSeekListener listener) {
        mOnProgressSeekListener = listener;
    }

    public interface OnProgressSeekListener {
        void onChange(long position);
    }
}
