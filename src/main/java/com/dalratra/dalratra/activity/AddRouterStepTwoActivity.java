/*
 * Hosts the second router-setup fragment in its container, with a header whose back button
 * finishes the activity and whose help button opens a web page in HelpWebActivity. Unlike step
 * one, no extras are passed to the fragment.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.AddRouterStepTwoFragment;

import kotlin.jvm.internal.Intrinsics;

/** Second step of adding a router. */
public final class AddRouterStepTwoActivity extends BaseActivity {
  private final void openHelpPage() {
    Intent intent = new Intent(this, HelpWebActivity.class);
    intent.putExtra("webUrl", "https://www.router-help.example/faq/");
    startActivity(intent);
  }

  private static final void onBackClicked(AddRouterStepTwoActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    // Back finishes the activity directly, without checking the fragment back stack.
    this$0.finish();
  }

  private static final void onHelpClicked(AddRouterStepTwoActivity this$0, View view) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.openHelpPage();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_activity_add_router_step_two);
    findViewById(R.id.text_back)
        .setOnClickListener((view -> {
          onBackClicked(this, view);
        }));
    findViewById(R.id.text_help)
            .setOnClickListener((view -> {
              onHelpClicked(this, view);
            }));
    // A new fragment replaces the container contents on each onCreate and is not added to the back
    // stack.
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    Intrinsics.checkNotNullExpressionValue(transaction, "supportFragmentManager.beginTransaction()");
    transaction
        .replace(R.id.fragment_step_two, new AddRouterStepTwoFragment())
        .commit();
  }
}
