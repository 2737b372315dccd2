/*
 * Lets the user pick a channel bandwidth of 20, 40 or 80 from three rows and returns it to the
 * caller. The incoming "extraBand" extra preselects a row by showing its check image. When that
 * extra is 0, the default is 40 for the "2.4g" band type, whose third row is hidden, and 80 for
 * any other type. Tapping a row marks it, writes the value into the launching intent under the
 * same key, and finishes with RESULT_OK.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.laki.wifi.R;

import kotlin.jvm.internal.Intrinsics;

public final class BandwidthSelectActivity extends BottomPopupActivity {
    private ImageView firstImageView;
    private ImageView secondImageView;
    private ImageView thirdImageView;
    private View thirdLayout;

    /**
     * The current choice. Only 20, 40 and 80 change the check images; any other value leaves all
     * three unchanged.
     */
    private int selectedBand;


    private void finishWithBand(int selectedBand) {
        updateBandwidthSelection(selectedBand);
        // The launching intent is reused as the result, so the caller gets back its own extras
        // plus the chosen band.
        getIntent().putExtra("extraBand", selectedBand);
        setResult(RESULT_OK, getIntent());
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bandwith_select);
        firstImageView = findViewById(R.id.image_first);
        secondImageView = findViewById(R.id.image_second);
        thirdImageView = findViewById(R.id.image_third);

        thirdLayout = findViewById(R.id.layout_third);
        findViewById(R.id.layout_first).setOnClickListener(v -> {
            finishWithBand(20);
        });
        findViewById(R.id.layout_second).setOnClickListener(v -> {
            finishWithBand(40);
        });
        findViewById(R.id.layout_third).setOnClickListener(v -> {
            finishWithBand(80);
        });
        selectedBand = getIntent().getIntExtra("extraBand", 0);
        // A missing band type does not equal "2.4g", so it takes the else branch, which shows all
        // three rows and defaults to 80.
        if (Intrinsics.areEqual(getIntent().getStringExtra("extraBandType"), "2.4g")) {
            thirdLayout.setVisibility(View.GONE);
            if (selectedBand == 0) {
                selectedBand = 40;
            }
        } else {
            thirdLayout.setVisibility(View.VISIBLE);
            if (selectedBand == 0) {
                selectedBand = 80;
            }
        }
        updateBandwidthSelection(selectedBand);

    }

    private void updateBandwidthSelection(int selectedBand) {
        if (20 == selectedBand) {
            firstImageView.setVisibility(View.VISIBLE);
            secondImageView.setVisibility(View.INVISIBLE);
            thirdImageView.setVisibility(View.INVISIBLE);
        } else if (40 == selectedBand) {
            firstImageView.setVisibility(View.INVISIBLE);
            secondImageView.setVisibility(View.VISIBLE);
            thirdImageView.setVisibility(View.INVISIBLE);
        } else if (80 == selectedBand) {
            firstImageView.setVisibility(View.INVISIBLE);
            secondImageView.setVisibility(View.INVISIBLE);
            thirdImageView.setVisibility(View.VISIBLE);
        }
    }


}
