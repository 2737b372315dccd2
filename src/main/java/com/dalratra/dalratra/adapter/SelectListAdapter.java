/*
 * Shows a list of strings with one selectable row, marked by an image that is visible only on the
 * row at selectedPosition. A tap stores the row's position as selectedPosition, calls
 * itemClickListener, then marks the new and the previous row changed. -1 stands for no selection
 * and is the starting state.
 */
package com.dalratra.dalratra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class SelectListAdapter extends RecyclerView.Adapter<SelectListAdapter.ItemViewHolder> {

    /**
     * Kept by reference, and getItemCount reads its size on each call, so additions need a notify
     * call before they appear.
     */
    private final ArrayList<String> items;
    private final Context context;
    private int selectedPosition;
    private AdapterView.OnItemClickListener itemClickListener;


    public SelectListAdapter(Context mContext, ArrayList<String> mData) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(mData, "mData");
        this.context = mContext;
        this.items = mData;
        this.selectedPosition = -1;
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            this.textView = itemView.findViewById(R.id.text);
            this.imageView = itemView.findViewById(R.id.image);
        }

        public final ImageView getImageView() {
            return imageView;
        }

        public final TextView getTextView() {
            return textView;
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // 8 and 0 are View.GONE and View.VISIBLE; GONE removes the image from the layout on
        // unselected rows.
        int i = 8;
        ImageView imageView = holder.getImageView();
        if (selectedPosition == position) {
            i = 0;
        }
        imageView.setVisibility(i);
        holder.getTextView().setText(this.items.get(position));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(this.context).inflate(R.layout.cell_list_select_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "from(mContext).inflate(R.layout.cell_list_select_item, parent, false)");
        final ItemViewHolder holder = new ItemViewHolder(view);
        // The listener captures the holder so it reads the holder's current adapter position at
        // tap time, which can differ from its position at creation once rows are recycled.
        holder.itemView.setOnClickListener(v -> {
            onHolderClicked(holder, this, v);
        });
        return holder;
    }

    private static void onHolderClicked(ItemViewHolder holder, SelectListAdapter adapter, View v) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        // A tap is ignored when holder.getAdapterPosition() returns -1.
        if (holder.getAdapterPosition() != -1) {
            // Tapping the row that is already selected is not filtered out: it still calls the
            // listener, and that row is marked changed twice.
            int lastSelectedPosition = adapter.getSelectedPosition();
            adapter.setSelectedPosition(holder.getAdapterPosition());
            AdapterView.OnItemClickListener itemClickListener = adapter.getItemClickListener();
            if (itemClickListener != null) {
                // The AdapterView argument is null and the id is 0. The listener runs before the
                // rows are marked changed but can already read the new selectedPosition.
                itemClickListener.onItemClick(null, holder.itemView, holder.getAdapterPosition(), 0L);
            }
            // Example: moving from row 2 to row 5 sets selectedPosition to 5, then marks rows 5
            // and 2 changed so the image moves.
            adapter.notifyItemChanged(adapter.getSelectedPosition());
            adapter.notifyItemChanged(lastSelectedPosition);
        }
    }

    public final AdapterView.OnItemClickListener getItemClickListener() {
        return this.itemClickListener;
    }

    public final int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public final void setItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public final void setSelectedPosition(int i) {
        // Sets the field without notifying, so rows show the change only after the caller notifies
        // the adapter.
        this.selectedPosition = i;
    }
}
