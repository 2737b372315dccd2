/*
 * Builds a bulleted list of possible failure causes from string resources and shows it under a
 * fixed title. The "extraNodeType" extra picks the wording. For "M6", compared case-insensitively,
 * three bullets use other strings and two more are appended, giving seven lines instead of five.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.TextViewUtils;

public final class FailureCauseShowActivity extends TitleBarActivity {
    private String nodeType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_failure_cause_show);
        setTitleText(getString(R.string.trans0072));

        // A missing extra leaves nodeType null. The literal-first equalsIgnoreCase calls then
        // return false, so the default five bullets show.
        nodeType = getIntent().getStringExtra("extraNodeType");

        TextView textView = findViewById(R.id.text_view);

        StringBuilder builder = new StringBuilder();
        // Each bullet is "- ", then the text, then a newline, so the finished string ends with a
        // newline.
        builder.append("- " + ("M6".equalsIgnoreCase(nodeType) ? getString(R.string.trans0653)
                :getString(R.string.trans0234)) + "\n");
        builder.append("- " + (getString(R.string.trans0160)) + "\n");
        builder.append("- " + ("M6".equalsIgnoreCase(nodeType) ? getString(R.string.trans0651)
                : getString(R.string.trans0158)) + "\n");
        builder.append("- " + (getString(R.string.trans0175)) + "\n");
        builder.append("- " + ("M6".equalsIgnoreCase(nodeType) ? getString(R.string.trans0657)
                : getString(R.string.trans0330)) + "\n");

        if ("M6".equalsIgnoreCase(nodeType)){
            builder.append("- " + (getString(R.string.trans0698)) + "\n");
            builder.append("- " + (getString(R.string.trans0661)) + "\n");
        }

        TextViewUtils.INSTANCE.setText(textView,builder.toString());
    }
}
