/*
 * Adapter for the episode grid: setSourceDatas supplies the items and setCurIndex marks one.
 * getView numbers each cell from 1 and selects the cell at mCurIndex. A click looks up that
 * position's item and passes it to the listener.
 */
package com.gardavex.oxeplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.ox.player.exo.player.VideoInfoModel;

import java.util.ArrayList;
import java.util.List;

/** Episode grid: one numbered cell per item, the current one selected; a tap goes to the listener. */
public class SelectAdapter extends BaseAdapter {
    /**
     * Receives the tapped item together with its position in the list.
     */
    public interface onSelectListener {
        void onClick(VideoInfoModel videoInfoModel, int position);
    }

    private final Context mContext;
    /**
     * Starts empty, so getCount is 0 until setSourceDatas. The list passed there is kept as given,
     * and later changes to it show up here.
     */
    private List<VideoInfoModel> mDatas = new ArrayList<>();
    /**
     * Defaults to 0, so the first cell is selected until setCurIndex is called.
     */
    private int mCurIndex;
    private onSelectListener mListener;

    public SelectAdapter(Context context) {
        mContext = context;
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
    }

    public List<VideoInfoModel> getSourceDatas() {
        return mDatas;
    }

    /**
     * Neither setter notifies observers, so the caller has to call notifyDataSetChanged for the
     * grid to redraw.
     */
    public void setSourceDatas(List<VideoInfoModel> datas) {
        mDatas = datas;
    }

    public void setCurIndex(int curIndex) {
        mCurIndex = curIndex;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public VideoInfoModel getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused; the inflated layout must have a TextView as its root.
        TextView cell = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.oxe_item_grid, parent, false));
        // Positions start at 0 and labels at 1, so position 0 shows "1".
        cell.setText(String.valueOf(position + 1));
        cell.setSelected(position == mCurIndex);
        // The listener is replaced on every bind, so a recycled cell reports its new position.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The item is read at click time, so it reflects the list as it is then.
                    mListener.onClick(mDatas.get(position), position);
                }
            }
        });
        return cell;
    }
}
