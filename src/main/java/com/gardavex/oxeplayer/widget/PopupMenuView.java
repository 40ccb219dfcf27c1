/*
 * Builds a popup with one row per title, each with an optional leading icon, on a translucent dark
 * background. Tapping a row dismisses the popup and then gives the listener that row's position.
 */
package com.gardavex.oxeplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A small list menu; a tap on an item reports its position and closes the menu. */
public class PopupMenuView extends PopupWindow {
    private OnMenuItemClickListener mListener;

    public PopupMenuView(Context context, String[] titles, int[] icons) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // 10dp converted to pixels. Rows get twice that on the sides and once above and below.
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView item = new TextView(context);
            item.setText(titles[i]);
            item.setTextColor(Color.WHITE);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(pad * 2, pad, pad * 2, pad);
            // icons must have at least as many entries as titles; a 0 entry means that row has no
            // icon.
            if (icons[i] != 0) {
                item.setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0);
                item.setCompoundDrawablePadding(pad);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onClickItem(position);
                    }
                }
            });
            list.addView(item);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
        // Focusable and outside-touchable, together with the background drawable, let a tap
        // outside close the popup.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public interface OnMenuItemClickListener {
        void onClickItem(int position);
    }
}
