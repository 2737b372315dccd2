/*
 * Scans the shown mesh for nodes that can be added, keeps only those matching the node type from
 * the launching intent, and lets the user pick one to add. scanNodes fills the adapter and toggles
 * the empty and network-error views. Hiding either of those views runs the scan again. addNode
 * posts the chosen node as JSON, and on success opens AddNodeWaitPopupActivity with the scanned
 * model, node type, add method and mesh id. The scanRequest and addRequest fields guard against
 * duplicate calls while a request is pending, and onStop cancels both when the activity is
 * finishing.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.AddNodeListAdapter;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.BooleanResponse;
import com.dalratra.dalratra.model.response.MeshNodeScanModel;
import com.dalratra.dalratra.model.response.MeshNodeScanResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public final class AddNodeListActivity extends TitleBarActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private TextView nextTextView;
    private AddNodeListAdapter adapter;
    /**
     * Non-null while a scan is pending; scanNodes returns early while it is set, and the
     * listener's cleanup resets it.
     */
    private BaseRequest<?> scanRequest;
    /**
     * Non-null while an add is pending, so repeated Next taps do nothing until cleanup clears it.
     */
    private BaseRequest<?> addRequest;
    /**
     * Taken from the extraNodeType extra; used to filter scan results and passed on to the wait
     * screen.
     */
    private String nodeType;

    /**
     * Does nothing when there is no selected node, the node has no MAC response, an add is already
     * pending, or the mesh id is blank; otherwise it shows a loading popup over the Next button
     * and sends the request.
     */
    private void addNode() {
        UtilsManager utilsManager = UtilsManager.Companion.getInstance(this);
        String meshId = utilsManager.getShownMeshId();
        
        AddNodeListAdapter currentAdapter = adapter;
        if (currentAdapter == null || currentAdapter.getCount() == 0 || 
            currentAdapter.getSelectedNode() == null) {
            return;
        }
        
        MeshNodeScanModel meshNodeScanModel = currentAdapter.getSelectedNode();
        if (meshNodeScanModel == null || 
            meshNodeScanModel.getMacResponse() == null || 
            addRequest != null || 
            meshId.isBlank()) {
            return;
        }

        showLoadingPopup(nextTextView);
        String gatewayId = utilsManager.getGatewayId();
        // The body holds the mesh id plus the whole scanned model re-serialised as a nested "node"
        // object.
        String jsonNode = buildAddNodeJson(meshId, meshNodeScanModel);

        addRequest = (BaseRequest<?>) Server.Companion.getInstance().meshNodeAdd(
            gatewayId,
            jsonNode,
            new DefaultAuthVolleyListener<BooleanResponse>(this) {
                @Override
                public void onSuccess(BooleanResponse data) {
                    // The model travels as Gson JSON so the next screen can rebuild it; the method
                    // literal is the same one AddNodeResultActivity checks before its signal
                    // lookup.
                    Intent intent = new Intent(AddNodeListActivity.this, AddNodeWaitPopupActivity.class);
                    intent.putExtra("extraMeshNodeScanModel", 
                        GsonUtils.INSTANCE.gson().toJson(meshNodeScanModel));
                    intent.putExtra("extraNodeType", nodeType);
                    intent.putExtra("extraAddNodeMethod", 
                        "addNodeByInterface");
                    intent.putExtra("extraMeshId", meshId);
                    startActivity(intent);
                    // Finishing removes the list from the back stack once the add has been
                    // accepted.
                    finish();
                }

                @Override
                public void cleanup() {
                    // Resetting the field reopens addNode's guard for another attempt.
                    addRequest = null;
                    dismissPopup();
                }
            }
        );
    }

    // Drops nodes without a device type and nodes whose type (Bee or not) differs from the requested one.
    private List<MeshNodeScanModel> filterNodesByType(List<MeshNodeScanModel> scannedNodes) {
        // Works on a copy so removals never touch the response's own list.
        List<MeshNodeScanModel> filteredNodes = new ArrayList<MeshNodeScanModel>();
        filteredNodes.addAll(scannedNodes);
        for (int i = 0; i < filteredNodes.size(); i++) {
            // A null serial is looked up as an empty string rather than skipped.
            String deviceType = NetworkUtils2.INSTANCE.getDeviceType(filteredNodes.get(i).getSn() != null ? filteredNodes.get(i).getSn() : "");
            // For example, with nodeType "Bee", a node of type "M2" gives true != false and is
            // dropped, while a node of type "bee" matches ignoring case and is kept.
            if (StringUtils.isEmpty(deviceType) || nodeType.equalsIgnoreCase("Bee") != deviceType.equalsIgnoreCase("Bee")) {
                filteredNodes.remove(i);
                // Stepping back re-checks the element that shifted into index i after the removal.
                i--;
            }
        }
        return filteredNodes;
    }

    private void scanNodes() {
        if (scanRequest != null) {
            return;
        }
        // Clears earlier error and empty states and hides Next until results arrive.
        toggleNetworkError(false);
        toggleNoContent(false);
        nextTextView.setVisibility(View.GONE);
        showPrompt(nextTextView, getString(R.string.trans0334));
        String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
        scanRequest = (BaseRequest<?>) Server.Companion.getInstance().meshNodeScan(meshId, new DefaultAuthVolleyListener<MeshNodeScanResponse>(this) {
            @Override
            public void onSuccess(MeshNodeScanResponse data) {
                // A null list and a filtered list that comes out empty both end in the no-content
                // view.
                if (data.getMeshNodeScanModels() != null) {
                    List<MeshNodeScanModel> nodesList = filterNodesByType(data.getMeshNodeScanModels());
                    // When nothing survives filtering, the adapter keeps its previous nodes.
                    if (!nodesList.isEmpty()) {
                        // onCreate normally creates the adapter first; this covers the case where
                        // it is missing.
                        if (adapter == null) {
                            adapter = new AddNodeListAdapter(AddNodeListActivity.this);
                        }
                        adapter.setNodes(nodesList);
                        updateNextButtonState();
                    }
                    toggleNoContent(nodesList.isEmpty());
                } else {
                    toggleNoContent(true);
                }
            }

            @Override
            public void cleanup() {
                dismissPopup();
                scanRequest = null;
            }

            @Override
            public void onFailure(ErrorPrompt prompt) {
                // Runs the default failure handling first, then shows the network-error view,
                // which allows a retry.
                super.onFailure(prompt);
                toggleNetworkError(true);
            }
        });
    }

    /**
     * If a JSONException occurs, it is printed and the object is returned with whatever fields
     * were already put.
     */
    private String buildAddNodeJson(String meshId, MeshNodeScanModel meshNodeScanModel) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mesh_id", meshId);
            jsonObject.put("node", new JSONObject(GsonUtils.INSTANCE.gson().toJson(meshNodeScanModel)));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void updateNextButtonState() {
        // Next is enabled only when the list has at least one node and one of them is selected.
        nextTextView.setEnabled(
            adapter.getCount() >= 1 && adapter.getSelectedNode() != null
        );
    }

    @Override
    public void toggleNoContent(boolean show) {
        super.toggleNoContent(show);
        
        // The empty state swaps the Next button for a help icon on the right of the title bar;
        // content restores Next and hides the icon.
        if (show) {
            setRightTextWithIcon(
                null,
                R.drawable.ic_help
            );
            setRightVisible(true);
            nextTextView.setVisibility(View.GONE);
        } else {
            setRightVisible(false);
            nextTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRightClick() {
        // Opens the failure-cause screen without a node type, unlike the result screen.
        startActivity(new Intent(this, FailureCauseShowActivity.class));
    }

    public final void onNextClick() {
        addNode();
    }

    @Override
    public void hideNoContentView() {
        super.hideNoContentView();
        // Dismissing the empty view acts as a retry.
        scanNodes();
    }

    @Override
    public void hideNetworkErrorView() {
        super.hideNetworkErrorView();
        // Dismissing the network-error view also triggers a new scan.
        scanNodes();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dalratra_activity_add_node_list);
        this.listView = (ListView) this.findViewById(R.id.list_add_node);
        this.nextTextView = (TextView) this.findViewById(R.id.text_next);

        nextTextView.setOnClickListener(view -> {
            AddNodeListActivity.this.onNextClick();
        });

        if (this.getIntent() != null) {
            // nodeType stays null when the activity has no intent.
            this.nodeType = this.getIntent().getStringExtra("extraNodeType");
        }
        // The adapter is attached before the first scan, so scan results fill this same instance.
        this.adapter = new AddNodeListAdapter(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.scanNodes();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        if (n >= 0 && adapter.getCount() >= 0) {
            nextTextView.setVisibility(View.VISIBLE);
            
            // The adapter tracks the selection from the clicked row view; the button state is then
            // recomputed from it.
            adapter.onNodeClick(view);
            updateNextButtonState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user comes back while a scan is still pending, the scanning prompt is shown
        // again.
        if (scanRequest != null) {
            showPrompt(nextTextView, getString(R.string.trans0334));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Requests are cancelled only when the activity is finishing, so a scan continues while
        // another screen covers this one.
        if (isFinishing()) {
            if (scanRequest != null) {
                scanRequest.cancel();
                scanRequest = null;
            }
            if (addRequest != null) {
                addRequest.cancel();
                addRequest = null;
            }
        }
    }

    @Override
    public void refreshNoContentView(View view) {
        super.refreshNoContentView(view);
        // Customises the shared no-content view's add text and message, then makes the add text
        // visible.
        TextView textView = getAddText();
        if (textView != null) {
            textView.setText(getString(R.string.trans0162));
        }

        textView = getNoContentText();
        if (textView != null) {
            textView.setText(getString(R.string.trans0181));
        }

        textView = getAddText();
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }
    }
}
