/*
 * Lets the user pick one of two node types, "Bee" or "M2", by tapping one of two device tiles.
 * Each tap plays a click animation on that tile's image, and the house model selection page opens
 * only when the animation reports it has finished, carrying the chosen type. onCreate fills the
 * shared device-type layout with text and images and registers this activity as the click
 * listener. onClick routes taps by view id, and onStop cancels any animation still held and clears
 * the fields.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.animation.AnimationHelper;

import kotlin.jvm.internal.Intrinsics;

/** Node type selection page. */
public final class AddNodeTypeActivity extends TitleBarActivity implements View.OnClickListener {
  /** Bee node image. */
  private ImageView beeImageView;

  /** Bee type button animation. */
  private Animation beeAnimation;

  /** M2 node image. */
  private ImageView m2ImageView;

  /** M2 type button animation. */
  private Animation m2Animation;

  /**
   * Static bridge that the anonymous end listeners call to reach the private openSelectHouseModel.
   */
  public static final void selectNodeType(AddNodeTypeActivity addNodeTypeActivity, String nodeType) {
    addNodeTypeActivity.openSelectHouseModel(nodeType);
  }

  /**
   * Loads a new animation on each tap, with an end listener that selects "Bee". It is kept in
   * beeAnimation so onStop can cancel it.
   */
  private final void startBeeAnimation() {
    beeAnimation =
        AnimationHelper.INSTANCE.loadClickAnimation(
            this,
            new AnimationHelper.AnimationEndListener() {
              @Override
              public void onFinished() {
                selectNodeType(AddNodeTypeActivity.this, "Bee");
              }
            });
    ImageView imageView = beeImageView;
    if (imageView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mBeeTypeImageView");
      throw null;
    }
    imageView.startAnimation(beeAnimation);
  }

  /**
   * Same as the Bee path, but the end listener selects "M2" and the animation plays on the M2
   * image.
   */
  private final void startM2Animation() {
    m2Animation =
        AnimationHelper.INSTANCE.loadClickAnimation(
            this,
            new AnimationHelper.AnimationEndListener() {
              @Override
              public void onFinished() {
                selectNodeType(AddNodeTypeActivity.this, "M2");
              }
            });
    ImageView imageView = m2ImageView;
    if (imageView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mM2TypeImageView");
      throw null;
    }
    imageView.startAnimation(m2Animation);
  }

  /**
   * Sends the chosen type under "extraNodeType", the key the later add-node steps read.
   */
  private final void openSelectHouseModel(String nodeType) {
    Intent intent = new Intent(this, SelectHouseModelActivity.class);
    intent.putExtra("extraNodeType", nodeType);
    startActivity(intent);
  }

  /**
   * Called when a view has been clicked.
   *
   * @param view The view that was clicked.
   */
  @Override
  public void onClick(View view) {
    Intrinsics.checkNotNullParameter(view, "view");
    // Ids that match neither tile fall through and do nothing.
    switch (view.getId()) {
      case R.id.layout_device1:
        startBeeAnimation();
        break;
      case R.id.layout_device2:
        startM2Animation();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_base_select_device_type);
    ((TextView) findViewById(R.id.textview_decription)).setText(getText(R.string.trans0364));
    View findViewById = findViewById(R.id.imageview_device1);
    Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.imageview_device1)");
    // Bound before the image is set below, so the null check that follows passes.
    beeImageView = (ImageView) findViewById;
    ((TextView) findViewById(R.id.text_device1)).setText(getText(R.string.trans0387));
    ImageView imageView = beeImageView;
    if (imageView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mBeeTypeImageView");
      throw null;
    }
    imageView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.img_bee));
    // The listener is set on the whole tile layout rather than on the image, so a tap anywhere on
    // the tile counts. Its id is what onClick matches.
    findViewById(R.id.layout_device1).setOnClickListener(this);
    View findViewById2 = findViewById(R.id.imageview_device2);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.imageview_device2)");
    m2ImageView = (ImageView) findViewById2;
    ((TextView) findViewById(R.id.text_device2)).setText(getText(R.string.trans0386));
    ImageView imageView2 = m2ImageView;
    if (imageView2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mM2TypeImageView");
      throw null;
    }
    imageView2.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.img_m2));
    // Both tiles share this activity as their listener, and onClick tells them apart by id.
    findViewById(R.id.layout_device2).setOnClickListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Cancels and clears each animation that is still held. A null field means the tile was never
    // tapped or was already cleared on an earlier stop.
    Animation animation = beeAnimation;
    if (animation != null) {
      animation.cancel();
      beeAnimation = null;
    }
    Animation animation2 = m2Animation;
    if (animation2 != null) {
      animation2.cancel();
      m2Animation = null;
    }
  }
}
