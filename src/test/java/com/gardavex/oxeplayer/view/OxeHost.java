/*
 * Builds a Robolectric Activity whose content is a FrameLayout page holding one OxePlayer's
 * VideoView, and keeps each actionCallback global event of the player's Weex instance in events.
 * The constructors give the three sample URLs playable media info, turn name, value pairs into the
 * attribute map, and call createView before adding the host view to the page. Tests then call init
 * to load two items, move the main looper with idle or await, and read results through codes,
 * last, find and click.
 */
package com.gardavex.oxeplayer.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The host's part for the oxeVideo tests: a page in an Activity with one oxeVideo. */
public final class OxeHost {
    /**
     * Sample item URLs, playable only because the constructor registers media info for each one.
     */
    public static final String A = "file:///sdcard/a.mp4";
    public static final String B = "file:///sdcard/b.mp4";
    static final String AD = "file:///sdcard/ad.mp4";

    /**
     * setup() runs the Activity through create, start and resume, so the player is built inside a
     * resumed Activity.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final FrameLayout page = new FrameLayout(activity);
    /**
     * Filled in firing order by the listener below; a test may clear it to see only later events.
     */
    public final List<JSONObject> events = new ArrayList<>();
    public final OxePlayer player;
    public final VideoView view;

    OxeHost() {
        this(false);
    }

    /** A live player (Ijk core, live items) or an Exo one, with more attrs as name, value pairs. */
    OxeHost(boolean live, String... more) {
        // Every host built this way uses the same bundle URL; attrs puts isLive and coreType ahead
        // of the extra pairs.
        this("file:///sdcard/www/index.js", attrs(live, more));
    }

    /** An oxeVideo made on the page of bundleUrl from the attrs given as name, value pairs. */
    public OxeHost(String bundleUrl, String... attrs) {
        // MediaInfo(10000, 0) gives each URL a 10 s duration and no preparation delay. The
        // registry is keyed by DataSource, so the player must open exactly these URL strings.
        for (String url : new String[]{A, B, AD}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url), null),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        activity.setContentView(page);
        WXSDKInstance instance = new WXSDKInstance(activity, bundleUrl);
        instance.addGlobalEventListener(new WXSDKInstance.GlobalEventListener() {
            @Override
            public void onEvent(String name, Map<String, Object> params) {
                // Events with other names are dropped; params is wrapped in a JSONObject so codes
                // and last can read its code key.
                if ("actionCallback".equals(name)) {
                    events.add(new JSONObject(params));
                }
            }
        });
        Map<String, Object> map = new HashMap<>();
        // Pairs are read two at a time, so attrs must have even length: with an odd count, attrs[i
        // + 1] throws ArrayIndexOutOfBoundsException. Values stay strings, so isLive arrives as
        // "true".
        for (int i = 0; i < attrs.length; i += 2) {
            map.put(attrs[i], attrs[i + 1]);
        }
        player = new OxePlayer(instance, new WXVContainer(page), new BasicComponentData(map));
        player.createView();
        // The host view is read only after createView, and the cast requires it to be a VideoView.
        view = (VideoView) player.getHostView();
        // Full width and a fixed 600 px height, which the tiny-window test expects back after the
        // view returns to the page.
        page.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
    }

    private static String[] attrs(boolean live, String... more) {
        // For example, attrs(true, "data", "x") gives isLive, true, coreType, 1, data, x.
        List<String> attrs = new ArrayList<>(Arrays.asList("isLive", String.valueOf(live), "coreType", live ? "1" : "0"));
        attrs.addAll(Arrays.asList(more));
        return attrs.toArray(new String[0]);
    }

    /** initVideoData with items A and B (index 0) and the given extra config keys. */
    OxeHost init(String extra) {
        // The JSON is built by concatenation, so extra must be object members such as "vad:{...}";
        // an empty extra adds no comma. The 100 ms idle then lets posted setup work run.
        player.initVideoData(JSON.parseObject("{data:[{title:'A',url:'" + A + "',vid:'va',uid:'ua'},"
                + "{title:'B',url:'" + B + "',vid:'vb',uid:'ub'}],index:0" + (extra.isEmpty() ? "" : "," + extra) + "}"));
        return idle(100);
    }

    public OxeHost idle(long ms) {
        // Moves Robolectric's paused main-looper clock forward by ms and runs whatever falls due,
        // so delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return this;
    }

    /** Waits (in real time, up to 10 s) for what background threads post to the main looper. */
    public <T> T await(Callable<T> condition) throws Exception {
        // 500 rounds of idle, check and a 20 ms sleep make the 10 s limit. A result counts when it
        // is non-null and not Boolean.FALSE, so a condition may return a value such as a list
        // index, or a boolean.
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

    public List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (JSONObject e : events) {
            // The cast requires each code to be an Integer; an event without a code adds null.
            codes.add((Integer) e.get("code"));
        }
        return codes;
    }

    /** The last event with this code, or null. */
    public JSONObject last(int code) {
        // Walks backwards so the newest match wins; Integer.valueOf(code).equals lets an event
        // without a code simply not match.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (Integer.valueOf(code).equals(events.get(i).get("code"))) {
                return events.get(i);
            }
        }
        return null;
    }

    public <T extends View> T find(Class<T> type) {
        return find(view, type);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: root is tested first, then each child in index order. The
        // first match is returned, or null when there is none.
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

    public void click(int id) {
        // Looks only under the player's view; an id missing there gives null, and performClick
        // then throws NullPointerException.
        view.findViewById(id).performClick();
    }
}
