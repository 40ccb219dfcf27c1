/*
 * Extends GSY's standard player with a danmaku overlay, a speed button and a more button, and
 * wires each to dialogs or listeners. Danmaku comments are buffered until the video is prepared.
 * The overlay is then prepared, given the buffer, and kept in step with the video through its play
 * state, seeks and release. Flags the page sets through setPlay, setPause and bindOrientationUtils
 * decide whether a device turn enters or leaves fullscreen. Play, pause, back and speed changes
 * are reported to the listeners.
 */
package com.ixvera.uni_plugin_video.plugin;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixvera.uni_plugin_video.R;
import com.ixvera.uni_plugin_video.plugin.beans.DanmuBean;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuContext;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Player with danmaku, a rate button (SpeedDialog) and, in fullscreen, a "more" button
 * (MoreOperationDialog: speed, volume, brightness). Dialogs need a FragmentActivity context.
 */
public class AllControlVideo extends StandardGSYVideoPlayer {
    private DanmakuView mDanmakuView;
    private TextView mDanmuButton, mSpeedButton, mMoreButton;
    /** Comments added before the danmaku view is prepared, which happens when the video is. */
    private final List<BaseDanmaku> mPendingDanmaku = new ArrayList<>();
    private ISpeedListener mSpeedListener;
    private ICustomListener mCustomListener;
    private OrientationUtils mOrientationUtils;
    private boolean isPlay, isPause;

    public AllControlVideo(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.video_all_control;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mDanmakuView = findViewById(R.id.video_danmaku);
        mDanmuButton = findViewById(R.id.video_danmu);
        mSpeedButton = findViewById(R.id.video_speed);
        mMoreButton = findViewById(R.id.video_more);
        // The danmaku button starts selected, matching the overlay being shown by default.
        mDanmuButton.setSelected(true);
        mDanmuButton.setOnClickListener(v -> toggleDanma());
        mSpeedButton.setOnClickListener(v -> showSpeedDialog());
        mMoreButton.setOnClickListener(v -> showMoreDialog());
        // In fullscreen back leaves fullscreen; in the small window it is reported.
        getBackButton().setOnClickListener(v -> {
            if (isIfCurrentIsFullscreen()) {
                onBackFullscreen();
            } else if (mCustomListener != null) {
                mCustomListener.onBackClicked();
            }
        });
    }

    private FragmentManager fragmentManager() {
        // The context must be a FragmentActivity, or this cast throws when a dialog is opened.
        return ((FragmentActivity) getContext()).getSupportFragmentManager();
    }

    private void showSpeedDialog() {
        // The dialog is built from the player's current height. A chosen speed closes the dialog
        // before it is applied.
        SpeedDialog dialog = SpeedDialog.get(getHeight(), 0, 0);
        dialog.setChooseListener(speed -> {
            dialog.dismiss();
            chooseSpeed(speed);
        });
        dialog.show(fragmentManager(), "video_speed");
    }

    private void showMoreDialog() {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The dialog gets the current speed and the music stream's volume range. Its volume
        // changes go straight to the music stream with flags 0, so no system volume UI appears.
        MoreOperationDialog dialog = MoreOperationDialog.get(getSpeed(),
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.setChooseListener(this::chooseSpeed);
        dialog.setVoiceChangeListener(value -> audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0));
        dialog.show(fragmentManager(), "video_more");
    }

    /** Applies a label such as "1.5x" or "1.5" and reports it as given. */
    private void chooseSpeed(String label) {
        // Example: "1.5x" parses to 1.5 and the button shows "1.5x"; "2" parses to 2.0 and shows
        // "2.0x", while the listener still receives the label as given. A label that is not a
        // number throws NumberFormatException.
        float speed = Float.parseFloat(label.replace("x", ""));
        setSpeedPlaying(speed, true);
        mSpeedButton.setText(speed + "x");
        if (mSpeedListener != null) {
            mSpeedListener.onSpeedChanged(label);
        }
    }

    public void setSpeedListener(ISpeedListener speedListener) {
        mSpeedListener = speedListener;
    }

    public void setCustomListener(ICustomListener customListener) {
        mCustomListener = customListener;
    }

    public void speedEnable(boolean enable) {
        mSpeedButton.setVisibility(enable ? VISIBLE : GONE);
    }

    /** The "more" panel also holds the speeds, so showing it hides the rate button. */
    public void toggleShowMore(boolean show) {
        mMoreButton.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            mSpeedButton.setVisibility(GONE);
        }
    }

    public View getDanmuButton() {
        return mDanmuButton;
    }

    public void toggleDanma() {
        if (mDanmakuView.getVisibility() == VISIBLE) {
            mDanmakuView.hide();
        } else {
            mDanmakuView.show();
        }
        // The button's selected state follows the overlay's visibility after the change.
        mDanmuButton.setSelected(mDanmakuView.getVisibility() == VISIBLE);
    }

    /** Each comment shows at its own time (seconds into the video). */
    public void addDanmaku(List<DanmuBean> list) {
        // 16sp converted to pixels for this display.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        for (DanmuBean bean : list) {
            // Seconds become milliseconds, e.g. 2.5 becomes 2500. An empty colour falls back to
            // white; any other is parsed with Color.parseColor.
            BaseDanmaku danmaku = new BaseDanmaku((long) (bean.getTime() * 1000), bean.getText(),
                    TextUtils.isEmpty(bean.getColor()) ? Color.WHITE : Color.parseColor(bean.getColor()), textSize, false);
            // Until the view is ready, the comment waits in mPendingDanmaku and is added in
            // onPrepared.
            if (mDanmakuView.isViewReady()) {
                mDanmakuView.addDanmaku(danmaku);
            } else {
                mPendingDanmaku.add(danmaku);
            }
        }
    }

    public void setScreenMode(int mode) {
        GSYVideoType.setShowType(mode);
        changeTextureViewShowType();
    }

    public void bindOrientationUtils(OrientationUtils orientationUtils) {
        mOrientationUtils = orientationUtils;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public StandardGSYVideoPlayer getCurPlay() {
        return getCurrentPlayer();
    }

    /**
     * A turn of the device while playing enters or leaves fullscreen, once the change has gone down
     * the page's views: moving the player while its parent hands the change on breaks that loop.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turns are ignored unless the page has marked the video as playing and not paused and has
        // bound orientation utils.
        if (!isPlay || isPause || mOrientationUtils == null) {
            return;
        }
        boolean land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (land && !isIfCurrentIsFullscreen()) {
            // Posted, so the switch runs after the current configuration dispatch finishes.
            post(() -> startWindowFullscreen(getContext(), true, true));
        } else if (!land && isIfCurrentIsFullscreen()) {
            post(this::onBackFullscreen);
        }
    }

    @Override
    protected void clickStartIcon() {
        super.clickStartIcon();
        if (mCustomListener == null) {
            return;
        }
        // Runs after super toggled the state, so PAUSE means this press just paused and PLAYING
        // means it just resumed.
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            mCustomListener.onPlayPause();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            mCustomListener.onPlayResume();
        }
    }

    @Override
    protected void onPrepared() {
        // The overlay is prepared only once, so later preparations keep the comments already
        // added.
        if (!mDanmakuView.isViewReady()) {
            mDanmakuView.prepare(DanmakuContext.create());
            for (BaseDanmaku danmaku : mPendingDanmaku) {
                mDanmakuView.addDanmaku(danmaku);
            }
            mPendingDanmaku.clear();
        }
        // The danmaku clock restarts at zero on every preparation, before super continues.
        mDanmakuView.seekTo(0L);
        super.onPrepared();
    }

    /** The danmaku clock runs only while the video plays. */
    @Override
    protected void setStateAndUi(int state) {
        super.setStateAndUi(state);
        if (state == CURRENT_STATE_PLAYING) {
            mDanmakuView.resume();
        } else {
            mDanmakuView.pause();
        }
    }

    @Override
    public void seekTo(long position) {
        super.seekTo(position);
        // Only a prepared overlay is seeked; until then its clock is set to zero in onPrepared.
        if (mDanmakuView.isViewReady()) {
            mDanmakuView.seekTo(position);
        }
    }

    @Override
    public void release() {
        super.release();
        // The overlay is released together with the player.
        mDanmakuView.release();
    }

    public interface ISpeedListener {
        void onSpeedChanged(String speed);
    }

    public interface ICustomListener {
        void onPlayResume();

        void onPlayPause();

        void onBackClicked();
    }
}
