/*
 * Shows the second of three setup pages for adding a node, picking a picture and a title from the
 * "extraNodeType" extra and passing that type on to the third step. onCreate binds the image,
 * hint, title and label views from the shared step layout and then calls updateStepView, which
 * also stores the type in nodeType. onClickNext uses that stored nodeType rather than reading the
 * intent again, so it depends on updateStepView having run during onCreate.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

/** Second step of adding a node. */
public final class AddNodeStepTwoActivity extends TitleBarActivity {
  /** Node tip image. */
  private ImageView tipImageView;

  /** Node hint. */
  private TextView hintTextView;

  /** Node title. */
  private TextView titleTextView;

  /** Step label. */
  private TextView labelTextView;

  /** Node type. */
  private String nodeType;

  /**
   * Sets the label to "2/3" before checking the intent, so a null intent changes only the label.
   * Example: "Bee" shows img_node_redlight with trans0635, "M6" shows img_m6_orangelight with
   * trans0713, and any other type shows img_m2_redlight with trans0635.
   */
  private final void updateStepView() {
    TextView labelTextView = this.labelTextView;
    if (labelTextView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mLabelTextView");
      throw null;
    }
    labelTextView.setText("2/3");
    if (getIntent() != null) {
      // This stored value is what onClickNext forwards to the third step.
      nodeType = getIntent().getStringExtra("extraNodeType");
      if (Intrinsics.areEqual(nodeType, "Bee")) {
        ImageView tipImageView = this.tipImageView;
        if (tipImageView == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTipImageView");
          throw null;
        }
        tipImageView.setImageDrawable(
            androidx.core.content.ContextCompat.getDrawable(this, R.drawable.img_node_redlight));
        TextView titleTextView = this.titleTextView;
        if (titleTextView == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTitleTextView");
          throw null;
        }
        titleTextView.setText(getText(R.string.trans0635));
      } else if (Intrinsics.areEqual(nodeType, "M6")) {
        ImageView tipImageView2 = this.tipImageView;
        if (tipImageView2 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTipImageView");
          throw null;
        }
        tipImageView2.setImageDrawable(
            androidx.core.content.ContextCompat.getDrawable(this, R.drawable.img_m6_orangelight));
        TextView titleTextView2 = this.titleTextView;
        if (titleTextView2 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTitleTextView");
          throw null;
        }
        titleTextView2.setText(getText(R.string.trans0713));
        TextView labelTextView2 = this.labelTextView;
        if (labelTextView2 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mLabelTextView");
          throw null;
        }
        labelTextView2.setText("2/3");
      } else {
        ImageView tipImageView3 = this.tipImageView;
        if (tipImageView3 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTipImageView");
          throw null;
        }
        tipImageView3.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.img_m2_redlight));
        TextView titleTextView3 = this.titleTextView;
        if (titleTextView3 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTitleTextView");
          throw null;
        }
        titleTextView3.setText(getText(R.string.trans0635));
      }
    }
  }

  /**
   * Always opens AddNodeStepThreeActivity, whatever the type. If updateStepView saw a null intent,
   * nodeType is still null here and the extra carries null.
   */
  public final void onClickNext(View view) {
    Intrinsics.checkNotNullParameter(view, "view");
    Intent intent = new Intent(this, AddNodeStepThreeActivity.class);
    intent.putExtra("extraNodeType", nodeType);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Uses the same layout as AddNodeStepThreeActivity, so both pages share view ids.
    setContentView(R.layout.activity_add_node_step);
    View findViewById = findViewById(R.id.image_tip);
    Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.image_tip)");
    tipImageView = (ImageView) findViewById;
    View findViewById2 = findViewById(R.id.text_hint);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.text_hint)");
    hintTextView = (TextView) findViewById2;
    View findViewById3 = findViewById(R.id.text_title);
    Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.text_title)");
    titleTextView = (TextView) findViewById3;
    View findViewById4 = findViewById(R.id.text_label);
    Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.text_label)");
    labelTextView = (TextView) findViewById4;
    // Runs last, once every view field is bound.
    updateStepView();
  }
}
