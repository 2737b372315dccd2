/*
 * Shows DalratraWebActivity's page without its title bar and ignores back presses, since
 * onBackPressed never calls super.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.view.View;

public final class NetworkConfigWebActivity extends DalratraWebActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getTitleLayout().setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
    }
}
