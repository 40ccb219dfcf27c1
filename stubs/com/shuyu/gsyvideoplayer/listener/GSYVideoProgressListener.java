// Stand-in for GSYVideoPlayer's GSYVideoProgressListener (the player's progress ticks).
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {
    /**
     * progress and secProgress are percentages (played, buffered); the positions are in ms.
     */
    void onProgress(long progress, long secProgress, long currentPosition, long duration);
}
