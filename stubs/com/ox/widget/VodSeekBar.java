// Stand-in for the maker's seek bar widget: a plain SeekBar.
package com.ox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VodSeekBar extends SeekBar {

    public VodSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
