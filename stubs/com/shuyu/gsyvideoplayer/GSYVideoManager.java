// Stand-in for GSYVideoPlayer's GSYVideoManager: the one shared media player (the last player
// that started preparing) and the way back from window fullscreen.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoManager {
    private static StandardGSYVideoPlayer sCurrent;

    /** Called by a player when it starts preparing; the player it replaces is released. */
    public static void setCurrent(StandardGSYVideoPlayer player) {
        if (sCurrent != null && sCurrent != player) {
            sCurrent.onCompletion();
        }
        sCurrent = player;
    }

    /** Brings the player in window fullscreen on this activity back, if one is. */
    public static void backFromWindowFull(Context context) {
        // This stub returns nothing, unlike GSYVideoPlayer's, which reports whether it brought a
        // player back.
        if (!(context instanceof Activity)) {
            return;
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof StandardGSYVideoPlayer && ((StandardGSYVideoPlayer) child).isIfCurrentIsFullscreen()) {
                ((StandardGSYVideoPlayer) child).onBackFullscreen();
                return;
            }
        }
    }

    public static void releaseAllVideos() {
        if (sCurrent != null) {
            StandardGSYVideoPlayer player = sCurrent;
            sCurrent = null;
            player.onCompletion();
        }
    }
}
