package com.gardavex.oxeplayer;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.function.Consumer;

/** A JS callback as the Weex host makes one per call: released at its first invoke, so later calls are dropped. */
public class HostCallback implements JSCallback {

    private final Consumer<JSONObject> mAnswers;
    /**
     * Volatile because answers come from worker threads; a release on one thread must stop sends
     * from the others.
     */
    private volatile boolean mReleased;

    public HostCallback(Consumer<JSONObject> answers) {
        mAnswers = answers;
    }

    @Override
    public void invoke(Object data) {
        // The first invoke still delivers. Only calls after it are dropped.
        invokeAndKeepAlive(data);
        mReleased = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        if (!mReleased) {
            mAnswers.accept((JSONObject) data);
        }
    }
}
