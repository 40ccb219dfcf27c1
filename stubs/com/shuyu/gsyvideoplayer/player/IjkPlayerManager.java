// Stand-in for GSYVideoPlayer's IjkPlayerManager: the ijk decoder is a renderer, so this stand-in
// player decodes with android.media.MediaPlayer whichever core is chosen.
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager implements IPlayerManager {
}
