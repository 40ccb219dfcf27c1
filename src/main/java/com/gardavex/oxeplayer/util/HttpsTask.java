package com.gardavex.oxeplayer.util;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

/**
 * Downloads two URLs on a worker thread and hands both bodies, buffered, to the callback on the main
 * thread; either is null when its download fails.
 */
public class HttpsTask {
    public interface ICallback {
        void getInputStream(InputStream in1, InputStream in2);
    }

    private final String mUrl1;
    private final String mUrl2;
    private final ICallback mCallback;

    public HttpsTask(String url1, String url2, ICallback callback) {
        mUrl1 = url1;
        mUrl2 = url2;
        mCallback = callback;
    }

    public void execute() {
        // Bound to the main looper, so it works whichever thread calls execute.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The downloads run one after the other, so the callback waits for both; a failed
                // first download does not skip the second.
                final InputStream in1 = HttpTask.fetch(mUrl1);
                final InputStream in2 = HttpTask.fetch(mUrl2);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.getInputStream(in1, in2);
                    }
                });
            }
        }).start();
    }
}
