// Stand-in for DanmakuFlameMaster (danmaku renderer, not served): one comment, shown from its time on.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public final long time;
    public final CharSequence text;
    public final int textColor;
    public final float textSize;
    public final boolean isLive;

    public BaseDanmaku(long time, CharSequence text, int textColor, float textSize, boolean isLive) {
        this.time = time;
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.isLive = isLive;
    }
}
