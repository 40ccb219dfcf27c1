// Stand-in for TickSeekBar's seek parameters (com.github.warkiz.tickseekbar, not to be had).
package com.warkiz.tickseekbar;

public class SeekParams {
    public int progress;
    public boolean fromUser;
}
