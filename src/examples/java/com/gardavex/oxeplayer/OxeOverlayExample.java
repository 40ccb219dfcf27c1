/*
 * Scripts a full user session against the registered oxeVideo component on Robolectric and prints
 * what happens. Media URIs are registered with ShadowMediaPlayer and discovery is pointed at a
 * renderer on loopback before the component is built by reflection inside a page FrameLayout. JS
 * methods go through call, taps through tap, and await blocks until the global-event listener has
 * put an event with the wanted code in mEvents. Work posted to the main looper runs only when idle
 * advances it, which is why every helper idles after acting.
 */
package com.gardavex.oxeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dlna.renderer.MediaRendererStandIn;
import com.gardavex.oxeplayer.upnp.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.view.OxeHost;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * The host's part for the overlays of the component "oxeVideo": the app hook registers it, the page
 * creates it with its attributes and two local items behind a video ad, the user skips the ad, the
 * page adds a danmaku and a custom button (which the user taps), the player moves to the tiny window
 * and back, then the user casts it from the title bar to the DLNA renderer stand-in on 127.0.0.1.
 * Every global event is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class OxeOverlayExample {
    /**
     * The two items and the ad; MEDIA[2] is the one given as vad.url below.
     */
    private static final String[] MEDIA = {"file:///sdcard/movies/ep1.mp4", "file:///sdcard/movies/ep2.mp4",
            "file:///sdcard/movies/ad.mp4"};

    /**
     * Filled by the global-event listener and scanned, then emptied, by await.
     */
    private final List<JSONObject> mEvents = new ArrayList<>();
    private WXComponent<?> mPlayer;
    private View mView;

    @Test
    public void run() throws Exception {
        // Each URI gets a MediaInfo of 60000 ms duration and 0 preparation delay, so the simulated
        // MediaPlayer can play it.
        for (String url : MEDIA) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(org.robolectric.RuntimeEnvironment.getApplication(),
                    Uri.parse(url), null), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        MediaRendererStandIn tv = MediaRendererStandIn.start("Living-room TV", 60);
        // Discovery is aimed at the renderer's own loopback port before anything searches.
        DLNADeviceManager.getInstance().setSearchAddress("127.0.0.1", tv.port());
        DLNADeviceManager.getInstance().setSearchWindow(500);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The page is set as the content view, so the player's host view is attached to a
            // window and can later be compared with its parent.
            FrameLayout page = new FrameLayout(activity);
            activity.setContentView(page);
            WXSDKInstance instance = new WXSDKInstance(activity, "file:///sdcard/demo/www/index.js");
            instance.addGlobalEventListener((name, params) -> {
                System.out.println("global event " + name + " " + params);
                mEvents.add(new JSONObject(params));
            });
            // The app hook must run before getComponentClass("oxeVideo"), which looks up what it
            // registered.
            new OxePlayerAppProxy().onCreate(activity.getApplication());
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("isLive", "false");
            attrs.put("coreType", "0");
            attrs.put("callback", "actionCallback");
            // The reflective constructor receives the instance, the parent container wrapping the
            // page, and the component data built from the string attributes above.
            mPlayer = WXSDKEngine.getComponentClass("oxeVideo")
                    .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(instance, new WXVContainer(page), new BasicComponentData(attrs));
            mPlayer.createView();
            mView = mPlayer.getHostView();
            // The player fills the width and is 600 px high.
            page.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));

            call("initVideoData", JSON.parseObject("{index:0,showDlna:{full:true},"
                    + "vad:{isShow:true,url:'" + MEDIA[2] + "',duration:15,isShowSkip:true},"
                    + "data:[{title:'Episode 1',url:'" + MEDIA[0] + "',vid:'v1',uid:'u1'},"
                    + "{title:'Episode 2',url:'" + MEDIA[1] + "',vid:'v2',uid:'u1'}]}"));
            // Advances the main-looper clock by 2000 ms, running every post due in that span, so
            // the ad starts before the skip tap.
            idle(2000);
            tap(R.id.oxe_ad_skip, "skip the ad");
            await(6);

            call("openDanmaku");
            call("addDanmaku", JSON.parseObject("{time:1500,text:'好看！',color:'#FFEE00',size:16}"));
            idle(2000);
            List<String> shown = new ArrayList<>();
            // OxeHost.find locates the DanmakuView inside the player, and the danmaku's text is
            // read back from what it currently shows.
            for (BaseDanmaku d : OxeHost.find(mView, DanmakuView.class).getVisibleDanmakus()) {
                shown.add(d.text.toString());
            }
            System.out.println("danmaku on screen: " + shown);

            call("addComponent", JSON.parseObject("{type:'small',code:301,hidden:false,autoHidden:false,"
                    + "texts:['收藏','已收藏'],data:{id:7},x:10,y:40,w:60,h:30,backgroundColor:'#3366CC'}"));
            System.out.println("user: tap the custom button");
            // The button is found by the tag 301 given as code in addComponent, and await(301)
            // then expects an event carrying the same code.
            mView.findViewById(R.id.small_style).findViewWithTag(301).performClick();
            await(301);

            // ShadowSettings makes Settings.canDrawOverlays return true for the tiny-window step.
            ShadowSettings.setCanDrawOverlays(true);
            call("enterTinyWindow", JSON.parseObject("{x:16,y:80}"));
            idle(1000);
            System.out.println("player is in " + mView.getParent() + ", playing " + isPlaying());
            tap(R.id.oxe_tiny_back, "back from the tiny window");
            await(25);
            // Prints true only if the back tap reattached the host view to the page itself.
            System.out.println("player is back in the page: " + (mView.getParent() == page));

            tap(R.id.oxe_cast, "cast");
            // The device list fills as discovery runs, so the loop polls up to 250 times with a 20
            // ms sleep, about 5 s; if it is still empty, getItemAtPosition(0) fails.
            ListView devices = mView.findViewById(R.id.oxe_device_list);
            for (int i = 0; i < 250 && devices.getCount() == 0; i++) {
                idle(0);
                Thread.sleep(20);
            }
            System.out.println("user: pick " + devices.getItemAtPosition(0));
            // performItemClick with position 0 fires the list's item-click listener for the first
            // device found.
            devices.performItemClick(null, 0, 0);
            await(21);
            System.out.println("renderer plays " + tv.lastUri() + " (" + tv.state() + ")");
            // About 1.5 s of real time with the main looper idled each round, so the cast overlay
            // has time to update its time text before it is read.
            for (int i = 0; i < 75; i++) {
                idle(0);
                Thread.sleep(20);
            }
            System.out.println("cast overlay shows " + ((TextView) mView.findViewById(R.id.oxe_dlna_time)).getText());
            tap(R.id.oxe_dlna_exit, "exit casting");
            idle(200);
            System.out.println("renderer " + tv.state() + ", phone playing " + isPlaying());
            call("remove");
        } finally {
            // Runs on success or failure, so discovery and the renderer stop even when a step
            // throws.
            DLNADeviceManager.getInstance().stopDiscovery();
            tv.stop();
        }
    }

    /** Calls a component method by its JS name, as the Weex bridge does. */
    private void call(String name, Object... args) throws Exception {
        System.out.println("JS -> oxeVideo." + name + (args.length > 0 ? " " + args[0] : ""));
        // Invokes the first public method with this name that carries @JSMethod, passing args
        // unchanged; a count or type mismatch makes invoke throw IllegalArgumentException.
        for (Method method : mPlayer.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                method.invoke(mPlayer, args);
                // Gives posted work 100 ms of looper time after each call.
                idle(100);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void tap(int id, String what) {
        System.out.println("user: " + what);
        mView.findViewById(id).performClick();
        idle(100);
    }

    private boolean isPlaying() {
        // The cast requires the host view to be that library's VideoView, and throws
        // ClassCastException otherwise.
        return ((xyz.doikki.videoplayer.player.VideoView) mView).isPlaying();
    }

    private static void idle(long ms) {
        // idleFor moves the main-looper clock forward by ms and runs every task due by then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (up to 10 s) for a global event with the given code. */
    private void await(int code) throws InterruptedException {
        // Up to 500 rounds of idle plus a 20 ms sleep gives the 10 s limit.
        for (int i = 0; i < 500; i++) {
            idle(0);
            for (JSONObject e : mEvents) {
                // fastjson's getIntValue returns 0 when "code" is missing, so an event without one
                // would match only a wait for code 0.
                if (e.getIntValue("code") == code) {
                    // Clears every collected event, not just the match, so the next wait sees only
                    // events that arrive after this point.
                    mEvents.clear();
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no event with code " + code);
    }
}
