// Stand-in for the ijkplayer factory (a renderer): ijkplayer is not to be had, so the player is
// DK's Android MediaPlayer.
package com.ox.player.exo.ijk;

import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;

public final class IjkPlayerFactory {
    private IjkPlayerFactory() {
    }

    public static AndroidMediaPlayerFactory create() {
        return AndroidMediaPlayerFactory.create();
    }
}
