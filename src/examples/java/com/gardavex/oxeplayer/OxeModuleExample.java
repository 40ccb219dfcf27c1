package com.gardavex.oxeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dlna.renderer.MediaRendererStandIn;
import com.gardavex.oxeplayer.upnp.manager.DLNADeviceManager;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the module "Demo-OxePlayer": registers it as Weex would, serves an m3u8 with two segments and
 * an mp4 from 127.0.0.1, pre-caches both through the local proxy, fetches a cached address, then finds the DLNA
 * renderer stand-in and casts the mp4 to it. Every callback and global event is printed; as in the host, a JS callback
 * is released at its first invoke, so hlsStart's progress and end arrive only because it keeps its callback alive.
 */
@RunWith(RobolectricTestRunner.class)
public class OxeModuleExample {

    /**
     * Blocking queue because callbacks and global events may arrive off the test thread; await
     * polls it.
     */
    private final BlockingQueue<JSONObject> mEvents = new LinkedBlockingQueue<>();
    private WXModule mModule;

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, read back for the base address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Playlist with two 4-second segments; "*.mp4" gets 40 000 zero bytes and anything
            // else, such as a.ts and b.ts, 20 000.
            byte[] body = path.endsWith(".m3u8")
                    ? "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\na.ts\n#EXTINF:4,\nb.ts\n#EXT-X-ENDLIST\n"
                    .getBytes(StandardCharsets.UTF_8) : new byte[path.endsWith(".mp4") ? 40_000 : 20_000];
            // The length is known up front, so the response goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        MediaRendererStandIn tv = MediaRendererStandIn.start("Living-room TV", 30);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            WXSDKInstance instance = new WXSDKInstance(activity, "file:///android_asset/apps/demo/www/index.js");
            instance.addGlobalEventListener((name, params) -> {
                System.out.println("global event " + name + " " + params);
                mEvents.add(new JSONObject(params));
            });
            WXSDKEngine.registerModule("Demo-OxePlayer", OxeModule.class);
            mModule = WXSDKEngine.getModuleClass("Demo-OxePlayer").newInstance();
            mModule.mWXSDKInstance = instance;

            call("initConfig");
            // Each pre-cache waits for code 0 before the next starts; await discards any other
            // code it polls on the way.
            for (String url : new String[]{base + "/live/index.m3u8", base + "/movie.mp4"}) {
                call("hlsStart", url(url), callback());
                await(0);
            }
            call("getCacheUrl", url(base + "/live/index.m3u8"), callback());
            // The cached address is opened directly to show the playlist as the local proxy serves
            // it.
            String cacheUrl = await(0).getString("cacheUrl");
            try (InputStream in = new URL(cacheUrl).openStream()) {
                System.out.println("cached playlist from " + cacheUrl + ":\n"
                        + new String(readAll(in), StandardCharsets.UTF_8));
            }

            // Search target and window must be set before initDlna and startSearch.
            DLNADeviceManager.getInstance().setSearchAddress("127.0.0.1", tv.port());
            DLNADeviceManager.getInstance().setSearchWindow(500);
            call("initDlna");
            call("startSearch", callback());
            JSONObject push = new JSONObject();
            // Casts to the first device the search reply lists.
            push.put("device", await(0).getJSONArray("devices").getJSONObject(0));
            push.put("url", base + "/movie.mp4");
            call("startPush", push);
            // Codes are awaited in this order: 2, 0, 3, 4; any event polled in between with
            // another code is dropped.
            await(2);
            await(0);
            call("pause");
            await(3);
            call("stopPush");
            await(4);
        } finally {
            tv.stop();
            server.stop(0);
        }
    }

    /** A JS callback as the host makes one per call: released at its first invoke, so later calls are dropped. */
    private JSCallback callback() {
        return new HostCallback(data -> {
            System.out.println("callback " + data);
            mEvents.add(data);
        });
    }

    /** Calls a module method by its JS name, as the Weex bridge does. */
    private void call(String name, Object... args) throws Exception {
        System.out.println("JS -> Demo-OxePlayer." + name);
        // Takes the first public @JSMethod with this name; args must fit its parameters or invoke
        // throws.
        for (Method method : mModule.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                method.invoke(mModule, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits for a callback or event with the given code. */
    private JSONObject await(int code) throws InterruptedException {
        // 10 s deadline; each round idles the main looper so posted callbacks run, then polls for
        // 20 ms.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject event = mEvents.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && event.getIntValue("code") == code) {
                return event;
            }
        }
        throw new AssertionError("nothing with code " + code);
    }

    private static JSONObject url(String url) {
        JSONObject data = new JSONObject();
        data.put("url", url);
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies until read returns -1.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
