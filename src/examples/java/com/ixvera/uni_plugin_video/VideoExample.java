/*
 * Drives one BenUniVideoView on a FragmentActivity page the way a uni-app page and its user would,
 * and prints every global event and reply. Props go through prop, JS methods through js, and taps
 * through tap, each idling the main looper afterward so posted work runs. Dialogs are found by tag
 * in the support fragment manager. The flow covers playback, danmaku, speed, full screen, swapping
 * to a second source and then to one that fails, and ends with the activity pause, resume and
 * destroy callbacks.
 */
package com.ixvera.uni_plugin_video;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.ixvera.uni_plugin_video.plugin.AllControlVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

/**
 * The host's part for the video component: a page with one BenUniVideoView, its props and JS calls, and the taps a
 * user makes. The videos are played by Robolectric's simulated MediaPlayer (nothing is fetched).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExample {
    /**
     * Loopback URLs are never fetched; each is known only through what is registered with
     * ShadowMediaPlayer.
     */
    static final String URL = "http://127.0.0.1/movie.mp4";
    static final String URL2 = "http://127.0.0.1/trailer.mp4";
    static final String BAD = "http://127.0.0.1/missing.mp4";

    FragmentActivity activity;
    BenUniVideoView component;

    @Test
    public void run() throws Exception {
        // 8000 ms for the movie and 2000 ms for the trailer; BAD is registered to throw an
        // IOException when it is set as the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("not found"));
        new VideoProxy().onCreate(RuntimeEnvironment.getApplication());
        System.out.println("VideoProxy.instance = " + VideoProxy.instance);

        // A FragmentActivity is needed because dialog() reads its support fragment manager.
        activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        UniSDKInstance instance = new UniSDKInstance(activity);
        instance.addGlobalEventListener((name, params) -> System.out.println("event " + name + " " + JSON.toJSONString(params)));
        // The component is built by reflection with a fresh UniSDKInstance, container and
        // component data, as the host would build it.
        component = BenUniVideoView.class.getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, new AbsVContainer(), new AbsComponentData());
        component.createView();
        AllControlVideo video = component.getHostView();
        page.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 400));

        // Props are applied in this order, with data last, so it arrives after isLive and style
        // have been set.
        prop("isLive", "{isLive:false}");
        prop("style", "{width:'750rpx',height:'400rpx'}");
        // The thumb is the path of a PNG that cover() writes to the cache directory.
        prop("data", "{showBackButton:true,showRateButton:true,showDanmuButton:true,autoPlay:false,screenMode:0,"
                + "data:[{url:'" + URL + "',thumb:'" + cover() + "',title:'Movie',"
                + "danmu:[{text:'first!',color:'#00ff00',time:1}]}]}");
        tap("start icon", video.getStartButton());
        idle(1200);
        js("addDanmu", JSON.parseObject("{text:'hello',color:'#ffffff',time:2}"));
        js("toggleDanma");
        js("toggleDanma");
        tap("rate button", video.findViewById(R.id.video_speed));
        // getDialog() is null unless the fragment tagged video_speed is showing, so this tap
        // relies on the rate button having opened it.
        tap("2x in the speed dialog", dialog("video_speed").getDialog().findViewById(R.id.tv_4));
        js("seek", JSON.parseObject("{time:5}"));
        idle(0);
        // Casting the lambda to UniJSCallback keeps it out of the printed arguments and gives
        // getDuration a one-argument call.
        js("getDuration", (UniJSCallback) data -> System.out.println("getDuration -> " + data));
        tap("pause (start icon)", video.getStartButton());
        tap("resume (start icon)", video.getStartButton());
        js("pause");
        js("play");
        idle(500);

        js("full");
        js("getIsFull", (UniJSCallback) data -> System.out.println("getIsFull -> " + data));
        tap("more button", video.findViewById(R.id.video_more));
        DialogFragment more = dialog("video_more");
        tap("1.25 in the more panel", more.getDialog().findViewById(R.id.tv_speed_2));
        // The more panel is dismissed by the code here rather than by a tap.
        more.dismiss();
        js("exitFull");
        js("full");
        js("keyUniBacked");
        js("setScreenMode", JSON.parseObject("{screenMode:1}"));

        js("updateResource", JSON.parseArray("[{url:'" + URL2 + "',title:'Trailer'}]"));
        tap("start icon", video.getStartButton());
        // 2500 ms of looper time runs past the trailer's 2000 ms length.
        idle(2500);
        // The next start tap plays BAD, whose data source throws, so the component's error
        // handling runs.
        js("updateResource", JSON.parseArray("[{url:'" + BAD + "',title:'Missing'}]"));
        tap("start icon", video.getStartButton());
        tap("back button", video.getBackButton());

        System.out.println("activity pause / resume / destroy");
        // Lifecycle callbacks are called directly in the order an activity would deliver them.
        component.onActivityPause();
        component.onActivityResume();
        component.onActivityDestroy();
    }

    /** The host applies a prop through the setter that names it. */
    void prop(String name, String json) throws Exception {
        System.out.println("prop " + name + " = " + json);
        // Every public method whose @UniComponentProp name matches is invoked, not only the first,
        // and each receives the parsed JSONObject.
        for (Method m : BenUniVideoView.class.getMethods()) {
            UniComponentProp p = m.getAnnotation(UniComponentProp.class);
            if (p != null && p.name().equals(name)) {
                m.invoke(component, JSON.parseObject(json));
            }
        }
        idle(0);
    }

    void js(String name, Object... args) throws Exception {
        // The printout leaves out a leading callback argument and shows any other first argument.
        System.out.println("js " + name + (args.length > 0 && !(args[0] instanceof UniJSCallback) ? " " + args[0] : ""));
        for (Method m : BenUniVideoView.class.getMethods()) {
            // Methods are matched by name and parameter count, so each overload with that arity is
            // invoked with args.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.invoke(component, args);
            }
        }
        idle(0);
    }

    void tap(String what, View view) {
        System.out.println("tap " + what);
        view.performClick();
        idle(0);
    }

    DialogFragment dialog(String tag) {
        // Idles first so a pending show() transaction commits before the fragment is looked up by
        // tag; a missing tag returns null.
        idle(0);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    String cover() throws IOException {
        File file = new File(activity.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 16 by 9 PNG whose absolute path becomes the item's thumb.
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    static void idle(long ms) {
        // idleFor moves the main-looper clock forward and runs what falls due; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
