// Stand-in for GSYVideoPlayer's IPlayerManager (a decoder core).
package com.shuyu.gsyvideoplayer.player;

public interface IPlayerManager {
}
