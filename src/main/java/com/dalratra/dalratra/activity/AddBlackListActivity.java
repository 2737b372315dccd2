/*
 * Lets the user pick devices from the adapter's "online" list and send them in one request that
 * adds them to the mesh black list. The adapter loads the devices and reports back through
 * onItemToggled, which switches between the list, the empty view and the network-error view.
 * Pull-to-refresh and the reload button call loadDevices again. The adapter holds the selection;
 * allSelected and the add button's enabled state are derived from it after each change. Submitting
 * goes through hideNoContentView, which keeps the pending request in a field until the listener's
 * cleanup clears it or onStop cancels it.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.AddBlackListAdapter;
import com.dalratra.dalratra.adapter.DeviceListAdapter;
import com.dalratra.dalratra.listener.IndexToggleCallback;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.model.response.DevicesResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddBlackListActivity extends BaseActivity implements IndexToggleCallback, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
  
  private SwipeRefreshLayout swipeRefreshLayout;
  private ListView listView;
  private AddBlackListAdapter adapter;
  private TextView selectAllView;
  private TextView addButton;
  /**
   * True when the selected count equals the adapter's count; the select-all button flips it and
   * shows it as its selected state.
   */
  private boolean allSelected;
  /**
   * The pending black-list add request; while it is non-null, hideNoContentView sends nothing new.
   */
  private BaseRequest<?> request;
  private View networkErrorView;
  private View noContentView;
  
  /**
   * Replaces the view that onItemToggled shows when a successful load returns no devices.
   */
  public final void setMNoContentLayout(View view) {
    this.noContentView = view;
  }
  
  /**
   * With 5 of 5 devices selected, allSelected becomes true; with 3 of 5, it becomes false. An
   * empty adapter gives 0 == 0, which is also true. This branch enables the add button whenever a
   * selection list exists, even an empty one; onItemClick then calls updateAddButtonState, which
   * re-derives the button's state from the actual selection.
   */
  private final void updateSelectAllState() {
    if (this.adapter != null) {
      AddBlackListAdapter selectedAdapter = this.adapter;
      Intrinsics.checkNotNull(selectedAdapter);

      if (selectedAdapter.getSelectedDevices() != null) {
        AddBlackListAdapter listAdapter = this.adapter;
        Intrinsics.checkNotNull(listAdapter);
        List<DevicesResponse> selectedDevices = listAdapter.getSelectedDevices();
        Intrinsics.checkNotNull(selectedDevices);
        int selectedCount = selectedDevices.size();
        DeviceListAdapter countAdapter = this.adapter;
        Intrinsics.checkNotNull(countAdapter);
        this.allSelected = selectedCount == countAdapter.getCount();

        TextView button = this.addButton;
        Intrinsics.checkNotNull(button);
        button.setEnabled(true);
        TextView selectAll = this.selectAllView;
        Intrinsics.checkNotNull(selectAll);
        selectAll.setSelected(this.allSelected);
      } else {
        this.allSelected = false;
        TextView button = this.addButton;
        Intrinsics.checkNotNull(button);
        button.setEnabled(false);
        TextView selectAll = this.selectAllView;
        Intrinsics.checkNotNull(selectAll);
        selectAll.setSelected(this.allSelected);
      }
    } else {
      this.allSelected = false;
      TextView button = this.addButton;
      Intrinsics.checkNotNull(button);
      button.setEnabled(false);
      TextView selectAll = this.selectAllView;
      Intrinsics.checkNotNull(selectAll);
      selectAll.setSelected(this.allSelected);
    }

  }
  
  /**
   * hideNoContentView builds and sends the submit request.
   */
  private final void onAddClick() {
    if (this.adapter != null) {
      this.hideNoContentView();
    }
  }
  
  /**
   * The adapter toggles the selection for the clicked row view.
   */
  private final void onItemCheck(View view) {
    if (this.adapter != null) {
      AddBlackListAdapter listAdapter = this.adapter;
      Intrinsics.checkNotNull(listAdapter);
      listAdapter.onCheckClick(view);
    }
  }
  
  /**
   * The flag is flipped first, and the adapter is then told to select all rows or clear the
   * selection.
   */
  private final void toggleSelectAll() {
    allSelected = !allSelected;
    TextView button = selectAllView;
    Intrinsics.checkNotNull(button);
    button.setSelected(allSelected);
    if (allSelected) {
      AddBlackListAdapter listAdapter = adapter;
      Intrinsics.checkNotNull(listAdapter);
      listAdapter.selectAll();
      button = addButton;
      Intrinsics.checkNotNull(button);
      button.setEnabled(true);

    } else {
      AddBlackListAdapter adapter = this.adapter;
      Intrinsics.checkNotNull(adapter);
      adapter.clearSelection();
      button = addButton;
      Intrinsics.checkNotNull(button);
      button.setEnabled(false);

    }
    // This re-derives the add button's state from the adapter's actual selection, overriding the
    // direct setEnabled calls above whenever the selection ends up empty.
    updateAddButtonState();


  }
  
  /**
   * The button is enabled only when the adapter exists, its selection list is non-null and the
   * list is not empty.
   */
  private final void updateAddButtonState() {
    TextView button = addButton;
    Intrinsics.checkNotNull(button);
    boolean enabled = false;
    if (adapter != null) {
      AddBlackListAdapter listAdapter = adapter;
      Intrinsics.checkNotNull(listAdapter);
      if (listAdapter.getSelectedDevices() != null) {
        listAdapter = adapter;
        Intrinsics.checkNotNull(listAdapter);
        List<DevicesResponse> selectedDevices = listAdapter.getSelectedDevices();
        Intrinsics.checkNotNull(selectedDevices);
        if (!selectedDevices.isEmpty()) {
          enabled = true;
        }
      }
    }

    button.setEnabled(enabled);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_black_list);
    swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layout_swipe_refresh);
    listView = (ListView) findViewById(R.id.list_devices);
    selectAllView = (TextView) findViewById(R.id.text_all);
    addButton = (TextView) findViewById(R.id.text_add_blacklist);
    networkErrorView = findViewById(R.id.layout_network_error);
    noContentView = findViewById(R.id.layout_no_content);

    TextView addView;
    addView = addButton;
    if (addView != null) {
      addView.setOnClickListener((v) -> onAddClick());
    }

    findViewById(R.id.text_cancel).setOnClickListener((v) ->finish());
    findViewById(R.id.text_all).setOnClickListener((v) ->toggleSelectAll());
    findViewById(R.id.text_reload).setOnClickListener((v) ->hideNetworkErrorView());
    TextView textView = addButton;
    Intrinsics.checkNotNull(textView);
    // The add button stays disabled and select-all stays hidden until the user selects devices or
    // onItemToggled reports a non-empty load.
    textView.setEnabled(false);
    textView = selectAllView;
    Intrinsics.checkNotNull(textView);
    textView.setVisibility(View.INVISIBLE);
    SwipeRefreshLayout refreshLayout = swipeRefreshLayout;
    Intrinsics.checkNotNull(refreshLayout);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout = swipeRefreshLayout;
    Intrinsics.checkNotNull(refreshLayout);
    refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.bg_swipe_refresh_foreground));
    refreshLayout = swipeRefreshLayout;
    Intrinsics.checkNotNull(refreshLayout);
    refreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.bg_swipe_refresh_background));
    ListView list = listView;
    Intrinsics.checkNotNull(list);
    // The footer is added before setAdapter, which older Android versions require for ListView
    // footer views.
    list.addFooterView(LayoutInflater.from(this).inflate(R.layout.cell_divider_half, listView, false));
    adapter = new AddBlackListAdapter(this);
    list = listView;
    Intrinsics.checkNotNull(list);
    list.setAdapter(adapter);
    list = listView;
    Intrinsics.checkNotNull(list);
    list.setOnItemClickListener(this);
    // The initial load passes true as the fourth argument; onRefresh passes false.
    adapter.loadDevices("online", swipeRefreshLayout, this, true, false);

  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intrinsics.checkNotNullParameter(parent, "parent");
    Intrinsics.checkNotNullParameter(view, "view");
    // After the adapter toggles the row, the select-all state is computed first and the add
    // button's state last, so the final enabled state reflects the real selection.
    if (position >= 0) {
      DeviceListAdapter adapter = this.adapter;
      Intrinsics.checkNotNull(adapter);
      if (adapter.getCount() >= 0) {
        this.onItemCheck(view);
        this.updateSelectAllState();
        this.updateAddButtonState();
      }
    }

  }
  
  @Override
  protected void onStop() {
    // Both the adapter's device load and any pending submit are cancelled. The request field is
    // cleared so that a later submit is not blocked.
    super.onStop();
    if (adapter != null) {
      DeviceListAdapter adapter = this.adapter;
      Intrinsics.checkNotNull(adapter);
      adapter.cancelRequest();
    }

    if (this.request != null) {
      Intrinsics.checkNotNull(request);
      request.cancel();
      request = null;
    }

  }
  
  /**
   * A static setter that lets the anonymous listener clear the private request field from cleanup.
   */
  public static final void setPendingRequest(AddBlackListActivity activity, BaseRequest request) {
    activity.request = request;
  }
  
  @Override
  public void hideNoContentView() {
    // The loading popup shown here is dismissed in the request listener's cleanup.
    this.showLoadingPopup(this.listView);
    // Only one submit runs at a time, and nothing is sent when the adapter has no rows.
    if (this.request == null) {
      DeviceListAdapter countAdapter = this.adapter;
      if (countAdapter != null) {
        Intrinsics.checkNotNull(countAdapter);
        if (countAdapter.getCount() != 0) {
          String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
          JSONObject jsonObject = new JSONObject();
          JSONArray jsonDevices = new JSONArray();

          // The body has the form {"mesh_id": ..., "devices": [{"mac": ..., "name": ...}, ...]}.
          // If put throws a JSONException, the error is only printed and the request is still sent
          // with whatever was added before it.
          try {
            AddBlackListAdapter selectedAdapter = this.adapter;
            Intrinsics.checkNotNull(selectedAdapter);
            List<DevicesResponse> list = selectedAdapter.getSelectedDevices();
            Intrinsics.checkNotNull(list);
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {

              DevicesResponse device = (DevicesResponse)iterator.next();
              JSONObject obj = new JSONObject();
              obj.put("mac", device.getMac());
              obj.put("name", device.getName());
              jsonDevices.put(obj);
            }

            jsonObject.put("mesh_id", meshId);
            jsonObject.put("devices", jsonDevices);
          } catch (JSONException e) {
            e.printStackTrace();
          }

          Server.Companion serverCompanion = Server.Companion;
          String body = jsonObject.toString();
          Intrinsics.checkNotNullExpressionValue(body, "jsonObject.toString()");
          // The request is kept in the request field. On success the screen closes; cleanup
          // releases the field and dismisses the loading popup.
          this.request = (BaseRequest<?>)serverCompanion.getInstance().meshBlackListAdd(body, new DefaultAuthVolleyListener<String>(this, false) {
            @Override
            public void onSuccess(String response) {
              Intrinsics.checkNotNullParameter(response, "response");
              AddBlackListActivity.this.finish();
            }

            @Override
            public void cleanup() {
              super.cleanup();
              AddBlackListActivity.setPendingRequest(AddBlackListActivity.this, null);
              AddBlackListActivity.this.dismissPopup();
            }
          });
        }
      }
    }

  }
  
  @Override
  public void hideNetworkErrorView() {
    View errorView = this.networkErrorView;
    Intrinsics.checkNotNull(errorView);
    // The list then reloads with the same arguments as the first load.
    errorView.setVisibility(View.GONE);
    SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
    Intrinsics.checkNotNull(refreshLayout);
    refreshLayout.setVisibility(View.VISIBLE);
    DeviceListAdapter listAdapter = this.adapter;
    Intrinsics.checkNotNull(listAdapter);
    listAdapter.loadDevices("online", this.swipeRefreshLayout, this, true, false);
  }
  
  /**
   * For a successful load, an empty adapter shows the no-content view and hides the list and
   * select-all. A non-empty result shows them again, and the error view is hidden in both cases.
   */
  @Override
  public void onItemToggled(Integer resultCode, boolean flag) {
    // A status of 0 means the device list was loaded; anything else shows the network error view
    if (resultCode != null && resultCode == 0) {
      if (adapter != null && adapter.isEmpty()) {
        View noContent = noContentView;
        Intrinsics.checkNotNull(noContent);
        noContent.setVisibility(View.VISIBLE);
        ListView list = listView;
        Intrinsics.checkNotNull(list);
        list.setVisibility(View.GONE);
        TextView selectAll = selectAllView;
        Intrinsics.checkNotNull(selectAll);
        selectAll.setVisibility(View.INVISIBLE);
      } else {
        View noContent = noContentView;
        Intrinsics.checkNotNull(noContent);
        noContent.setVisibility(View.GONE);
        ListView list = listView;
        Intrinsics.checkNotNull(list);
        list.setVisibility(View.VISIBLE);
        TextView selectAll = selectAllView;
        Intrinsics.checkNotNull(selectAll);
        selectAll.setVisibility(View.VISIBLE);
      }

      View errorView = networkErrorView;
      Intrinsics.checkNotNull(errorView);
      errorView.setVisibility(View.GONE);
    } else {
      // On a failed or null result, the list, select-all and empty views are hidden, leaving only
      // the network-error view with its reload button.
      ListView list = listView;
      Intrinsics.checkNotNull(list);
      list.setVisibility(View.GONE);
      TextView selectAll = selectAllView;
      Intrinsics.checkNotNull(selectAll);
      selectAll.setVisibility(View.INVISIBLE);
      View errorView = networkErrorView;
      Intrinsics.checkNotNull(errorView);
      errorView.setVisibility(View.VISIBLE);
      View noContent = noContentView;
      Intrinsics.checkNotNull(noContent);
      noContent.setVisibility(View.GONE);
    }

  }
  
  @Override
  public void onRefresh() {
    DeviceListAdapter adapter = this.adapter;
    if (adapter != null) {
      Intrinsics.checkNotNull(adapter);
      adapter.loadDevices("online", this.swipeRefreshLayout, this, false, false);
    }
  }
}
