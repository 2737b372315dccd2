/*
 * Shows the outcome of adding a node, taking the result flag, node type and Gson-serialised scan
 * model from the intent. On success it shows the success image. For an M6 added by interface, it
 * also queries the node by MAC and shows a signal hint unless the node is online with a strong
 * enough bestRssi. On failure it shows a help link, plus an extra hint for M6. Back presses are
 * ignored, so Done, which returns to HomeActivity, is the only way out.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.MacResponse;
import com.dalratra.dalratra.model.response.MeshNodeScanModel;
import com.dalratra.dalratra.model.response.NodesResponse;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;

import java.util.ArrayList;

public final class AddNodeResultActivity extends BaseActivity {
    private TextView helpTextView, resultTextView, m6AddFailHintTextView, doneTextView;
    private ImageView resultImageView;
    /**
     * Rebuilt in onCreate from the extraMeshNodeScanModel JSON; it stays null when that extra is
     * empty or missing.
     */
    private MeshNodeScanModel scanModel;
    private View rssiHintLayout;
    /**
     * Read from extraAddNodeResult, which defaults to false, so a missing extra shows the failure
     * view.
     */
    private boolean addResult;
    private String nodeType;

    /**
     * Asks the server for the shown mesh's nodes filtered by "mac", using the new node's MAC when
     * one is known.
     */
    private void checkRssiHint() {
        UtilsManager utilsManager = UtilsManager.Companion.getInstance(this);
        String meshId = utilsManager.getShownMeshId();
        MeshNodeScanModel model = scanModel;
        MacResponse macResponse = model != null ? model.getMacResponse() : null;
        
        ArrayList<MacResponse> macList = null;
        // Without a model or MAC response, macList stays null and is passed as null.
        if (macResponse != null) {
            macList = new ArrayList<MacResponse>();
            macList.add(macResponse);
        }
        
        Server.Companion.getInstance().meshNodeGet(
            false,
            meshId,
            "mac",
            null,
            macList,
            new DefaultAuthVolleyListener<NodesResponse>(this) {
                @Override
                public void onSuccess(NodesResponse nodesResponse) {
                    // Starts visible; for example, an online node with bestRssi -60 hides the
                    // hint, while -70, a missing value, an offline status or an empty list keep it
                    // shown.
                    boolean hintVisible = true;
                    
                    // The hint is hidden only when the new node is online with a good enough signal
                    if (nodesResponse.getNodesList() != null && 
                        !nodesResponse.getNodesList().isEmpty() && 
                        "online".equals(nodesResponse.getNodesList().get(0).getStatus()) && 
                        nodesResponse.getNodesList().get(0).getBestRssi() != null &&
                        nodesResponse.getNodesList().get(0).getBestRssi() >= -65) {
                        hintVisible = false;
                    }
                    
                    if (hintVisible) {
                        rssiHintLayout.setVisibility(View.VISIBLE);
                        // The M6 failure hint is hidden in both branches, since this path runs
                        // only after a successful add.
                        m6AddFailHintTextView.setVisibility(View.GONE);
                    } else {
                        rssiHintLayout.setVisibility(View.GONE);
                        m6AddFailHintTextView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(ErrorPrompt prompt) {
                    // On failure neither hint is shown.
                    rssiHintLayout.setVisibility(View.GONE);
                    m6AddFailHintTextView.setVisibility(View.GONE);
                }
            });
    }

    private void onHelpClick(View view) {
        openFailureCause();
    }

    private void onDoneClick(View view) {
        goHome();
    }

    private void openFailureCause() {
        Intent intent = new Intent(this, FailureCauseShowActivity.class);
        // Passes the node type on, so the failure-cause screen can depend on it.
        intent.putExtra("extraNodeType", nodeType);
        startActivity(intent);
    }

    private void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        NetworkUtils2.INSTANCE.setClearTopFlags(intent);
        startActivity(intent);
        // Finishing keeps this result screen out of the back stack.
        finish();
    }

    private void showResult() {
        final boolean isSuccess = addResult;
        
        if (isSuccess) {
            helpTextView.setVisibility(View.GONE);
            resultImageView.setImageResource(R.drawable.ic_success);
            resultTextView.setText(R.string.trans0192);
            doneTextView.setText(R.string.trans0024);

            String stringExtra = null;
            Intent intent = getIntent();
            if (intent != null) {
                stringExtra = intent.getStringExtra("extraAddNodeMethod");
            }
            
            // Both comparisons are case-sensitive; any other type or method skips the signal
            // check.
            if ("M6".equals(this.nodeType) &&
                    "addNodeByInterface".equals(stringExtra)) {
                checkRssiHint();
            }
        } else {
            helpTextView.setVisibility(View.VISIBLE);
            resultImageView.setImageResource(R.drawable.ic_defeated);
            resultTextView.setText(R.string.trans0248);
            doneTextView.setText(R.string.trans0024);
            // Only M6 gets the extra failure hint; other types see just the help link.
            if ("M6".equals(this.nodeType)) {
                m6AddFailHintTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The empty body swallows back presses, so the user must leave through Done.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_node_result);
        this.helpTextView = (TextView) this.findViewById(R.id.text_help);
        // Sets underline and anti-alias flags together, so the help text looks like a link.
        this.helpTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        this.resultImageView = (ImageView) this.findViewById(R.id.image_result);
        this.resultTextView = (TextView) this.findViewById(R.id.text_result);
        this.m6AddFailHintTextView = (TextView) this.findViewById(R.id.hint_add_m6_fail);
        this.rssiHintLayout = this.findViewById(R.id.layout_rssi_hint_m6);
        this.doneTextView = (TextView) this.findViewById(R.id.text_done);
        helpTextView.setOnClickListener(v -> onHelpClick(v));
        doneTextView.setOnClickListener(v -> onDoneClick(v));
        this.addResult = this.getIntent().getBooleanExtra(
                "extraAddNodeResult", 
                false
        );
        this.nodeType = this.getIntent().getStringExtra(
            "extraNodeType"
        );
        String string = this.getIntent().getStringExtra(
            "extraMeshNodeScanModel"
        );
        if (!TextUtils.isEmpty(string)) {
            this.scanModel = GsonUtils.INSTANCE.gson().fromJson(string, MeshNodeScanModel.class);
        }
        // Runs last, because it needs the result flag, node type and model read above.
        this.showResult();
    }
}
