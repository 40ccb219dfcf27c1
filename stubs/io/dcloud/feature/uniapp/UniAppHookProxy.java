// Stand-in for the uni-app host SDK (DCloud, not served): the application hook the host calls for each plug-in.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
