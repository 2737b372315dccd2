/*
 * Shows the step hint for adding a node by button. On Next, it opens the wait popup screen with
 * the add method, node type and shown mesh id as extras.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;

import kotlin.jvm.internal.Intrinsics;

public final class ButtonNetworkingActivity extends TitleBarActivity {

    public final void onClickNext(View view) {
        Intent intent = new Intent(this, AddNodeWaitPopupActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses the wait screen if it is already on top instead of
        // stacking a second copy.
        intent.putExtra("extraAddNodeMethod", "addNodeByButton").putExtra("extraNodeType", "M6")
                .putExtra("extraMeshId", UtilsManager.Companion.getInstance(this).getShownMeshId()).setFlags
                (Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button_networking);
        TextView textView = (TextView) this.findViewById(R.id.hint_step_one);
        String string = getString(R.string.trans0698);
        textView.setText(Intrinsics.stringPlus("* ", string));
    }
}
