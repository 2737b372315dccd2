/*
 * Hint screen whose scanner button opens QRCodeScannerActivity once the camera permission is held.
 * A click goes through requestCameraPermission. If the permission is already granted, it opens the
 * scanner at once. If the system says a rationale should be shown, it shows a toast instead.
 * Otherwise it asks for the permission with request code 200, and the overridden
 * onPermission200Granted opens the scanner after a grant.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class ScannerNodeHIntActivity extends TitleBarActivity {

    private TextView scannerView;

    private final void requestCameraPermission() {
        block4: {
            // Zero is PackageManager.PERMISSION_GRANTED, so any other result means camera access
            // is not yet allowed.
            int n = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
            if (n != 0) {
                // When a rationale is due, which Android reports after an earlier denial, the code
                // shows a message and returns without prompting again; only a break out of the
                // block reaches the permission request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) break block4;
                String string3 = this.getString(R.string.trans0269);
                Intrinsics.checkNotNullExpressionValue((Object)string3, "getString(R.string.trans0269)");
                this.showToast(string3);
                return;
            }
            this.openScanner();
            return;
        }
        // Reached only when the permission is missing and no rationale is due, such as on the
        // first attempt; 200 is the request code that the grant hook's name carries.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 200);
    }

    private static final void handleScannerClick(ScannerNodeHIntActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.requestCameraPermission();
    }

    private final void openScanner() {
        Intent intent = new Intent(this, QRCodeScannerActivity.class);
        this.startActivity(intent);
    }

    @Override
    protected void onPermission200Granted() {
        // The base hook runs first, then the same scanner launch used when the permission was
        // already held.
        super.onPermission200Granted();
        this.openScanner();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dalratra_activity_scanner_node_hint);
        View view = this.findViewById(R.id.text_scanner);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_scanner)");
        this.scannerView = (TextView)view;
        ScannerNodeHIntActivity activity = this;
        TextView textView = this.scannerView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mScannerView");
            throw null;
        }
        textView.setOnClickListener(view2 -> handleScannerClick(activity, view2));
        this.setTitleText(this.getString(R.string.trans0194));
    }
}
