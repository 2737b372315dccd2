/*
 * Shows the node placement hint text from a string resource, set through TextViewUtils, and closes
 * the screen when Done is tapped.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.TextViewUtils;

public final class RecommendNodePositionHintActivity extends TitleBarActivity {

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_node_position_hint);

        textView = findViewById(R.id.text_view);

        TextViewUtils.INSTANCE.setText(textView, getString(R.string.trans0595));

        findViewById(R.id.text_done).setOnClickListener(view -> {
            finish();
        });
    }
}
