/*
 * Lays out fifteen name labels, loaded from string resources in the constructor, in rows of three
 * cells, five rows in all. Each bound cell gets its label as both text and tag, and is selected
 * when the label equals deviceName ignoring case. All cells share the single click listener passed
 * in, which can read the chosen label from the clicked view's tag. setDeviceName swaps the
 * compared name and rebinds every row so the selection marks move.
 */
package com.dalratra.dalratra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class RenameDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One listener instance serves every cell in every row.
     */
    private final View.OnClickListener clickListener;
    private final Context context;
    /**
     * The constructor accepts null here, which matches no label, while setDeviceName rejects null.
     */
    private String deviceName;
    /**
     * Read by index in onBindViewHolder: row p uses entries (p + 1) * 3 - 3 to (p + 1) * 3 - 1, so
     * the array order sets the grid order.
     */
    private final String[] labels;

    /**
     * Ordinals serve as RecyclerView view types: RENAME_TWO is 0 and RENAME_THREE is 1.
     */
    private enum RowType {
        RENAME_TWO,
        RENAME_THREE
    }

    public static final class TwoColumnViewHolder extends RecyclerView.ViewHolder {
        private TextView leftText;
        private TextView rightText;

        /**
         * Both lookups are checked and throw if the layout lacks either id.
         */
        public TwoColumnViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(R.id.text_two_left);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.text_two_left)");
            this.leftText = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.text_two_right);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.text_two_right)");
            this.rightText = (TextView) findViewById2;
        }

        public final TextView getLeftText() {
            return this.leftText;
        }

        public final TextView getRightText() {
            return this.rightText;
        }
    }

    public static final class ThreeColumnViewHolder extends RecyclerView.ViewHolder {
        private TextView leftText;
        private TextView middleText;
        private TextView rightText;

        /**
         * All three lookups are checked and throw if the layout lacks any id, and the casts
         * require TextViews.
         */
        public ThreeColumnViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(R.id.text_three_left);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.text_three_left)");
            this.leftText = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.text_three_middle);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.text_three_middle)");
            this.middleText = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(R.id.text_three_right);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.text_three_right)");
            this.rightText = (TextView) findViewById3;
        }

        public final TextView getLeftText() {
            return this.leftText;
        }

        public final TextView getMiddleText() {
            return this.middleText;
        }

        public final TextView getRightText() {
            return this.rightText;
        }
    }

    public RenameDeviceAdapter(Context mContext, View.OnClickListener mClickListener, String deviceName) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(mClickListener, "mClickListener");
        this.context = mContext;
        this.clickListener = mClickListener;
        this.deviceName = deviceName;
        // The array has a fixed size of 15, and entry k holds the k-th resource string in this
        // sequence. getItemCount divides this length by 3.
        String[] strArr = new String[15];
        String string = mContext.getResources().getString(R.string.trans0349);
        Intrinsics.checkNotNullExpressionValue(string, "mContext.resources.getString(R.string.trans0349)");
        strArr[0] = string;
        String string2 = mContext.getResources().getString(R.string.trans0350);
        Intrinsics.checkNotNullExpressionValue(string2, "mContext.resources.getString(R.string.trans0350)");
        strArr[1] = string2;
        String string3 = mContext.getResources().getString(R.string.trans0351);
        Intrinsics.checkNotNullExpressionValue(string3, "mContext.resources.getString(R.string.trans0351)");
        strArr[2] = string3;
        String string4 = mContext.getResources().getString(R.string.trans0352);
        Intrinsics.checkNotNullExpressionValue(string4, "mContext.resources.getString(R.string.trans0352)");
        strArr[3] = string4;
        String string5 = mContext.getResources().getString(R.string.trans0353);
        Intrinsics.checkNotNullExpressionValue(string5, "mContext.resources.getString(R.string.trans0353)");
        strArr[4] = string5;
        String string6 = mContext.getResources().getString(R.string.trans0354);
        Intrinsics.checkNotNullExpressionValue(string6, "mContext.resources.getString(R.string.trans0354)");
        strArr[5] = string6;
        String string7 = mContext.getResources().getString(R.string.trans0355);
        Intrinsics.checkNotNullExpressionValue(string7, "mContext.resources.getString(R.string.trans0355)");
        strArr[6] = string7;
        String string8 = mContext.getResources().getString(R.string.trans0356);
        Intrinsics.checkNotNullExpressionValue(string8, "mContext.resources.getString(R.string.trans0356)");
        strArr[7] = string8;
        String string9 = mContext.getResources().getString(R.string.trans0357);
        Intrinsics.checkNotNullExpressionValue(string9, "mContext.resources.getString(R.string.trans0357)");
        strArr[8] = string9;
        String string10 = mContext.getResources().getString(R.string.trans0358);
        Intrinsics.checkNotNullExpressionValue(string10, "mContext.resources.getString(R.string.trans0358)");
        strArr[9] = string10;
        String string11 = mContext.getResources().getString(R.string.trans0359);
        Intrinsics.checkNotNullExpressionValue(string11, "mContext.resources.getString(R.string.trans0359)");
        strArr[10] = string11;
        String string12 = mContext.getResources().getString(R.string.trans0360);
        Intrinsics.checkNotNullExpressionValue(string12, "mContext.resources.getString(R.string.trans0360)");
        strArr[11] = string12;
        String string13 = mContext.getResources().getString(R.string.trans0361);
        Intrinsics.checkNotNullExpressionValue(string13, "mContext.resources.getString(R.string.trans0361)");
        strArr[12] = string13;
        String string14 = mContext.getResources().getString(R.string.trans0362);
        Intrinsics.checkNotNullExpressionValue(string14, "mContext.resources.getString(R.string.trans0362)");
        strArr[13] = string14;
        String string15 = mContext.getResources().getString(R.string.trans0363);
        Intrinsics.checkNotNullExpressionValue(string15, "mContext.resources.getString(R.string.trans0363)");
        strArr[14] = string15;
        // Assigned only after every entry is filled, so getItemCount and onBindViewHolder never
        // see an empty slot.
        this.labels = strArr;
    }

    public final void setDeviceName(String deviceName) {
        Intrinsics.checkNotNullParameter(deviceName, "deviceName");
        this.deviceName = deviceName;
        // notifyDataSetChanged rebinds every row, since any cell in the grid may gain or lose its
        // selected state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Integer division by 3: the 15 labels give 5 rows, and an empty array gives 0.
        return this.labels.length == 0 ? 0 : this.labels.length / 3;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, and labels never changes after construction, so each id keeps naming
        // the same row.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Ties the view type to getRowType so onCreateViewHolder can pick the layout from the type
        // alone.
        return getRowType(position).ordinal();
    }

    private final RowType getRowType(int position) {
        // Every position gets RENAME_THREE, so getItemViewType returns 1 for each row and
        // onCreateViewHolder inflates the three-cell layout.
        return RowType.RENAME_THREE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        if (holder instanceof TwoColumnViewHolder) {
            // Two-cell rows map position p to labels end - 2 and end - 1, where end = 2(p + 1) +
            // (p + 1) / 2. For example, p = 0 gives end 2 and labels 0 and 1, p = 1 gives end 5
            // and labels 3 and 4, and p = 2 gives end 7 and labels 5 and 6.
            int base = (position + 1) * 2;
            int end = base + (position + 1) / 2;
            // When end - 1 equals the array length, the right cell has no label and is hidden.
            // When the array reaches end, the right cell shows labels[end - 1].
            if (end - 1 == this.labels.length) {
                ((TwoColumnViewHolder) holder).getRightText().setVisibility(View.GONE);
            } else if (this.labels.length >= end) {
                ((TwoColumnViewHolder) holder).getRightText().setVisibility(View.VISIBLE);
                ((TwoColumnViewHolder) holder).getRightText().setText(this.labels[end - 1]);
                ((TwoColumnViewHolder) holder).getRightText().setSelected(StringsKt.equals(this.labels[end - 1], this.deviceName, true));
                ((TwoColumnViewHolder) holder).getRightText().setTag(this.labels[end - 1]);
            }
            ((TwoColumnViewHolder) holder).getLeftText().setVisibility(View.VISIBLE);
            ((TwoColumnViewHolder) holder).getLeftText().setText(this.labels[end - 2]);
            ((TwoColumnViewHolder) holder).getLeftText().setTag(this.labels[end - 2]);
            ((TwoColumnViewHolder) holder).getLeftText().setSelected(StringsKt.equals(this.labels[end - 2], this.deviceName, true));
            ((TwoColumnViewHolder) holder).getLeftText().setOnClickListener(this.clickListener);
            ((TwoColumnViewHolder) holder).getRightText().setOnClickListener(this.clickListener);
            // Returns here so the three-cell binding below never runs for a two-cell holder.
            return;
        }
        // rowEnd is one past the row's last label: position 0 covers labels 0 to 2, and position 4
        // covers labels 12 to 14.
        int rowEnd = (position + 1) * 3;
        // The length checks handle a final row with one or two labels. A length of rowEnd - 2
        // leaves only the left cell, rowEnd - 1 hides just the right cell, and a length of at
        // least rowEnd fills all three. Each branch sets visibility explicitly because a recycled
        // holder may carry cells hidden by an earlier bind. The left cell is filled after this in
        // every case, and the listener goes on all three cells, hidden ones included.
        if (rowEnd - 2 == this.labels.length) {
            ((ThreeColumnViewHolder) holder).getMiddleText().setVisibility(View.GONE);
            ((ThreeColumnViewHolder) holder).getRightText().setVisibility(View.GONE);
        } else if (rowEnd - 1 == this.labels.length) {
            ((ThreeColumnViewHolder) holder).getMiddleText().setVisibility(View.VISIBLE);
            ((ThreeColumnViewHolder) holder).getMiddleText().setText(this.labels[rowEnd - 2]);
            ((ThreeColumnViewHolder) holder).getMiddleText().setTag(this.labels[rowEnd - 2]);
            ((ThreeColumnViewHolder) holder).getMiddleText().setSelected(StringsKt.equals(this.labels[rowEnd - 2], this.deviceName, true));
            ((ThreeColumnViewHolder) holder).getRightText().setVisibility(View.GONE);
        } else if (this.labels.length >= rowEnd) {
            ((ThreeColumnViewHolder) holder).getMiddleText().setVisibility(View.VISIBLE);
            ((ThreeColumnViewHolder) holder).getMiddleText().setText(this.labels[rowEnd - 2]);
            ((ThreeColumnViewHolder) holder).getMiddleText().setTag(this.labels[rowEnd - 2]);
            ((ThreeColumnViewHolder) holder).getMiddleText().setSelected(StringsKt.equals(this.labels[rowEnd - 2], this.deviceName, true));
            ((ThreeColumnViewHolder) holder).getRightText().setVisibility(View.VISIBLE);
            ((ThreeColumnViewHolder) holder).getRightText().setText(this.labels[rowEnd - 1]);
            ((ThreeColumnViewHolder) holder).getRightText().setTag(this.labels[rowEnd - 1]);
            ((ThreeColumnViewHolder) holder).getRightText().setSelected(StringsKt.equals(this.labels[rowEnd - 1], this.deviceName, true));
        }
        ((ThreeColumnViewHolder) holder).getLeftText().setVisibility(View.VISIBLE);
        ((ThreeColumnViewHolder) holder).getLeftText().setText(this.labels[rowEnd - 3]);
        ((ThreeColumnViewHolder) holder).getLeftText().setTag(this.labels[rowEnd - 3]);
        ((ThreeColumnViewHolder) holder).getLeftText().setSelected(StringsKt.equals(this.labels[rowEnd - 3], this.deviceName, true));
        ((ThreeColumnViewHolder) holder).getLeftText().setOnClickListener(this.clickListener);
        ((ThreeColumnViewHolder) holder).getMiddleText().setOnClickListener(this.clickListener);
        ((ThreeColumnViewHolder) holder).getRightText().setOnClickListener(this.clickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        RecyclerView.ViewHolder viewHolder;
        // viewType is compared with the enum ordinals that getItemViewType returns, and any value
        // other than 0 gets the three-cell layout.
        if (RowType.RENAME_TWO.ordinal() == viewType) {
            // attachToRoot is false in both branches, because RecyclerView adds the row to parent
            // itself.
            View rootView = LayoutInflater.from(this.context).inflate(R.layout.dalratra_cell_rename_device_two, parent, false);
            Intrinsics.checkNotNullExpressionValue(rootView, "rootView");
            viewHolder = new TwoColumnViewHolder(rootView);
        } else {
            View rootView2 = LayoutInflater.from(this.context).inflate(R.layout.dalratra_cell_rename_device_three, parent, false);
            Intrinsics.checkNotNullExpressionValue(rootView2, "from(\n                    mContext).inflate(R.layout.dalratra_cell_rename_device_three, parent, false)");
            viewHolder = new ThreeColumnViewHolder(rootView2);
        }
        return viewHolder;
    }
}
