// Stand-in for the maker's ijkplayer view (a renderer): a VideoView that keeps the ijkplayer options by
// category for the player; decoding is DK's Android MediaPlayer, which has no accurate-seek or cache switch.
package com.ox.player.exo.ijk;

import android.content.Context;
import android.util.AttributeSet;

import com.ox.player.exo.player.VideoView;

import java.util.HashMap;
import java.util.Map;

public class IjkVideoView extends VideoView {
    // Index = ijkplayer's option category: 1 format, 2 codec, 3 sws, 4 player.
    @SuppressWarnings("unchecked")
    private final Map<String, Object>[] mOptions = new Map[]{null, new HashMap<>(), new HashMap<>(),
            new HashMap<>(), new HashMap<>()};

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnableAccurateSeek(boolean enable) {
    }

    public void setCacheEnabled(boolean cacheEnabled) {
    }

    /** The options set so far in one category (1 format, 2 codec, 3 sws, 4 player). */
    public Map<String, Object> getOptions(int category) {
        return mOptions[category];
    }

    public void addFormatOption(String name, String value) {
        mOptions[1].put(name, value);
    }

    public void addFormatOption(String name, long value) {
        mOptions[1].put(name, value);
    }

    public void addCodecOption(String name, String value) {
        mOptions[2].put(name, value);
    }

    public void addCodecOption(String name, long value) {
        mOptions[2].put(name, value);
    }

    public void addSwsOption(String name, String value) {
        mOptions[3].put(name, value);
    }

    public void addSwsOption(String name, long value) {
        mOptions[3].put(name, value);
    }

    public void addPlayerOption(String name, String value) {
        mOptions[4].put(name, value);
    }

    public void addPlayerOption(String name, long value) {
        mOptions[4].put(name, value);
    }
}
