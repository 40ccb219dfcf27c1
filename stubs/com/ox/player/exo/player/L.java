// Stand-in for the maker's player log: hands on to dkplayer-java 3.3.7's L.
package com.ox.player.exo.player;

public final class L {
    private L() {
    }

    public static void e(String msg) {
        xyz.doikki.videoplayer.util.L.e(msg);
    }
}
