/*
 * Tests BenUniVideoView, whose host view is an AllControlVideo, by calling its JS-facing methods
 * and clicking its controls inside a FragmentActivity page. setUp registers two playable URLs of
 * 10 s and 5 s and one that fails to open, then builds the component and adds its video to the
 * page at 400 by 300 px. Global events must be named videoGlobalEvent and are kept in events,
 * which codes and lastDetail read back. The main looper is moved with idle, so playback, progress
 * reports and danmaku timing follow simulated time.
 */
package com.ixvera.uni_plugin_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvera.uni_plugin_video.plugin.AllControlVideo;
import com.ixvera.uni_plugin_video.plugin.SpeedDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import master.flame.danmaku.ui.widget.DanmakuView;

@RunWith(RobolectricTestRunner.class)
public class BenUniVideoViewTest {
    // Played by Robolectric's ShadowMediaPlayer from the media info below; nothing is fetched.
    static final String URL = "http://127.0.0.1/a.mp4";
    static final String URL2 = "http://127.0.0.1/b.mp4";
    /**
     * Opening this URL fails, which is what the start-icon test reports as an error.
     */
    static final String BAD = "http://127.0.0.1/bad.mp4";

    FragmentActivity activity;
    FrameLayout page;
    BenUniVideoView component;
    AllControlVideo video;
    final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Durations of 10 s and 5 s with no preparation delay; addException makes setDataSource
        // throw the IOException for BAD.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL2), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unreachable"));
        // A FragmentActivity, so the speed and more panels can be shown as DialogFragments through
        // its support fragment manager.
        activity = Robolectric.setupActivity(FragmentActivity.class);
        page = new FrameLayout(activity);
        activity.setContentView(page);
        component = create(new UniSDKInstance(activity));
        video = component.getHostView();
        page.addView(video, new FrameLayout.LayoutParams(400, 300));
    }

    BenUniVideoView create(UniSDKInstance instance) {
        // The assert runs for each event, so any other event name fails the test from inside the
        // listener.
        instance.addGlobalEventListener((name, params) -> {
            assertEquals("videoGlobalEvent", name);
            events.add(params);
        });
        // Empty container and component data; createView must run before getHostView.
        BenUniVideoView view = new BenUniVideoView(instance, new AbsVContainer(), new AbsComponentData());
        view.createView();
        return view;
    }

    /**
     * autoPlay decides whether loading the data starts playback; the single item's red danmu at
     * time 1 is what the danmaku test expects to see after 1 s.
     */
    static JSONObject data(String url, boolean autoPlay) {
        return JSON.parseObject("{showBackButton:true,showRateButton:true,showDanmuButton:true,autoPlay:" + autoPlay
                + ",data:[{url:'" + url + "',thumb:'',title:'T',danmu:[{text:'hi',color:'#ff0000',time:1}]}]}");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Codes stay Object; assertEquals(3, ...) boxes 3 to Integer, so the codes match only when the
     * component sends Integer values.
     */
    List<Object> codes() {
        List<Object> codes = new ArrayList<>();
        for (Map<String, Object> e : events) {
            codes.add(e.get("code"));
        }
        return codes;
    }

    Map<?, ?> lastDetail() {
        // Detail of the newest event; with no events recorded, get(-1) throws
        // IndexOutOfBoundsException.
        return (Map<?, ?>) events.get(events.size() - 1).get("detail");
    }

    @Test
    public void dataPlaysFirstSourceAndReportsPreparedProgressCompletion() {
        // showBackButton and showDanmuButton are absent, so those buttons stay GONE while the rate
        // button shows.
        component.dataFromUni(JSON.parseObject("{showRateButton:true,autoPlay:true,screenMode:0,"
                + "data:[{url:'" + URL + "',title:'T'}]}"));
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_speed).getVisibility());
        assertEquals(View.GONE, video.getBackButton().getVisibility());
        assertEquals(View.GONE, video.getDanmuButton().getVisibility());
        // idle(0) runs work already posted; the first event is code 3.
        idle(0);
        assertEquals(3, codes().get(0));
        // After 1 s the newest event is code 7. Its totalTime and currentTime are strings:
        // "10000", and about 1000 ms, so currentTime / 1000 is 1.
        idle(1000);
        assertEquals(7, codes().get(codes().size() - 1));
        assertEquals("10000", lastDetail().get("totalTime"));
        assertEquals(1, Long.parseLong((String) lastDetail().get("currentTime")) / 1000);
        // Ten more seconds pass the 10 s end, so code 5 is last.
        idle(10000);
        assertEquals(5, codes().get(codes().size() - 1));
    }

    @Test
    public void startIconAndFailingSourceReportTapAndError() {
        // With autoPlay false nothing is sent. Tapping the start icon sends 1, then the failed
        // open of BAD sends 8.
        component.dataFromUni(data(BAD, false));
        assertTrue(events.isEmpty());
        video.getStartButton().performClick();
        assertEquals(1, codes().get(0));
        assertEquals(8, codes().get(1));
    }

    @Test
    public void dataWithoutActivityNullOrEmptyListLeavesPlayerUntouched() {
        // An instance built on the Application, not an Activity; its data must change nothing.
        BenUniVideoView other = create(new UniSDKInstance(RuntimeEnvironment.getApplication()));
        other.dataFromUni(data(URL, true));
        // Both null and an empty data list are ignored: no events, and the rate button stays GONE.
        component.dataFromUni(null);
        component.dataFromUni(JSON.parseObject("{autoPlay:true,showRateButton:true,data:[]}"));
        idle(1000);
        assertTrue(events.isEmpty());
        assertEquals(View.GONE, video.findViewById(R.id.video_speed).getVisibility());
        assertEquals(View.GONE, other.getHostView().findViewById(R.id.video_speed).getVisibility());
    }

    @Test
    public void jsMethodsPauseSeekReportDurationAndUpdateSource() {
        component.dataFromUni(data(URL, true));
        idle(0);
        // A pause from JS sends no code 2. The start button's pause does, and its resume sends
        // nothing, so 2 stays last.
        component.pause();
        assertFalse(codes().contains(2));
        component.play();
        idle(0);
        // The controls' pause is reported, their resume is not.
        video.getStartButton().performClick();
        assertEquals(2, codes().get(codes().size() - 1));
        video.getStartButton().performClick();
        assertEquals(2, codes().get(codes().size() - 1));
        // The seek time is in seconds: 4 puts currentTime at about 4000 ms.
        component.seek(JSON.parseObject("{time:4}"));
        idle(0);
        List<Map<?, ?>> answers = new ArrayList<>();
        // getDuration answers through the callback with totalTime and currentTime as Long, unlike
        // the strings in progress events.
        component.getDuration(a -> answers.add((Map<?, ?>) a));
        assertEquals(10000L, answers.get(0).get("totalTime"));
        assertEquals(4, (long) answers.get(0).get("currentTime") / 1000);
        // updateResource switches to URL2, so totalTime becomes 5000.
        component.updateResource(JSON.parseArray("[{url:'" + URL2 + "',title:'B'}]"));
        idle(0);
        component.getDuration(a -> answers.add((Map<?, ?>) a));
        assertEquals(5000L, answers.get(1).get("totalTime"));
    }

    @Test
    public void fullscreenEntersAndLeavesByJsBackAndButtons() {
        component.dataFromUni(data(URL, true));
        idle(0);
        View more = video.findViewById(R.id.video_more);
        // full() moves the video into the Activity's content view, shows more and hides speed;
        // exitFull puts it back in page and reverses both.
        component.full();
        assertEquals(Boolean.TRUE, lastDetail().get("isFull"));
        assertSame(activity.findViewById(android.R.id.content), video.getParent());
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.video_speed).getVisibility());
        List<Map<?, ?>> answers = new ArrayList<>();
        component.getIsFull(a -> answers.add((Map<?, ?>) a));
        assertEquals(true, answers.get(0).get("isFull"));

        component.exitFull();
        assertEquals(Boolean.FALSE, lastDetail().get("isFull"));
        assertSame(page, video.getParent());
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_speed).getVisibility());

        // The fullscreen button enters, and keyUniBacked and the back button each leave. full,
        // exitFull, two button entries and two exits make the 6 code 4 events, and back in
        // fullscreen sends no code 0.
        video.getFullscreenButton().performClick();
        assertTrue(video.isIfCurrentIsFullscreen());
        component.keyUniBacked();
        assertSame(page, video.getParent());
        video.getFullscreenButton().performClick();
        video.getBackButton().performClick();
        assertFalse(video.isIfCurrentIsFullscreen());
        assertEquals(6, codes().stream().filter(c -> Integer.valueOf(4).equals(c)).count());
        assertFalse(codes().contains(0));
    }

    @Test
    public void danmakuQueuedUntilPreparedShownAtItsTimeAndToggled() {
        component.dataFromUni(data(URL, false));
        // A danmu added before playing waits; the view is not ready until play prepares the video.
        component.addDanmu(JSON.parseObject("{text:'late',time:3}"));
        DanmakuView danmaku = video.findViewById(R.id.video_danmaku);
        assertFalse(danmaku.isViewReady());
        component.play();
        // At 0.5 s the item for time 1 is not out yet; by 1.5 s "hi" shows, with #ff0000 read as
        // 0xffff0000.
        idle(500);
        assertTrue(danmaku.getVisibleDanmakus().isEmpty());
        idle(1000);
        assertEquals("hi", danmaku.getVisibleDanmakus().get(0).text);
        assertEquals(0xffff0000, danmaku.getVisibleDanmakus().get(0).textColor);
        // Seeking to 3 s shows the queued item for time 3 as the newest one.
        component.seek(JSON.parseObject("{time:3}"));
        assertEquals("late", danmaku.getVisibleDanmakus().get(danmaku.getVisibleDanmakus().size() - 1).text);

        // toggleDanma hides the view as INVISIBLE and unselects the button; clicking the button
        // shows and selects it again.
        component.toggleDanma();
        assertEquals(View.INVISIBLE, danmaku.getVisibility());
        assertFalse(video.getDanmuButton().isSelected());
        video.getDanmuButton().performClick();
        assertEquals(View.VISIBLE, danmaku.getVisibility());
        assertTrue(video.getDanmuButton().isSelected());
    }

    DialogFragment dialog(String tag) {
        // idle(0) lets the pending fragment transaction commit before the lookup; returns null
        // when no fragment has the tag.
        idle(0);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void rateButtonAndMorePanelChangeSpeedVolumeAndBrightness() {
        component.dataFromUni(data(URL, true));
        idle(0);
        video.findViewById(R.id.video_speed).performClick();
        // tv_3 picks 1.5: EVENT_SPEED reads "1.5x", the speed becomes 1.5 and the dialog is
        // dismissed.
        dialog("video_speed").getDialog().findViewById(R.id.tv_3).performClick();
        assertEquals("1.5x", lastDetail().get("EVENT_SPEED"));
        assertEquals(1.5f, video.getSpeed(), 0);
        assertNull(dialog("video_speed"));

        component.full();
        video.findViewById(R.id.video_more).performClick();
        DialogFragment more = dialog("video_more");
        // In fullscreen, the more panel's tv_speed_2 sets 1.25, which is reported as "1.25" with
        // no x.
        more.getDialog().findViewById(R.id.tv_speed_2).performClick();
        assertEquals("1.25", lastDetail().get("EVENT_SPEED"));
        assertEquals(1.25f, video.getSpeed(), 0);
        ((SeekBar) more.getDialog().findViewById(R.id.seek_voice)).setProgress(3);
        assertEquals(3, ((AudioManager) activity.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) more.getDialog().findViewById(R.id.seek_light)).setProgress(30);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void speedPickerMovesByItsTopOffsetInPixels() {
        // The 40 passed to get becomes the window's y, with no vertical margin.
        SpeedDialog.get(300, 40, 0).show(activity.getSupportFragmentManager(), "picker");
        WindowManager.LayoutParams p = dialog("picker").getDialog().getWindow().getAttributes();
        assertEquals(40, p.y);
        assertEquals(0f, p.verticalMargin, 0);
    }

    @Test
    public void screenModeLaysVideoOutAt16by9() {
        // screenMode 1 lays the texture out at 16:9 inside a 400 by 400 measure: width 400 gives
        // height 400 * 9 / 16 = 225. Mode 0 is set back afterwards.
        component.setScreenMode(JSON.parseObject("{screenMode:1}"));
        video.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        View texture = ((ViewGroup) video).getChildAt(0);
        assertEquals(400, texture.getMeasuredWidth());
        assertEquals(225, texture.getMeasuredHeight());
        component.setScreenMode(JSON.parseObject("{screenMode:0}"));
    }

    @Test
    public void activityLifecyclePausesResumesReleasesAndBackIsReported() {
        component.dataFromUni(data(URL, true));
        idle(0);
        Configuration land = new Configuration();
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // While paused, the position does not move over 1 s. A landscape change sent to the video
        // alone does not enter fullscreen, and after resume the position advances again.
        component.onActivityPause();
        long at = position();
        idle(1000);
        assertEquals(at, position());
        video.dispatchConfigurationChanged(land);
        assertFalse(video.isIfCurrentIsFullscreen());
        component.onActivityResume();
        idle(1000);
        assertTrue(position() > at);
        // A turn of the device while playing enters and leaves fullscreen, with a view after the player.
        page.addView(new View(activity));
        View decor = activity.getWindow().getDecorView();
        decor.dispatchConfigurationChanged(land);
        idle(0);
        assertTrue(video.isIfCurrentIsFullscreen());
        decor.dispatchConfigurationChanged(new Configuration());
        idle(0);
        assertFalse(video.isIfCurrentIsFullscreen());
        // The back button outside fullscreen sends code 0.
        video.getBackButton().performClick();
        assertEquals(0, codes().get(codes().size() - 1));
        // After onActivityDestroy the position reads 0 and the last code is still 0.
        component.onActivityDestroy();
        assertEquals(0L, position());
        assertEquals(0, codes().get(codes().size() - 1));
    }

    long position() {
        // Requires getDuration to answer before it returns; otherwise answers.get(0) throws.
        List<Map<?, ?>> answers = new ArrayList<>();
        component.getDuration(a -> answers.add((Map<?, ?>) a));
        return (long) answers.get(0).get("currentTime");
    }

    @Test
    public void livePropStyleLogAndProxyKeepsApplication() {
        // The live prop and a width style are taken without error, and VideoProxy.onCreate stores
        // the Application in its static instance.
        component.isLiveFromUni(JSON.parseObject("{isLive:true}"));
        component.styleFromUni(JSON.parseObject("{width:'100%'}"));
        Application app = RuntimeEnvironment.getApplication();
        new VideoProxy().onCreate(app);
        assertSame(app, VideoProxy.instance);
    }
}
