package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

import org.json.JSONObject;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuContext;
import master.flame.danmaku.ui.widget.DanmakuView;
import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The danmaku layer of the player: hidden until switched on, its clock runs while the item plays
 * and starts again at 0 with each item. Comments added from JS count as live ones.
 */
public class MDanmakuView extends DanmakuView implements IControlComponent {
    private final DanmakuContext mConfig = DanmakuContext.create();

    public MDanmakuView(Context context) {
        super(context);
        // The config is applied before any comment is added.
        prepare(mConfig);
        hide();
    }

    /** "dmSize": {"size": text scale}, the scale before the settings panel changes it. */
    public void setDanmakuSize(JSONObject dmSize) {
        if (dmSize != null) {
            setTextSize((float) dmSize.optDouble("size", 1));
        }
    }

    /** Lines that fit in percent of the player's height; 100% means no limit. */
    public void setMaximumLines(int percent, int height) {
        // Estimated line height: 14 sp × text scale × 1.2. At scaledDensity 3 and scale 1 that is
        // 50.4 px.
        float line = 14 * getResources().getDisplayMetrics().scaledDensity * mConfig.scaleTextSize * 1.2f;
        // height * percent / 100 is integer division before dividing by the line height. 1000 px
        // at 50% gives 500 / 50.4 = 9.9, so 9 lines. Any percent below 100 allows at least 1 line,
        // and 0 is passed for 100 and above.
        mConfig.setMaximumLines(percent >= 100 ? 0 : Math.max(1, (int) (height * percent / 100 / line)));
        invalidate();
    }

    public void setScrollSpeed(float factor) {
        mConfig.setScrollSpeedFactor(factor);
    }

    public void setTextSize(float scale) {
        mConfig.setScaleTextSize(scale);
        invalidate();
    }

    /** A comment at timeMs in colour ("#RRGGBB") and size (sp). */
    public void addDanmaku(long timeMs, String text, String color, int size) {
        // Size in sp is turned into px. The last argument marks the comment live. A colour that
        // can't be parsed makes parseColor throw IllegalArgumentException.
        addDanmaku(new BaseDanmaku(timeMs, text, Color.parseColor(color),
                size * getResources().getDisplayMetrics().scaledDensity, true));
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
        // The clock runs only while playing or after buffering. Preparing means a new item, so the
        // clock goes back to 0. Every other state pauses it.
        if (playState == VideoView.STATE_PLAYING || playState == VideoView.STATE_BUFFERED) {
            resume();
        } else if (playState == VideoView.STATE_PREPARING) {
            pause();
            seekTo(0L);
        } else {
            pause();
        }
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
}
