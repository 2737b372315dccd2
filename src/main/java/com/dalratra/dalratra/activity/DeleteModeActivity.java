/*
 * Base screen for a list that switches between a normal mode and a delete or selection mode.
 * onCreate loads a fixed layout, looks up the header, list and status views, wires their clicks
 * and gives the list a vertical layout manager. It then calls the subclass's initContent and
 * finally hideAllActions, so every header action starts hidden. Subclasses supply a
 * SelectableAdapter through bindAdapter, report load results through onItemSelected, where 0 means
 * success, and implement retryLoad. inDeleteMode holds the mode. enterDeleteMode and
 * exitDeleteMode keep the adapter's selection mode and the header's texts and visibility in step
 * with it.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.SelectableAdapter;
import com.dalratra.dalratra.listener.IntegerCallback;

abstract public class DeleteModeActivity
        extends BaseActivity
        implements IntegerCallback,
        SelectableAdapter.OnItemLongClickListener,
        SelectableAdapter.OnItemClickListener{

    //region class_variable
    private boolean allSelected;

    private View deleteModeLayout;
    private TextView backText;
    private TextView selectAllText;
    private TextView middleTitleText;
    private TextView rightTitleText;
    private TextView topHintText;
    private RecyclerView recyclerView;
    private ViewGroup networkErrorLayout;
    private ViewGroup noContentLayout;
    private TextView addText;
    private TextView operationText;
    private TextView doneText;

    /**
     * Read by handleBack, confirmSelection, setDoneEnabled and onItemLongClick to choose their
     * behaviour.
     */
    private boolean inDeleteMode;

    /**
     * Set only by bindAdapter and may be null. Several methods check for null before using it.
     */
    private SelectableAdapter adapter;
    //endregion


    //region handle_ui
    private void toggleSelectAll() {
        // Does nothing until an adapter has been bound.
        if (adapter == null) return;
        // For example, the first tap after entering delete mode flips false to true, selects every
        // item and enables done. The next tap deselects all and disables done.
        allSelected = !allSelected;
        selectAllText.setSelected(allSelected);
        if (allSelected) {
            adapter.selectAll();
            doneText.setEnabled(true);
        } else {
            adapter.deselectAll();
            doneText.setEnabled(false);
        }
        // Done stays visible in both states and is only enabled or disabled.
        doneText.setVisibility(View.VISIBLE);
    }
    //endregion


    //region click_listener_method
    private static void onBackClicked(DeleteModeActivity activity, View view) {
        activity.handleBack();
    }

    private static void onRightTitleClicked(DeleteModeActivity activity, View view) {
        activity.toggleDeleteMode();
    }

    private static void onSelectAllClicked(DeleteModeActivity activity, View view) {
        activity.toggleSelectAll();
    }

    private static void onAddClicked(DeleteModeActivity activity, View view) {
        // The add button only calls hideNoContentView, which is empty here, so a subclass override
        // decides what happens.
        activity.hideNoContentView();
    }

    private static void onDoneClicked(DeleteModeActivity activity, View view) {
        activity.confirmSelection();
    }

    private static void onReloadClicked(DeleteModeActivity activity, View view) {
        // The error panel is hidden before retrying. onItemSelected shows it again when it
        // receives a code other than 0.
        activity.getNetworkErrorLayout().setVisibility(View.GONE);
        activity.retryLoad();
    }
    //endregion

    public final TextView getBackText() {
        return backText;
    }

    public final TextView getDoneText() {
        return doneText;
    }

    protected final boolean isInDeleteMode() {
        return inDeleteMode;
    }

    public final TextView getMiddleTitleText() {
        return middleTitleText;
    }

    public final ViewGroup getNoContentLayout() {
        return noContentLayout;
    }

    public final TextView getOperationText() {
        return operationText;
    }

    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public final ViewGroup getNetworkErrorLayout() {
        return networkErrorLayout;
    }

    public final TextView getRightTitleText() {
        return rightTitleText;
    }

    public final TextView getTopHintText() {
        return topHintText;
    }

    /**
     * Runs after every view field has been looked up and the list has its layout manager, so
     * bindAdapter can be called from here. hideAllActions runs right after it.
     */
    abstract public void initContent();

    /**
     * Called by the reload text in the network error panel, after that panel has been hidden.
     */
    abstract public void retryLoad();

    protected void enterDeleteMode() {
        inDeleteMode = true;

        if (adapter != null) {
            adapter.setSelectionMode(true);
        }
        // The header switches to its delete-mode form: the right title gets a new text, select-all
        // appears, back is hidden and the middle title is shown.
        rightTitleText.setText(getText(R.string.trans0025));
        // The right title is visible only when the list has at least one item.
        rightTitleText.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        selectAllText.setVisibility(View.VISIBLE);
        doneText.setText(getText(R.string.trans0033));
        // Done starts disabled until something is selected. toggleSelectAll, setDoneEnabled and
        // onItemLongClick enable it.
        doneText.setEnabled(false);
        doneText.setVisibility(View.VISIBLE);
        backText.setVisibility(View.GONE);
        middleTitleText.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses enterDeleteMode and re-enables done for normal mode. allSelected is not reset here;
     * toggleDeleteMode resets it before calling this.
     */
    protected void exitDeleteMode() {
        inDeleteMode = false;

        rightTitleText.setText(getText(R.string.trans0033));
        if (adapter != null) {
            adapter.setSelectionMode(false);
        }
        rightTitleText.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        selectAllText.setVisibility(View.GONE);
        selectAllText.setSelected(false);
        doneText.setText(getText(R.string.trans0035));
        doneText.setEnabled(true);
        doneText.setVisibility(View.VISIBLE);
        backText.setVisibility(View.VISIBLE);
        middleTitleText.setVisibility(View.GONE);

    }

    /**
     * Empty hook. onItemSelected calls it with true after a successful load.
     */
    protected void onDeleteModeChanged(boolean inDeleteMode) {

    }

    /**
     * Hides every header action, including the top hint, and resets the done and right-title texts
     * to their normal-mode strings. Pieces reappear only through a mode change or onItemSelected.
     */
    protected void hideAllActions() {
        selectAllText.setVisibility(View.GONE);
        doneText.setText(getText(R.string.trans0035));
        doneText.setVisibility(View.GONE);
        rightTitleText.setText(getText(R.string.trans0033));
        rightTitleText.setVisibility(View.GONE);
        middleTitleText.setVisibility(View.GONE);
        topHintText.setVisibility(View.GONE);
    }

    public void handleBack() {
        // In delete mode the back action does nothing, and the back text is hidden in that mode
        // anyway.
        if (!inDeleteMode) {
            finish();
        }
    }

    @Override
    public void onItemClick(int position, View v) {
        // Forwards to the adapter with the arguments swapped into the adapter's order, view first,
        // then position.
        adapter.onItemClick(v, position);

    }

    /**
     * Empty hook. confirmSelection passes this activity as the IntegerCallback.
     */
    protected void registerListener(IntegerCallback integerCallback) {
    }

    /**
     * Handles the done button. In delete mode it hands this activity to registerListener;
     * otherwise it calls hideNoContentView.
     */
    public final void confirmSelection() {
        if (inDeleteMode) {
            registerListener(this);
        } else {
            hideNoContentView();
        }
    }

    @Override
    public void hideNoContentView() {
    }

    public final void toggleDeleteMode() {
        // Reset in both directions, so the first select-all tap after any mode change always
        // selects all.
        allSelected = false;
        if (!inDeleteMode) {
            enterDeleteMode();
        } else {
            exitDeleteMode();
            if (adapter != null) {
                adapter.setSelectionMode(false);
            }
        }
    }

    /**
     * A long press in normal mode enters delete mode and selects the pressed item. Done is
     * re-enabled right after enterDeleteMode disabled it, because one item is now selected.
     * Returning true consumes the press; in delete mode it returns false.
     */
    @Override
    public boolean onItemLongClick(int position, View v) {
        if (!inDeleteMode) {
            enterDeleteMode();
            doneText.setEnabled(true);
            adapter.selectItem(position);
            return true;
        } else return false;
    }

    /**
     * A null adapter clears the list's adapter and attaches no listeners.
     */
    protected final void bindAdapter(SelectableAdapter selectableAdapter) {
        adapter = selectableAdapter;
        recyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.setClickListener(this);
        }
        if (adapter != null) {
            adapter.setLongClickListener(this);
        }
    }

    @Override
    public void onItemSelected(Integer resultCode) {
        // A null code or anything other than 0 counts as a load failure. For example, code 0 with
        // 3 items shows the list and done and hides the empty panel. Code 0 with 0 items, or with
        // no adapter, shows the empty panel and hides the list and done.
        if (resultCode != null && resultCode == 0) {
            setNetworkErrorVisible(false);
            onDeleteModeChanged(true);
            if (adapter == null || adapter.getItemCount() == 0) {
                setNoContentVisible(true);
                doneText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else {
                setNoContentVisible(false);
                recyclerView.setVisibility(View.VISIBLE);
                doneText.setVisibility(View.VISIBLE);
            }
        } else {
            // On failure, the list, done and the top hint are hidden behind the error panel.
            setNetworkErrorVisible(true);
            recyclerView.setVisibility(View.GONE);
            doneText.setVisibility(View.GONE);
            topHintText.setVisibility(View.GONE);
        }
        // In both branches, the right title is shown only when a bound adapter has items.
        rightTitleText.setVisibility(adapter != null && adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public final void setDoneEnabled(boolean b) {
        // Ignored outside delete mode, where exitDeleteMode keeps done enabled.
        if (inDeleteMode) {
            doneText.setEnabled(b);
        }
    }

    public final void setNoContentVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        noContentLayout.setVisibility(vis);
        // The add text always shares the empty panel's visibility.
        addText.setVisibility(vis);
    }

    public final void setNetworkErrorVisible(boolean visible) {
        if (visible) {
            ViewGroup layout = networkErrorLayout;
            layout.setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.text_reload))
                    .setOnClickListener(view -> DeleteModeActivity.onReloadClicked(DeleteModeActivity.this, view));
        } else {
            networkErrorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findViewById below looks in this layout.
        setContentView(R.layout.dalratra_activity_delete_mode);

        deleteModeLayout = findViewById(R.id.layout_delete_mode);
        backText = (TextView) findViewById(R.id.text_back);
        selectAllText = (TextView) findViewById(R.id.text_all);
        middleTitleText = (TextView) findViewById(R.id.text_middle_title);
        rightTitleText = (TextView) findViewById(R.id.text_right_title);
        topHintText = (TextView) findViewById(R.id.text_top_hint);
        recyclerView = findViewById(R.id.recycle_list);
        networkErrorLayout = findViewById(R.id.layout_network_error);
        noContentLayout = findViewById(R.id.layout_no_content);
        addText = findViewById(R.id.text_add);
        operationText = findViewById(R.id.text_operation);
        doneText = findViewById(R.id.text_done);

        // Only these five click targets are null-checked. recyclerView is used unchecked just
        // below, so the layout must contain it.
        if (backText != null) backText.setOnClickListener(v -> onBackClicked(DeleteModeActivity.this, v));
        if (rightTitleText != null) rightTitleText.setOnClickListener(v -> onRightTitleClicked(DeleteModeActivity.this, v));
        if (selectAllText != null) selectAllText.setOnClickListener(v -> onSelectAllClicked(DeleteModeActivity.this, v));
        if (addText != null) addText.setOnClickListener(v -> onAddClicked(DeleteModeActivity.this, v));
        if (doneText != null) doneText.setOnClickListener(v -> onDoneClicked(DeleteModeActivity.this, v));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        initContent();
        hideAllActions();
    }

    /**
     * Syncs only the flag and the select-all indicator; the adapter's selection is left untouched.
     */
    public final void setAllSelected(boolean b) {
        allSelected = b;
        selectAllText.setSelected(b);
    }


}
