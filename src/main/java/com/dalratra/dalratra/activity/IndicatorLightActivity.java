/*
 * Shows a picture for the scanned router model and, when the user taps add, asks the server to add
 * that router's serial to the shown mesh. On success it hands the node data to the add-node wait
 * screen and finishes. A single pendingRequest field blocks repeated taps while a request runs,
 * and onStop cancels it.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.BooleanResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;

import com.google.gson.JsonObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IndicatorLightActivity extends TitleBarActivity {
    private String qrCode;


    private String routerSn;


    /**
     * Set while the add request runs; cleared in cleanup or when onStop cancels it.
     */
    private BaseRequest<?> pendingRequest;


    /**
     * Serves here as the add action; the add text's click listener calls it.
     */
    @Override
    public void hideNoContentView() {

        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        // Ignores taps while a request runs or when no mesh is shown.
        if (this.pendingRequest == null && !meshId.isEmpty()) {
            this.showLoadingPopup(this.getContentLayout());
            addNode(meshId);
        }
    }

    /**
     * Adds the scanned node to the shown mesh as the add-node list does, then waits for it on the
     * add-node wait screen.
     */
    private void addNode(final String meshId) {
        final JsonObject node = new JsonObject();
        node.addProperty("sn", this.routerSn);
        JsonObject body = new JsonObject();
        body.addProperty("mesh_id", meshId);
        body.add("node", node);
        // Sent with the gateway id and the body {"mesh_id": <mesh id>, "node": {"sn": <router
        // serial>}}.
        this.pendingRequest = (BaseRequest<?>) Server.Companion.getInstance().meshNodeAdd(
                UtilsManager.Companion.getInstance(this).getGatewayId(), body.toString(),
                new DefaultAuthVolleyListener<BooleanResponse>(this) {
                    @Override
                    public void onSuccess(BooleanResponse data) {
                        // The QR code gives no MAC; the result screen reads an empty one as unknown.
                        node.add("mac", new JsonObject());
                        Intent intent = new Intent(IndicatorLightActivity.this, AddNodeWaitPopupActivity.class);
                        // The node passed on is now {"sn": <router serial>, "mac": {}}.
                        intent.putExtra("extraMeshNodeScanModel", node.toString());
                        intent.putExtra("extraNodeType", getIntent().getStringExtra("extraRouterModel"));
                        intent.putExtra("extraAddNodeMethod", "addNodeByInterface");
                        intent.putExtra("extraMeshId", meshId);
                        startActivity(intent);
                        // Finishing here takes this screen off the back stack once the wait screen
                        // is open.
                        finish();
                    }

                    @Override
                    public void cleanup() {
                        pendingRequest = null;
                        dismissPopup();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dalratra_activity_indicator_light);
        View addView = this.findViewById(R.id.text_add);
        addView.setOnClickListener((new View.OnClickListener() {
            public final void onClick(View it) {
                hideNoContentView();
            }
        }));

        View defaultLayout = this.findViewById(R.id.layout_default);
        Intent intent = this.getIntent();
        String routerModel = intent.getStringExtra("extraRouterModel");
        // Compared ignoring case, so "bee" or "BEE" also match; a missing or other model gets the
        // M2 picture.
        boolean is_bee = StringsKt.equals("Bee", routerModel, true);
        defaultLayout.setBackgroundResource(is_bee ? R.drawable.img_bee : R.drawable.img_m2);
        this.qrCode = intent.getStringExtra("qrCode");
        this.routerSn = intent.getStringExtra("extraRouterSn");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the field here lets a later tap start a new request even if the cancelled one
        // never reaches cleanup.
        if (this.pendingRequest != null) {
            BaseRequest<?> request = this.pendingRequest;
            Intrinsics.checkNotNull(request);
            request.cancel();
            this.pendingRequest = null;
        }
    }
}
