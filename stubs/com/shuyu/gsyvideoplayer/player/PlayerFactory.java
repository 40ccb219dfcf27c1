// Stand-in for GSYVideoPlayer's PlayerFactory: decoding always uses android.media.MediaPlayer
// here, so the chosen core changes nothing.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {
    public static void setPlayManager(Class<? extends IPlayerManager> playManager) {
    }
}
