/*
 * Shared constants: the code, msg and data key names for result JSON, the success and error code
 * values, and further string key constants.
 */
package com.example.uni_plugin_camera_crop.common;

public class CommonResultKey {
    public static final String KEY_CODE = "code";
    public static final String KEY_MSG = "msg";
    public static final String KEY_DATA = "data";
    /**
     * Success code is 1; failure replies from CallbackGenerate carry 0.
     */
    public static final int VALUE_SUCCESS_CODE = 1;
    public static final int VALUE_ERROR_CODE = -1;
    public static final String KEY_PREFIX_BEN = "Ben_";
    public static final String KEY_DEFAULT_ALBUM_NAME = "Symbol_专辑_2022";
    public static final String KEY_PARAM_MUSICS = "list";
    public static final String KEY_PARAM_KEY_CLIENT = "CLIENT_KEY";
}
