// Stand-in for the uni-app host SDK (DCloud, not served): the application hook of a Weex plug-in.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
