/*
 * Shows a list of strings in a bottom popup and returns the position of the item the user taps.
 * onCreate takes the list from "extraDataList", builds a SelectListAdapter over it with the
 * earlier selection passed in, and attaches it to the RecyclerView. A tap goes to onItemSelected,
 * which sets RESULT_OK with "extraSelectPosition" and finishes. The caller gets back only an index
 * into the list it sent.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.SelectListAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ListSelectActivity extends BottomPopupActivity {
    private SelectListAdapter mListAdapter;
    private RecyclerView      mRecyclerView;
    private ArrayList<String> mData;

    private static final void onItemSelected(ListSelectActivity listSelectActivity, AdapterView<?> adapterView, View view, int i, long j) {
        Intrinsics.checkNotNullParameter(listSelectActivity, "this$0");
        // The position is an index into the list that arrived in extraDataList, so the caller
        // resolves it against its own copy.
        Intent putExtra = new Intent().putExtra("extraSelectPosition", i);
        listSelectActivity.setResult(Activity.RESULT_OK, putExtra);
        listSelectActivity.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView( R.layout.activity_list_select);
        Intent intent = getIntent();
        ArrayList<String> arrayList = null;
        if (intent != null) {
           arrayList = intent.getStringArrayListExtra("extraDataList");
         }
        // A missing intent or a missing list extra makes this check throw, so callers must always
        // send extraDataList.
        Intrinsics.checkNotNull(arrayList);
        mData = arrayList;
        ArrayList<String> localVar = mData;
        SelectListAdapter selectListAdapter;
        if (localVar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mData");
            throw null;
        }
        selectListAdapter = new SelectListAdapter(this, localVar);
        mListAdapter = selectListAdapter;
        // Falls back to -1 when there is no intent or no earlier position, and the adapter
        // receives -1 unchanged.
        selectListAdapter.setSelectedPosition(getIntent() == null ? -1 : getIntent().getIntExtra("extraSelectPosition", -1));
        View findViewById = findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.recycler_view)");
        mRecyclerView = (RecyclerView) findViewById;
        RecyclerView recyclerView = mRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
        // A default LinearLayoutManager lays the items out in a single vertical column.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView = mRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
        selectListAdapter = mListAdapter;
        if (selectListAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mListAdapter");
            throw null;
        }
        recyclerView.setAdapter(selectListAdapter);
        // Each tap closes the popup at once, with no confirmation step.
        selectListAdapter.setItemClickListener((adapterView, view, position, id) -> onItemSelected(this, adapterView, view, position, id));
    }

}
