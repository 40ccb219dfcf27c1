// Stand-in for the ExoPlayer factory (a renderer): ExoPlayer is not to be had, so the player is
// DK's Android MediaPlayer.
package com.ox.player.exo;

import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;

public final class ExoMediaPlayerFactory {
    private ExoMediaPlayerFactory() {
    }

    public static AndroidMediaPlayerFactory create() {
        return AndroidMediaPlayerFactory.create();
    }
}
