/*
 * Displays strings in single-text rows and reports row clicks to an
 * AdapterView.OnItemClickListener. Row text is read by position from the list given to the
 * constructor. ListAdapter is given a DiffUtil callback that compares strings by value.
 */
package com.dalratra.dalratra.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class TextListAdapter extends ListAdapter<String, TextListAdapter.TextViewHolder> {
    private final List<String> items;
    private AdapterView.OnItemClickListener itemClickListener;

    public TextListAdapter(List<String> mList) {
        super(new TextDiffCallback());
        this.items = mList;
    }

    /**
     * Both checks use equality, so a changed string counts as a different item rather than an
     * updated one, for example "Wi-Fi" turning into "WiFi".
     */
    public static final class TextDiffCallback extends DiffUtil.ItemCallback<String> {
        @Override
        public boolean areItemsTheSame(String oldItem, String newItem) {
            return Intrinsics.areEqual(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(String oldItem, String newItem) {
            return Intrinsics.areEqual(oldItem, newItem);
        }
    }

    public static final class TextViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.text);
        }

        public final TextView getTextView() { return this.textView; }
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        holder.getTextView().setText(this.items.get(position));
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent's context means the adapter needs no Context of its own.
        // Passing false leaves attaching the row to RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_text, parent, false);
        final TextViewHolder holder = new TextViewHolder(v);
        v.setOnClickListener(clicked -> dispatchItemClick(holder, TextListAdapter.this, v, clicked));
        return holder;
    }

    // Forwards a row click to the listener, skipping holders that no longer have a position
    private static final void dispatchItemClick(TextViewHolder holder, TextListAdapter adapter, View v, View clicked) {
        // A position of -1 belongs to a holder no longer bound to the adapter, and such clicks are
        // ignored. The listener gets a null parent, the inflated row as the view and an id of 0.
        if (holder.getAdapterPosition() != -1) {
            AdapterView.OnItemClickListener listener = adapter.getItemClickListener();
            if (listener != null) {
                listener.onItemClick(null, v, holder.getAdapterPosition(), 0L);
            }
        }
    }

    public final AdapterView.OnItemClickListener getItemClickListener() { return this.itemClickListener; }
    public final void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) { this.itemClickListener = itemClickListener; }
}
