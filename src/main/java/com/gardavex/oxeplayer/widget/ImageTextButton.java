/*
 * A vertical button that shows an image above a text on a GradientDrawable background; the
 * background's colour, corner radius and stroke are set from outside. Each click flips the
 * selected state, redraws the image and text for that state, and reports the button's code and new
 * state as JSON. The static loadImage is also used by other player views to put icons from a URL
 * or the asset store into any ImageView.
 */
package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gardavex.oxeplayer.util.AssetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom button of the player: an icon over a text, on a rounded background. With two pictures
 * or two texts ("pics"/"texts"), a click switches between the first and the second.
 */
public class ImageTextButton extends LinearLayout {
    private final ImageView mImage;
    private final TextView mText;
    /**
     * Shared by the colour, radius and stroke setters, so all three shape one background.
     */
    private final GradientDrawable mBackground = new GradientDrawable();
    private JSONArray mPics;
    private JSONArray mTexts;
    private int mCode;
    private int mStrokeWidth;
    private OnActionListener mListener;

    public ImageTextButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mImage = new ImageView(context);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setGravity(Gravity.CENTER);
        // Height 0 with weight 1 lets the image take whatever height the text leaves.
        addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setBackground(mBackground);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before showState and the report, so both use the new state.
                setSelected(!isSelected());
                showState();
                if (mListener != null) {
                    try {
                        JSONObject js = new JSONObject();
                        js.put("code", mCode);
                        js.put("selected", isSelected());
                        mListener.onClick(js);
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /** Loads a picture path (relative to the page's base) or an http URL into view; "" keeps it. */
    public static void loadImage(ImageView view, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        // Paths starting with http are loaded through Glide. Others come from AssetUtil, and a
        // null bitmap leaves the view's current image.
        if (path.startsWith("http")) {
            Glide.with(view).load(path).into(view);
        } else {
            Bitmap bitmap = AssetUtil.getInstance().getBitmap(path);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    public void setImageView(JSONArray pics) {
        mPics = pics;
        mImage.setVisibility(pics == null || pics.length() == 0 ? GONE : VISIBLE);
        showState();
    }

    public void setTextView(JSONArray texts) {
        mTexts = texts;
        mText.setVisibility(texts == null || texts.length() == 0 ? GONE : VISIBLE);
        showState();
    }

    /**
     * Background colour ("#RRGGBB") at alpha 0-1; code is what a click reports. The rounded background is put
     * back, as BottomView's View.setBackgroundColor before this call replaces it.
     */
    public void setBackgrundColor(String color, float alpha, int code) {
        mCode = code;
        int c = Color.parseColor(color);
        // Example: alpha 0.5 gives (int) 127.5 = 127 as the alpha byte, keeping the parsed red,
        // green and blue.
        mBackground.setColor(Color.argb((int) (alpha * 255), Color.red(c), Color.green(c), Color.blue(c)));
        setBackground(mBackground);
    }

    public void setRadius(int px) {
        mBackground.setCornerRadius(px);
    }

    public void setStrokeWidth(int px) {
        // Only stored; it takes effect when setStrokeColor is called, so set the width first.
        mStrokeWidth = px;
    }

    public void setStrokeColor(int color) {
        mBackground.setStroke(mStrokeWidth, color);
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    private void showState() {
        // Index 1 is the selected state. Math.min clamps it, so a single picture or text serves
        // both states: one entry gives min(1, 0) = 0.
        int index = isSelected() ? 1 : 0;
        if (mPics != null && mPics.length() > 0) {
            loadImage(mImage, mPics.optString(Math.min(index, mPics.length() - 1), ""));
        }
        if (mTexts != null && mTexts.length() > 0) {
            mText.setText(mTexts.optString(Math.min(index, mTexts.length() - 1), ""));
        }
    }

    public interface OnActionListener {
        void onClick(JSONObject js);
    }
}
