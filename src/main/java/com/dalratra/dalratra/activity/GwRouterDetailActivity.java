/*
 * Shows one mesh gateway router's details, decoded from a JSON intent extra, and lets the user
 * reboot it, factory-reset it, rename it or open its connected devices. onCreate binds the views,
 * wires the click listeners, parses the router and calls refreshView, which also switches between
 * online and offline states that enable or disable the actions. Reboot and reset first show a
 * warning dialog, then post a mesh/node JSON body through Server while a loading popup is shown.
 * Results from renaming (request 12) and the device list (request 50) update the views, and a
 * rename makes back or home return the new name to the caller.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.feature.ModelFeatures;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.view.CenterPopupDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

public final class GwRouterDetailActivity extends TitleBarActivity {
  private BaseRequest<?> request;
  private Router router;
  // set once the router was renamed here, so the new name is handed back on leaving
  private boolean renamed;

  private ImageView mImageNodeType;

  private TextView mOnlineStatusTextView;

  private TextView mOfflineStatusTextView;

  private ImageView mOfflineHelpView;

  private TextView mSnTextView;

  private TextView mNameTextView;

  private ImageView mNameEditImageView;

  private TextView mModelTexView;

  private TextView mVersionCodeTextView;

  private TextView mIpTextView;

  private TextView mWanTextView;

  private TextView mLanTextView;

  private View mRebootView;

  private View mFactoryResetView;

  private View mDeviceCountDivider;

  private View mDeviceCountLayout;

  private TextView mDeviceCountTextView;

  /**
   * Builds the body {"mesh_id": meshId, "node_ids": [nodeId]} as a string; on a JSONException only
   * the stack trace is printed and whatever was already put is returned.
   */
  private String buildNodeRequest(String meshId, String nodeId) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("mesh_id", meshId);
      JSONArray array = new JSONArray();
      array.put(nodeId);
      obj.put("node_ids", array);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj.toString();
  }

  /**
   * Fills every detail row from router; the model string derived from the serial number sets the
   * model text, feeds the displayed name and picks the device image. Missing nested fields fall
   * back to "" or a "--.--.--.--" placeholder instead of failing.
   */
  private void refreshView() {
    final NetworkUtils2 networkUtils = NetworkUtils2.INSTANCE;
    final String model = networkUtils.getDeviceType(router.getSn());

    if (router.isOnline()) {
      setOnlineState();
    } else {
      setOfflineState();
    }
    // With no serial number only the label is shown; otherwise the text is the label, ": " and the
    // serial.
    mSnTextView.setText((router.getSn() == null) ? getText(R.string.trans0252)
        : String.valueOf(getText(R.string.trans0252)) + ": " + router.getSn());
    mModelTexView.setText(model);
    // The shown name comes from buildDefaultSsid over name, serial and model, with a null model
    // passed as "".
    mNameTextView.setText(
        networkUtils.buildDefaultSsid(router.getName(), router.getSn(), model == null ? "" : model));

    // The model row and its divider are hidden whatever model text was set above.
    findViewById(R.id.layout_model).setVisibility(View.GONE);
    findViewById(R.id.divider_model).setVisibility(View.GONE);
    mVersionCodeTextView
        .setText((router.getVersion() != null && router.getVersion().getCurVersion() != null)
            ? router.getVersion().getCurVersion()
            : "");
    mIpTextView.setText((router.getLan() != null && router.getLan().getIp() != null)
        ? router.getLan().getIp()
        : "--.--.--.--");
    final String wanMac = (router.getMac() != null && router.getMac().getWan() != null)
        ? router.getMac().getWan()
        : "";
    mWanTextView.setText(networkUtils.formatMacAddress(wanMac == null ? "" : wanMac));
    final String lanMac = (router.getMac() != null && router.getMac().getLan() != null)
        ? router.getMac().getLan()
        : "";
    mLanTextView.setText(networkUtils.formatMacAddress(lanMac == null ? "" : lanMac));

    ModelFeatures modelFeatures = ModelFeatures.INSTANCE;
    // The device count row is shown only when the model supports "access device", the router is
    // online and a station list exists; a list of 3 stations shows "3".
    if (!modelFeatures.isFeatureSupported((router == null) ? null : router.getSn(), "access device")
        || !router.isOnline() || router.getStations() == null) {
      mDeviceCountDivider.setVisibility(View.GONE);
      mDeviceCountLayout.setVisibility(View.GONE);
    } else {
      mDeviceCountDivider.setVisibility(View.VISIBLE);
      mDeviceCountLayout.setVisibility(View.VISIBLE);
      mDeviceCountTextView.setText(String.valueOf(router.getStations().size()));
    }

    // set device image

    if ("M6".equals(model)) {
      mImageNodeType.setImageResource(R.drawable.dalratra_mesh_gateway_m6_small);
    } else {
      mImageNodeType.setImageResource(R.drawable.dalratra_mesh_gateway_m2_small);
    }
  }

  /**
   * Returns the serial number, the current (renamed) name and an update flag with RESULT_OK; only
   * reached from back or home after a rename.
   */
  private void finishWithResult() {
    Intent up = new Intent();
    up.putExtra("extraRouterId", router.getSn());
    up.putExtra("extraRouterAlias", router.getName());
    up.putExtra("extraRouterUpdateAlias", true);
    setResult(RESULT_OK, up);
    finish();
  }

  private void openConnectedDevices() {
    Intent intent = new Intent(this, ConnectedDeviceActivity.class);
    intent.putExtra("extraRouter", router);
    // Request code 50 is matched in onActivityResult to refresh the device count.
    startActivityForResult(intent, 50);
  }

  /**
   * The reset request is only sent after the positive button is pressed; the dialog is dismissed
   * first.
   */
  private void showResetWarning() {
    CenterPopupDialog popupDialog = new CenterPopupDialog(this, null, R.drawable.img_warning, null,
        getText(R.string.trans0206).toString(), getString(R.string.trans0205),
        getString(R.string.trans0025), false);
    popupDialog.setPositiveClickListener((v) -> {
      popupDialog.dismiss();
      resetRouter();
    });
    popupDialog.show();
  }

  private void openRenameDevice() {
    Intent intent = new Intent(this, RenameDeviceActivity.class);
    intent.putExtra("extraDevice", router);
    // Request code 12 is matched in onActivityResult to apply the new name.
    startActivityForResult(intent, 12);
  }

  /**
   * Only acts for an offline router; the message is three numbered lines, "1.…", "2.…", "3.…",
   * separated by newlines and aligned to the start.
   */
  private void showOfflineHelp() {
    if (router != null && router.isOffline()) {
      StringBuilder text = new StringBuilder();
      text.append("1.").append(getString(R.string.trans0215)).append("\n").append("2.")
          .append(getString(R.string.trans0216)).append("\n").append("3.")
          .append(getString(R.string.trans0217));
      CenterPopupDialog popupDialog
          = new CenterPopupDialog(this, getText(R.string.trans0219).toString(), null, null,
              text.toString(), getString(R.string.trans0211), null, false);
      popupDialog.setPositiveClickListener((v) -> popupDialog.dismiss());
      popupDialog.show();
      popupDialog.setPositiveTextColor(null);
      popupDialog.setMessageGravity(Gravity.START);
    }
  }

  private void showRebootWarning() {
    CenterPopupDialog popupDialog = new CenterPopupDialog(this, null, R.drawable.img_warning, null,
        getText(R.string.trans0121).toString(), getString(R.string.trans0122),
        getString(R.string.trans0025), false);
    popupDialog.setPositiveClickListener((v) -> {
      popupDialog.dismiss();
      rebootRouter();
    });
    popupDialog.show();
  }

  /**
   * Uses the router's own mesh id and falls back to the mesh id currently shown by UtilsManager
   * when it is null.
   */
  private void rebootRouter() {
    String meshId = router.getMeshId();
    if (null == meshId) {
      meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
    }

    showLoadingPopup(mSnTextView);

    Server.Companion.getInstance().meshNodeReboot(buildNodeRequest(meshId, router.getSn()),
        new DefaultAuthVolleyListener<String>(this) {
          @Override
          public void onSuccess(String response) {
            // On success the stored router session is cleared before the countdown screen opens.
            AccountManager.Companion.getInstance().getLocalStore().clearRouterSession(
                GwRouterDetailActivity.this.getApplicationContext());
            Intent intent = new Intent(GwRouterDetailActivity.this, RebootCountDownPopupActivity.class);
            intent.putExtra("extraRouterSn", router.getSn());
            // M6 units pass a 90000 ms reboot time; other models send no time extra.
            if ("M6".equals(NetworkUtils2.INSTANCE.getDeviceType(router.getSn()))) {
              intent.putExtra("extraRebootTime", 90000L);
            }
            startActivity(intent);
          }

          @Override
          public void cleanup() {
            super.cleanup();
            dismissPopup();
          }
        });
  }

  private void resetRouter() {
    String meshId = router.getMeshId();
    if (null == meshId) {
      meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
    }
    showLoadingPopup(mSnTextView);
    Server.Companion.getInstance().meshNodeReset(buildNodeRequest(meshId, router.getSn()),
        new DefaultAuthVolleyListener<String>(this) {
          @Override
          public void onSuccess(String response) {
            // After a successful reset the app is sent back to its entry screen.
            NetworkUtils2.INSTANCE.navigateToEntry(GwRouterDetailActivity.this);
          }

          @Override
          public void cleanup() {
            super.cleanup();
            dismissPopup();
          }
        });
  }

  /**
   * Offline shows the help icon and offline text, fades the rename icon to half opacity and
   * disables renaming, reboot and reset.
   */
  private void setOfflineState() {
    mImageNodeType.setSelected(false);
    mOnlineStatusTextView.setVisibility(View.GONE);
    mOfflineHelpView.setVisibility(View.VISIBLE);
    mOfflineStatusTextView.setVisibility(View.VISIBLE);
    mNameEditImageView.setAlpha(0.5f);
    mNameEditImageView.setEnabled(false);
    mRebootView.setEnabled(false);
    mFactoryResetView.setEnabled(false);
  }

  /**
   * Online reverses the offline state; the offline views become INVISIBLE, not GONE, so they keep
   * their layout space.
   */
  private void setOnlineState() {
    mImageNodeType.setSelected(true);
    mOnlineStatusTextView.setVisibility(View.VISIBLE);
    mOfflineHelpView.setVisibility(View.INVISIBLE);
    mOfflineStatusTextView.setVisibility(View.INVISIBLE);
    mNameEditImageView.setAlpha(1.0f);
    mNameEditImageView.setEnabled(true);
    mRebootView.setEnabled(true);
    mFactoryResetView.setEnabled(true);
  }

  @Override
  protected void onHomeClick() {
    // Home behaves like back, returning the new name when the router was renamed.
    if (renamed) {
      finishWithResult();
    } else {
      super.onHomeClick();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (RESULT_OK == resultCode) {
      if (requestCode == 50) {
        final ArrayList<?> devices = (data == null) ? null : data.getParcelableArrayListExtra("extraDeviceList");
        // The count becomes the size of the returned list, or null text when no list came back.
        mDeviceCountTextView.setText((devices == null ? null : Integer.valueOf(devices.size()).toString()));
      } else if (requestCode == 12) {
        if (data != null) {
          String newName = data.getStringExtra("extraRouterAlias");
          // A null or empty name is ignored, leaving the name and the renamed flag unchanged.
          if (!StringUtils.isEmpty(newName)) {
            mNameTextView.setText(newName);
            renamed = true;
            // Updating the router keeps finishWithResult in step with the name on screen.
            router.setName(newName);
          }
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    if (renamed) {
      finishWithResult();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_activity_gw_router_detail);
    mImageNodeType = findViewById(R.id.image_node_type);
    mOnlineStatusTextView = findViewById(R.id.text_online_status);
    mOfflineStatusTextView = findViewById(R.id.text_offline_status);
    mOfflineHelpView = findViewById(R.id.image_offline_help);
    mSnTextView = findViewById(R.id.text_sn);
    mNameTextView = findViewById(R.id.device_name);
    mNameEditImageView = findViewById(R.id.image_name_edit);
    mModelTexView = findViewById(R.id.text_model);
    mVersionCodeTextView = findViewById(R.id.text_version_code);
    mIpTextView = findViewById(R.id.text_ip);
    mWanTextView = findViewById(R.id.text_wan);
    mLanTextView = findViewById(R.id.text_lan);
    mRebootView = findViewById(R.id.text_reboot);
    mFactoryResetView = findViewById(R.id.text_factory_reset);
    mDeviceCountDivider = findViewById(R.id.divider_device_count);
    mDeviceCountLayout = findViewById(R.id.layout_device_count);
    mDeviceCountTextView = findViewById(R.id.text_device_count);

    mRebootView.setOnClickListener((v) -> showRebootWarning());
    mFactoryResetView.setOnClickListener((v) -> showResetWarning());
    mNameEditImageView.setOnClickListener((v) -> openRenameDevice());
    mOfflineHelpView.setOnClickListener((v) -> showOfflineHelp());
    mDeviceCountLayout.setOnClickListener((v) -> openConnectedDevices());

    // A missing response still reaches fromJson, and Gson returns null for null input, so the
    // router check below ends onCreate before refreshView runs.
    String response = getIntent().getStringExtra("extraRouterResponse");
    if (null == response) {
      finish();
    }
    router = GsonUtils.INSTANCE.gson().fromJson(response, Router.class);
    if (router == null) {
      finish();
      return;
    }
    refreshView();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Cancels a pending request when the screen stops, and drops the reference.
    if (request != null) {
      request.cancel();
      request = null;
    }
  }
}
