/*
 * Exposes openCamera to JavaScript. It checks for a callback and an Activity context, then
 * launches MyCameraActivity. The camera flow's Uri or failure text is turned into a JSON reply
 * through CallbackGenerate.
 */
package com.example.uni_plugin_camera_crop;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.example.uni_plugin_camera_crop.common.CallbackGenerate;
import com.example.uni_plugin_camera_crop.plugin.MyCameraActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class PluginTool extends UniModule {


    @UniJSMethod()
    public void openCamera(JSONObject params, final UniJSCallback callback) {
        // With no callback there is nothing to report to, so the camera is never opened.
        if (callback == null) return;
        Context context = mUniSDKInstance.getContext();
        // The camera screen is started from this context, so a non-Activity host context gets a
        // failure reply instead.
        if (!(context instanceof Activity)) {
            CallbackGenerate.failedUniCallback("未设置回调", callback);
            return;
        }
        MyCameraActivity.startCameraActivity(context, new IResultCallback() {
            @Override
            public void success(Uri resultUri) {
                // The Uri reaches JavaScript as its string form, such as a file: Uri of the
                // cropped JPEG in the app cache.
                String uri = resultUri.toString();
                Log.e("PluginTool", "uri :" + uri);
                CallbackGenerate.successUniCallback(uri, callback);
            }

            @Override
            public void onFailed(String tips) {
                CallbackGenerate.failedUniCallback(tips, callback);
            }
        });
    }

}
