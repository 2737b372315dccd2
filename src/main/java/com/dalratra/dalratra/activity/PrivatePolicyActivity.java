/*
 * A web screen with a visible title bar that loads a fixed terms-of-use document into its WebView
 * after applying the dark-mode setting.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.view.View;

import com.dalratra.dalratra.util.NetworkUtils2;

public final class PrivatePolicyActivity extends DalratraWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleLayout().setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadInitialUrl() {
        NetworkUtils2.INSTANCE.applyWebDarkMode(getWebView(), getResources());
        // The URL loads only when an intent is present; no extras are read.
        if (getIntent() != null) {
            String url = "https://www.vendor.example/files/terms-of-use.pdf";
            getWebView().loadUrl(url);
        }
    }
}
