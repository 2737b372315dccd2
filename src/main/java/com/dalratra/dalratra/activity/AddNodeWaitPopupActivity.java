/*
 * Keeps the user on a popup while a node joins, running a 90-second countdown that shows
 * percentage progress alongside a polling strategy. The strategy is MeshMembershipStrategy when
 * the add method is "addNodeByInterface" and MeshNodeWaitStrategy otherwise, and both are built
 * with this activity. Public getters expose the mesh id and scan model read from the intent. When
 * the timer runs out it reports failure through finishWithResult, which stops the timer and the
 * polling and hands off to the result page. Back presses are ignored, and onDestroy stops the
 * timer and polling again.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

/** Popup shown while waiting for a node to be added. */
public final class AddNodeWaitPopupActivity extends BaseActivity {
  /** Mesh node scan model. */
  private String meshNodeScanModel;

  /** Node wait strategy. */
  private NodeWaitStrategy strategy;

  /** Mesh id. */
  private String meshId;

  /** Node type. */
  private String nodeType;

  /** Count down timer. */
  private CountDownTimer countDownTimer;

  /** Node loading text. */
  private TextView loadingText;
  /**
   * Add method read from the intent. It selects the strategy in onCreate and is forwarded to the
   * result page.
   */
  private String addNodeMethod;

  /** M6 hint text. */
  private TextView hintText;


  /**
   * Static accessor that the anonymous timer uses to reach the private loadingText field.
   */
  public static final TextView getLoadingText(AddNodeWaitPopupActivity
                                                      addNodeWaitPopupActivity) {
    TextView textView = addNodeWaitPopupActivity.loadingText;
    return textView;
  }


  /**
   * Stops the timer and the strategy first so neither can fire again, then opens the result page
   * with scan model, outcome, method and type, and closes the popup. result is false when the 90
   * second timer runs out.
   */
  public final void finishWithResult(boolean result) {
    CountDownTimer countDownTimer = this.countDownTimer;
    if (countDownTimer == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mCountDownTimer");
      throw null;
    }
    countDownTimer.cancel();
    NodeWaitStrategy strategy2 = this.strategy;
    if (strategy2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mStrategy");
      throw null;
    }
    strategy2.stopPolling();
    // FLAG_ACTIVITY_SINGLE_TOP reuses the result page if it is already on top of the task,
    // delivering this intent to it instead of creating a new instance.
    Intent intent = new Intent(this, AddNodeResultActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("extraMeshNodeScanModel", meshNodeScanModel);
    intent.putExtra("extraAddNodeResult", result);
    intent.putExtra("extraAddNodeMethod", addNodeMethod);
    intent.putExtra("extraNodeType", nodeType);
    startActivity(intent);
    // Finishing after the start takes the popup off the back stack, so returning from the result
    // page does not show it again.
    finish();
  }

  public final String getMeshId() {
    return meshId;
  }

  public final String getMeshNodeScanModel() {
    return meshNodeScanModel;
  }

  /**
   * The empty body swallows the back key, so the user cannot leave the popup while waiting.
   */
  @Override
  public void onBackPressed() {}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_activity_add_node_wait_popup);
    meshNodeScanModel = getIntent().getStringExtra("extraMeshNodeScanModel");
    nodeType = getIntent().getStringExtra("extraNodeType");
    meshId = getIntent().getStringExtra("extraMeshId");
    addNodeMethod = getIntent().getStringExtra("extraAddNodeMethod");
    // The strategy is assigned on both branches, so finishWithResult and onDestroy can rely on it.
    // A missing method also lands on MeshNodeWaitStrategy.
    if (Intrinsics.areEqual(addNodeMethod, "addNodeByInterface")) {
      strategy = new MeshMembershipStrategy(this);
    } else {
      strategy = new MeshNodeWaitStrategy(this);
    }
    View findViewById = findViewById(R.id.text_add);
    Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.text_add)");
    loadingText = (TextView) findViewById;
    View findViewById2 = findViewById(R.id.text_hint);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.text_hint)");
    hintText = (TextView) findViewById2;
    TextView hintText = this.hintText;
    if (hintText == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mM6HintText");
      throw null;
    }
    // The hint shows only for "M6"; every other type hides it without keeping its space.
    hintText.setVisibility(Intrinsics.areEqual(nodeType, "M6") ? View.VISIBLE : View.GONE);
    // Colour 0 is fully transparent, so the status bar shows through.
    getWindow().setStatusBarColor(0);
    // Runs for 90000 ms in total and ticks every 1000 ms, so there are about 90 progress updates.
    countDownTimer =
        new CountDownTimer(90000L,1000L) {
          @Override
          public void onFinish() {
            // Running out of time counts as a failed add.
            finishWithResult(false);
          }

          @Override
          public void onTick(long millisUntilFinished) {
            // Share of the 90 second wait that has elapsed, in percent.
            String percent =
                String.valueOf((int)(float) Math.rint((1 - (float) millisUntilFinished
                        / 90000L) * 100));
            // With 45000 ms left, (1 - 0.5) * 100 gives 50, so the text ends in "50%". With 89000
            // ms left, the value 1.11 rounds to 1.
            String str = (getString(R.string.trans0195) + percent) + "%";
            TextView loadingText2 = AddNodeWaitPopupActivity.getLoadingText(AddNodeWaitPopupActivity.this);
            if(loadingText2 == null){
              Intrinsics.throwUninitializedPropertyAccessException("mLoadingText");
              throw null;
            }
            loadingText2.setText(str);
          }
        };
    CountDownTimer countDownTimer = this.countDownTimer;
    if (countDownTimer == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mCountDownTimer");
      throw null;
    }
    // The timer starts before polling, so the progress text begins right away.
    countDownTimer.start();
    NodeWaitStrategy strategy = this.strategy;
    if (strategy == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mStrategy");
      throw null;
    }
    strategy.startPolling();
  }

  @Override
  protected void onDestroy() {
    // Stops the timer and polling again in case the page is destroyed without finishWithResult
    // having run, so neither outlives the activity.
    super.onDestroy();
    CountDownTimer countDownTimer = this.countDownTimer;
    if (countDownTimer == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mCountDownTimer");
      throw null;
    }
    countDownTimer.cancel();
    NodeWaitStrategy strategy = this.strategy;
    if (strategy == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mStrategy");
      throw null;
    }
    strategy.stopPolling();
  }
}
