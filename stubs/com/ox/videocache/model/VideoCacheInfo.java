// Stand-in for the player maker's video-cache library (not served): one snapshot of a cache task's state.
package com.ox.videocache.model;

public class VideoCacheInfo {

    private final String mVideoUrl;
    private final float mPercent;
    private final long mCachedSize;

    public VideoCacheInfo(String videoUrl, float percent, long cachedSize) {
        mVideoUrl = videoUrl;
        mPercent = percent;
        mCachedSize = cachedSize;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    /** Cached share of the video, 0-100. */
    public float getPercent() {
        return mPercent;
    }

    /** Bytes written to the cache folder so far. */
    public long getCachedSize() {
        return mCachedSize;
    }
}
