// Stand-in for TickSeekBar (com.github.warkiz.tickseekbar, not to be had): a discrete bar with the
// five ticks 1..5 (starting at 3), built on a SeekBar, reporting through OnSeekChangeListener.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Shows a plain SeekBar fixed to the values 1 to 5, starting at 3, and ignores the range in attrs,
 * unlike TickSeekBar, which reads its min, max and progress from XML attributes.
 */
public class TickSeekBar extends FrameLayout {
    private static final int MIN = 1;
    private final SeekBar mBar;
    private OnSeekChangeListener mListener;

    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBar = new SeekBar(context);
        mBar.setMax(5 - MIN);
        mBar.setProgress(3 - MIN);
        addView(mBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    SeekParams params = new SeekParams();
                    params.progress = progress + MIN;
                    params.fromUser = fromUser;
                    mListener.onSeeking(params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(TickSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(TickSeekBar.this);
                }
            }
        });
    }

    public int getProgress() {
        return mBar.getProgress() + MIN;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }
}
