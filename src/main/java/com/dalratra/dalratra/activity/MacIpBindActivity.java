/*
 * Lists the RSVDIP entries fetched for the mesh ID currently shown, lets the user delete the
 * selected entries, open MacIpDetailActivity to add one, and reboot the network from the top hint.
 * DeleteModeActivity supplies the list, title and state views; this class fills them and overrides
 * its hooks. onResume hides the error and empty views and calls retryLoad, whose response goes
 * into the adapter and then through onItemSelected, which picks the list, empty or error view.
 * Each of the three server calls is held in its own field that blocks a second concurrent call, is
 * cleared in the listener's cleanup, and is cancelled in onStop.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.MacIpListAdapter;
import com.dalratra.dalratra.adapter.SelectableAdapter;
import com.dalratra.dalratra.listener.IntegerCallback;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.model.DeleteObj;
import com.dalratra.dalratra.model.RSVDIP;
import com.dalratra.dalratra.model.response.RSVDIPResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MacIpBindActivity
  extends DeleteModeActivity
  implements IntegerCallback, SelectableAdapter.OnItemLongClickListener, SelectableAdapter.OnItemClickListener {
  /**
   * Each request field is non-null only while its call is in flight; the method that starts it
   * returns early while it is set.
   */
  private BaseRequest<?> deleteRequest;
  private MacIpListAdapter macIpAdapter;
  private BaseRequest<?> rsvdipRequest;
  private BaseRequest<?> rebootRequest;
  
  @Override
  public void initContent() {
    // The adapter is created here, and retryLoad recreates it only if it is still null when a
    // response arrives.
    macIpAdapter = new MacIpListAdapter(this);
    RecyclerView recyclerView = getRecyclerView();
    Intrinsics.checkNotNull(recyclerView);
    recyclerView.setAdapter((RecyclerView.Adapter) macIpAdapter);
    SelectableAdapter selectableAdapter = macIpAdapter;
    Intrinsics.checkNotNull(selectableAdapter);
    // This activity serves as the adapter's click and long-click listener.
    selectableAdapter.setClickListener(this);
    selectableAdapter = macIpAdapter;
    Intrinsics.checkNotNull(selectableAdapter);
    selectableAdapter.setLongClickListener(this);
  }
  
  private static final void onBackClick(MacIpBindActivity this$0, View it) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.handleBack();
  }
  
  private static final void onTopHintClick(MacIpBindActivity this$0, View it) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.showRebootConfirm();
  }
  
  private static final void onAddClick(MacIpBindActivity this$0, View it) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    Intent intent = new Intent(this$0, MacIpDetailActivity.class);
    this$0.startActivity(intent);
  }
  
  private final void showRebootConfirm() {
    // A centered warning dialog whose positive button starts the reboot.
    CenterPopupDialog dialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_warning), null, getString(R.string.trans0229), getString(R.string.trans0024), getString(R.string.trans0025), false);
    dialog.setPositiveClickListener((v) -> {
            onRebootConfirmed(dialog, this, v);
            });
    dialog.show();
  }
  
  private static final void onRebootConfirmed(CenterPopupDialog $dialog, MacIpBindActivity this$0, View it) {
    Intrinsics.checkNotNullParameter($dialog, "$dialog");
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    // The dialog is dismissed before the reboot call so the loading popup is not hidden behind it.
    $dialog.dismiss();
    this$0.rebootRouter();
  }
  
  private final SpannableStringBuilder buildHintText() {
    String hintText = getString(R.string.trans0496);
    Intrinsics.checkNotNullExpressionValue(hintText, "getString(R.string.trans0496)");
    String warnText = getString(R.string.trans0488);
    Intrinsics.checkNotNullExpressionValue(warnText, "getString(R.string.trans0488)");
    // The hint and warning are joined by one space and coloured separately. Example: hint "abc"
    // and warning "de" give "abc de", with the hint colour on characters 0 to 3 and the warning
    // colour from 4 to the end, skipping the space.
    SpannableStringBuilder builder = new SpannableStringBuilder(hintText + " " + warnText);
    builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_hint)), 0, hintText.length(), 17);
    builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_warning)), hintText.length() + 1, builder.length(), 17);
    return builder;
  }
  
  private final void rebootRouter() {
    String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
    showLoadingPopup(getDoneText());
    // No second reboot is sent while one is pending, and none without a mesh ID.
    if (rebootRequest != null ||
      org.apache.commons.lang3.StringUtils.isEmpty(meshId))
      return; 
    Server instance = Server.Companion.getInstance();
    rebootRequest = (BaseRequest)instance.meshNetworkReboot(buildRebootBody(meshId), new DefaultAuthVolleyListener<String>(this, false) {
          @Override
          public void onSuccess(String response) {
            Intrinsics.checkNotNullParameter(response, "response");
            Intent intent = new Intent(MacIpBindActivity.this, RebootCountDownPopupActivity.class);
            // The countdown screen gets a flag to check router status and the gateway ID; this
            // screen then closes so back does not return to it.
            intent.putExtra("extraRebootCheckRouterStatus", true);
            intent.putExtra("extraRouterSn", UtilsManager.Companion.getInstance(MacIpBindActivity.this).getGatewayId());
            MacIpBindActivity.this.startActivity(intent);
            MacIpBindActivity.this.finish();
          }
          
          @Override
          public void cleanup() {
            super.cleanup();
            // Clearing the field here, after success or failure, lets the user retry a reboot.
            MacIpBindActivity.this.rebootRequest = null;
            MacIpBindActivity.this.dismissPopup();
          }
        });
  }
  
  private final String buildRebootBody(String meshId) {
    JSONObject json = new JSONObject();
    try {
      json.put("mesh_id", meshId);
      // recovery_time is always 20 here.
      json.put("recovery_time", 20);
    } catch (JSONException e) {
      e.printStackTrace();
    } 
    String str = json.toString();
    Intrinsics.checkNotNullExpressionValue(str, "`object`.toString()");
    return str;
  }
  
  private final String buildDeleteBody() {
    String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
    JSONObject root = new JSONObject();
    JSONArray array = new JSONArray();
    SelectableAdapter selectableAdapter = macIpAdapter;
    Intrinsics.checkNotNull(selectableAdapter);
    List<DeleteObj> list = selectableAdapter.getSelectedItems();
    Intrinsics.checkNotNull(list);
    for (DeleteObj o : list) {
      // Each selected item is cast to RSVDIP, so the adapter must hold only RSVDIP entries.
      // Example: two selected items with ids 3 and 7 give "rsvdip_ids":[3,7] next to the mesh ID.
      array.put(((RSVDIP)o).getId());
    } 
    try {
      root.put("mesh_id", meshId);
      root.put("rsvdip_ids", array);
    } catch (JSONException e) {
      e.printStackTrace();
    } 
    String str = root.toString();
    Intrinsics.checkNotNullExpressionValue(str, "config.toString()");
    return str;
  }
  
  @Override
  public void retryLoad() {
    String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
    // Skips the load while a fetch is pending or no mesh ID is shown, which also keeps repeated
    // onResume calls from stacking requests.
    if (rsvdipRequest != null ||
      org.apache.commons.lang3.StringUtils.isEmpty(meshId))
      return; 
    TextView textView = getDoneText();
    Intrinsics.checkNotNull(textView);
    // Posting to the done text queues the popup on its message queue instead of showing it at
    // once.
    textView.post(() -> {
          showLoadingPopup(getDoneText());
        });
    Server instance = Server.Companion.getInstance();
    rsvdipRequest = (BaseRequest)instance.meshRSVDIPGet(meshId, new DefaultAuthVolleyListener<RSVDIPResponse>(this, false) {
        @Override
        public void onSuccess(RSVDIPResponse response) {
          Intrinsics.checkNotNullParameter(response, "response");
          if (macIpAdapter == null)
            macIpAdapter = new MacIpListAdapter(MacIpBindActivity.this); 
          TextView textView = getTopHintText();
          Intrinsics.checkNotNull(textView);
          Collection<?> collection = response.getRsvdipList();
          // The top hint, which starts the reboot, appears only when the list is non-null and has
          // at least one entry.
          textView.setVisibility(Intrinsics.areEqual(collection, null) ^ true && !collection.isEmpty() ? View.VISIBLE : View.GONE);
          bindAdapter(macIpAdapter);
          MacIpListAdapter listAdapter = macIpAdapter;
          Intrinsics.checkNotNull(listAdapter);
          listAdapter.setDevices(response.getRsvdipList());
          // Passing 0 refreshes the screen through the success branch, choosing the list or the
          // empty view from the new item count.
          onItemSelected(Integer.valueOf(0));
        }
        
        @Override
        public void onFailure(ErrorPrompt errorPrompt) {
          Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
          super.onFailure(errorPrompt);
          // Any value other than 0 selects the error view.
          onItemSelected(Integer.valueOf(-1));
        }
        
        @Override
        public void cleanup() {
          super.cleanup();
          rsvdipRequest = null;
          TextView textView = getRightTitleText();
          Intrinsics.checkNotNull(textView);
          // The right title action is enabled only when the adapter holds entries, so there is
          // nothing to act on in an empty list.
          textView.setEnabled((macIpAdapter != null && 
            macIpAdapter.getItemCount() > 0));
          textView = getDoneText();
          Intrinsics.checkNotNull(textView);
          textView.post(() -> {
                dismissPopup();
              });
        }
      });
  }
  
  @Override
  protected void enterDeleteMode() {
    // The middle title is hidden while delete mode is active.
    super.enterDeleteMode();
    TextView textView = getMiddleTitleText();
    Intrinsics.checkNotNull(textView);
    textView.setVisibility(View.GONE);
  }
  
  @Override
  protected void hideAllActions() {
    // Hides the title actions and the top hint's action views, sets the coloured hint text, and
    // wires the back, hint and add buttons.
    TextView textView = getMiddleTitleText();
    Intrinsics.checkNotNull(textView);
    textView.setVisibility(View.GONE);
    textView = getRightTitleText();
    Intrinsics.checkNotNull(textView);
    textView.setVisibility(View.GONE);
    textView = getDoneText();
    Intrinsics.checkNotNull(textView);
    textView.setVisibility(View.GONE);
    textView = getOperationText();
    Intrinsics.checkNotNull(textView);
    textView.setVisibility(View.GONE);
    textView = getTopHintText();
    Intrinsics.checkNotNull(textView);
    textView.setText(buildHintText());
    findViewById(R.id.text_back).setOnClickListener((v) -> {
          onBackClick(this, v);
        });
    findViewById(R.id.text_top_hint).setOnClickListener((v) -> {
          onTopHintClick(this, v);
        });
    findViewById(R.id.text_add).setOnClickListener((v) -> {
          onAddClick(this, v);
        });
  }
  
  @Override
  public void handleBack() {
    // In delete mode back does nothing here; otherwise the screen closes.
    if (!isInDeleteMode())
      finish(); 
  }
  
  @Override
  protected void registerListener(IntegerCallback listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    // The popup is shown on every call, even if a delete is already pending.
    showLoadingPopup(getDoneText());
    if (deleteRequest != null)
      return; 
    // The delete body is built from the current selection when the request is sent, so later
    // selection changes do not alter it.
    deleteRequest = (BaseRequest)Server.Companion.getInstance().meshRSVDIPDelete(buildDeleteBody(), new DefaultAuthVolleyListener<String>(this, false) {
          @Override
          public void onSuccess(String response) {
            Intrinsics.checkNotNullParameter(response, "response");
            if (macIpAdapter != null) {
              SelectableAdapter selectableAdapter = macIpAdapter;
              Intrinsics.checkNotNull(selectableAdapter);
              selectableAdapter.exitSelectionMode();
            } 
            exitDeleteMode();
            // Reports success to the caller with 0, after selection mode and delete mode have both
            // been left.
            listener.onItemSelected(Integer.valueOf(0));
          }
          
          @Override
          public void cleanup() {
            super.cleanup();
            deleteRequest = null;
            dismissPopup();
          }
        });
  }
  
  @Override
  public void hideNoContentView() {
    // The same detail screen the add button opens, reached through the no-content view.
    Intent intent = new Intent(this, MacIpDetailActivity.class);
    startActivity(intent);
  }
  
  // 0 shows the list or the empty view, anything else shows the error view
  @Override
  public void onItemSelected(Integer which) {
    TextView textView;
    // A null value takes the error branch, the same as any value other than 0.
    if (which != null && which == 0) {
      setNetworkErrorVisible(false);
      // With no adapter or no items, the empty view replaces the list and the done and right title
      // actions are hidden.
      if (macIpAdapter == null || macIpAdapter.getItemCount() == 0) {
        setNoContentVisible(true);
        textView = getDoneText();
        Intrinsics.checkNotNull(textView);
        textView.setVisibility(View.GONE);
        ViewGroup viewGroup = getRecyclerView();
        Intrinsics.checkNotNull(viewGroup);
        viewGroup.setVisibility(View.GONE);
        textView = getRightTitleText();
        Intrinsics.checkNotNull(textView);
        textView.setVisibility(View.GONE);
        return;
      } 
      setNoContentVisible(false);
      ViewGroup viewGroup = getRecyclerView();
      Intrinsics.checkNotNull(viewGroup);
      viewGroup.setVisibility(View.VISIBLE);
      textView = getDoneText();
      Intrinsics.checkNotNull(textView);
      textView.setVisibility(View.VISIBLE);
      textView = getRightTitleText();
      Intrinsics.checkNotNull(textView);
      textView.setVisibility(View.VISIBLE);
    } else {
      setNetworkErrorVisible(true);
      ViewGroup viewGroup = getRecyclerView();
      Intrinsics.checkNotNull(viewGroup);
      viewGroup.setVisibility(View.GONE);
      textView = getDoneText();
      Intrinsics.checkNotNull(textView);
      textView.setVisibility(View.GONE);
    } 
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    ViewGroup networkErrorLayout = getNetworkErrorLayout();
    Intrinsics.checkNotNull(networkErrorLayout);
    // Both state views are hidden before reloading, so a stale error or empty view does not show
    // while the new fetch runs.
    networkErrorLayout.setVisibility(View.GONE);
    networkErrorLayout = getNoContentLayout();
    Intrinsics.checkNotNull(networkErrorLayout);
    networkErrorLayout.setVisibility(View.GONE);
    // Reloading on every resume picks up entries added in MacIpDetailActivity.
    retryLoad();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // Each pending request is cancelled and its field cleared, so the guards in retryLoad,
    // rebootRouter and registerListener do not block calls after the screen returns.
    if (rsvdipRequest != null) {
      BaseRequest<?> request = rsvdipRequest;
      Intrinsics.checkNotNull(request);
      request.cancel();
      rsvdipRequest = null;
    } 
    BaseRequest<?> baseRequest = deleteRequest;
    if (baseRequest != null) {
      baseRequest.cancel();
      deleteRequest = null;
    } 
    if (rebootRequest != null) {
      baseRequest = rebootRequest;
      Intrinsics.checkNotNull(baseRequest);
      baseRequest.cancel();
      rebootRequest = null;
    } 
  }
}
