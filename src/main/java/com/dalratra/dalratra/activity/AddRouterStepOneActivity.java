/*
 * Hosts the first router-setup fragment and passes it the device type from the "extraDeviceType"
 * extra as a fragment argument. The header back button finishes the activity, and the help button
 * opens a web page in HelpWebActivity.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.AddRouterStepOneFragment;

import kotlin.jvm.internal.Intrinsics;

/** First step of adding a router. */
public final class AddRouterStepOneActivity extends BaseActivity {
  /** Step one fragment. */
  private AddRouterStepOneFragment stepOneFragment;

  private final void finishActivity() {
    finish();
  }

  private final void openHelpPage() {
    Intent intent = new Intent(this, HelpWebActivity.class);
    intent.putExtra("webUrl", "https://www.router-help.example/faq/");
    startActivity(intent);
  }

  private static final void onBackClicked(AddRouterStepOneActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.finishActivity();
  }

  private static final void onHelpClicked(AddRouterStepOneActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.openHelpPage();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_activity_add_router_step_one);
    findViewById(R.id.text_back)
        .setOnClickListener((view -> {
          onBackClicked(this, view);
        }));
    findViewById(R.id.text_help)
        .setOnClickListener((view -> {
          onHelpClicked(this, view);
        }));
    // Null when the extra is missing, and the bundle then carries null under the same key.
    String deviceType = getIntent().getStringExtra("extraDeviceType");
    stepOneFragment = new AddRouterStepOneFragment();
    // Arguments are attached before the commit, so they are already set when the fragment is
    // added.
    Bundle bundle = new Bundle();
    bundle.putString("extraDeviceType", deviceType);
    Fragment fragment = stepOneFragment;
    if (fragment != null) {
      fragment.setArguments(bundle);
    }
    // Replaces whatever the container holds, without adding the fragment to the back stack.
    getSupportFragmentManager()
        .beginTransaction()
            .replace(R.id.layout_content_steps, stepOneFragment)
            .commit();
  }
}
