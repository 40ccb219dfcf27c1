// Stand-in for DanmakuFlameMaster (danmaku renderer, not served): how comments are shown.
package master.flame.danmaku.danmaku.model;

public class DanmakuContext {
    /** Time a comment takes to cross the view at speed factor 1. */
    public static final long BASE_DURATION_MS = 4000;

    public float scrollSpeedFactor = 1f;
    public float scaleTextSize = 1f;
    public int maximumLines;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    /** A larger factor makes a comment stay longer on screen, i.e. scroll slower. */
    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    /** At most this many lines of comments; 0 for no limit. */
    public DanmakuContext setMaximumLines(int lines) {
        maximumLines = lines;
        return this;
    }
}
