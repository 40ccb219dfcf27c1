// Stand-in for GSYVideoPlayer's GSYVideoType: the process-wide display (scale) type.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    /** Fit the video inside the view keeping its aspect ratio. */
    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_TYPE_16_9 = 1;
    public static final int SCREEN_TYPE_4_3 = 2;
    /** Fill the view keeping the aspect ratio (crops). */
    public static final int SCREEN_TYPE_FULL = 4;
    /** Stretch to the view. */
    public static final int SCREEN_MATCH_FULL = -4;

    private static int sShowType = SCREEN_TYPE_DEFAULT;

    public static int getShowType() {
        return sShowType;
    }

    public static void setShowType(int type) {
        sShowType = type;
    }
}
