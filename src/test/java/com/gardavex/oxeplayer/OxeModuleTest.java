/*
 * Tests OxeModule's caching, proxy and DLNA methods end to end under Robolectric, against a local
 * HTTP server that serves an HLS playlist, its segments and two MP4 bodies. Every callback answer
 * and every global event goes into one queue, mEvents, which the tests read in arrival order
 * through next and nextWithCode while idling the main looper. mGate holds the gated second segment
 * so a test can observe caching halfway. mTokens records the X-Token header of each origin
 * request, which shows which requests reach the origin. setUp runs initConfig before each test,
 * since the proxy and cache folder the tests use come from it.
 */
package com.gardavex.oxeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dlna.renderer.MediaRendererStandIn;
import com.gardavex.oxeplayer.upnp.manager.DLNADeviceManager;
import com.ox.videocache.utils.ProxyCacheUtils;
import com.ox.videocache.utils.StorageUtils;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OxeModuleTest {

    /**
     * Two 2-second segments, seg0.ts and seg1.ts, so caching the first is 50 percent and the
     * second 100 percent.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n#EXTINF:2,\n"
            + "seg1.ts\n#EXT-X-ENDLIST\n";
    /**
     * 3,000-byte segments, a 400,000-byte movie and a 250,000-byte slow movie; setUp fills in the
     * byte values.
     */
    private static final byte[] SEGMENT = new byte[3000];
    private static final byte[] MP4 = new byte[400_000];
    private static final byte[] SLOW_MP4 = new byte[250_000];

    /**
     * Opens once; the gated seg1 request waits on it for up to 5 seconds, and tearDown opens it so
     * no handler thread stays blocked.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);
    /**
     * Callbacks and global events share this queue; server and player threads can add to it while
     * the test polls.
     */
    private final BlockingQueue<JSONObject> mEvents = new LinkedBlockingQueue<>();
    /**
     * X-Token of each origin request, in order; an absent header is recorded as "null", because
     * String.valueOf turns a null reference into that text. Handler threads add while the test
     * reads.
     */
    private final List<String> mTokens = new CopyOnWriteArrayList<>();
    private HttpServer mServer;
    private String mBase;
    private OxeModule mModule;

    @Before
    public void setUp() throws IOException {
        // SLOW_MP4 gets the repeating pattern 0..250; 10,000 is not a multiple of 251 (remainder
        // 211), so a 10,000-byte chunk served at the wrong offset changes the bytes and fails
        // assertArrayEquals.
        Arrays.fill(SEGMENT, (byte) 7);
        Arrays.fill(MP4, (byte) 9);
        for (int i = 0; i < SLOW_MP4.length; i++) {
            SLOW_MP4[i] = (byte) (i % 251);
        }
        // Port 0 takes any free loopback port; the cached pool lets the gated request block
        // without stalling the others.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mTokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            // Order matters: /slow/movie.mp4 takes the /slow/ branch before the movie.mp4 one. Any
            // other path gets 404 with length -1, which sends no body.
            byte[] body = path.endsWith(".m3u8") ? PLAYLIST.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith(".ts") ? SEGMENT : path.startsWith("/slow/") ? SLOW_MP4
                    : path.endsWith("movie.mp4") ? MP4 : null;
            try {
                // Only the gated playlist's seg1 waits, so the playlist and seg0 arrive at once
                // and caching stops at 50 percent until mGate opens.
                if (path.startsWith("/gated/") && path.endsWith("seg1.ts")) {
                    mGate.await(5, TimeUnit.SECONDS);
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                // the slow origin sends 10 KB every 20 ms
                for (int at = 0; body != null && at < body.length; at += 10_000) {
                    // Each chunk is flushed; SLOW_MP4 takes 25 chunks, about 500 ms, long enough
                    // to fetch it through the proxy while it is still caching.
                    exchange.getResponseBody().write(body, at, Math.min(10_000, body.length - at));
                    exchange.getResponseBody().flush();
                    Thread.sleep(body == SLOW_MP4 ? 20 : 0);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the exchange is still closed below.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mModule = new OxeModule();
        // Global events feed the same queue as the callbacks, so tests see both in one order.
        mModule.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication(), "file:///www/index.js");
        mModule.mWXSDKInstance.addGlobalEventListener((name, params) -> mEvents.add(new JSONObject(params)));
        mModule.initConfig();
    }

    @After
    public void tearDown() {
        // Opening the gate first releases any handler still waiting before stop(0) closes the
        // server at once.
        mGate.countDown();
        mServer.stop(0);
    }

    /** A JS callback as the host makes one per call: released at its first invoke. */
    private JSCallback callback() {
        // HostCallback drops every answer after the first invoke, so each call gets a fresh
        // callback; invokeAndKeepAlive updates all arrive until then.
        return new HostCallback(mEvents::add);
    }

    /** The next callback or global event, idling the main looper (DLNA events arrive on it) while waiting. */
    private JSONObject next() throws InterruptedException {
        // Gives up after 8 seconds; each round idles the main looper, then polls for 20 ms.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject event = mEvents.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no callback");
    }

    /**
     * Skips events with other codes; if none with this code comes, next's 8-second limit ends the
     * loop with an AssertionError.
     */
    private JSONObject nextWithCode(int code) throws InterruptedException {
        for (JSONObject event = next(); ; event = next()) {
            if (event.getIntValue("code") == code) {
                return event;
            }
        }
    }

    private static JSONObject url(String url) {
        JSONObject data = new JSONObject();
        data.put("url", url);
        return data;
    }

    /**
     * Reads the whole body in 8 KB reads; an error status of 400 or above makes getInputStream
     * throw IOException.
     */
    private static byte[] fetch(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The proxy's video folder, the same one initConfig configures.
     */
    private static File cacheDir() {
        return StorageUtils.getVideoFileDir(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initConfigCreatesFolderStartsProxyAndDropsExpiredVideos() throws Exception {
        // A folder aged three days: 3 x 24 x 60 x 60 x 1000 = 259,200,000 ms before now.
        File stale = new File(cacheDir(), "stale");
        assertTrue(stale.mkdirs());
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000));

        // This second initConfig runs after the stale folder exists, so its cleanup reaches that
        // folder.
        mModule.initConfig();

        assertEquals(cacheDir().getAbsolutePath(), ProxyCacheUtils.getConfig().getFilePath());
        assertTrue(cacheDir().isDirectory());
        assertFalse(stale.exists());
        // A proxied address for a missing origin file; the proxy passes the origin's 404 through.
        String proxyUrl = ProxyCacheUtils.getProxyUrl(mBase + "/none.mp4", null, null);
        assertTrue(proxyUrl.startsWith("http://127.0.0.1:"));
        assertEquals(404, ((HttpURLConnection) new URL(proxyUrl).openConnection()).getResponseCode());
    }

    @Test
    public void hlsStartCachesPlaylistAndSegmentsAndServesThem() throws Exception {
        String url = mBase + "/v/index.m3u8";
        mModule.hlsStart(url(url), callback());

        // Code 1 comes first, with the url and the cacheUrl to play from.
        JSONObject start = next();
        assertEquals(1, start.getIntValue("code"));
        assertEquals(url, start.getString("url"));
        // Each cached segment reports code 2; one of the two segments is 50 percent.
        JSONObject half = next();
        assertEquals(2, half.getIntValue("code"));
        assertEquals(50f, half.getFloatValue("percent"), 0.01);
        assertEquals(2, next().getIntValue("code"));
        JSONObject done = next();
        assertEquals(0, done.getIntValue("code"));
        assertEquals(100, done.getIntValue("percent"));
        // Size is both segments plus the rewritten playlist, which is 4 bytes longer than the
        // origin's because each segment name gains a two-character prefix, 0_ and 1_: 6,000 +
        // PLAYLIST.length() + 4 (ASCII, so length equals bytes).
        assertEquals(2 * SEGMENT.length + PLAYLIST.length() + 4, done.getLongValue("size"));

        String cacheUrl = start.getString("cacheUrl");
        String playlist = new String(fetch(cacheUrl), StandardCharsets.UTF_8);
        assertTrue(playlist, playlist.contains("\n0_seg0.ts\n") && playlist.contains("\n1_seg1.ts\n"));
        // 1_seg1.ts is resolved against cacheUrl, so the segment is fetched through the proxy.
        assertArrayEquals(SEGMENT, fetch(new URL(new URL(cacheUrl), "1_seg1.ts").toString()));
    }

    @Test
    public void hlsStartCacheUrlServesTheWholeVideoWhileCaching() throws Exception {
        JSONObject data = url(mBase + "/slow/movie.mp4");
        // Headers given to hlsStart go with the origin requests.
        data.put("headers", JSONObject.parseObject("{'X-Token':'t1'}"));
        mModule.hlsStart(data, callback());
        String cacheUrl = nextWithCode(1).getString("cacheUrl");
        nextWithCode(2);
        // Up to the first progress event, only the caching request has reached the origin,
        // carrying t1.
        assertEquals("the cache request", Arrays.asList("t1"), mTokens);
        mTokens.clear();

        // Fetched while the slow caching is still running; the full body arrives, and the proxy
        // adds exactly one origin request, also carrying t1.
        assertArrayEquals(SLOW_MP4, fetch(cacheUrl));
        assertEquals(Arrays.asList("t1"), mTokens);
        nextWithCode(0);
    }

    @Test
    public void hlsStartReportsEmptyAndFailingUrls() throws Exception {
        // Each hlsStart gets its own callback, since a callback is released after its first
        // answer.
        mModule.hlsStart(new JSONObject(), callback());
        JSONObject empty = next();
        assertEquals(-1, empty.getIntValue("code"));
        assertEquals("地址为空", empty.getString("msg"));

        // The origin's 404 status shows up in the failure message.
        mModule.hlsStart(url(mBase + "/gone.mp4"), callback());
        JSONObject failed = next();
        assertEquals(-1, failed.getIntValue("code"));
        assertTrue(failed.getString("msg"), failed.getString("msg").contains("404"));
    }

    @Test
    public void hlsPauseHoldsFetchingUntilHlsResume() throws Exception {
        String url = mBase + "/gated/index.m3u8";
        mModule.hlsStart(url(url), callback());
        String cacheUrl = nextWithCode(1).getString("cacheUrl");
        // seg0 is cached and seg1 waits at mGate, so progress stops at 50 percent.
        assertEquals(50f, nextWithCode(2).getFloatValue("percent"), 0.01);

        // Paused before the gate opens: no event may come within 300 ms, even though the origin
        // can now answer.
        mModule.hlsPause(url(url));
        mGate.countDown();
        assertNull(mEvents.poll(300, TimeUnit.MILLISECONDS));
        // While paused, the proxy still serves the segment, taking it from the origin.
        assertArrayEquals("uncached segment from the origin", SEGMENT,
                fetch(new URL(new URL(cacheUrl), "1_seg1.ts").toString()));

        // Resuming fetches seg1 and finishes: 100 percent, then code 0.
        mModule.hlsResume(url(url));
        assertEquals(100f, next().getFloatValue("percent"), 0.01);
        assertEquals(0, next().getIntValue("code"));
    }

    @Test
    public void getCacheUrlAndDelCacheUrl() throws Exception {
        String url = mBase + "/gated/index.m3u8";
        mModule.getCacheUrl(url(url), callback());
        JSONObject got = next();
        assertEquals(0, got.getIntValue("code"));
        // getCacheUrl only reports the proxy address, which equals ProxyCacheUtils.getProxyUrl
        // with null for the other two arguments.
        assertEquals(ProxyCacheUtils.getProxyUrl(url, null, null), got.getString("cacheUrl"));
        mModule.getCacheUrl(new JSONObject(), callback());
        assertEquals(-1, next().getIntValue("code"));

        // Started, then released at 50 percent while seg1 is held at the gate; after the gate
        // opens, the released task must report nothing.
        mModule.hlsStart(url(url), callback());
        nextWithCode(2);
        mModule.delCacheUrl(url(url), callback());
        assertEquals(0, next().getIntValue("code"));
        mGate.countDown();
        assertNull("released url still reports", mEvents.poll(300, TimeUnit.MILLISECONDS));
        mModule.delCacheUrl(new JSONObject(), callback());
        assertEquals(-1, next().getIntValue("code"));
    }

    @Test
    public void addCacheDatasCachesOnlyTheHeadOfHttpUrls() throws Exception {
        String url = mBase + "/movie.mp4";
        // An http url, an ftp url and an entry with no url; only the http one is cached.
        JSONArray data = new JSONArray();
        data.add(url(url));
        data.add(url("ftp://127.0.0.1/movie.mp4"));
        data.add(new JSONObject());
        mModule.addCacheDatas(data);

        // The cached head is written to movie.mp4.part inside a folder named by the url's MD5.
        File cached = new File(new File(cacheDir(), ProxyCacheUtils.computeMD5(url)), "movie.mp4.part");
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for at least MP4.length / 20 = 20,000 bytes, then 300 ms more so any
        // further download would show.
        while (cached.length() < MP4.length / 20 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // The head must exceed 20,000 bytes yet stay under half the movie, 200,000 bytes; a single
        // folder in cacheDir shows the ftp and empty entries were skipped.
        assertTrue(cached.length() > MP4.length / 20 && cached.length() < MP4.length / 2);
        assertEquals(1, cacheDir().list().length);

        // A later full hlsStart on the same url completes with all 400,000 bytes.
        mModule.hlsStart(url(url), callback());
        assertEquals(MP4.length, nextWithCode(0).getLongValue("size"));
    }

    @Test
    public void clearCacheEmptiesPlayerAndProxyFolders() throws Exception {
        // One file in exo-video-cache and one in the proxy folder; clearCache must empty both but
        // keep the folders, since list() returns null for a missing folder.
        File exo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "exo-video-cache");
        File[] files = {new File(exo, "a/b.bin"), new File(cacheDir(), "c/d.ts")};
        for (File file : files) {
            assertTrue(file.getParentFile().mkdirs());
            new FileOutputStream(file).close();
        }

        mModule.clearCache();

        assertEquals(0, exo.list().length);
        assertEquals(0, cacheDir().list().length);
    }

    @Test
    public void startServerAndPauseServerAnswerZero() throws Exception {
        mModule.startServer(callback());
        assertEquals(0, next().getIntValue("code"));
        mModule.pauseServer(callback());
        assertEquals(0, next().getIntValue("code"));
    }

    @Test
    public void dlnaMethodsSearchPushAndControlTheRenderer() throws Exception {
        // Renderer named TV; the 60 comes back as the duration after the push.
        MediaRendererStandIn tv = MediaRendererStandIn.start("TV", 60);
        try {
            // Points the search at the renderer's loopback port and limits each search to 300 ms.
            DLNADeviceManager.getInstance().setSearchAddress("127.0.0.1", tv.port());
            mModule.initDlna();
            DLNADeviceManager.getInstance().setSearchWindow(300);
            mModule.startSearch(callback());
            // A search stopped at once must report nothing, even after 600 ms, twice the window.
            mModule.stopSearch();
            Thread.sleep(600);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("stopped search reported", mEvents.poll());
            mModule.startSearch(callback());
            // The second search reports a devices array whose first entry is the renderer.
            JSONObject found = next();
            assertEquals(tv.uuid(), found.getJSONArray("devices").getJSONObject(0).getString("uuid"));

            JSONObject push = new JSONObject();
            // The device object from the search is passed back as it came.
            push.put("device", found.getJSONArray("devices").getJSONObject(0));
            push.put("url", mBase + "/movie.mp4");
            mModule.startPush(push);
            // After code 2 the renderer holds the pushed url, and a code 0 then carries its
            // duration.
            nextWithCode(2);
            assertEquals(mBase + "/movie.mp4", tv.lastUri());
            assertEquals(60, nextWithCode(0).getIntValue("duration"));
            JSONObject position = new JSONObject();
            position.put("position", 20);
            // Seek to position 20; after code 5 the renderer's position must be at least 20.
            mModule.seek(position);
            nextWithCode(5);
            assertTrue(tv.position() >= 20);
            // pause answers code 3, resume code 2 again, and getVolume code 8 with the volume set
            // just before.
            mModule.pause();
            nextWithCode(3);
            mModule.resume();
            nextWithCode(2);
            JSONObject volume = new JSONObject();
            volume.put("volume", 30);
            mModule.setVolume(volume);
            mModule.getVolume(callback());
            assertEquals(30, nextWithCode(8).getIntValue("volume"));

            // startPush listens to the phone's volume keys, stopPush no longer
            Context context = RuntimeEnvironment.getApplication();
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
            // Setting the music stream to 7 and sending the volume-change broadcast makes the
            // module answer code 10 with volume 46.
            Intent volumeChanged = new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
            context.sendBroadcast(volumeChanged);
            assertEquals(46, nextWithCode(10).getIntValue("volume"));
            // stop answers code 4 and leaves the renderer STOPPED.
            mModule.stop();
            nextWithCode(4);
            assertEquals("STOPPED", tv.state());
            // After stopPush the same broadcast must produce nothing; the queue is cleared first
            // so that earlier events cannot pass the check.
            mModule.stopPush();
            mEvents.clear();
            context.sendBroadcast(volumeChanged);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(mEvents.isEmpty());
        } finally {
            // Stops the renderer even when an assertion fails, so it does not outlive the test.
            tv.stop();
        }
    }
}
