/*
 * Extends the library live bar with a second inflated layout holding a back button and a box of
 * custom buttons, and sends every tap to one listener as a JSON object of code, text and data. The
 * play and full-screen icons become two-state drawables built from config URLs or asset names.
 * setPlayStyle must come before setStartStyle for a play style to win over the start icon.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.HttpsTask;
import com.gardavex.oxeplayer.util.UZUtility;
import com.gardavex.oxeplayer.widget.ImageTextButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * dkplayer-ui's live bar (play, refresh, full screen) with a back button, the play and full-screen
 * icons from the config, and the custom buttons of "styles".
 */
public class LiveControlView extends xyz.doikki.videocontroller.component.LiveControlView {
    /**
     * Field initialisers run after super(context) returns, so these find views the library layout
     * has already inflated.
     */
    private final ImageView mPlay = findViewById(R.id.iv_play);
    private final ImageView mFull = findViewById(R.id.fullscreen);
    private final ImageView mBack;
    private final RelativeLayout mStyles;
    private boolean mHasPlayStyle;
    private OnActionListener mListener;

    public LiveControlView(Context context) {
        super(context);
        // Attached to this view, beside the library's own layout.
        LayoutInflater.from(context).inflate(R.layout.oxe_live_extra, this, true);
        mBack = findViewById(R.id.oxe_live_back);
        mStyles = findViewById(R.id.oxe_live_styles);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back taps send code 0 with a text and no data.
                action(0, "返回按钮点击", null);
            }
        });
    }

    /** Custom buttons: each entry as BottomView's, shown when its "hidden" is false. */
    public void setStyles(JSONArray styles) {
        // Old buttons go first, so each call replaces the whole set.
        mStyles.removeAllViews();
        for (int i = 0; styles != null && i < styles.length(); i++) {
            final JSONObject style = styles.optJSONObject(i);
            // hidden defaults to true: a style must say "hidden": false to be shown.
            if (style == null || style.optBoolean("hidden", true)) {
                continue;
            }
            final int code = style.optInt("code", 0);
            ImageTextButton button = new ImageTextButton(getContext());
            button.setImageView(style.optJSONArray("pics"));
            button.setTextView(style.optJSONArray("texts"));
            String background = style.optString("backgroundColor", "#01000000");
            // Colours not starting with '#' fall back to the default; alpha must parse as a float
            // or setStyles throws NumberFormatException.
            button.setBackgrundColor(background.startsWith("#") ? background : "#01000000",
                    Float.parseFloat(style.optString("alpha", "1.0")), code);
            button.setRadius(dp(style.optInt("radius", 0)));
            // The border width goes in as given, unlike radius, size and place, which are dp.
            button.setStrokeWidth(style.optInt("border", 0));
            String border = style.optString("borderColor", "#01000000");
            button.setStrokeColor(Color.parseColor(border.startsWith("#") ? border : "#01000000"));
            button.setTag(code);
            // w and h default to 0 px; {"w":40,"h":30,"x":10} at density 2 gives an 80 by 60 px
            // button 20 px from the left.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(style.optInt("w", 0)), dp(style.optInt("h", 0)));
            params.leftMargin = dp(style.optInt("x", 0));
            params.topMargin = dp(style.optInt("y", 0));
            button.setOnActionListener(new ImageTextButton.OnActionListener() {
                @Override
                public void onClick(JSONObject js) {
                    // The tap sends the style's code and its "data" object, or an empty one, and
                    // no text; the button's own JSON is not used.
                    JSONObject data = style.optJSONObject("data");
                    action(code, null, data == null ? new JSONObject() : data);
                }
            });
            mStyles.addView(button, params);
        }
    }

    public void showBack(boolean show) {
        mBack.setVisibility(show ? VISIBLE : GONE);
    }

    /** "fullIcon" normally, "smallIcon" in full screen. */
    public void setFullStyle(JSONObject style) {
        setSelector(mFull, style, "fullIcon", "smallIcon");
    }

    /** "pauseIcon" while paused, "playIcon" while playing. */
    public void setPlayStyle(JSONObject style) {
        // Set by any non-null style, even one whose icons fail to load, after which setStartStyle
        // does nothing.
        mHasPlayStyle = style != null;
        setSelector(mPlay, style, "pauseIcon", "playIcon");
    }

    /** The play button's icon, when no "playIcon" style gives one. */
    public void setStartStyle(String startIcon) {
        if (!mHasPlayStyle) {
            ImageTextButton.loadImage(mPlay, startIcon);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    private void action(int code, String text, JSONObject data) {
        if (mListener != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", code);
                // putOpt leaves out null values, so back events have no data and button events no
                // text.
                obj.putOpt("text", text);
                obj.putOpt("data", data);
                mListener.onClick(obj);
            } catch (JSONException e) {
            }
        }
    }

    private void setSelector(final ImageView view, JSONObject style, String normalKey, String selectedKey) {
        if (style == null) {
            return;
        }
        String normal = style.optString(normalKey, "");
        String selected = style.optString(selectedKey, "");
        // Both keys must start with "http" to be fetched; otherwise both are read as assets.
        if (normal.startsWith("http") && selected.startsWith("http")) {
            new HttpsTask(normal, selected, new HttpsTask.ICallback() {
                @Override
                public void getInputStream(InputStream in1, InputStream in2) {
                    // Icons change only when both streams arrive.
                    if (in1 != null && in2 != null) {
                        setSelector(view, BitmapFactory.decodeStream(in1), BitmapFactory.decodeStream(in2));
                    }
                }
            }).execute();
        } else {
            setSelector(view, AssetUtil.getInstance().getBitmap(normal), AssetUtil.getInstance().getBitmap(selected));
        }
    }

    private void setSelector(ImageView view, Bitmap normal, Bitmap selected) {
        if (normal != null && selected != null) {
            StateListDrawable drawable = new StateListDrawable();
            // The selected state comes first because a StateListDrawable uses the first matching
            // entry, and the empty set matches every state.
            drawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(getResources(), selected));
            drawable.addState(new int[]{}, new BitmapDrawable(getResources(), normal));
            view.setImageDrawable(drawable);
        }
    }

    private int dp(int dp) {
        return UZUtility.dipToPix(getContext(), dp);
    }

    public interface OnActionListener {
        void onClick(JSONObject obj);
    }
}
