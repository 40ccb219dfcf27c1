/*
 * Builds a uni-app callback payload with code, data and msg fields, using code 1 for success and 0
 * for failure, and invokes the given callback once.
 */
package com.ba.imageclip.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class CallbackGenerate {

    public static void failedUniCallback(String msg, UniJSCallback uniJSCallback) {
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("data", "");
        // A null msg is sent as the text null.
        res.put("msg", "" + msg);
        uniJSCallback.invoke(res);
    }

    public static void successUniCallback(Object data, UniJSCallback uniJSCallback) {
        JSONObject res = new JSONObject();
        res.put("code", 1);
        res.put("data", data);
        res.put("msg", "成功");
        uniJSCallback.invoke(res);
    }

}
