// Stand-in for the maker's image widget: an ImageView whose setGifImage hands the GIF or still image
// (a URL, a file, or a path under the assets) on to Glide.
package com.ox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class SmartImageView extends ImageView {

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the image at urlOrPath; "" (no icon configured) keeps the current one. */
    public void setGifImage(String urlOrPath) {
        if (urlOrPath == null || urlOrPath.isEmpty()) {
            return;
        }
        String model = urlOrPath.contains("://") || urlOrPath.startsWith("/") ? urlOrPath
                : "file:///android_asset/" + urlOrPath;
        Glide.with(this).load(model).into(this);
    }
}
