// Stand-in for DanmakuFlameMaster's DanmakuView (danmaku renderer, not served): a plain view with its own clock
// that scrolls each comment once across, from its time on, one comment per line.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuContext;

/**
 * Scrolls each comment once from right to left over a fixed duration, one comment per row from the
 * top, on an uptime clock that pause freezes and seekTo resets; unlike DanmakuView, prepare takes
 * no parser.
 */
public class DanmakuView extends View {
    private final List<BaseDanmaku> danmakus = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DanmakuContext config = DanmakuContext.create();
    private boolean prepared;
    private boolean paused = true;
    private long baseTime;
    private long resumedAt;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepare(DanmakuContext config) {
        this.config = config;
        prepared = true;
    }

    public boolean isViewReady() {
        return prepared;
    }

    public void pause() {
        if (!paused) {
            baseTime = getCurrentTime();
            paused = true;
        }
    }

    public void resume() {
        if (paused) {
            resumedAt = SystemClock.uptimeMillis();
            paused = false;
            invalidate();
        }
    }

    public long getCurrentTime() {
        return paused ? baseTime : baseTime + SystemClock.uptimeMillis() - resumedAt;
    }

    public void seekTo(Long ms) {
        baseTime = ms;
        resumedAt = SystemClock.uptimeMillis();
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        danmakus.add(danmaku);
        invalidate();
    }

    public void removeAllDanmakus(boolean isClearDrawingCache) {
        danmakus.clear();
        invalidate();
    }

    public void removeAllLiveDanmakus() {
        for (Iterator<BaseDanmaku> it = danmakus.iterator(); it.hasNext(); ) {
            if (it.next().isLive) {
                it.remove();
            }
        }
        invalidate();
    }

    public void release() {
        danmakus.clear();
        prepared = false;
        paused = true;
    }

    /** The comments on screen now, within the configured line limit. */
    public List<BaseDanmaku> getVisibleDanmakus() {
        long now = getCurrentTime();
        long duration = (long) (DanmakuContext.BASE_DURATION_MS * config.scrollSpeedFactor);
        List<BaseDanmaku> visible = new ArrayList<>();
        for (BaseDanmaku d : danmakus) {
            // Each comment shown gets a row of its own, so maximumLines caps how many comments are
            // on screen at once; DanmakuView instead lets a later comment share a row once that
            // row is clear.
            if (d.time <= now && now < d.time + duration
                    && (config.maximumLines <= 0 || visible.size() < config.maximumLines)) {
                visible.add(d);
            }
        }
        return visible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = getCurrentTime();
        long duration = (long) (DanmakuContext.BASE_DURATION_MS * config.scrollSpeedFactor);
        float y = 0;
        for (BaseDanmaku d : getVisibleDanmakus()) {
            paint.setTextSize(d.textSize * config.scaleTextSize);
            paint.setColor(d.textColor);
            float width = paint.measureText(d.text.toString());
            float x = getWidth() - (getWidth() + width) * (now - d.time) / duration;
            y += paint.getTextSize() * 1.2f;
            canvas.drawText(d.text.toString(), x, y, paint);
        }
        if (!paused && !danmakus.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
