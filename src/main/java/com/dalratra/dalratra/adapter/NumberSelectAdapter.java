/*
 * Shows a list of integers where a tap selects one row at a time, marking it through the selected
 * state of its text view. selectedIndex holds the chosen position, with -1 for none, and movedDown
 * records whether the latest choice lies below the previous one. onItemClicked updates both
 * fields, marks the old and new rows changed and then calls itemClickListener. The numbers shown
 * come from the constructor list by position, while the row count comes from the list passed to
 * submitList.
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

public final class NumberSelectAdapter extends ListAdapter<Integer, NumberSelectAdapter.NumberViewHolder> {
    private AdapterView.OnItemClickListener itemClickListener;
    private boolean movedDown;
    private final List<Integer> numbers;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex;

    public static final class NumberViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public NumberViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            this.textView = itemView.findViewById(R.id.text);
        }

        public final TextView getTextView() {
            return this.textView;
        }
    }

    /**
     * areItemsSame and areContentsSame take int, so areItemsTheSame and areContentsTheSame unbox
     * their Integers; a null item throws NullPointerException.
     */
    public static final class NumberDiffCallback extends DiffUtil.ItemCallback<Integer> {
        public boolean areItemsSame(int oldItem, int newItem) {
            return oldItem == newItem;
        }

        public boolean areContentsSame(int oldItem, int newItem) {
            return oldItem == newItem;
        }

        @Override
        public boolean areItemsTheSame(Integer oldItem, Integer newItem) {
            return areItemsSame(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(Integer oldItem, Integer newItem) {
            return areContentsSame(oldItem, newItem);
        }
    }

    public NumberSelectAdapter(List<Integer> mList) {
        super(new NumberDiffCallback());
        Intrinsics.checkNotNullParameter(mList, "mList");
        this.numbers = mList;
        this.selectedIndex = -1;
        // movedDown starts true and keeps that value until the first selection, which also sets it
        // to true.
        this.movedDown = true;
    }

    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Unboxing throws NullPointerException when the list holds null at this position.
        holder.getTextView().setText(String.valueOf(this.numbers.get(position).intValue()));
        // Only the row whose position equals selectedIndex is selected, so with -1 no row is.
        holder.getTextView().setSelected(position == this.selectedIndex);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_number_select, parent, false);
        Intrinsics.checkNotNullExpressionValue(cellView, "view");
        final NumberViewHolder holder = new NumberViewHolder(cellView);
        // The listener captures the holder and reads its position at tap time, because a recycled
        // holder can sit at a different position than when it was created.
        cellView.setOnClickListener(v -> {
            onItemClicked(holder, this, cellView, v);
        });
        return holder;
    }

    private static void onItemClicked(NumberViewHolder holder, NumberSelectAdapter adapter, View cellView, View v) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        // Ignores taps when holder.getLayoutPosition() returns -1 and taps on the row already
        // selected, so the listener fires only when the choice changes.
        if (holder.getLayoutPosition() != -1 && adapter.getSelectedIndex() != holder.getLayoutPosition()) {
            int lastSelectedIndex = adapter.getSelectedIndex();
            adapter.setSelectedIndex(holder.getLayoutPosition());
            // Example: moving from 3 to 7 gives true and from 7 to 3 gives false. The first
            // selection always gives true, because any position is above -1.
            adapter.setMovedDown(adapter.getSelectedIndex() > lastSelectedIndex);
            // With no previous selection there is no old row to refresh.
            if (lastSelectedIndex != -1) {
                adapter.notifyItemChanged(lastSelectedIndex);
            }
            // Both rows are marked changed before the listener runs, and the listener can already
            // read the new selectedIndex.
            adapter.notifyItemChanged(adapter.getSelectedIndex());
            AdapterView.OnItemClickListener itemClickListener = adapter.getItemClickListener();
            if (itemClickListener != null) {
                // The AdapterView argument is null and the id is 0, so the listener has to rely on
                // the view and the position.
                itemClickListener.onItemClick(null, cellView, holder.getLayoutPosition(), 0L);
            }
        }
    }

    public final boolean isMovedDown() {
        return this.movedDown;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final AdapterView.OnItemClickListener getItemClickListener() {
        return this.itemClickListener;
    }

    public final void setMovedDown(boolean z) {
        this.movedDown = z;
    }

    public final void setSelectedIndex(int i) {
        // Sets the field only; the caller must notify the adapter for the rows to show the change.
        this.selectedIndex = i;
    }

    public final void setItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }
}
