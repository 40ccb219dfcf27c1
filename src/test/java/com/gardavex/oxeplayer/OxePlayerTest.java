/*
 * Drives the OxePlayer Weex component under Robolectric. Each test builds an OxeHost from a bundle
 * URL and attributes, feeds it a playlist through initVideoData, and advances the main looper with
 * host.idle. It then checks three things: the player view's widgets, the events the host recorded
 * by numeric code, and the JSON answers sent to callbacks. State is per test. create sets the
 * host, the player component and its VideoView together. The replies list is filled by callback()
 * and drained from its end by reply(). Playback runs on a shadowed MediaPlayer, and media
 * registered here gets a 10000 ms duration, so position checks compare milliseconds against that
 * length.
 */
package com.gardavex.oxeplayer;

import static com.gardavex.oxeplayer.view.OxeHost.A;
import static com.gardavex.oxeplayer.view.OxeHost.B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardavex.oxeplayer.view.FixdPlayView;
import com.gardavex.oxeplayer.view.FixzPlayView;
import com.gardavex.oxeplayer.view.OxeHost;
import com.gardavex.oxeplayer.view.StandardVideoController;
import com.gardavex.oxeplayer.view.component.BottomView;
import com.gardavex.oxeplayer.view.component.LiveControlView;
import com.gardavex.oxeplayer.view.component.MDanmakuView;
import com.ox.player.exo.ijk.IjkVideoView;
import com.ox.player.exo.player.VideoView;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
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
import java.util.ArrayList;
import java.util.Collections;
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
        /**
         * Starts as fresh params so a read before any set returns default params instead of null.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // Keeps the caller's object as given, so later reads return that same instance.
            this.params = params;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }
    }

    /**
     * This URL has no media info until a test registers it, either with media(C) or its own
     * addMediaInfo call. It is only used for items added beyond A and B.
     */
    private static final String C = "file:///sdcard/c.mp4";

    /**
     * callback() appends answers here and reply() removes the newest one, so each reply() must
     * follow the call whose callback it reads; on an empty list remove(-1) throws
     * IndexOutOfBoundsException.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    private OxeHost host;
    private OxePlayer player;
    private VideoView view;

    private void media(String url) {
        // The key is built with null headers, so it only matches a player that opens the URL
        // without headers; the live test builds its own key with headers. MediaInfo(10000, 0)
        // gives a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, Uri.parse(url), null),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** The host's part: a page instance, the component made from attrs, its view in the page. */
    private void create(String bundleUrl, String... attrs) {
        // All three fields are replaced together, so a second create in one test (as in the icon
        // test) drops the earlier host and view.
        host = new OxeHost(bundleUrl, attrs);
        player = host.player;
        view = host.view;
    }

    private void createExo() {
        // With coreType "0" the view is a FixdPlayView, and with "1" it is a FixzPlayView, as the
        // tests assert.
        create("file:///sdcard/www/index.js", "isLive", "false", "coreType", "0");
    }

    /** initVideoData with items A and B plus the extra config keys. */
    private void init(String extra) {
        // The JSON is built by concatenation, so extra must start with a comma: ",index:1" gives
        // {data:[...],index:1}, and "" leaves only data.
        player.initVideoData(JSON.parseObject("{data:[{title:'A',url:'" + A + "',vid:'va',uid:'ua'},{title:'B',url:'"
                + B + "',vid:'vb',uid:'ub'}]" + extra + "}"));
        // Lets the first item load and start before the caller asserts anything.
        host.idle(500);
    }

    private JSONObject reply() {
        return replies.remove(replies.size() - 1);
    }

    private com.taobao.weex.bridge.JSCallback callback() {
        // Each object delivered to this callback is appended to replies.
        return new HostCallback(replies::add);
    }

    private long position() {
        player.position(callback());
        return reply().getLongValue("position");
    }

    private float playerSpeed() {
        // Reads the speed from the player the view keeps in its private mMediaPlayer field instead
        // of the component's getSpeed. This lets tests compare what JS is told with what the
        // player holds.
        return ReflectionHelpers.<AbstractPlayer>getField(view, "mMediaPlayer").getSpeed();
    }

    @Test
    public void appProxyRegistersModuleAndComponent() {
        // onCreate must register both the module name and the component tag used by pages.
        new OxePlayerAppProxy().onCreate(RuntimeEnvironment.getApplication());
        assertEquals(OxeModule.class, WXSDKEngine.getModuleClass("Demo-OxePlayer"));
        assertEquals(OxePlayer.class, WXSDKEngine.getComponentClass("oxeVideo"));
    }

    @Test
    public void playsTheItemAtIndexAndReportsEachState() {
        createExo();
        assertTrue(view instanceof FixdPlayView);
        // index:1 makes playback start on item B instead of A.
        init(",index:1");
        host.idle(1500);
        List<Integer> codes = host.codes();
        // Requires the four codes to appear in this relative order, and prints the full code list
        // if they do not.
        assertTrue(codes.toString(), codes.indexOf(82) < codes.indexOf(20) && codes.indexOf(20) < codes.indexOf(6)
                && codes.indexOf(6) < codes.indexOf(1));
        assertEquals(B, host.last(20).getString("url"));
        assertEquals("vb", host.last(1).getString("vid"));
        player.pause();
        host.idle(100);
        assertNotNull(host.last(7));
        player.start();
        // Idling 10000 ms runs past the end of the 10000 ms media. Event 17 is then expected with
        // B's vid and the replay button visible.
        host.idle(10000);
        assertEquals("vb", host.last(17).getString("vid"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_replay).getVisibility());
    }

    @Test
    public void errorShowsTheErrorViewAndRetryReplays() {
        createExo();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // Schedules an error 500 ms into playback; it is removed at 175 so the retry can play
        // without failing again.
        ShadowMediaPlayer.MediaEvent error = info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, Uri.parse(C), null), info);
        player.initVideoData(JSON.parseObject("{data:[{url:'" + C + "',vid:'vc'}],failText:'broken'}"));
        host.idle(1000);
        assertNotNull(host.last(9));
        assertEquals(View.VISIBLE, view.findViewById(R.id.error_view).getVisibility());
        assertEquals("broken", ((TextView) view.findViewById(R.id.message)).getText().toString());
        info.removeEvent(error);
        // Clearing the events makes the later last(6) come from the retry, not from the first
        // attempt.
        host.events.clear();
        host.click(R.id.status_btn);
        host.idle(500);
        assertEquals(View.GONE, view.findViewById(R.id.error_view).getVisibility());
        assertNotNull(host.last(6));
    }

    @Test
    public void jsMethodsActAndAnswerWithTheirJson() {
        createExo();
        init("");
        player.seekTo(4000);
        host.idle(100);
        // The 150 ms tolerance absorbs the clock time that idle advances after the seek.
        assertEquals(4000, position(), 150);
        player.duration(callback());
        assertEquals(10000, reply().getLongValue("duration"));
        player.getInfo(callback());
        JSONObject info = reply();
        assertEquals(0, info.getIntValue("code"));
        assertEquals("va", info.getJSONObject("item").getString("vid"));

        player.enterFullScreen();
        // Event 13 carries isFull as 1 or 0, while the isFull callback answers with a boolean.
        assertEquals(1, host.last(13).getIntValue("isFull"));
        player.isFull(callback());
        assertTrue(reply().getBooleanValue("isFull"));
        player.exitFullScreen();
        assertEquals(0, host.last(13).getIntValue("isFull"));

        player.setMuted(true);
        assertTrue(view.isMute());
        player.setVolume(0.5f);
        // Two reflection steps reach the android MediaPlayer inside the view's player, whose
        // shadow records the volume that was set.
        MediaPlayer media = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mMediaPlayer"), "mMediaPlayer");
        assertEquals(0.5f, shadowOf(media).getLeftVolume(), 0f);
        player.setSpeed(1.5f);
        assertEquals(1.5f, playerSpeed(), 0f);
        player.getSpeed(callback());
        assertEquals(1.5f, reply().getFloatValue("speed"), 0f);
        player.setScreenScaleType(2);
        // The test expects a JS scale type of 2 to leave the view's mCurrentScreenScaleType at 5.
        assertEquals(5, (int) ReflectionHelpers.getField(view, "mCurrentScreenScaleType"));

        player.hidePlay();
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(view.isPlaying());
        player.showPlay();
        host.idle(100);
        assertTrue(view.isPlaying());
        player.replay();
        host.idle(500);
        // replay restarts from zero, so after 500 ms of idling the position is near 500.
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
        host.idle(500);
        assertEquals("vb", host.last(20).getString("vid"));
        assertEquals("vb", host.last(1).getString("vid"));
        player.getInfo(callback());
        assertEquals(1, reply().getJSONObject("item").getIntValue("currentIndex"));
        player.next();
        // At the last item, next() shows this toast and does not move. Nothing is idled, so no
        // load follows.
        assertEquals("没有下一集了!", ShadowToast.getTextOfLatestToast());
        // Clearing makes the next last(20) prove that view.replay reloads item B.
        host.events.clear();
        view.replay();
        host.idle(500);
        assertEquals("vb", host.last(20).getString("vid"));
        player.prev();
        host.idle(500);
        assertEquals("va", host.last(20).getString("vid"));
        player.prev();
        assertEquals("没有上一集了!", ShadowToast.getTextOfLatestToast());

        // C must be registered before it replaces item 1, or playIndex(1) would find no media for
        // it.
        media(C);
        player.updateDataAtIndex(JSON.parseObject("{index:1,data:{url:'" + C + "',vid:'vc'}}"));
        player.playIndex(1);
        host.idle(500);
        assertEquals(C, host.last(20).getString("url"));
        // updateAll swaps the whole list for one item, and getInfo must report the new item right
        // away.
        player.updateAll(JSON.parseObject("{data:[{url:'" + A + "',vid:'vx'}]}"));
        player.getInfo(callback());
        assertEquals("vx", reply().getJSONObject("item").getString("vid"));
        player.next();
        host.idle(500);
        assertEquals("vx", host.last(20).getString("vid"));
    }

    @Test
    public void bottomBarPicksEpisodeNextSpeedDefinitionAndSeeks() {
        createExo();
        init("");
        // The bar is only needed later, to call onStopTrackingTouch directly.
        BottomView bar = host.find(BottomView.class);
        host.click(R.id.iv_next);
        host.idle(500);
        assertNotNull(host.last(18));
        assertEquals("vb", host.last(20).getString("vid"));
        host.click(R.id.iv_next);
        // The bottom bar's next button at the last item shows a string resource, unlike the
        // hard-coded toast from player.next().
        assertEquals(getString(R.string.dkplayer_complete), ShadowToast.getTextOfLatestToast());
        GridView episodes = view.findViewById(R.id.select_gridView);
        // getView builds the grid cell for item 0, and clicking it must send event 11 with index 0
        // and load item A.
        episodes.getAdapter().getView(0, null, episodes).performClick();
        host.idle(500);
        assertEquals(0, host.last(11).getIntValue("index"));
        assertEquals("va", host.last(20).getString("vid"));
        host.click(R.id.iv_next);
        host.idle(500);
        assertEquals("vb", host.last(20).getString("vid"));

        GridView speeds = view.findViewById(R.id.speed_gridView);
        // Cell 4 of the speed grid is expected to give 1.5f; cell 3 gives 1.25f, as the controller
        // test shows.
        speeds.getAdapter().getView(4, null, speeds).performClick();
        assertEquals(1.5f, playerSpeed(), 0f);
        player.getSpeed(callback());
        assertEquals(1.5f, reply().getFloatValue("speed"), 0f);

        host.click(R.id.tv_definition);
        // The definition menu opens as a popup, and its content children are the choices. Clicking
        // child 1 sends event 27 with that label and the current item's vid.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(1).performClick();
        assertEquals("高清", host.last(27).getString("definition"));
        assertEquals("vb", host.last(27).getString("vid"));

        SeekBar seekBar = view.findViewById(R.id.seekBar);
        // setProgress alone triggers no seek, so onStopTrackingTouch is called by hand; progress
        // 500 is expected to land at 5000 ms of the 10000 ms item.
        seekBar.setProgress(500);
        bar.onStopTrackingTouch(seekBar);
        host.idle(100);
        assertEquals(5000, position(), 150);
    }

    private String getString(int id) {
        return host.activity.getString(id);
    }

    @Test
    public void ijkCoreViewFollowsThePlaylistJsSpeedAndAProgressDrag() {
        create("file:///sdcard/www/index.js", "isLive", "false", "coreType", "1");
        init("");
        player.next();
        host.idle(500);
        assertEquals("vb", host.last(1).getString("vid"));
        player.setSpeed(2);
        player.getSpeed(callback());
        assertEquals(2f, reply().getFloatValue("speed"), 0f);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setProgress(500);
        host.find(BottomView.class).onStopTrackingTouch(seekBar);
        // With the ijk core, the danmaku view's clock follows the same drag to about 5000 ms.
        assertEquals(5000, host.find(MDanmakuView.class).getCurrentTime(), 100);

        player.updateAll(JSON.parseObject("{data:[{url:'" + A + "',vid:'vx'}]}"));
        player.getInfo(callback());
        assertEquals("vx", reply().getJSONObject("item").getString("vid"));
        // The episode grid's adapter shrinks to the one item given to updateAll.
        assertEquals(1, ((GridView) view.findViewById(R.id.select_gridView)).getAdapter().getCount());
    }

    @Test
    public void optionsGoToTheIjkPlayerByCategory() {
        create("file:///sdcard/www/index.js", "isLive", "false", "coreType", "1");
        assertTrue(view instanceof FixzPlayView);
        IjkVideoView ijk = (IjkVideoView) view;
        // Each category 1 to 4 gets one string and one int option. The int comes back as 7L, and a
        // size of 2 shows that the categories' maps stay apart.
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
        // The screenshot arrives as Base64 JPEG text; its width must match the view, and its
        // height is asserted as 600.
        byte[] jpeg = Base64.decode(shot.getString("base64"), Base64.DEFAULT);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(view.getWidth(), frame.getWidth());
        assertEquals(600, frame.getHeight());

        player.permissionRequest();
        // The permission request must use request code 19 and ask for external storage writes
        // first.
        assertEquals(19, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);

        // A file placed under exo-video-cache must be gone after clearCache.
        File cached = new File(host.activity.getExternalCacheDir(), "exo-video-cache/part");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        player.clearCache();
        assertFalse(cached.exists());
    }

    @Test
    public void controllerLocksSpeedsUpOnLongPressAndSavesShots() throws Exception {
        createExo();
        init(",index:0");
        StandardVideoController controller = host.find(StandardVideoController.class);
        host.click(R.id.lock);
        assertEquals(getString(R.string.dkplayer_locked), ShadowToast.getTextOfLatestToast());
        // While locked, back presses are consumed (true) and a tip toast is shown.
        assertTrue(view.onBackPressed());
        assertEquals(getString(R.string.dkplayer_lock_tip), ShadowToast.getTextOfLatestToast());
        host.click(R.id.lock);
        assertEquals(getString(R.string.dkplayer_unlocked), ShadowToast.getTextOfLatestToast());

        GridView speeds = view.findViewById(R.id.speed_gridView);
        speeds.getAdapter().getView(3, null, speeds).performClick();
        long now = SystemClock.uptimeMillis();
        // A long press must raise the speed to 2f and show the speed layout. The ACTION_UP that
        // follows must restore the 1.25f chosen from the grid and hide the layout.
        controller.onLongPress(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(2f, playerSpeed(), 0f);
        assertEquals(View.VISIBLE, view.findViewById(R.id.speed_layout).getVisibility());
        controller.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1.25f, playerSpeed(), 0f);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.speed_layout).getVisibility());

        final ImageView preview = view.findViewById(R.id.snapshot_image);
        host.click(R.id.iv_shot);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview is expected to hide within a little over two seconds, after which the saved
        // toast appears.
        host.idle(2100);
        host.await(() -> preview.getVisibility() == View.GONE);
        assertEquals(getString(R.string.oxe_shot_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveComponentPlaysLiveItemsWithTheirHeaders() {
        create("file:///sdcard/www/index.js");
        assertTrue(view instanceof FixzPlayView);
        // Headers are part of the DataSource key, so this media is only found if the player opens
        // C with the same Referer header.
        Map<String, String> headers = Collections.singletonMap("Referer", "page");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, Uri.parse(C), headers),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        player.initVideoData(JSON.parseObject("{data:[{url:'" + C + "',vid:'vc',headers:{Referer:'page'}}]}"));
        host.idle(500);
        assertNotNull(host.find(LiveControlView.class));
        // A live component gets LiveControlView in place of BottomView.
        assertNull(host.find(BottomView.class));
        assertEquals(headers, ReflectionHelpers.getField(view, "mHeaders"));
        assertTrue(view.isPlaying());
    }

    @Test
    public void iconsScaleModeAndPreCacheFollowThePageConfig() throws Exception {
        // Icon files live under www/static, and the bundle URL points at www/pages/index.js. So
        // '/static/...', './static/...' and 'static/...' are the path forms whose resolution the
        // test checks.
        File www = new File(RuntimeEnvironment.getApplication().getCacheDir(), "www");
        new File(www, "static").mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 PNG makes a loaded icon recognisable by its bitmap width of 4.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(new File(www, "static/shot.png"))) {
            out.write(png.toByteArray());
        }
        // Port 0 lets the system pick a free port, which is read back at 440.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        // The gate stays closed until 463. Requests under /gate/ wait for it for up to 5 s, and
        // all other requests pass at once.
        CountDownLatch gate = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            try {
                gate.await(exchange.getRequestURI().getPath().startsWith("/gate/") ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            // Only .png paths get 200 with the PNG bytes. Others get 404 with length -1, which in
            // this server API means no body.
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
            // lock points at a missing file, so its drawable must keep the default bitmap, which
            // is wider than 4.
            assertTrue(((BitmapDrawable) lock.getDrawable().getCurrent()).getBitmap().getWidth() > 4); // unchanged
            final ImageView play = view.findViewById(R.id.iv_play1);
            host.await(() -> play.getDrawable() instanceof StateListDrawable);
            final ImageView shot = view.findViewById(R.id.iv_shot);
            host.await(() -> shot.getDrawable() instanceof BitmapDrawable);
            assertEquals(4, ((BitmapDrawable) shot.getDrawable()).getBitmap().getWidth());
            assertEquals(5, (int) ReflectionHelpers.getField(view, "mCurrentScreenScaleType"));

            player.addCacheDatas(JSON.parseArray("[{url:'" + http + "v.m3u8'}]"));
            // The server answers v.m3u8 with 404. The test only requires that addCacheDatas made
            // the request.
            host.await(() -> paths.contains("/v.m3u8"));

            create("file://" + www + "/pages/index.js", "isLive", "false", "coreType", "0");
            init(",lockIcon:{lock:'" + http + "gate/l.png',unlock:'" + http + "gate/u.png'}");
            final ImageView webLock = view.findViewById(R.id.lock);
            Callable<Boolean> webIcons = () -> ((BitmapDrawable) webLock.getDrawable().getCurrent()).getBitmap().getWidth() == 4;
            // With the gate closed, the icons cannot have loaded yet. This shows that init
            // returned without waiting for them, and they appear once the gate opens.
            assertFalse("the page waited for the icons", webIcons.call());
            gate.countDown();
            host.await(webIcons);
        } finally {
            // Stops at once with no grace period, even if the test failed.
            server.stop(0);
        }
    }
}
