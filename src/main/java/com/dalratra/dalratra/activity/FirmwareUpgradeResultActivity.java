/*
 * Shows the result of a firmware upgrade, based on the node list passed in the launching intent
 * under "extraNodeList". That list is first reconciled through FirmwareStore.refreshUpgradeList
 * and then shown in a vertical RecyclerView. Its upgrade button reopens the upgrade screen and
 * closes this one.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.FirmwareUpgradeAdapter;
import com.dalratra.dalratra.model.response.Firmware;
import com.dalratra.dalratra.prefs.FirmwareStore;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class FirmwareUpgradeResultActivity extends TitleBarActivity {
    private RecyclerView routersRecyclerView;
    private FirmwareUpgradeAdapter adapter;
    private TextView upgradeTextView;
    private boolean hideUpgradeButton;

    private final void loadNodeList() {
        this.adapter = new FirmwareUpgradeAdapter(this);
        Intent intent = this.getIntent();
        // A null intent or a missing extra loads nothing: the adapter is not attached and the
        // button's visibility stays unchanged.
        ArrayList nodeList = intent == null ? null : intent.getParcelableArrayListExtra("extraNodeList");
        if (nodeList != null) {

            List<Firmware> updatedList = FirmwareStore.INSTANCE.refreshUpgradeList(this, nodeList);
            // An empty reconciled list leaves the adapter without data, but it is still attached
            // below.
            if (!updatedList.isEmpty()) {
                FirmwareUpgradeAdapter nodeAdapter = this.adapter;
                Intrinsics.checkNotNull(nodeAdapter);
                nodeAdapter.setFirmwareList(updatedList);
            }

            TextView nodeTextView = this.upgradeTextView;
            if (nodeTextView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mUpgradeTextView");
            }

            nodeTextView.setVisibility(hideUpgradeButton ? View.GONE : View.VISIBLE);
            RecyclerView recyclerView = this.routersRecyclerView;
            if (recyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            }

            recyclerView.setAdapter(this.adapter);
        }
    }

    private final void returnToUpgradePage() {
        // Finishing after the start keeps this result screen out of the back stack.
        this.startActivity(new Intent(this, FirmwareUpgradeActivity.class));
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dalratra_activity_firmware_upgrade_result);
        View foundView = this.findViewById(R.id.list_routers);
        Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.list_routers)");
        this.routersRecyclerView = (RecyclerView) foundView;
        foundView = this.findViewById(R.id.text_upgrade);
        Intrinsics.checkNotNullExpressionValue(foundView, "findViewById(R.id.text_upgrade)");
        this.upgradeTextView = (TextView) foundView;
        if (upgradeTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mUpgradeTextView");
        }

        upgradeTextView.setOnClickListener(v -> {
            returnToUpgradePage();
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // 1 is LinearLayoutManager.VERTICAL, so rows stack top to bottom.
        linearLayoutManager.setOrientation(1);
        RecyclerView recyclerView = this.routersRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
        }

        recyclerView.setLayoutManager(linearLayoutManager);
        // Runs last because it needs both views bound and the layout manager set.
        this.loadNodeList();
    }
}
