// Stand-in for the uni-app host SDK (DCloud, not served): base of a native component. The host constructs it, then
// calls createView(), then the property setters and JS methods, and forwards the Activity's lifecycle.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData componentData) {
        // Parent, type and data are dropped here; uni-app's component keeps them.
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        mHost = initComponentHostView(mUniSDKInstance.getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public boolean onActivityBack() {
        return false;
    }
}
