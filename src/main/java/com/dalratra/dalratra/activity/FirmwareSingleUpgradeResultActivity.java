/*
 * Shows the outcome of a single-device firmware upgrade, chosen by the "upgradeResult" extra. The
 * values "downloadFailed" and "timeout" have their own displays. Any other value leads to
 * FirmwareStore.refreshUpgradeList over the "extraNodeList" routers, and the first entry's success
 * flag decides success or failure. The Done button opens FirmwareUpgradeActivity and closes this
 * screen. onStop replaces the stored firmware list for the shown mesh id with an empty one.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.laki.wifi.R;
import com.dalratra.dalratra.model.response.Firmware;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.prefs.FirmwareStore;
import com.dalratra.dalratra.prefs.UtilsManager;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public final class FirmwareSingleUpgradeResultActivity extends TitleBarActivity{

    private ImageView mResultImageView;

    private TextView mResultTextView;

    private TextView mHintTextView;

    public TextView mDoneTextView;

    private String upgradeResult;

    /**
     * Sets the result icon, main text and hint for one of four outcomes. Only the timeout case
     * shows the hint: a heading followed by two numbered suggestions.
     */
    private void updateResultView(){
        if("downloadFailed".equals(upgradeResult)){
            mResultImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_defeated));
            mResultTextView.setText(getText(R.string.trans0663));
            mHintTextView.setVisibility(View.GONE);
        }else if("timeout".equals(upgradeResult)){
            mResultImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_wait_timeout));
            mResultTextView.setText(getText(R.string.trans0641));
            mHintTextView.setText(getText(R.string.trans0645)+":"+"\n"
                    +"1. "+getText(R.string.trans0648)+"\n"
                    +"2. "+getText(R.string.trans0649));
            mHintTextView.setVisibility(View.VISIBLE);
        }else {
            ArrayList<Router> nodeList = null;
            Intent intent = getIntent();
            if (intent != null) {
                nodeList = intent.getParcelableArrayListExtra("extraNodeList");
            }
            // With no node list the method returns early and skips the last line, so the Done
            // button is not made visible here.
            if (null == nodeList) {
                return;
            }

            List<Firmware> deviceFirmwareList = FirmwareStore.INSTANCE.refreshUpgradeList(this, nodeList);
            // Only the first firmware entry is checked. Boolean.TRUE.equals treats a null flag as
            // failure.
            if (Boolean.TRUE.equals(deviceFirmwareList.get(0).isUpgradeSuccess())) {
                mResultImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_success));
                mResultTextView.setText(getText(R.string.trans0640));
                mHintTextView.setVisibility(View.GONE);
            } else {
                mResultImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_defeated));
                mResultTextView.setText(getText(R.string.trans0296));
                mHintTextView.setVisibility(View.GONE);
            }
        }

        mDoneTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the upgrade screen and finishes this one, so Back from there does not return to this
     * result.
     */
    private static void onDoneClick(FirmwareSingleUpgradeResultActivity activity,View view){
        Intent intent = new Intent(activity,FirmwareUpgradeActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public TextView getDoneTextView() {
        return mDoneTextView;
    }

    public void setDoneTextView(TextView doneTextView) {
        mDoneTextView = doneTextView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firmware_single_upgrade_result);
        mResultImageView = findViewById(R.id.image_result);
        mResultTextView = findViewById(R.id.text_result);
        mHintTextView = findViewById(R.id.text_hint);
        setDoneTextView(findViewById(R.id.text_done));
        getDoneTextView().setOnClickListener(v -> onDoneClick(this,v));

        // A missing extra gives null. Neither string comparison matches null, so it falls to the
        // node-list branch.
        upgradeResult = getIntent().getStringExtra("upgradeResult");
        updateResultView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so each time the screen leaves the foreground the stored firmware
        // list for the shown mesh id is replaced with an empty list.
        String id = UtilsManager.Companion.getInstance(getApplicationContext()).getShownMeshId();
        FirmwareStore.INSTANCE.saveFirmwareList(id, CollectionsKt.emptyList());
    }
}
