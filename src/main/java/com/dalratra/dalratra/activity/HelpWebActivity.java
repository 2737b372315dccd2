/*
 * Help page screen that reuses DalratraWebActivity and only makes the title layout visible after
 * the base setup.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.view.View;

public final class HelpWebActivity extends DalratraWebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTitleLayout().setVisibility(View.VISIBLE);
    }
}
