/*
 * Binds a list of strings into a RecyclerView, one item_speed row per entry, and reports the
 * position of a tapped row to the registered listener.
 */
package com.ixvera.uni_plugin_video.plugin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvera.uni_plugin_video.R;

import java.util.List;

public class SpeedAdapter extends RecyclerView.Adapter<SpeedAdapter.MyViewHolder> {
    List<String> datas;

    public SpeedAdapter(List<String> datas) {
        this.datas = datas;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_speed, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        // The click listener captures the position bound here, so a tap reports the index i as it
        // was when the row was bound.
        myViewHolder.mTv.setText(datas.get(i));
        myViewHolder.itemView.setOnClickListener(v -> {
            // The listener is looked up on each tap, so it can be set after binding; with none
            // set, taps do nothing.
            if (null == listener) {
                return;
            }
            listener.onClick(i);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows.
        if (null == datas) {
            return 0;
        }
        return datas.size();
    }

    IOnclickListener listener;
    public void setListener(IOnclickListener listener) {
        this.listener = listener;
    }

    public interface IOnclickListener {
        void onClick(int position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mTv;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            mTv = itemView.findViewById(R.id.tv);
        }
    }
}
