// Stand-in for the Weex engine (host, not served): the page instance that modules and components belong to.
package com.taobao.weex;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    /** What the host page registers to receive global events (globalEvent.addEventListener in a real page). */
    public interface GlobalEventListener {
        void onEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final String bundleUrl;
    private final List<GlobalEventListener> listeners = new ArrayList<>();

    public WXSDKInstance(Context context, String bundleUrl) {
        this.context = context;
        this.bundleUrl = bundleUrl;
    }

    public Context getContext() {
        return context;
    }

    public Context getUIContext() {
        return context;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Weex sends this event to the page's JS; this stub calls only the local listeners.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (GlobalEventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(eventName, params);
        }
    }
}
