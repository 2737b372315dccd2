/*
 * Shows a numbered list of strings, each row a number such as "1." beside its text. Row text is
 * read by position from the list given to the constructor. The row count that ListAdapter reports
 * comes from the list last passed to submitList, so both lists need entries for every shown
 * position.
 */
package com.dalratra.dalratra.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class MultiTextAdapter extends ListAdapter<String, MultiTextAdapter.TextPairViewHolder> {
    /**
     * Held by reference, so changes the caller makes to this list appear on the next bind.
     */
    private final List<String> items;

    public static final class TextPairViewHolder extends RecyclerView.ViewHolder {
        private final TextView contentView;
        private final TextView numberView;

        public TextPairViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            // Neither lookup is checked; a layout without these ids leaves the field null, and
            // binding then throws.
            this.numberView = itemView.findViewById(R.id.text_no);
            this.contentView = itemView.findViewById(R.id.text_content);
        }

        public final TextView getContentView() {
            return this.contentView;
        }

        public final TextView getNumberView() {
            return this.numberView;
        }
    }

    /**
     * Both callbacks use string equality, so two equal strings count as the same item with
     * unchanged content.
     */
    public static final class TextDiffCallback extends DiffUtil.ItemCallback<String> {
        @Override // androidx.recyclerview.widget.DiffUtil.ItemCallback
        public boolean areItemsTheSame(String oldItem, String newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return Intrinsics.areEqual(oldItem, newItem);
        }

        @Override // androidx.recyclerview.widget.DiffUtil.ItemCallback
        public boolean areContentsTheSame(String oldItem, String newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return Intrinsics.areEqual(oldItem, newItem);
        }
    }

    public MultiTextAdapter(List<String> mList) {
        // ListAdapter uses this callback to diff the lists passed to submitList.
        super(new TextDiffCallback());
        Intrinsics.checkNotNullParameter(mList, "mList");
        this.items = mList;
    }

    @Override
    public void onBindViewHolder(TextPairViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        TextView numberView = holder.getNumberView();
        // Numbers are 1-based: position 0 shows "1." and position 4 shows "5.".
        numberView.setText((position + 1) + ".");
        TextView contentView = holder.getContentView();
        // Throws IndexOutOfBoundsException when items is shorter than the submitted list.
        contentView.setText(this.items.get(position));
    }

    @Override
    public TextPairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Inflating with the parent's context uses that context's theme, and attachToRoot is false
        // so RecyclerView adds the row itself.
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_dalratra_multi_text, parent, false);
        Intrinsics.checkNotNullExpressionValue(cellView, "from(parent.context).inflate(R.layout.cell_dalratra_multi_text, parent, false)");
        return new TextPairViewHolder(cellView);
    }
}
