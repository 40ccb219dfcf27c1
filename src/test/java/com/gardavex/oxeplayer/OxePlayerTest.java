package com.gardavex.oxeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.view.FixdPlayView;
import com.gardavex.oxeplayer.view.FixzPlayView;
import com.gardavex.oxeplayer.view.StandardVideoController;
import com.gardavex.oxeplayer.view.component.BottomView;
import com.gardavex.oxeplayer.view.component.LiveControlView;
import com.gardavex.oxeplayer.view.component.MDanmakuView;
import com.ox.player.exo.ijk.IjkVideoView;
import com.ox.player.exo.player.VideoView;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xyz.doikki.videoplayer.player.AbstractPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OxePlayerTest.ShadowSpeedMediaPlayer.class)
public class OxePlayerTest {
    /** Robolectric's MediaPlayer with the playback speed it lacks. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }
    }

    private static final String A = "file:///sdcard/a.mp4";
    private static final String B = "file:///sdcard/b.mp4";
    private static final String C = "file:///sdcard/c.mp4";

    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> replies = new ArrayList<>();
    private Activity activity;
    private FrameLayout page;
    private OxePlayer player;
    private VideoView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.setContentView(page);
        for (String url : new String[]{A, B}) {
            media(url);
        }
    }

    private void media(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url), null),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** The host's part: a page instance, the component made from attrs, its view in the page. */
    private void create(String bundleUrl, String... attrs) {
        WXSDKInstance instance = new WXSDKInstance(activity, bundleUrl);
        instance.addGlobalEventListener((name, params) -> {
            if ("actionCallback".equals(name)) {
                events.add(new JSONObject(params));
            }
        });
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < attrs.length; i += 2) {
            map.put(attrs[i], attrs[i + 1]);
        }
        player = new OxePlayer(instance, new WXVContainer(page), new BasicComponentData(map));
        player.createView();
        view = (VideoView) player.getHostView();
        page.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
    }

    private void createExo() {
        create("file:///sdcard/www/index.js", "isLive", "false", "coreType", "0");
    }

    /** initVideoData with items A and B plus the extra config keys. */
    private void init(String extra) {
        player.initVideoData(JSON.parseObject("{data:[{title:'A',url:'" + A + "',vid:'va',uid:'ua'},{title:'B',url:'"
                + B + "',vid:'vb',uid:'ub'}]" + extra + "}"));
        idle(500);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (real time, up to 10 s) for what worker threads hand to the main looper. */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private JSONObject last(int code) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getIntValue("code") == code) {
                return events.get(i);
            }
        }
        return null;
    }

    private JSONObject reply() {
        return replies.remove(replies.size() - 1);
    }

    private com.taobao.weex.bridge.JSCallback callback() {
        return new HostCallback(replies::add);
    }

    private long position() {
        player.position(callback());
        return reply().getLongValue("position");
    }

    private float playerSpeed() {
        return ReflectionHelpers.<AbstractPlayer>getField(view, "mMediaPlayer").getSpeed();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(int id) {
        view.findViewById(id).performClick();
    }

    @Test
    public void appProxyRegistersModuleAndComponent() {
        new OxePlayerAppProxy().onCreate(RuntimeEnvironment.getApplication());
        assertEquals(OxeModule.class, WXSDKEngine.getModuleClass("Demo-OxePlayer"));
        assertEquals(OxePlayer.class, WXSDKEngine.getComponentClass("oxeVideo"));
    }

    @Test
    public void playsTheItemAtIndexAndReportsEachState() {
        createExo();
        assertTrue(view instanceof FixdPlayView);
        init(",index:1");
        idle(1500);
        List<Integer> codes = new ArrayList<>();
        for (JSONObject e : events) {
            codes.add(e.getIntValue("code"));
        }
        assertTrue(codes.toString(), codes.indexOf(82) < codes.indexOf(20) && codes.indexOf(20) < codes.indexOf(6)
                && codes.indexOf(6) < codes.indexOf(1));
        assertEquals(B, last(20).getString("url"));
        assertEquals("vb", last(1).getString("vid"));
        player.pause();
        idle(100);
        assertNotNull(last(7));
        player.start();
        idle(10000);
        assertEquals("vb", last(17).getString("vid"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_replay).getVisibility());
    }

    @Test
    public void errorShowsTheErrorViewAndRetryReplays() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        ShadowMediaPlayer.MediaEvent error = info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(C), null), info);
        createExo();
        player.initVideoData(JSON.parseObject("{data:[{url:'" + C + "',vid:'vc'}],failText:'broken'}"));
        idle(1000);
        assertNotNull(last(9));
        assertEquals(View.VISIBLE, view.findViewById(R.id.error_view).getVisibility());
        assertEquals("broken", ((TextView) view.findViewById(R.id.message)).getText().toString());
        info.removeEvent(error);
        events.clear();
        click(R.id.status_btn);
        idle(500);
        assertEquals(View.GONE, view.findViewById(R.id.error_view).getVisibility());
        assertNotNull(last(6));
    }

    @Test
    public void jsMethodsActAndAnswerWithTheirJson() {
        createExo();
        init("");
        player.seekTo(4000);
        idle(100);
        assertEquals(4000, position(), 150);
        player.duration(callback());
        assertEquals(10000, reply().getLongValue("duration"));
        player.getInfo(callback());
        JSONObject info = reply();
        assertEquals(0, info.getIntValue("code"));
        assertEquals("va", info.getJSONObject("item").getString("vid"));

        player.enterFullScreen();
        assertEquals(1, last(13).getIntValue("isFull"));
        player.isFull(callback());
        assertTrue(reply().getBooleanValue("isFull"));
        player.exitFullScreen();
        assertEquals(0, last(13).getIntValue("isFull"));

        player.setMuted(true);
        assertTrue(view.isMute());
        player.setVolume(0.5f);
        MediaPlayer media = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mMediaPlayer"), "mMediaPlayer");
        assertEquals(0.5f, shadowOf(media).getLeftVolume(), 0f);
        player.setSpeed(1.5f);
        assertEquals(1.5f, playerSpeed(), 0f);
        player.getSpeed(callback());
        assertEquals(1.5f, reply().getFloatValue("speed"), 0f);
        player.setScreenScaleType(2);
        assertEquals(5, (int) ReflectionHelpers.getField(view, "mCurrentScreenScaleType"));

        player.hidePlay();
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(view.isPlaying());
        player.showPlay();
        idle(100);
        assertTrue(view.isPlaying());
        player.replay();
        idle(500);
        assertEquals(500, position(), 150);
        player.remove();
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(view.isPlaying());
    }

    @Test
    public void playlistMovesAndTellsAtEitherEnd() {
        createExo();
        init("");
        player.next();
        idle(500);
        assertEquals("vb", last(20).getString("vid"));
        assertEquals("vb", last(1).getString("vid"));
        player.getInfo(callback());
        assertEquals(1, reply().getJSONObject("item").getIntValue("currentIndex"));
        player.next();
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast());
        events.clear();
        view.replay();
        idle(500);
        assertEquals("vb", last(20).getString("vid"));
        player.prev();
        idle(500);
        assertEquals("va", last(20).getString("vid"));
        player.prev();
        assertEquals("没有上一集了!", ShadowToast.getTextOfLatestToast());

        media(C);
        player.updateDataAtIndex(JSON.parseObject("{index:1,data:{url:'" + C + "',vid:'vc'}}"));
        player.playIndex(1);
        idle(500);
        assertEquals(C, last(20).getString("url"));
        player.updateAll(JSON.parseObject("{data:[{url:'" + A + "',vid:'vx'}]}"));
        player.getInfo(callback());
        assertEquals("vx", reply().getJSONObject("item").getString("vid"));
        player.next();
        idle(500);
        assertEquals("vx", last(20).getString("vid"));
    }

    @Test
    public void bottomBarPicksEpisodeNextSpeedDefinitionAndSeeks() {
        createExo();
        init("");
        BottomView bar = find(view, BottomView.class);
        click(R.id.iv_next);
        idle(500);
        assertNotNull(last(18));
        assertEquals("vb", last(20).getString("vid"));
        click(R.id.iv_next);
        assertEquals(getString(R.string.dkplayer_complete), ShadowToast.getTextOfLatestToast());
        GridView episodes = view.findViewById(R.id.select_gridView);
        episodes.getAdapter().getView(0, null, episodes).performClick();
        idle(500);
        assertEquals(0, last(11).getIntValue("index"));
        assertEquals("va", last(20).getString("vid"));
        click(R.id.iv_next);
        idle(500);
        assertEquals("vb", last(20).getString("vid"));

        GridView speeds = view.findViewById(R.id.speed_gridView);
        speeds.getAdapter().getView(4, null, speeds).performClick();
        assertEquals(1.5f, playerSpeed(), 0f);
        player.getSpeed(callback());
        assertEquals(1.5f, reply().getFloatValue("speed"), 0f);

        click(R.id.tv_definition);
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(1).performClick();
        assertEquals("高清", last(27).getString("definition"));
        assertEquals("vb", last(27).getString("vid"));

        SeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setProgress(500);
        bar.onStopTrackingTouch(seekBar);
        idle(100);
        assertEquals(5000, position(), 150);
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    @Test
    public void ijkCoreViewFollowsThePlaylistJsSpeedAndAProgressDrag() {
        create("file:///sdcard/www/index.js", "isLive", "false", "coreType", "1");
        init("");
        player.next();
        idle(500);
        assertEquals("vb", last(1).getString("vid"));
        player.setSpeed(2);
        player.getSpeed(callback());
        assertEquals(2f, reply().getFloatValue("speed"), 0f);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setProgress(500);
        find(view, BottomView.class).onStopTrackingTouch(seekBar);
        assertEquals(5000, find(view, MDanmakuView.class).getCurrentTime(), 100);

        player.updateAll(JSON.parseObject("{data:[{url:'" + A + "',vid:'vx'}]}"));
        player.getInfo(callback());
        assertEquals("vx", reply().getJSONObject("item").getString("vid"));
        assertEquals(1, ((GridView) view.findViewById(R.id.select_gridView)).getAdapter().getCount());
    }

    @Test
    public void optionsGoToTheIjkPlayerByCategory() {
        create("file:///sdcard/www/index.js", "isLive", "false", "coreType", "1");
        assertTrue(view instanceof FixzPlayView);
        IjkVideoView ijk = (IjkVideoView) view;
        for (int category = 1; category <= 4; category++) {
            player.setOptionValue(JSON.parseObject("{category:" + category + ",key:'s" + category + "',value:'v'}"));
            player.setOptionIntValue(JSON.parseObject("{category:" + category + ",key:'i" + category + "',value:7}"));
            assertEquals("v", ijk.getOptions(category).get("s" + category));
            assertEquals(7L, ijk.getOptions(category).get("i" + category));
            assertEquals(2, ijk.getOptions(category).size());
        }
    }

    @Test
    public void screenShotPermissionRequestAndClearCache() throws Exception {
        createExo();
        init("");
        player.screenShot(callback());
        JSONObject shot = reply();
        assertEquals(0, shot.getIntValue("code"));
        byte[] jpeg = Base64.decode(shot.getString("base64"), Base64.DEFAULT);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(view.getWidth(), frame.getWidth());
        assertEquals(600, frame.getHeight());

        player.permissionRequest();
        assertEquals(19, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        File cached = new File(activity.getExternalCacheDir(), "exo-video-cache/part");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        player.clearCache();
        assertFalse(cached.exists());
    }

    @Test
    public void controllerLocksSpeedsUpOnLongPressAndSavesShots() throws Exception {
        createExo();
        init(",index:0");
        StandardVideoController controller = find(view, StandardVideoController.class);
        click(R.id.lock);
        assertEquals(getString(R.string.dkplayer_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(view.onBackPressed());
        assertEquals(getString(R.string.dkplayer_lock_tip), ShadowToast.getTextOfLatestToast());
        click(R.id.lock);
        assertEquals(getString(R.string.dkplayer_unlocked), ShadowToast.getTextOfLatestToast());

        GridView speeds = view.findViewById(R.id.speed_gridView);
        speeds.getAdapter().getView(3, null, speeds).performClick();
        long now = SystemClock.uptimeMillis();
        controller.onLongPress(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(2f, playerSpeed(), 0f);
        assertEquals(View.VISIBLE, view.findViewById(R.id.speed_layout).getVisibility());
        controller.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1.25f, playerSpeed(), 0f);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.speed_layout).getVisibility());

        final ImageView preview = view.findViewById(R.id.snapshot_image);
        click(R.id.iv_shot);
        assertEquals(View.VISIBLE, preview.getVisibility());
        idle(2100);
        await(() -> preview.getVisibility() == View.GONE);
        assertEquals(getString(R.string.oxe_shot_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveComponentPlaysLiveItemsWithTheirHeaders() {
        create("file:///sdcard/www/index.js");
        assertTrue(view instanceof FixzPlayView);
        Map<String, String> headers = Collections.singletonMap("Referer", "page");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(C), headers),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        player.initVideoData(JSON.parseObject("{data:[{url:'" + C + "',vid:'vc',headers:{Referer:'page'}}]}"));
        idle(500);
        assertNotNull(find(view, LiveControlView.class));
        assertNull(find(view, BottomView.class));
        assertEquals(headers, ReflectionHelpers.getField(view, "mHeaders"));
        assertTrue(view.isPlaying());
    }

    @Test
    public void iconsScaleModeAndPreCacheFollowThePageConfig() throws Exception {
        File www = new File(RuntimeEnvironment.getApplication().getCacheDir(), "www");
        new File(www, "static").mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(new File(www, "static/shot.png"))) {
            out.write(png.toByteArray());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch gate = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            try {
                gate.await(exchange.getRequestURI().getPath().startsWith("/gate/") ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) {
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        try {
            String http = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            create("file://" + www + "/pages/index.js", "isLive", "false", "coreType", "0");
            init(",shotIcon:'" + http + "shot.png',scaleMode:3,playIcon:{pauseIcon:'" + http + "p.png',playIcon:'"
                    + http + "q.png'},fullSmallIcon:{fullIcon:'/static/shot.png',smallIcon:'./static/shot.png'},"
                    + "lockIcon:{lock:'static/none.png',unlock:'static/shot.png'}");
            assertTrue(((ImageView) view.findViewById(R.id.fullscreen1)).getDrawable() instanceof StateListDrawable);
            ImageView lock = view.findViewById(R.id.lock);
            assertTrue(((BitmapDrawable) lock.getDrawable().getCurrent()).getBitmap().getWidth() > 4); // unchanged
            final ImageView play = view.findViewById(R.id.iv_play1);
            await(() -> play.getDrawable() instanceof StateListDrawable);
            final ImageView shot = view.findViewById(R.id.iv_shot);
            await(() -> shot.getDrawable() instanceof BitmapDrawable);
            assertEquals(4, ((BitmapDrawable) shot.getDrawable()).getBitmap().getWidth());
            assertEquals(5, (int) ReflectionHelpers.getField(view, "mCurrentScreenScaleType"));

            player.addCacheDatas(JSON.parseArray("[{url:'" + http + "v.m3u8'}]"));
            await(() -> paths.contains("/v.m3u8"));

            create("file://" + www + "/pages/index.js", "isLive", "false", "coreType", "0");
            init(",lockIcon:{lock:'" + http + "gate/l.png',unlock:'" + http + "gate/u.png'}");
            final ImageView webLock = view.findViewById(R.id.lock);
            Callable<Boolean> webIcons = () -> ((BitmapDrawable) webLock.getDrawable().getCurrent()).getBitmap().getWidth() == 4;
            assertFalse("the page waited for the icons", webIcons.call());
            gate.countDown();
            await(webIcons);
        } finally {
            server.stop(0);
        }
    }
}
