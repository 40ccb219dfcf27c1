/*
 * Lists six fixed playback speeds and marks the one exactly equal to mCurSpeed as selected. A tap
 * passes that speed's entry and position to the listener.
 */
package com.gardavex.oxeplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.bean.SpeedBean;

/** The playback speeds; the one equal to the player's speed is selected; a tap goes to the listener. */
public class SpeedAdapter extends BaseAdapter {
    public interface onSelectListener {
        void onClick(SpeedBean speedBean, int position);
    }

    /**
     * Shared by every instance; position n in the grid is SPEEDS[n], from 0.5X at 0 to 2.0X at 5.
     */
    private static final SpeedBean[] SPEEDS = {new SpeedBean("0.5X", 0.5f), new SpeedBean("0.75X", 0.75f),
            new SpeedBean("1.0X", 1.0f), new SpeedBean("1.25X", 1.25f), new SpeedBean("1.5X", 1.5f),
            new SpeedBean("2.0X", 2.0f)};

    private final Context mContext;
    /**
     * Defaults to 1.0, so "1.0X" is selected until setCurSpeed is called.
     */
    private float mCurSpeed = 1.0f;
    private onSelectListener mListener;

    public SpeedAdapter(Context context) {
        mContext = context;
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
    }

    /**
     * Does not redraw the grid; the caller must call notifyDataSetChanged.
     */
    public void setCurSpeed(float curSpeed) {
        mCurSpeed = curSpeed;
    }

    @Override
    public int getCount() {
        return SPEEDS.length;
    }

    @Override
    public SpeedBean getItem(int position) {
        return SPEEDS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.oxe_item_grid, parent, false));
        cell.setText(SPEEDS[position].getName());
        // Exact float comparison: 1.25f selects "1.25X", while a speed such as 1.2f matches no
        // entry, so no cell is selected.
        cell.setSelected(SPEEDS[position].getSpeed() == mCurSpeed);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position is captured when the view is bound, so a recycled cell reports
                    // the speed it currently shows.
                    mListener.onClick(SPEEDS[position], position);
                }
            }
        });
        return cell;
    }
}
