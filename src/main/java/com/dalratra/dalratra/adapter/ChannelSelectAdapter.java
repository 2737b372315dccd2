/*
 * Shows a list of channel names and tracks one selected row, marked by a visible icon. A click on
 * any row goes through dispatchClick, which moves selectedPosition and asks RecyclerView to rebind
 * the previous and new rows so onBindViewHolder can hide and show icons. It then passes the new
 * position to the registered listener. A selectedPosition of -1 means nothing is selected, which
 * is the starting state.
 */
package com.dalratra.dalratra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

public final class ChannelSelectAdapter extends RecyclerView.Adapter<ChannelSelectAdapter.ChannelViewHolder> {
    private final Context context;
    private final List<String> channels;
    private OnChannelSelectedListener clickListener;
    /**
     * Index into channels of the row that shows the icon, or -1 for none. setSelectedPosition
     * changes it without refreshing any rows.
     */
    private int selectedPosition;

    public static final ChannelSelectCompanion Companion = new ChannelSelectCompanion(null);

    public static final class ChannelSelectCompanion {
        private ChannelSelectCompanion() {
        }

        public ChannelSelectCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final ImageView selectIcon;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.text_channel);
            this.nameText = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.image_is_select);
            this.selectIcon = (ImageView) findViewById2;
        }

        public final TextView getNameText() {
            return this.nameText;
        }

        public final ImageView getSelectIcon() {
            return this.selectIcon;
        }
    }

    public ChannelSelectAdapter(Context context, List<String> channelList) {
        this.context = context;
        this.channels = channelList;
        this.selectedPosition = -1;
    }

    @Override
    public int getItemCount() {
        return this.channels.size();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.cell_channel_select, parent, false);
        ChannelViewHolder holder = new ChannelViewHolder(view);
        // The listener is attached once per holder, so it reads the holder's position when the
        // click happens rather than a position captured at bind time.
        holder.itemView.setOnClickListener(v -> dispatchClick(ChannelSelectAdapter.this, holder, v));
        return holder;
    }

    // Moves the selection to the clicked row, refreshes the old and new rows and reports the choice
    private static final void dispatchClick(ChannelSelectAdapter adapter, ChannelViewHolder viewHolder, View v) {
        // The old position is saved so its row can be rebound without the icon. Both notifications
        // run after the update, so both rows bind against the new selectedPosition. Clicking the
        // row that is already selected, say 2, notifies row 2 twice and reports 2 again.
        int lastSelected = adapter.getSelectedPosition();
        // If the holder has no adapter position (-1), the selection becomes none, only the old row
        // is refreshed and the listener receives -1.
        adapter.setSelectedPosition(viewHolder.getAdapterPosition());
        if (lastSelected != -1) {
            adapter.notifyItemChanged(lastSelected);
        }
        if (adapter.getSelectedPosition() != -1) {
            adapter.notifyItemChanged(adapter.getSelectedPosition());
        }
        OnChannelSelectedListener listener = adapter.getClickListener();
        if (listener != null) {
            listener.onChannelSelected(adapter.getSelectedPosition());
        }
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        holder.getNameText().setText(this.channels.get(position));
        // Visibility is set in both branches because holders are recycled: a holder that showed
        // the icon for row 1 must hide it when it is rebound to row 4.
        holder.getSelectIcon().setVisibility(position == this.selectedPosition ? View.VISIBLE : View.GONE);
    }

    public final OnChannelSelectedListener getClickListener() { return this.clickListener; }
    public final int getSelectedPosition() { return this.selectedPosition; }
    public final void setClickListener(OnChannelSelectedListener onChannelSelectedListener) { this.clickListener = onChannelSelectedListener; }
    public final void setSelectedPosition(int i) { this.selectedPosition = i; }

    public interface OnChannelSelectedListener {
        void onChannelSelected(int position);
    }
}
