/*
 * Adds a horizontal gap in front of each RecyclerView item except the one at adapter position 0,
 * so items in a horizontal list end up evenly separated.
 */
package com.dalratra.dalratra.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalratra.dalratra.util.UiUtils;

public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    final Context context;

    ItemSpacingDecoration(Context context) {
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item except the first gets a left gap
        if (parent.getChildAdapterPosition(view) != 0) {
            // dpToPx converts 30 dp using this context's density, and the result becomes the
            // item's left inset.
            outRect.left = UiUtils.INSTANCE.dpToPx(context, 30);
        }
    }
}
