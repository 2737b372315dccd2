/*
 * A gate screen shown before the guide. If the stored "agree privacy" flag is already true, it
 * goes straight to GuideActivity. Otherwise it shows an underlined link to the user agreement, a
 * confirm button that stores true and continues, and a cancel button that stores false and ends
 * the process.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.util.PrefsStore;

public final class PrivacyPolicyHintActivity extends BaseActivity {

    /**
     * finish removes this screen, so pressing back from the guide does not return to it.
     */
    private void openGuideActivity() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_hint);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide status and navigation bars

        PrefsStore storeInstance = PrefsStore.INSTANCE;
        if (storeInstance.getBoolean("agree privacy")) {
            openGuideActivity();
        } else {
            TextView privacyTextView = findViewById(R.id.text_privacy);
            privacyTextView.getPaint().setFlags(privacyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            privacyTextView.setOnClickListener(v -> openUserAgreementPdf());
            findViewById(R.id.btn_confirm).setOnClickListener((v) -> {
                storeInstance.put("agree privacy", true);
                openGuideActivity();
            });
            findViewById(R.id.btn_cancel).setOnClickListener((v) -> {
                storeInstance.put("agree privacy", false);
                finish();
                System.exit(0);
                throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
            });
        }
    }

    private void openUserAgreementPdf() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With a null MIME type, the viewing app is resolved from the URI alone.
        intent.setDataAndType(Uri.parse("https://www.vendor.example/files/terms-of-use.pdf"), null);
        // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
}
