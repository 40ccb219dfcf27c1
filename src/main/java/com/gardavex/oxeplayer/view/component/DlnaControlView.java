/*
 * A hidden control component that, on dlnaShow, pauses the local player, hands the current item to
 * the DLNA manager and mirrors the renderer's callbacks in a state label, a play/pause toggle and
 * a seek bar. Taps on play and drags on the seek bar go straight to the manager; exit stops the
 * cast and restarts local playback through the wrapper saved in attach. setVideoBean must come
 * before dlnaShow, and mCasting lets stop end only a cast this view began.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.ox.player.exo.player.VideoInfoModel;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;
import xyz.doikki.videoplayer.util.PlayerUtils;

/**
 * Casting overlay: casts the current item to the picked renderer through OxDlnaManager, with
 * play/pause, progress, seek and exit. Each change of the cast reaches JS as code 21 with "state".
 */
public class DlnaControlView extends FrameLayout implements IControlComponent, View.OnClickListener {
    /**
     * Saved by attach; while null, the local player is neither paused on cast nor restarted on
     * exit.
     */
    private ControlWrapper mControlWrapper;
    private VideoInfoModel mBean;
    private final TextView mDevice;
    private final TextView mState;
    private final TextView mPlay;
    private final SeekBar mSeek;
    private final TextView mTime;
    /**
     * True from a started cast until stop; stop calls stopPush only while it is set.
     */
    private boolean mCasting;
    /**
     * The last reported renderer state, which picks pause or resume on a tap.
     */
    private boolean mPlaying;
    /**
     * Set while the thumb is held, so progress reports don't move it under the finger.
     */
    private boolean mDragging;
    private OnActionListener mListener;

    public DlnaControlView(Context context) {
        super(context);
        setVisibility(GONE);
        LayoutInflater.from(context).inflate(R.layout.oxe_dlna_control_view, this, true);
        mDevice = findViewById(R.id.oxe_dlna_device);
        mState = findViewById(R.id.oxe_dlna_state);
        mPlay = findViewById(R.id.oxe_dlna_play);
        mSeek = findViewById(R.id.oxe_dlna_seek);
        mTime = findViewById(R.id.oxe_dlna_time);
        mPlay.setOnClickListener(this);
        findViewById(R.id.oxe_dlna_exit).setOnClickListener(this);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                // Seeks to the bar position, in the units onGetMediaDuration set as its maximum.
                OxDlnaManager.getInstance().seek(seekBar.getProgress());
            }
        });
    }

    public void setVideoBean(VideoInfoModel bean) {
        mBean = bean;
    }

    /** Casts the current item to the device picked last, pausing the local player. */
    public void dlnaShow() {
        OxDlnaManager dlna = OxDlnaManager.getInstance();
        Device device = dlna.getmCurDevice();
        // Without a picked device or an item, only an error event goes out and the view stays as
        // it was.
        if (device == null || mBean == null) {
            action("error", "没有投屏设备");
            return;
        }
        mCasting = true;
        setVisibility(VISIBLE);
        // Raised above the other components so it covers them while casting.
        bringToFront();
        mDevice.setText(getResources().getString(R.string.oxe_dlna_device, device.getFriendlyName()));
        mState.setText(R.string.oxe_dlna_preparing);
        // Progress from an earlier cast is cleared.
        mSeek.setProgress(0);
        if (mControlWrapper != null) {
            mControlWrapper.pause();
        }
        // The item is set on the manager before the push starts.
        dlna.setCurBean(mBean);
        dlna.startPush(new OxDlnaManager.OnPlayerListener() {
            @Override
            public void onPreparing() {
                mState.setText(R.string.oxe_dlna_preparing);
            }

            @Override
            public void onPlay() {
                setPlaying(true, R.string.oxe_dlna_playing, "play");
            }

            @Override
            public void onPause() {
                setPlaying(false, R.string.oxe_dlna_paused, "pause");
            }

            @Override
            public void onStop() {
                setPlaying(false, R.string.oxe_dlna_stopped, "stop");
            }

            @Override
            public void onError() {
                setPlaying(false, R.string.oxe_dlna_error, "error");
            }

            @Override
            public void onComplete() {
                setPlaying(false, R.string.oxe_dlna_completed, "complete");
            }

            @Override
            public void onGetMediaDuration(int duration) {
                mSeek.setMax(duration);
                showTime();
            }

            @Override
            public void onProgressUpdated(int progress) {
                // Reports during a drag are dropped; the first one after release moves the thumb.
                if (!mDragging) {
                    mSeek.setProgress(progress);
                    showTime();
                }
            }
        });
    }

    /** Ends the cast this view started, if any, and hides it. */
    public void stop() {
        if (mCasting) {
            mCasting = false;
            OxDlnaManager.getInstance().stopPush();
        }
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == mPlay) {
            // Pause or resume follows mPlaying as set by the last callback.
            if (mPlaying) {
                OxDlnaManager.getInstance().pause();
            } else {
                OxDlnaManager.getInstance().resume();
            }
        } else {
            // Exit: the cast stops and the phone plays on.
            stop();
            if (mControlWrapper != null) {
                mControlWrapper.start();
            }
        }
    }

    private void setPlaying(boolean playing, int state, String name) {
        mPlaying = playing;
        // The button offers the opposite action: while playing it reads pause.
        mPlay.setText(playing ? R.string.oxe_dlna_pause : R.string.oxe_dlna_play);
        mState.setText(state);
        // The event text is the label just set, so JS gets the same wording as the screen.
        action(name, mState.getText().toString());
    }

    private void showTime() {
        // The bar counts seconds, turned into ms for formatting: progress 75 of max 300 formats
        // 75000 ms and 300000 ms.
        mTime.setText(PlayerUtils.stringForTime(mSeek.getProgress() * 1000) + "/"
                + PlayerUtils.stringForTime(mSeek.getMax() * 1000));
    }

    /**
     * With no listener the event is dropped; a JSONException is swallowed and nothing is sent.
     */
    private void action(String state, String text) {
        if (mListener != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", 21);
                obj.put("state", state);
                obj.put("text", text);
                mListener.onClick(obj);
            } catch (JSONException e) {
            }
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        // Kept for pausing local playback on cast and restarting it on exit.
        mControlWrapper = controlWrapper;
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

    public interface OnActionListener {
        void onClick(JSONObject obj);
    }
}
