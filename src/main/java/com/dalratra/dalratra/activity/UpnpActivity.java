/*
 * Shows and changes whether UPnP is enabled for the mesh whose id UtilsManager reports as shown,
 * using one SlideSwitch. onResume and hideNetworkErrorView read the state from Server, and the
 * switch's open and close callbacks send a new value. Both calls share pendingRequest: while one
 * request is in flight, a further read or write returns at once, and each listener's cleanup
 * clears the field and dismisses the loading popup. A failure raises the network error view, and
 * hiding that view fetches again.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.BoolStatusResponse;
import com.dalratra.dalratra.model.response.ResultResponse;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.view.SlideSwitch;

import kotlin.jvm.internal.Intrinsics;

public final class UpnpActivity extends TitleBarActivity {
  /**
   * The request now in flight, or null; fetchUpnpStatus and updateUpnpEnabled both check it so
   * that only one runs at a time.
   */
  private Request<?> pendingRequest;

  private SlideSwitch slideSwitch;

  /**
   * Reads the UPnP flag from the server and sets the switch to match, unless a request is already
   * pending.
   */
  private final void fetchUpnpStatus() {
    Request<?> pendingRequest = this.pendingRequest;
    if (pendingRequest != null) {
      return;
    }
    String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
    this.showLoadingPopup(getWindow().getDecorView());
    // The returned request is stored here, and cleanup resets the field to null, so the next fetch
    // or update can start only after this one ends.
    this.pendingRequest = Server.Companion.getInstance().meshUpnpEnabledGet(this, meshId, new DefaultAuthVolleyListener<ResultResponse<BoolStatusResponse>>(this) {
      @Override
      public void onSuccess(ResultResponse<BoolStatusResponse> response) {
        Intrinsics.checkNotNullParameter(response, "response");
        SlideSwitch slideSwitch = UpnpActivity.this.slideSwitch;
        Boolean bool = null;
        if (slideSwitch != null) {
          BoolStatusResponse response2 = response.getResponse();
          if (response2 != null) {
            bool = response2.getStatus();
          }
          // Only a status equal to true turns the switch on; a missing response body or a null
          // status leaves it off.
          slideSwitch.setState(Intrinsics.areEqual(bool, true));
          return;
        }
        // Reached only when the switch field is null, and it throws with the name given.
        Intrinsics.throwUninitializedPropertyAccessException("mSlideSwitch");
        throw null;
      }

      @Override // com.dalratra.dalratra.net.DefaultAuthVolleyListener
      public void cleanup() {
        super.cleanup();
        UpnpActivity.this.pendingRequest = null;
        UpnpActivity.this.dismissPopup();
      }

      @Override // com.dalratra.dalratra.net.DefaultAuthVolleyListener
      public void onFailure(ErrorPrompt errorPrompt) {
        Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
        super.onFailure(errorPrompt);
        UpnpActivity.this.toggleNetworkError(true);
      }
    });
  }

  /**
   * Sends the chosen value and, on success, sets the switch to that same value rather than to
   * anything read from the response. If another request is pending, the call returns without
   * sending.
   */
  public final void updateUpnpEnabled(final boolean upnpEnabled) {
    Request<?> pendingRequest = this.pendingRequest;
    if (pendingRequest != null) {
      return;
    }
    String meshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
    this.showLoadingPopup(getWindow().getDecorView());
    this.pendingRequest = Server.Companion.getInstance().meshUpnpEnabledUpdate(this, meshId, upnpEnabled, new DefaultAuthVolleyListener<ResultResponse<BoolStatusResponse>>(this) {
      @Override
      public void onSuccess(ResultResponse<BoolStatusResponse> response) {
        Intrinsics.checkNotNullParameter(response, "response");
        SlideSwitch slideSwitch = UpnpActivity.this.slideSwitch;
        if (slideSwitch != null) {
          slideSwitch.setState(upnpEnabled);
          return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mSlideSwitch");
        throw null;
      }

      @Override // com.dalratra.dalratra.net.DefaultAuthVolleyListener
      public void cleanup() {
        super.cleanup();
        UpnpActivity.this.pendingRequest = null;
        UpnpActivity.this.dismissPopup();
      }

      @Override // com.dalratra.dalratra.net.DefaultAuthVolleyListener
      public void onFailure(ErrorPrompt errorPrompt) {
        Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
        super.onFailure(errorPrompt);
        // Shows the network error; when that view is later hidden, hideNetworkErrorView calls
        // fetchUpnpStatus to reload the state.
        UpnpActivity.this.toggleNetworkError(true);
      }
    });
  }

  @Override // com.dalratra.dalratra.activity.TitleBarActivity
  public void hideNetworkErrorView() {
    super.hideNetworkErrorView();
    // This is the retry path: once the error view goes away, the status is read again.
    this.fetchUpnpStatus();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_activity_upnp);
    View findViewById = findViewById(R.id.switch_upnp);
    Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.switch_upnp)");
    SlideSwitch commonSwitch = (SlideSwitch)findViewById;
    this.slideSwitch = commonSwitch;
    if (commonSwitch != null) {
      // open sends true and close sends false, so each slide by the user becomes one update
      // request.
      commonSwitch.setSlideListener(new SlideSwitch.SlideListener(){
        @Override
        public void close(View view) {
          Intrinsics.checkNotNullParameter(view, "view");
          UpnpActivity.this.updateUpnpEnabled(false);
        }

        @Override
        public void open(View view) {
          Intrinsics.checkNotNullParameter(view, "view");
          UpnpActivity.this.updateUpnpEnabled(true);
        }
      });
      return;
    }
    Intrinsics.throwUninitializedPropertyAccessException("mSlideSwitch");
    throw null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Fetching on every resume brings the switch back in line with the server after the user
    // returns from other screens.
    this.fetchUpnpStatus();
  }

}
