// Stand-in for the maker's player utilities: hands on to dkplayer-java 3.3.7's PlayerUtils.
package com.ox.player.exo.player;

import android.content.Context;

public final class PlayerUtils {
    private PlayerUtils() {
    }

    public static int dp2px(Context context, float dpValue) {
        return xyz.doikki.videoplayer.util.PlayerUtils.dp2px(context, dpValue);
    }
}
