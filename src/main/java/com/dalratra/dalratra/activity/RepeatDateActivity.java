/*
 * Edits the weekdays a schedule repeats on. Selected day names arrive in "repeatKey", and a
 * single-choice flag arrives in "repeatKeySingleChoice". RepeatDateAdapter holds the selection
 * state and toggles it on row taps. Leaving through back or home returns the selected names under
 * "repeatKey" with RESULT_OK.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.RepeatDateAdapter;
import com.dalratra.dalratra.config.Weekdays;

import java.util.ArrayList;

public final class RepeatDateActivity extends TitleBarActivity implements AdapterView.OnItemClickListener {
    private ListView repeatListView;

    private RepeatDateAdapter repeatAdapter;

    @Override
    protected void onHomeClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // An open popup is closed first; only the next back press returns the result and finishes.
        if (isPopupShowing()) {
            dismissPopup();
        } else {
            // If the adapter was never built, the screen finishes without setting a result.
            if (repeatAdapter != null) {
                ArrayList<String> array = new ArrayList<>();
                Boolean[] selections = repeatAdapter.getSelections();
                // Index i of the selections maps to Weekdays.getDayNames()[i], so the adapter rows
                // must follow the same order; for example, selections true at 1 and 3 return the
                // names at 1 and 3.
                for (int i = 0; i < selections.length; i++) {
                    if (Boolean.TRUE.equals(selections[i])) {
                        array.add(Weekdays.INSTANCE.getDayNames()[i]);
                    }
                }
                // The list is copied into a String[] so the caller can read it with
                // getStringArrayExtra.
                String[] keys = new String[array.size()];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = array.get(i);
                }
                Intent intent = new Intent();
                intent.putExtra("repeatKey", keys);

                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_repeat_date);
        repeatListView = findViewById(R.id.list_repeat);
        repeatListView.setOnItemClickListener(this);

        if (getIntent() != null) {
            String[] keys = getIntent().getStringArrayExtra("repeatKey");
            // When "repeatKey" is absent, this returns before any adapter is set, leaving the list
            // empty, and back then returns no result.
            if (keys == null) return;
            boolean singleChoice = getIntent().getBooleanExtra("repeatKeySingleChoice", false);
            repeatAdapter = new RepeatDateAdapter(RepeatDateActivity.this, keys, singleChoice);
        } else {
            repeatAdapter = new RepeatDateAdapter(RepeatDateActivity.this, new String[]{}, false);
        }
        repeatListView.setAdapter(repeatAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows tagged with a RepeatViewHolder are toggled; other views are ignored.
        if (view.getTag() instanceof RepeatDateAdapter.RepeatViewHolder) {
            if (repeatAdapter != null) {
                repeatAdapter.toggleSelection(view, position);
            }
        }
    }
}
