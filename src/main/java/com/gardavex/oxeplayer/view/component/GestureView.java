package com.gardavex.oxeplayer.view.component;

import android.content.Context;

/** dkplayer-ui's gesture overlay (seek, brightness and volume while sliding). */
public class GestureView extends xyz.doikki.videocontroller.component.GestureView {
    /**
     * No behaviour is added to the parent's.
     */
    public GestureView(Context context) {
        super(context);
    }
}
