// Stand-in for the maker's player fork (renderer, not served): one playlist item as the player carries it.
package com.ox.player.exo.player;

import java.util.Map;

public class VideoInfoModel {
    private final String title;
    private final String thumb;
    private final String url;
    private final boolean isLive;
    private final String vid;
    private final String uid;
    private Map<String, String> headers;

    public VideoInfoModel(String title, String thumb, String url, boolean isLive, int screenScale, String index,
                          String vid, String uid) {
        this.title = title;
        this.thumb = thumb;
        this.url = url;
        this.isLive = isLive;
        this.vid = vid;
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLive() {
        return isLive;
    }

    public String getVid() {
        return vid;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
