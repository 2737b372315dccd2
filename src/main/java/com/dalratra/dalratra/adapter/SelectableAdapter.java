/*
 * Base for lists whose rows are either tapped normally or, in selection mode, toggled for
 * deletion. Subclasses fill items through getItems and handle ordinary taps in onItemTap. The
 * click and long-click listeners live in static fields, so every SelectableAdapter instance and
 * every SelectableViewHolder share the last listeners set on any of them. In selection mode,
 * onItemClick flips an item's selected flag and its membership in selectedItems, then
 * updateToolbar reports the state to a DeleteModeActivity host. exitSelectionMode removes the
 * chosen items from the list.
 */
package com.dalratra.dalratra.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalratra.dalratra.activity.DeleteModeActivity;
import com.dalratra.dalratra.model.DeleteObj;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<DeleteObj> items;
    private boolean selectionMode;
    /**
     * Holds the same DeleteObj instances as items whose selected flag is true, in the order they
     * were added.
     */
    private List<DeleteObj> selectedItems;
    private static OnItemClickListener clickListener;
    private static OnItemLongClickListener longClickListener;

    /**
     * Only forwards to the static getters, and it is how view holders reach the current listeners.
     */
    public static final ListenerRegistry registry = new ListenerRegistry(null);

    public static final class ListenerRegistry {
        private ListenerRegistry() {
        }

        public ListenerRegistry(DefaultConstructorMarker marker) {
            this();
        }

        protected final OnItemClickListener getClickListener() {
            return SelectableAdapter.getClickListener();
        }

        protected final OnItemLongClickListener getLongClickListener() {
            return SelectableAdapter.getLongClickListener();
        }
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public SelectableViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            OnItemClickListener listener = SelectableAdapter.registry.getClickListener();
            if (listener != null) {
                listener.onItemClick(getAdapterPosition(), v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            OnItemLongClickListener listener = SelectableAdapter.registry.getLongClickListener();
            // Returning false when no listener is set tells Android the long press was not
            // consumed.
            return listener == null ? false : listener.onItemLongClick(getAdapterPosition(), v);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SelectableAdapter(Context mContext) {
        this.context = mContext;
        items = new ArrayList<DeleteObj>();
        selectedItems = new ArrayList<DeleteObj>();
    }

    protected final Context getContext() { return context; }
    protected final List<DeleteObj> getItems() { return items; }
    protected final List<DeleteObj> getSelectedList() { return selectedItems; }
    public final List<DeleteObj> getSelectedItems() { return selectedItems; }
    protected final boolean isSelectionMode() { return selectionMode; }
    protected final void clearItems() { items.clear(); selectedItems.clear(); }

    public abstract void onItemTap(View view);

    public final void onItemClick(View view, int position) {
        // Outside selection mode the tap goes to the subclass's onItemTap with only the view, not
        // the position.
        if (selectionMode) toggleSelection(view, position);
        else onItemTap(view);
    }

    private final void toggleSelection(View view, int position) {
        DeleteObj obj = items.get(position);
        if (obj.isSelected()) { obj.setSelected(false); selectedItems.remove(obj); }
        else { obj.setSelected(true); selectedItems.add(obj); }
        notifyItemChanged(position);
        updateToolbar();
    }

    public final void exitSelectionMode() {
        selectionMode = false;
        // Exiting drops the items that match the selected ones, so the rows chosen in selection
        // mode disappear. The remaining items are reset to unselected.
        items.removeAll(selectedItems);
        for (DeleteObj obj : items) { obj.setSelected(false); }
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public final void selectItem(int position) {
        DeleteObj obj = items.get(position);
        obj.setSelected(true);
        selectedItems.add(obj);
        notifyItemChanged(position);
        updateToolbar();
    }

    /**
     * selectAll and deselectAll refresh all rows but do not call updateToolbar. The loop walks
     * indexes 0 through size-1: with 3 items it handles 0, 1 and 2, then stops when i becomes 3.
     */
    public final void selectAll() {
        selectedItems.clear();
        int size = items.size();
        if (size > 0) {
            int i = 0;
            while (true) {
                int index = i;
                i = index + 1;
                items.get(index).setSelected(true);
                selectedItems.add(items.get(index));
                if (i > size - 1) break;
            }
        }
        notifyDataSetChanged();
    }

    public final void deselectAll() {
        int size = items.size();
        if (size > 0) {
            int i = 0;
            while (true) {
                int index = i;
                i = index + 1;
                items.get(index).setSelected(false);
                if (i > size - 1) break;
            }
        }
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Entering or leaving the mode this way clears every selection without removing anything,
     * unlike exitSelectionMode.
     */
    public final void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        for (DeleteObj obj : items) { obj.setSelected(false); }
        selectedItems.clear();
        notifyDataSetChanged();
    }

    // Syncs the host activity's "select all" and "done" controls with the current selection
    private void updateToolbar() {
        Context ctx = context;
        if (!(ctx instanceof DeleteModeActivity)) return;
        int count = selectedItems.size();
        // This check comes first, so with no items a count of 0 equals the size, and the
        // all-selected state is shown with done enabled. With 5 items, 5 selected sets
        // all-selected and enables done, 0 clears both, and 2 clears all-selected but enables
        // done.
        if (count == items.size()) {
            ((DeleteModeActivity) context).setAllSelected(true);
        } else if (count == 0) {
            ((DeleteModeActivity) context).setAllSelected(false);
            ((DeleteModeActivity) context).setDoneEnabled(false);
            return;
        } else {
            ((DeleteModeActivity) context).setAllSelected(false);
        }
        ((DeleteModeActivity) context).setDoneEnabled(true);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public static final OnItemClickListener getClickListener() { return clickListener; }

    public static final OnItemLongClickListener getLongClickListener() { return longClickListener; }

    public final void setLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        longClickListener = onItemLongClickListener;
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(int position, View view);
    }

    public void setClickListener(OnItemClickListener onItemClickListener) {
        clickListener = onItemClickListener;
    }
}
