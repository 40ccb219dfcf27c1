package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.widget.ImageTextButton;

/**
 * dkplayer-ui's cover before playback (thumbnail, start button) with a placeholder, the start icon
 * from the config, and a callback that shows the title and bottom bars over the cover.
 */
public class PrepareView extends xyz.doikki.videocontroller.component.PrepareView {
    /**
     * Null until set; then the cover shows without raising the bars.
     */
    private OnVisibilityChanged mOnVisibilityChanged;

    public PrepareView(Context context) {
        super(context);
    }

    /** background: a colour ("#RRGGBB") behind the thumbnail, or a picture shown until the thumbnail replaces it; at alpha. */
    public void setBackgroundHolder(String background, String thumb, float alpha) {
        ImageView thumbView = findViewById(R.id.thumb);
        // Alpha applies to the whole view, so a colour background fades with the picture.
        thumbView.setAlpha(alpha);
        // background must not be null; anything not starting with "#" is taken as a picture path
        // or URL.
        if (background.startsWith("#")) {
            thumbView.setBackgroundColor(Color.parseColor(background));
        } else {
            ImageTextButton.loadImage(thumbView, background);
        }
        // Loaded after the background, so a given thumbnail replaces a background picture; a null
        // or empty thumb leaves it.
        ImageTextButton.loadImage(thumbView, thumb);
    }

    public void setStartStyle(String startIcon) {
        ImageTextButton.loadImage(findViewById(R.id.start_play), startIcon);
    }

    @Override
    public void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        // While the cover shows, the bars show with it, so back and casting can be reached.
        if (playState == xyz.doikki.videoplayer.player.VideoView.STATE_IDLE && mOnVisibilityChanged != null) {
            // A null animation: the bars appear without one.
            mOnVisibilityChanged.onClick(true, null);
        }
    }

    public void setOnVisibilityChanged(OnVisibilityChanged listener) {
        mOnVisibilityChanged = listener;
    }

    public interface OnVisibilityChanged {
        void onClick(boolean visibility, Animation anim);
    }
}
