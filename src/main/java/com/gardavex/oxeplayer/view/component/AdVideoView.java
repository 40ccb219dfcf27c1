/*
 * Runs one ad: play sets the seconds left and starts either the embedded player or the picture,
 * and a main-thread tick counts down once a second. The ad ends when the countdown reaches zero,
 * the video completes, the skip button is tapped, skip() is called or the player errors, and mDone
 * makes the listener hear of that end once. After release, clicks, pause, start, skip and finish
 * do nothing.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.widget.ImageTextButton;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The ad before an item: a video in its own player, or a picture, for "duration" seconds with a
 * countdown, an optional skip button, back and detail buttons. It covers the player and takes
 * every touch; a tap on the ad itself is an ad click.
 */
public class AdVideoView extends FrameLayout implements IControlComponent, View.OnClickListener {
    private final VideoView mPlayer;
    private final ImageView mImage;
    private final TextView mTime;
    private final View mSkip;
    private final View mBack;
    /**
     * Seconds left; showTime never displays less than zero.
     */
    private int mRemaining;
    private boolean mPaused;
    /**
     * Set by release; once true, skip, finish, pause, start and onClick return early.
     */
    private boolean mDone;
    private AdVideoListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // While paused the count holds but the tick keeps re-posting, so counting picks up
            // within a second of start. With duration 3: 3 shows at once, then 2 and 1, and at 0,
            // three seconds in, the ad finishes as complete.
            if (!mPaused) {
                mRemaining--;
            }
            showTime();
            if (mRemaining <= 0) {
                finish(false);
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public AdVideoView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.oxe_ad_video_view, this, true);
        mPlayer = findViewById(R.id.oxe_ad_player);
        mImage = findViewById(R.id.oxe_ad_image);
        mTime = findViewById(R.id.oxe_ad_time);
        mSkip = findViewById(R.id.oxe_ad_skip);
        mBack = findViewById(R.id.oxe_ad_back);
        // The view itself is listed, so a tap anywhere no child takes is an ad click; the detail
        // button falls to the last branch of onClick.
        for (View v : new View[]{this, mTime, mSkip, mBack, findViewById(R.id.oxe_ad_detail)}) {
            v.setOnClickListener(this);
        }
        mPlayer.addOnStateChangeListener(new VideoView.SimpleOnStateChangeListener() {
            @Override
            public void onPlayStateChanged(int playState) {
                // A finished video ends the ad as complete even with seconds left.
                if (playState == VideoView.STATE_PLAYBACK_COMPLETED) {
                    finish(false);
                } else if (playState == VideoView.STATE_ERROR) {
                    // An ad that can't play is passed over, once the player call has returned.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            skip();
                        }
                    });
                }
            }
        });
    }

    /** Plays url ("video") or shows it (any other type) for duration seconds. */
    public void play(String url, boolean isShowSkip, String type, int duration) {
        mRemaining = duration;
        mSkip.setVisibility(isShowSkip ? VISIBLE : GONE);
        if ("video".equals(type)) {
            mPlayer.setUrl(url);
            mPlayer.start();
        } else {
            // Picture ads hide the player and show the image; only the countdown or a tap ends
            // them.
            mPlayer.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            ImageTextButton.loadImage(mImage, url);
        }
        showTime();
        // The first tick comes a second later, so the full duration is shown first.
        mHandler.postDelayed(mTick, 1000);
    }

    public void showBack() {
        mBack.setVisibility(VISIBLE);
    }

    public void pause() {
        if (!mDone) {
            mPaused = true;
            mPlayer.pause();
        }
    }

    public void start() {
        if (!mDone) {
            mPaused = false;
            mPlayer.resume();
        }
    }

    /** Ends the ad with no event (JS adSkip, or an ad that can't play); the item starts. */
    public void skip() {
        // Reports onSkip, where the skip button reports onSkipAd through finish.
        if (!mDone) {
            release();
            if (mListener != null) {
                mListener.onSkip();
            }
        }
    }

    public void release() {
        // mDone is set first, so a tick or click that lands during teardown finds the ad ended;
        // called on its own, release ends the ad without telling the listener.
        mDone = true;
        mHandler.removeCallbacks(mTick);
        mPlayer.release();
    }

    /**
     * skipped picks onSkipAd (skip button) over onComplete (countdown or end of video).
     */
    private void finish(boolean skipped) {
        if (mDone) {
            return;
        }
        release();
        if (mListener != null) {
            if (skipped) {
                mListener.onSkipAd();
            } else {
                mListener.onComplete();
            }
        }
    }

    private void showTime() {
        mTime.setText(getResources().getString(R.string.oxe_ad_time, Math.max(mRemaining, 0)));
    }

    @Override
    public void onClick(View v) {
        // After the end, or with no listener, taps are ignored.
        if (mDone || mListener == null) {
            return;
        }
        if (v == mSkip) {
            finish(true);
        } else if (v == mTime) {
            mListener.onTimeClick();
        } else if (v == mBack) {
            mListener.onBack();
        } else if (v == this) {
            mListener.onAdClick();
        } else {
            mListener.detail();
        }
    }

    public void setListener(AdVideoListener listener) {
        mListener = listener;
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    public interface AdVideoListener {
        void onAdClick();

        void onSkipAd();

        void onComplete();

        void onBack();

        void detail();

        void onSkip();

        void onTimeClick();
    }
}
