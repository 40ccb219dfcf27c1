// Stand-in for the maker's Exo player view (a renderer): a VideoView whose decoding is DK's Android
// MediaPlayer, which has no cache to switch on.
package com.ox.player.exo.player;

import android.content.Context;
import android.util.AttributeSet;

public class ExoVideoView extends VideoView {
    public ExoVideoView(Context context) {
        super(context);
    }

    public ExoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCacheEnabled(boolean cacheEnabled) {
    }
}
