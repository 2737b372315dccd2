/*
 * Bottom-anchored popup for picking up to two numbers on wheel views; it is locked to portrait and
 * closes on a tap outside. initWheels sets up each wheel from its own min, max and value extras in
 * the launching intent and hides any wheel that lacks a range. Confirm writes each visible wheel's
 * current position back into that same intent and returns it with RESULT_OK. Cancel only finishes,
 * so the caller sees Android's default RESULT_CANCELED.
 */
package com.dalratra.dalratra.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.UiUtils;
import com.dalratra.dalratra.view.WheelView;

public final class SelectWheelPopupActivity extends AppCompatActivity implements View.OnClickListener {

    private WheelView firstWheel;
    private WheelView secondWheel;

    /**
     * The NumberWheelAdapter class is a private inner class that implements the `WheelAdapter`
     * interface to provide a wheel adapter for displaying numerical values. It takes in the minimum
     * and maximum values to be displayed on the wheel, then calculates the total number of items based
     * on these values.
     */
    private final class NumberWheelAdapter implements WheelView.WheelAdapter {

        /**
         * Only affects the item count; item labels come from the index alone.
         */
        private final int minValue;
        private int maxValue;
        private final String suffix;

        public NumberWheelAdapter( int minValue, int maxValue, String mSuffix) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.suffix = mSuffix;
        }

        @Override
        public int getItemsCount() {
            // The range is inclusive, so min 1 and max 12 give 12 items; a max below the min gives
            // zero or a negative count, which is passed on as it is.
            return maxValue - minValue + 1;
        }

        @Override
        public String getItem(int index) {
            // The label is the position index as text, with no offset by minValue.
            return String.valueOf(index);
        }
    }

    private SelectWheelPopupActivity.NumberWheelAdapter firstAdapter;
    private SelectWheelPopupActivity.NumberWheelAdapter secondAdapter;



    private void initWheels() {
        if (getIntent() != null) {
            // First Wheel
            int firstWheelValue = getIntent().getIntExtra("firstWheelValue", Integer.MIN_VALUE);
            // The MIN_VALUE default marks a missing extra; the wheel is set up only when both
            // bounds were supplied.
            int firstWheelMinValue = getIntent().getIntExtra("firstWheelMinValue", Integer.MIN_VALUE);
            int firstWheelMaxValue = getIntent().getIntExtra("firstWheelMaxValue", Integer.MIN_VALUE);
            if (firstWheelMinValue != Integer.MIN_VALUE && firstWheelMaxValue != Integer.MIN_VALUE) {
                NumberWheelAdapter firstAdapter = new NumberWheelAdapter(firstWheelMinValue, firstWheelMaxValue, "");
                firstWheel.setCyclic(false);
                firstWheel.setVisibleItemCount(7);
                this.firstAdapter = firstAdapter;
                firstWheel.setAdapter(firstAdapter);
                // The value extra is used as an item position; if it is absent, Integer.MIN_VALUE
                // is passed here.
                firstWheel.setCurrentItem(firstWheelValue);
                firstWheel.setVisibility(View.VISIBLE);
            } else {
                firstWheel.setVisibility(View.GONE);
            }

            // Second Wheel
            int secondWheelValue = getIntent().getIntExtra("secondWheelValue", Integer.MIN_VALUE);
            int secondWheelMinValue = getIntent().getIntExtra("secondWheelMinValue", Integer.MIN_VALUE);
            int secondWheelMaxValue = getIntent().getIntExtra("secondWheelMaxValue", Integer.MIN_VALUE);
            if (secondWheelMinValue != Integer.MIN_VALUE && secondWheelMaxValue != Integer.MIN_VALUE) {
                NumberWheelAdapter secondAdapter = new NumberWheelAdapter(secondWheelMinValue, secondWheelMaxValue, "");
                secondWheel.setCyclic(false);
                secondWheel.setVisibleItemCount(7);
                this.secondAdapter = secondAdapter;
                secondWheel.setAdapter(secondAdapter);
                secondWheel.setCurrentItem(secondWheelValue);
                secondWheel.setVisibility(View.VISIBLE);
            } else {
                secondWheel.setVisibility(View.GONE);
            }
        }
    }

    private void confirmSelection() {
        // Hidden wheels leave their extras as they were received, so the caller gets its original
        // values back for them.
        if (firstWheel.getVisibility() == View.VISIBLE) {
            getIntent().putExtra("firstWheelValue", firstWheel.getCurrentItem());
        }
        if (secondWheel.getVisibility() == View.VISIBLE) {
            getIntent().putExtra("secondWheelValue", secondWheel.getCurrentItem());
        }
        // 返回 intent，并关闭自身
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onClick( View v) {
        // Any other id takes no action.
        switch (v.getId()) {
            case R.id.text_cancel:
                finish();
                break;
            case R.id.text_confirm:
                confirmSelection();
                break;
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.INSTANCE.lockOrientation(this, Configuration.ORIENTATION_PORTRAIT);

        // Window features must be requested before setContentView, so this call has to come first.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_select_date_popup);
        // Anchors the window to the bottom of the screen at full width, with a height that wraps
        // the content.
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        // A tap outside finishes the popup the same way cancel does, without setting a result.
        setFinishOnTouchOutside(true);

        findViewById(R.id.text_cancel).setOnClickListener(this);
        findViewById(R.id.text_confirm).setOnClickListener(this);
        firstWheel = findViewById(R.id.wheel_first);
        secondWheel = findViewById(R.id.wheel_second);

        // Runs last because it needs both wheel views found just above.
        initWheels();
    }

}
