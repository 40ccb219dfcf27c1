/*
 * Tests DLNA casting by driving OxDlnaManager against MediaRendererStandIn renderers on loopback.
 * Each test points DLNADeviceManager's search at a renderer's port, runs a search, and pushes URL
 * to the found device. It then polls the dlnaCallback events that the manager fires through a
 * WXSDKInstance. Assertions match events by numeric code and read the renderer's own state,
 * position and volume. setUp resets the manager singleton, and tearDown stops discovery and every
 * renderer started, so no state crosses tests.
 */
package com.gardavex.oxeplayer.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dlna.renderer.MediaRendererStandIn;
import com.gardavex.oxeplayer.upnp.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.upnp.upnp.Device;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** DLNA casting as OxeModule drives OxDlnaManager, against renderer stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DlnaCastingTest {

    /**
     * The query holds '&', and lastUri must equal this text exactly, so the URL has to reach the
     * renderer unchanged.
     */
    private static final String URL = "http://127.0.0.1:8080/movie.mp4?a=1&b=2";

    /**
     * A copy-on-write list lets await and find iterate while the listener appends.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private final List<MediaRendererStandIn> renderers = new ArrayList<>();
    private final List<Object> volumeAnswers = new ArrayList<>();
    private OxDlnaManager dlna;

    @Before
    public void setUp() throws Exception {
        // Clearing the static field through reflection makes getInstance build a new manager for
        // each test.
        Field instance = OxDlnaManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        dlna = OxDlnaManager.getInstance();
        WXSDKInstance wx = new WXSDKInstance(RuntimeEnvironment.getApplication(), "test.js");
        // Only dlnaCallback events are kept; other global events are ignored.
        wx.addGlobalEventListener((name, params) -> {
            if ("dlnaCallback".equals(name)) {
                events.add(params);
            }
        });
        dlna.setmWXSDKInstance(wx);
    }

    @After
    public void tearDown() {
        DLNADeviceManager.getInstance().stopDiscovery();
        for (MediaRendererStandIn r : renderers) {
            r.stop();
        }
    }

    @Test
    public void searchListsBothRenderers() throws Exception {
        MediaRendererStandIn a = renderer("Living room", 60);
        MediaRendererStandIn b = renderer("Bedroom", 60);
        JSONObject result = search(a.port(), 500);
        assertEquals(0, result.get("code"));
        assertEquals("设备列表", result.get("text"));
        JSONArray devices = result.getJSONArray("devices");
        assertEquals(2, devices.size());
        HashSet<String> found = new HashSet<>();
        for (int i = 0; i < devices.size(); i++) {
            found.add(devices.getJSONObject(i).getString("name") + "/" + devices.getJSONObject(i).getString("uuid"));
        }
        // Comparing name/uuid pairs as a set ignores the order in which the devices were found.
        assertEquals(new HashSet<>(Arrays.asList("Living room/" + a.uuid(), "Bedroom/" + b.uuid())), found);
    }

    @Test
    public void pushPlaysTheUrlAndReportsProgress() throws Exception {
        MediaRendererStandIn r = push(60);
        assertEquals(URL, r.lastUri());
        // Waits for a code 0 event whose position is at least 1; its duration must equal the
        // renderer's 60 seconds.
        Map<String, Object> progress = await(() -> find(0, e -> (int) e.get("position") >= 1));
        assertEquals(60, progress.get("duration"));
    }

    @Test
    public void pauseResumeAndSeek() throws Exception {
        MediaRendererStandIn r = push(60);
        await(() -> find(0, e -> (int) e.get("position") >= 1));
        dlna.pause();
        // Each action here is confirmed by waiting for its code: pause 3, resume 2, seek 5.
        await(() -> find(3, e -> true));
        assertEquals("PAUSED_PLAYBACK", r.state());
        events.clear();
        dlna.resume();
        await(() -> find(2, e -> true));
        assertEquals("PLAYING", r.state());
        assertTrue(r.position() >= 1);
        dlna.seek(options("position", 20));
        await(() -> find(5, e -> true));
        assertTrue(r.position() >= 20);

        // a pause, then a new push and a seek in it: the new video goes on playing
        dlna.pause();
        await(() -> find(3, e -> true));
        dlna.startPush(pushOptions(r.uuid()));
        // await treats null as "not yet", so the false case is mapped to null.
        await(() -> "PLAYING".equals(r.state()) ? true : null);
        events.clear();
        dlna.seek(options("position", 10));
        await(() -> find(5, e -> true));
        // The half-second wait gives a late state change time to show before PLAYING is checked.
        Thread.sleep(500);
        assertEquals("PLAYING", r.state());
    }

    @Test
    public void volumeIsSetAndRead() throws Exception {
        MediaRendererStandIn r = push(60);
        dlna.setVolume(options("volume", 30));
        await(() -> r.volume() == 30 ? true : null);
        // Only invoke is allowed; if the answer came through invokeAndKeepAlive, the test would
        // fail.
        dlna.getVolume(new JSCallback() {
            @Override
            public void invoke(Object data) {
                volumeAnswers.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                fail("kept alive");
            }
        });
        await(() -> volumeAnswers.isEmpty() ? null : true);
        JSONObject answer = (JSONObject) volumeAnswers.get(0);
        // The volume answer carries code 8 and the renderer's volume of 30.
        assertEquals(8, answer.get("code"));
        assertEquals(30, answer.get("volume"));
    }

    @Test
    public void stopPushAndStopStopTheRenderer() throws Exception {
        MediaRendererStandIn r = push(60);
        dlna.stopPush();
        await(() -> find(4, e -> true));
        assertEquals("STOPPED", r.state());
        events.clear();
        dlna.startPush(pushOptions(r.uuid()));
        await(() -> find(2, e -> true));
        dlna.stop();
        await(() -> find(4, e -> true));
        assertEquals("STOPPED", r.state());
    }

    @Test
    public void endOfMediaCompletesWithAFinalProgress() throws Exception {
        // A 3-second media lets the renderer reach its end quickly.
        push(3);
        await(() -> find(1, e -> true));
        int complete = codes().lastIndexOf(1);
        Map<String, Object> last = events.get(events.size() - 1);
        // A code 0 event must follow the last code 1 event, and it must report position and
        // duration both at 3.
        assertTrue(complete < events.size() - 1);
        assertEquals(0, last.get("code"));
        assertEquals(3, last.get("position"));
        assertEquals(3, last.get("duration"));
    }

    @Test
    public void errorsAreReportedAsMinusOne() throws Exception {
        JSONObject noDevice = new JSONObject();
        noDevice.put("url", URL);
        // A push with no device key fails at once with a -1 event.
        dlna.startPush(noDevice);
        assertEquals("设备或视频地址为空", lastError());
        // The known list holds only a device with uuid "other", so pushing to "unknown" finds no
        // device.
        dlna.setmMultiData(new ArrayList<>(Collections.singletonList(new Device("TV", "other", null, null))));
        dlna.startPush(pushOptions("unknown"));
        assertEquals("没有投屏设备", lastError());

        MediaRendererStandIn r = renderer("Broken", 60);
        search(r.port(), 300);
        // Failing is switched on after the search, so discovery works but the push fails.
        r.setFailing(true);
        events.clear();
        dlna.startPush(pushOptions(r.uuid()));
        await(() -> find(-1, e -> true));
        assertEquals("投屏错误", lastError());
    }

    @Test
    public void volumeKeysBecomeCode10UntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        dlna.setContext(context);
        dlna.registerReceiver();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        sendVolumeChanged(context);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        sendVolumeChanged(context);
        // One event is expected per broadcast. Going from 7 to 8 makes the second event report "+"
        // with volume 53.
        assertEquals(2, events.size());
        assertEquals(10, events.get(1).get("code"));
        assertEquals(53, events.get(1).get("volume"));
        assertEquals("+", events.get(1).get("action"));
        dlna.unregisterReceiver();
        // A second unregister must not throw, and later broadcasts must add no events.
        dlna.unregisterReceiver();
        sendVolumeChanged(context);
        assertEquals(2, events.size());
    }

    // Branches the jobs rest on

    @Test
    public void descriptionIsParsedAgainstUrlBase() throws Exception {
        String xml = "<root><URLBase>http://127.0.0.1:9/base/</URLBase><device><friendlyName>TV &amp; Co</friendlyName>"
                + "<UDN>uuid:abc-1</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:"
                + "RenderingControl:1</serviceType><controlURL>rc</controlURL></service><service><serviceType>"
                + "urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/avt/ctl</controlURL>"
                + "</service></serviceList></device></root>";
        // "uuid:" is stripped from UDN and &amp; is unescaped. The absolute /avt/ctl resolves to
        // URLBase's host, and the relative rc is appended to URLBase's path.
        Device d = Device.parse("http://127.0.0.1:8/desc.xml", xml);
        assertEquals("TV & Co", d.getFriendlyName());
        assertEquals("abc-1", d.getUUID());
        assertEquals("http://127.0.0.1:9/avt/ctl", d.getAVTransportUrl());
        assertEquals("http://127.0.0.1:9/base/rc", d.getRenderingControlUrl());
        // Without an AVTransport service, parse returns null.
        assertNull(Device.parse("http://127.0.0.1:8/desc.xml", xml.replace("AVTransport", "ContentDirectory")));
    }

    @Test
    public void rendererFailingWhilePlayingEndsThePolling() throws Exception {
        MediaRendererStandIn r = push(60);
        // Waits for a progress event with duration 60 before making the renderer fail.
        await(() -> find(0, e -> Integer.valueOf(60).equals(e.get("duration"))));
        r.setFailing(true);
        await(() -> find(-1, e -> true));
        int count = events.size();
        // After the -1 error, 1.2 s of waiting and a looper idle must add no event, which shows
        // the polling stopped.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, events.size());
    }

    @Test
    public void searchWithoutRendererFinishesEmpty() throws Exception {
        DLNADeviceManager.getInstance().stopDiscovery();
        // A bound socket that never replies lets the 300 ms window run out with no devices.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            JSONObject result = search(silent.getLocalPort(), 300);
            assertEquals(0, result.getJSONArray("devices").size());
        }
    }

    private interface Match {
        boolean test(Map<String, Object> event);
    }

    private Map<String, Object> find(int code, Match match) {
        for (Map<String, Object> e : events) {
            // Codes must be boxed as Integer to match, so a Long code would not be found.
            if (Integer.valueOf(code).equals(e.get("code")) && match.test(e)) {
                return e;
            }
        }
        // Returning null makes await keep polling.
        return null;
    }

    private List<Object> codes() {
        List<Object> codes = new ArrayList<>();
        for (Map<String, Object> e : events) {
            codes.add(e.get("code"));
        }
        return codes;
    }

    private String lastError() {
        // Throws if no event arrived; otherwise it asserts the newest event is -1 and returns its
        // text.
        Map<String, Object> e = events.get(events.size() - 1);
        assertEquals(-1, e.get("code"));
        return (String) e.get("text");
    }

    private static <T> T await(Callable<T> condition) throws Exception {
        // Polls for up to 8000 ms. Each round idles the main looper so posted callbacks run, then
        // sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private MediaRendererStandIn renderer(String name, int seconds) throws Exception {
        MediaRendererStandIn r = MediaRendererStandIn.start(name, seconds);
        // Recorded so that tearDown stops it.
        renderers.add(r);
        return r;
    }

    private JSONObject search(int port, int windowMs) throws Exception {
        DLNADeviceManager.getInstance().setSearchAddress("127.0.0.1", port);
        DLNADeviceManager.getInstance().setSearchWindow(windowMs);
        final List<JSONObject> results = new ArrayList<>();
        // Search results must come through invokeAndKeepAlive. Only the first result is returned.
        dlna.startSearch(new JSCallback() {
            @Override
            public void invoke(Object data) {
                fail("not kept alive");
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                results.add((JSONObject) data);
            }
        });
        return await(() -> results.isEmpty() ? null : results.get(0));
    }

    private MediaRendererStandIn push(int seconds) throws Exception {
        MediaRendererStandIn r = renderer("TV", seconds);
        search(r.port(), 300);
        dlna.startPush(pushOptions(r.uuid()));
        // Waits for code 2, which the tests treat as the push having started.
        await(() -> find(2, e -> true));
        return r;
    }

    private static JSONObject pushOptions(String uuid) {
        JSONObject device = new JSONObject();
        device.put("uuid", uuid);
        JSONObject options = new JSONObject();
        options.put("device", device);
        options.put("url", URL);
        return options;
    }

    private static JSONObject options(String key, int value) {
        JSONObject options = new JSONObject();
        options.put(key, value);
        return options;
    }

    private static void sendVolumeChanged(Context context) {
        // as the system delivers it: an action string of its own, not the literal
        Intent intent = new Intent(new StringBuilder("android.media.VOLUME_CHANGED_ACTION").toString());
        intent.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
        context.sendBroadcast(intent);
        // Idling runs the receiver before return, so callers can count events right away.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
