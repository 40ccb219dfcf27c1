/*
 * Mutable serializable holder for one video source; nothing is checked or defaulted, so each field
 * reads as null until its setter runs.
 */
package com.ixvera.uni_plugin_video.plugin.beans;

import java.io.Serializable;
import java.util.List;

/**
 * One video source: its url, cover image, title and the danmaku that belong to it.
 */
public class VideoSourceBean implements Serializable {
    private String url;
    private String thumb;
    private String title;
    /**
     * Serializing a source also serializes this list, so the list and each DanmuBean in it must be
     * serializable; the list may be null when never set.
     */
    private List<DanmuBean> danmu;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<DanmuBean> getDanmu() {
        return danmu;
    }

    public void setDanmu(List<DanmuBean> danmu) {
        this.danmu = danmu;
    }
}
