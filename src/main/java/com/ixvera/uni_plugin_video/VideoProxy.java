/*
 * Stores the Application in a static field when uni-app creates the main process or a sub-process,
 * then runs a video config step that does nothing.
 */
package com.ixvera.uni_plugin_video;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class VideoProxy implements UniAppHookProxy {
    public static Application instance;

    @Override
    public void onCreate(Application application) {
        instance = application;
        initVideoConfig();
    }

    @Override
    public void onSubProcessCreate(Application application) {
        instance = application;
        initVideoConfig();
    }

    private void initVideoConfig() {
    }
}
