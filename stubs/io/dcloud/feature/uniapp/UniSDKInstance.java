// Stand-in for the uni-app host SDK (DCloud, not served): the page instance that modules and components belong to.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UniSDKInstance {
    /** What the host page registers to receive global events (uni.$on in a real page). */
    public interface GlobalEventListener {
        void onEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final List<GlobalEventListener> listeners = new ArrayList<>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.add(listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (GlobalEventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(eventName, params);
        }
    }
}
