/*
 * Hosts the device-type selection fragment in a container and provides back and help buttons in
 * its own header. Back, whether from the header button or the system key, pops the fragment back
 * stack while it holds more than one entry and finishes the activity otherwise. Help opens a web
 * page in HelpWebActivity.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.SelectDeviceTypeFragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Select device type page.
 */
public final class AddRouterSelectTypeActivity extends BaseActivity {
  /**
   * Select device type fragment object.
   */
  private SelectDeviceTypeFragment typeFragment;

  private final void goBack() {
    // Pops only when more than one entry remains. With one or zero entries the activity finishes
    // instead.
    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
      getSupportFragmentManager().popBackStack();
    } else {
      finish();
    }
  }

  private final void openHelpPage() {
    Intent intent = new Intent(this, HelpWebActivity.class);
    intent.putExtra("webUrl", "https://www.router-help.example/faq/");
    startActivity(intent);
  }

  /**
   * Static bridge used by the back button lambda in onCreate.
   */
  private static final void onBackClicked(AddRouterSelectTypeActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.goBack();
  }

  private static final void onHelpClicked(AddRouterSelectTypeActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.openHelpPage();
  }

  @Override
  public void onBackPressed() {
    // Uses the same rule as goBack, so the system key and the header button behave alike.
    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
      getSupportFragmentManager().popBackStack();
    } else {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_activity_add_router_select_type);
    findViewById(R.id.text_back)
        .setOnClickListener((view -> {
          onBackClicked(this, view);
        }));
    findViewById(R.id.text_help)
            .setOnClickListener((view -> {
              onHelpClicked(this, view);
            }));
    // The replace is committed without being added to the back stack.
    typeFragment = new SelectDeviceTypeFragment();
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.layout_content_steps, typeFragment)
        .commit();
  }
}
