/*
 * Offers two entry points, adding a gateway or adding a node, and routes the node path by the
 * device type derived from the stored gateway id. When that type is "M6", the batch-add note is
 * shown and adding a node opens the house-model selection with "M6" passed as the node type; for
 * any other type the note is hidden and the node path opens AddNodeTypeActivity.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;

/**
 * Lets the user choose between adding a gateway and adding a node.
 * Batch adding of nodes is only offered for M6 gateways.
 */
public final class AddTypeSelectActivity extends TitleBarActivity {

    private TextView mBatchAddNodeText;
    private String deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_type_select);
        String gatewayId = UtilsManager.Companion.getInstance(this).getGatewayId();
        deviceType = NetworkUtils2.INSTANCE.getDeviceType(gatewayId);
        mBatchAddNodeText = findViewById(R.id.text_batch_add);
        mBatchAddNodeText.setText("* " + getString(R.string.trans0661));
        mBatchAddNodeText.setVisibility("M6".equals(deviceType) ? View.VISIBLE : View.GONE);
    }

    public final void onAddGateway(View view) {
        Intent intent = new Intent(this, AddRouterSelectTypeActivity.class);
        // SINGLE_TOP reuses the gateway-type screen if it is already at the top of the task
        // instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public final void onAddNode(View view) {
        Intent intent;
        if ("M6".equals(deviceType)) {
            intent = new Intent(this, SelectHouseModelActivity.class);
            intent.putExtra("extraNodeType", "M6");
        } else {
            intent = new Intent(this, AddNodeTypeActivity.class);
        }
        startActivity(intent);
    }
}
