/*
 * First of three add-node steps: it shows a power-up image and title chosen by the intent's node
 * type. Next passes that type on to AddNodeStepTwoActivity.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.laki.wifi.R;

public final class AddNodeStepOneActivity extends TitleBarActivity {
    private ImageView tipImageView;
    private TextView hintTextView;
    private TextView titleTextView;
    private TextView labelTextView;
    private String nodeType;

    /**
     * Bee and any unknown type share the same title; only M6 gets its own image, title and a
     * visible hint. Without an intent, only the step label is set.
     */
    private void setupContent() {
        labelTextView.setText("1/3");
        if (this.getIntent() != null) {
            nodeType = this.getIntent().getStringExtra("extraNodeType");

            if ("Bee".equals(nodeType)) {
                tipImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_node_power));
                titleTextView.setText(getText(R.string.trans0634));
            } else if ("M6".equals(nodeType)) {
                tipImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_m6_power));
                titleTextView.setText(getText(R.string.trans0693));
                hintTextView.setText(getText(R.string.trans0698));
                hintTextView.setVisibility(View.VISIBLE);
            } else {
                tipImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.img_m2_power));
                titleTextView.setText(getText(R.string.trans0634));
            }
        }
    }

    /**
     * Forwards nodeType, which is null when the intent had none; this screen stays on the back
     * stack.
     */
    public final void onClickNext(View view) {
        Intent intent = new Intent(this, AddNodeStepTwoActivity.class);
        intent.putExtra("extraNodeType", nodeType);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_node_step);
        tipImageView = findViewById(R.id.image_tip);
        titleTextView = findViewById(R.id.text_title);
        hintTextView = findViewById(R.id.text_hint);
        labelTextView = findViewById(R.id.text_label);

        // Views must be bound before setupContent writes to them.
        setupContent();
    }
}
