/*
 * Implements the uni-app application hook with empty main-process and sub-process creation
 * callbacks, so it does no startup work.
 */
package com.example.uni_plugin_camera_crop;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class PluginAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {

    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
