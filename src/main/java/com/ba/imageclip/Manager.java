/*
 * Bridges a JavaScript call from a uni-app page to the native camera and crop screens. openCamera
 * starts MyCameraActivity with a callback. That callback turns the final image Uri into a string,
 * or passes on a failure message, and sends either one to the JavaScript callback through the
 * CallbackGenerate helpers.
 */
package com.ba.imageclip;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.ba.imageclip.callback.IResultCallback;
import com.ba.imageclip.ui.MyCameraActivity;
import com.ba.imageclip.util.CallbackGenerate;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class Manager extends UniModule {


    /**
     * With a null callback nothing happens at all. Only an Activity context opens the camera; any
     * other context reports a failure straight away.
     */
    @UniJSMethod
    public void openCamera(JSONObject json, final UniJSCallback callback) {
        if (callback != null) {
            Context context = mUniSDKInstance.getContext();
            if (context instanceof Activity) {
                MyCameraActivity.startCameraActivity(context, new IResultCallback() {
                    @Override
                    public void success(Uri uri) {
                        // The string form of the Uri is what reaches JavaScript.
                        String url = uri.toString();
                        Log.e("PluginTool", "uri :" + url);
                        CallbackGenerate.successUniCallback(url, callback);
                    }

                    @Override
                    public void onFailed(@Nullable String msg) {
                        CallbackGenerate.failedUniCallback(msg, callback);
                    }
                });
            } else {
                CallbackGenerate.failedUniCallback("未设置回调", callback);
            }
        }
    }


}
