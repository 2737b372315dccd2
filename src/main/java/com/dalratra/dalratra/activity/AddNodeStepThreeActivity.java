/*
 * Shows the last of three setup pages for adding a node, choosing a picture and a title by the
 * node type passed in the "extraNodeType" extra, then forwards that type to the next screen.
 * onCreate binds the three views from the shared step layout and only then calls updateStepView,
 * because each view field is null until bound and reading it earlier throws an
 * uninitialized-property error. onClickNext reads the type again from the intent and sends "M6" to
 * the scan-result page and every other type, including a missing one, to the node list page.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

/** Third step of adding a node. */
public final class AddNodeStepThreeActivity extends TitleBarActivity {
  /** Node tip image. */
  private ImageView tipImageView;

  /** Node title. */
  private TextView titleTextView;

  /** Step label. */
  private TextView labelTextView;

  /** Node type. */
  private String nodeType;

  /**
   * Sets the label to "3/3" first, so it shows even when the intent is null and no branch runs,
   * then picks the image and title by type. Example: "M6" gives img_m6_connect with trans0636,
   * "Bee" gives img_node_connect with trans0295, and null gives img_m2_reset with trans0295.
   */
  private final void updateStepView() {
    TextView labelTextView = this.labelTextView;
    if (labelTextView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mLabelTextView");
      throw null;
    }
    labelTextView.setText("3/3");
    if (getIntent() != null) {
      // Kept in the field, but onClickNext reads the extra again instead of relying on this value.
      nodeType = getIntent().getStringExtra("extraNodeType");
      if (Intrinsics.areEqual(nodeType, "Bee")) {
        ImageView tipImageView = this.tipImageView;
        if (tipImageView == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTipImageView");
          throw null;
        }
        tipImageView.setImageDrawable(
            androidx.core.content.ContextCompat.getDrawable(this, R.drawable.img_node_connect));
        TextView titleTextView = this.titleTextView;
        if (titleTextView == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTitleTextView");
          throw null;
        }
        titleTextView.setText(getText(R.string.trans0295));
      } else if (Intrinsics.areEqual(nodeType, "M6")) {
        ImageView tipImageView2 = this.tipImageView;
        if (tipImageView2 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTipImageView");
          throw null;
        }
        tipImageView2.setImageDrawable(
            androidx.core.content.ContextCompat.getDrawable(this, R.drawable.img_m6_connect));
        TextView titleTextView2 = this.titleTextView;
        if (titleTextView2 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTitleTextView");
          throw null;
        }
        titleTextView2.setText(getText(R.string.trans0636));
        TextView labelTextView2 = this.labelTextView;
        if (labelTextView2 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mLabelTextView");
          throw null;
        }
        labelTextView2.setText("3/3");
      } else {
        ImageView tipImageView3 = this.tipImageView;
        if (tipImageView3 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTipImageView");
          throw null;
        }
        tipImageView3.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.img_m2_reset));
        TextView titleTextView3 = this.titleTextView;
        if (titleTextView3 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTitleTextView");
          throw null;
        }
        titleTextView3.setText(getText(R.string.trans0295));
      }
    }
  }

  /**
   * Only "M6" goes to the scan-result page. Any other value, null included, goes to the node list
   * page. getIntent() is used without the null check that updateStepView makes.
   */
  public final void onClickNext(View view) {
    Intrinsics.checkNotNullParameter(view, "view");
    Intent intent;
    nodeType = getIntent().getStringExtra("extraNodeType");
    if (Intrinsics.areEqual(nodeType, "M6")) {
      intent = new Intent(this, AddNodeScanResultActivity.class);
    } else {
      intent = new Intent(this, AddNodeListActivity.class);
    }
    // Passes the type on under the same key the earlier steps use, so a null type travels on as
    // null.
    intent.putExtra("extraNodeType", nodeType);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_node_step);
    View findViewById = findViewById(R.id.image_tip);
    Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.image_tip)");
    tipImageView = (ImageView) findViewById;
    View findViewById2 = findViewById(R.id.text_title);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.text_title)");
    titleTextView = (TextView) findViewById2;
    View findViewById3 = findViewById(R.id.text_label);
    Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.text_label)");
    labelTextView = (TextView) findViewById3;
    // Must come after all three fields are assigned, since updateStepView writes to each of them.
    updateStepView();
  }
}
