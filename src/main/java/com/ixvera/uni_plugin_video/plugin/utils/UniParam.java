/*
 * String constants for keys exchanged with uni-app: detail, data, style, live flag, total and
 * current time, danmu, time, full-screen flag, code, a global event name and a speed event.
 * KEY_DATA and KEY_NOTE_DATA both hold "data", and KEY_NOTE_LIVE and KEY_INNER_IS_LIVE both hold
 * "isLive", so either name in a pair reads the same key.
 */
package com.ixvera.uni_plugin_video.plugin.utils;

public class UniParam {
    public static final String KEY_DETAIL_NAME = "detail";
    public static final String KEY_DATA = "data";
    public static final String KEY_NOTE_DATA = "data";
    public static final String KEY_NOTE_STYLE = "style";
    public static final String KEY_NOTE_LIVE = "isLive";
    public static final String KEY_INNER_IS_LIVE = "isLive";
    public static final String KEY_TOTAL_TIME = "totalTime";
    public static final String KEY_CURRENT_TIME = "currentTime";
    public static final String KEY_DANMU = "danmu";
    public static final String KEY_TIME = "time";
    public static final String KEY_IS_FULL = "isFull";
    public static final String KEY_CODE = "code";
    public static final String KEY_GLOBAL_EVENT = "videoGlobalEvent";
    public static final String KEY_EVENT_SPEED = "EVENT_SPEED";

}
