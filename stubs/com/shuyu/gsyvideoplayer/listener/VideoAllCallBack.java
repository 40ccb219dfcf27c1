// Stand-in for GSYVideoPlayer's VideoAllCallBack (renderer callbacks): only the events the project uses.
package com.shuyu.gsyvideoplayer.listener;

/**
 * Player events; each gets the url and then the title and the player.
 */
public interface VideoAllCallBack {
    void onPrepared(String url, Object... objects);

    void onClickStartIcon(String url, Object... objects);

    void onClickStartError(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onComplete(String url, Object... objects);

    void onEnterFullscreen(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);

    void onPlayError(String url, Object... objects);
}
