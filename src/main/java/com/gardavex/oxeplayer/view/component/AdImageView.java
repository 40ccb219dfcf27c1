/*
 * A control component holding one stretched image, which it places and sizes from an ad object and
 * whose taps it hands to a listener; it keeps no player state and reacts to no player event.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.util.UZUtility;
import com.gardavex.oxeplayer.widget.ImageTextButton;

import org.json.JSONObject;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;

/** A picture ad over the playing item ("ad": url, x, y, w, h in dp); a tap on it is an ad click. */
public class AdImageView extends FrameLayout implements IControlComponent {
    private final ImageView mImage;
    private AdImageListener mListener;

    public AdImageView(Context context) {
        super(context);
        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // A placeholder drawable, shown until setAdImage loads the ad picture.
        mImage.setImageResource(R.drawable.oxe_ad_holder);
        mImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }
        });
        addView(mImage);
    }

    public void setAdImage(JSONObject ad) {
        // Margins place the image from the top-left; {"x":5,"w":100} at density 2 gives a 200 px
        // wide image 10 px from the left whose height wraps its content.
        LayoutParams params = new LayoutParams(size(ad, "w"), size(ad, "h"));
        params.leftMargin = UZUtility.dipToPix(getContext(), ad.optInt("x", 0));
        params.topMargin = UZUtility.dipToPix(getContext(), ad.optInt("y", 0));
        mImage.setLayoutParams(params);
        ImageTextButton.loadImage(mImage, ad.optString("url", ""));
    }

    private int size(JSONObject ad, String key) {
        // has() tells an absent key, which wraps the content, from a given one; a non-numeric
        // value gives 0 px.
        return ad.has(key) ? UZUtility.dipToPix(getContext(), ad.optInt(key)) : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void setListener(AdImageListener listener) {
        mListener = listener;
    }

    /**
     * The wrapper is not kept, and the empty callbacks below leave the ad unchanged by play state,
     * visibility, progress or lock.
     */
    @Override
    public void attach(ControlWrapper controlWrapper) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    public interface AdImageListener {
        void onAdClick();
    }
}
