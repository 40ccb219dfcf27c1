/*
 * Builds the JSON reply objects sent through a UniJSCallback. Each reply has the code, data and
 * msg keys from CommonResultKey.
 */
package com.example.uni_plugin_camera_crop.common;

import static com.example.uni_plugin_camera_crop.common.CommonResultKey.KEY_CODE;
import static com.example.uni_plugin_camera_crop.common.CommonResultKey.KEY_DATA;
import static com.example.uni_plugin_camera_crop.common.CommonResultKey.KEY_MSG;
import static com.example.uni_plugin_camera_crop.common.CommonResultKey.VALUE_SUCCESS_CODE;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class CallbackGenerate {


    /**
     * A failure reply has code 0 and empty data. The message is joined to an empty string, so a
     * null msg becomes the text "null" rather than a null value.
     */
    public static void failedUniCallback(String msg, UniJSCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_CODE, 0);
        jsonObject.put(KEY_DATA, "");
        jsonObject.put(KEY_MSG, "" + msg);
        callback.invoke(jsonObject);
    }


    /**
     * A success reply carries VALUE_SUCCESS_CODE (1), the given data as passed, and a fixed
     * message.
     */
    public static void successUniCallback(Object data,UniJSCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_CODE, VALUE_SUCCESS_CODE);
        jsonObject.put(KEY_DATA, data);
        jsonObject.put(KEY_MSG, "成功");
        callback.invoke(jsonObject);
    }

}
