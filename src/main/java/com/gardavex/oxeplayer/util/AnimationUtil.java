package com.gardavex.oxeplayer.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    /** Moves the view up by its own height. */
    public static Animation moveToViewTop() {
        return move(-1f);
    }

    /** Moves the view down by its own height. */
    public static Animation moveToViewBottom() {
        return move(1f);
    }

    /**
     * toY counts in the view's own heights; the move starts from where the view is and lasts 300
     * ms.
     */
    private static Animation move(float toY) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        return animation;
    }
}
