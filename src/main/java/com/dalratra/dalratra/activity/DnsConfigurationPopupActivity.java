/*
 * Shows a two-choice DNS type picker: automatic (0) or manual (1). The current choice comes in
 * through the "extraDnsType" extra and is marked when the screen opens. Tapping either row returns
 * that choice under the same key with RESULT_OK and closes the screen. onCreate binds the two
 * check images first, and both row clicks go through finishWithDnsType.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.laki.wifi.R;

public final class DnsConfigurationPopupActivity extends BottomPopupActivity {

    private static final int INDEX_FIRST = 0;
    private static final int INDEX_SECOND = 1;

    public ImageView mAutomaticalImageView;

    public ImageView mManualImageView;

    /**
     * Shows exactly one of the two check images. A value other than 0 or 1 matches no case and
     * leaves both images as the layout set them.
     */
    private void showDnsType(int dnsType) {
        switch (dnsType) {
            case INDEX_FIRST:
                getAutomaticalImageView().setVisibility(View.VISIBLE);
                getManualImageView().setVisibility(View.GONE);
                break;
            case INDEX_SECOND:
                getAutomaticalImageView().setVisibility(View.GONE);
                getManualImageView().setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Marks the chosen option, puts it in "extraDnsType" and finishes with RESULT_OK, so the
     * caller reads the new type from the same key it passed in. For example, tapping the second
     * row returns 1.
     */
    private void finishWithDnsType(int dnsType) {
        Intent data = new Intent();
        showDnsType(dnsType);
        data.putExtra("extraDnsType", dnsType);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void selectAutomatic() {
        finishWithDnsType(INDEX_FIRST);
    }

    private void selectManual() {
        finishWithDnsType(INDEX_SECOND);
    }

    public ImageView getAutomaticalImageView() {
        return mAutomaticalImageView;
    }

    public void setAutomaticalImageView(ImageView automaticalImageView) {
        mAutomaticalImageView = automaticalImageView;
    }

    public ImageView getManualImageView() {
        return mManualImageView;
    }

    public void setManualImageView(ImageView manualImageView) {
        mManualImageView = manualImageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_dns_configuration_popup);
        // The images must be bound before showDnsType runs at the end of onCreate, or its getters
        // would return null.
        setAutomaticalImageView((ImageView) findViewById(R.id.image_first));
        setManualImageView((ImageView) findViewById(R.id.image_second));
        findViewById(R.id.layout_first).setOnClickListener(v -> selectAutomatic());
        findViewById(R.id.layout_second).setOnClickListener(v -> selectManual());
        // If the caller passes no extra, the picker defaults to 0, the automatic option.
        showDnsType(getIntent().getIntExtra("extraDnsType", INDEX_FIRST));
    }
}
