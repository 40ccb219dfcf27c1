/*
 * Creates the registered oxeVideo component in a page, feeds it two local items with autoPlay on,
 * then drives pause, next, getInfo and screenShot in order, printing each reply and global event.
 * The media URIs are registered with ShadowMediaPlayer first so the simulated player can play
 * them. The main-looper clock is advanced by idle between steps, since posted work runs only then.
 * The run ends with onActivityDestroy after both replies.
 */
package com.gardavex.oxeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the component "oxeVideo": the app hook registers it, the page creates it with
 * its attributes and listens to "actionCallback", gives it two local items, then pauses, moves to
 * the next item, asks for the item playing and takes a screenshot. Every event and reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class OxePlayerExample {
    private static final String[] MEDIA = {"file:///sdcard/movies/ep1.mp4", "file:///sdcard/movies/ep2.mp4"};


    @Test
    public void run() throws Exception {
        // The Activity is built before the media are registered, because DataSource.toDataSource
        // takes a context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String url : MEDIA) {
            // Each item gets 60000 ms of duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url), null),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        // Registration through the app hook has to come before getComponentClass("oxeVideo") looks
        // the class up.
        new OxePlayerAppProxy().onCreate(activity.getApplication());

        WXSDKInstance instance = new WXSDKInstance(activity, "file:///sdcard/demo/www/index.js");
        instance.addGlobalEventListener((name, params) -> System.out.println("global event " + name + " " + params));
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("isLive", "false");
        attrs.put("coreType", "0");
        attrs.put("callback", "actionCallback");
        // The cast assumes the class registered for oxeVideo is OxePlayer, and throws
        // ClassCastException otherwise.
        OxePlayer player = (OxePlayer) WXSDKEngine.getComponentClass("oxeVideo")
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, new WXVContainer(page), new BasicComponentData(attrs));
        player.createView();
        page.addView(player.getHostView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));

        JSONObject data = JSON.parseObject("{index:0,autoPlay:true,data:[{title:'Episode 1',url:'" + MEDIA[0]
                + "',vid:'v1',uid:'u1'},{title:'Episode 2',url:'" + MEDIA[1] + "',vid:'v2',uid:'u1'}]}");
        System.out.println("call initVideoData " + data);
        player.initVideoData(data);
        // 2500 ms of looper time lets preparation, start and any progress posts for the first item
        // run before pause.
        idle(2500);
        System.out.println("call pause");
        player.pause();
        idle(500);
        System.out.println("call next");
        player.next();
        // The next item gets 1500 ms of looper time before getInfo asks which item is playing.
        idle(1500);
        System.out.println("call getInfo");
        player.getInfo(reply());
        System.out.println("call screenShot");
        player.screenShot(reply());
        // Tears down after the two replies, as the host does when the page's activity is
        // destroyed.
        player.onActivityDestroy();
    }

    /** A JS callback as the host makes one per call: released at its first invoke. */
    private static JSCallback reply() {
        return new HostCallback(data -> {
            String text = String.valueOf(data);
            // Replies longer than 160 characters are cut to their first 160 plus `..."}`, so a
            // 1000-character reply prints as 164 characters.
            System.out.println("reply " + (text.length() > 160 ? text.substring(0, 160) + "...\"}" : text));
        });
    }

    private static void idle(long ms) {
        // idleFor moves the main-looper clock forward and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
