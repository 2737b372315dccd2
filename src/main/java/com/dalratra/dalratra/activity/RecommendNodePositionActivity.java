/*
 * Shows a looping Lottie animation of the recommended node placement, picked by the house shape
 * and floor count passed in the intent. It also links to a hint screen. The title bar's right text
 * and the Next button both go through onRightClick, which opens AddNodeStepOneActivity and
 * forwards the "extraNodeType" extra.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.laki.wifi.R;

public final class RecommendNodePositionActivity extends TitleBarActivity {

    private LottieAnimationView houseModelView;

    @Override
    protected void onRightClick() {
        super.onRightClick();

        Intent intent = new Intent(this, AddNodeStepOneActivity.class);
        intent.putExtra("extraNodeType", getIntent() == null ? null : getIntent().getStringExtra("extraNodeType"));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recommend_node_position);

        houseModelView = findViewById(R.id.animation_view);

        // The floor defaults to 1; for example, shape "a" with floor 2 loads the asset
        // "animation/anim_a_floor2.zip".
        Integer floorNumber = getIntent() == null ? null : getIntent().getIntExtra("extraFloorNumber", 1);
        String houseShape = getIntent() == null ? null : getIntent().getStringExtra("extraHouseShape");

        // Without a shape, this returns before the animation, the listeners and the right text are
        // set; onResume still calls playAnimation.
        if (houseShape == null) return;

        houseModelView.setRepeatMode(LottieDrawable.RESTART);
        houseModelView.setRepeatCount(LottieDrawable.INFINITE);
        houseModelView.setAnimation("animation/anim_" + houseShape + "_floor" + floorNumber + ".zip");

        TextView textHint = findViewById(R.id.text_hint);
        // Setting these flags underlines the hint text so it reads as a link.
        textHint.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        textHint.setOnClickListener(view -> {
            startActivity(new Intent(RecommendNodePositionActivity.this, RecommendNodePositionHintActivity.class));
        });

        findViewById(R.id.text_next).setOnClickListener(view -> {
            onRightClick();
        });

        setRightText(getString(R.string.trans0163));
    }

    @Override
    protected void onResume() {
        super.onResume();

        houseModelView.playAnimation();
    }
}
