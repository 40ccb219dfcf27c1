// Stand-in for the maker's player config: wraps dkplayer-java 3.3.7's VideoViewConfig (which can't be
// extended) and hands every call on to it.
package com.ox.player.exo.player;

import xyz.doikki.videoplayer.player.PlayerFactory;

public final class VideoViewConfig {
    final xyz.doikki.videoplayer.player.VideoViewConfig config;

    private VideoViewConfig(xyz.doikki.videoplayer.player.VideoViewConfig config) {
        this.config = config;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final xyz.doikki.videoplayer.player.VideoViewConfig.Builder builder =
                xyz.doikki.videoplayer.player.VideoViewConfig.newBuilder();

        public Builder setPlayerFactory(PlayerFactory factory) {
            builder.setPlayerFactory(factory);
            return this;
        }

        public Builder setEnableOrientation(boolean enable) {
            builder.setEnableOrientation(enable);
            return this;
        }

        public VideoViewConfig build() {
            return new VideoViewConfig(builder.build());
        }
    }
}
