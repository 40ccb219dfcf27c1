// Stand-in for the maker's gesture controller: dkplayer-java 3.3.7's GestureVideoController plus
// setEnableInFull (DK always lets full screen slide).
package com.ox.player.exo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public abstract class GestureVideoController extends xyz.doikki.videoplayer.controller.GestureVideoController {
    private boolean mEnableInFull = true;

    public GestureVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Whether slide gestures (seek, brightness, volume) work in full screen. */
    public void setEnableInFull(boolean enableInFull) {
        mEnableInFull = enableInFull;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!mEnableInFull && mControlWrapper != null && mControlWrapper.isFullScreen()) {
            return true;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
