package com.gardavex.oxeplayer.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.gardavex.oxeplayer.OxePlayer;
import com.ox.player.exo.player.VideoView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The host's part for the view tests: a page in an Activity with one oxeVideo. */
final class OxeHost {
    static final String A = "file:///sdcard/a.mp4";
    static final String B = "file:///sdcard/b.mp4";
    static final String AD = "file:///sdcard/ad.mp4";

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout page = new FrameLayout(activity);
    final List<Map<String, Object>> events = new ArrayList<>();
    final OxePlayer player;
    final VideoView view;

    OxeHost() {
        this(false);
    }

    /** A live player (Ijk core, live items) or an Exo one, with more attrs as name, value pairs. */
    OxeHost(boolean live, String... more) {
        for (String url : new String[]{A, B, AD}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url), null),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        activity.setContentView(page);
        WXSDKInstance instance = new WXSDKInstance(activity, "file:///sdcard/www/index.js");
        instance.addGlobalEventListener(new WXSDKInstance.GlobalEventListener() {
            @Override
            public void onEvent(String name, Map<String, Object> params) {
                if ("actionCallback".equals(name)) {
                    events.add(params);
                }
            }
        });
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("isLive", String.valueOf(live));
        attrs.put("coreType", live ? "1" : "0");
        for (int i = 0; i < more.length; i += 2) {
            attrs.put(more[i], more[i + 1]);
        }
        player = new OxePlayer(instance, new WXVContainer(page), new BasicComponentData(attrs));
        player.createView();
        view = (VideoView) player.getHostView();
        page.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
    }

    /** initVideoData with items A and B (index 0) and the given extra config keys. */
    OxeHost init(String extra) {
        player.initVideoData(JSON.parseObject("{data:[{title:'A',url:'" + A + "',vid:'va',uid:'ua'},"
                + "{title:'B',url:'" + B + "',vid:'vb',uid:'ub'}],index:0" + (extra.isEmpty() ? "" : "," + extra) + "}"));
        return idle(100);
    }

    OxeHost idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return this;
    }

    /** Waits (in real time, up to 10 s) for what background threads post to the main looper. */
    <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (Map<String, Object> e : events) {
            codes.add((Integer) e.get("code"));
        }
        return codes;
    }

    /** The last event with this code, or null. */
    Map<String, Object> last(int code) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (Integer.valueOf(code).equals(events.get(i).get("code"))) {
                return events.get(i);
            }
        }
        return null;
    }

    <T extends View> T find(Class<T> type) {
        return find(view, type);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void click(int id) {
        view.findViewById(id).performClick();
    }
}
