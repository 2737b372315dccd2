/*
 * Shows a web page under a visible title bar. The title is a fixed string resource, not taken from
 * the page, and the right-hand title text opens FeedbackActivity.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.laki.wifi.R;

public final class FAQActivity extends DalratraWebActivity{

    @Override
    public void onTitleRightAction(){
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleLayout().setVisibility(View.VISIBLE);
        setTitleFromPage(false);
        setTitleRightText(getString(R.string.trans0604));
        setTitleText(getString(R.string.trans0128));
    }
}
