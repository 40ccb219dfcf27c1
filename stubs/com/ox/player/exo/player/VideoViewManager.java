// Stand-in for the maker's player manager: hands the config on to dkplayer-java 3.3.7's VideoViewManager.
package com.ox.player.exo.player;

public final class VideoViewManager {
    private VideoViewManager() {
    }

    public static void setConfig(VideoViewConfig config) {
        xyz.doikki.videoplayer.player.VideoViewManager.setConfig(config.config);
    }
}
