package com.gardavex.oxeplayer.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL on a worker thread and hands the whole body, buffered, to the callback on that
 * thread; null when the download fails.
 */
public class HttpTask {
    public interface ICallback {
        void getInputStream(InputStream in);
    }

    private final String mUrl;
    private final ICallback mCallback;

    public HttpTask(String url, ICallback callback) {
        mUrl = url;
        mCallback = callback;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread; to touch views, the callback must post to the main
                // thread itself.
                mCallback.getInputStream(fetch(mUrl));
            }
        }).start();
    }

    /** The body of url, buffered in memory, or null on any failure or a non-2xx answer. */
    static InputStream fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            // A non-2xx status gives null without reading the body.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The whole body is read before returning, so the connection can be closed in finally
            // and the caller gets a stream that never blocks.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
