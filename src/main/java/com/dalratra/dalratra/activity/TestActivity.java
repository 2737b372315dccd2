/*
 * Shows TestFragment on this screen: after inflating activity_test, it replaces whatever occupies
 * layout_test_fragment with a new TestFragment.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.TestFragment;

public final class TestActivity extends TitleBarActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_test);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_test_fragment, new TestFragment()).commit();
    }
}
