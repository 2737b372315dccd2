/*
 * Hosts the login fragment and runs the app-update flow from the login screen. onCreate adds
 * LoginFragment once, passing the bind-router flag from the intent, and checks for updates when
 * launched from the launcher. UpdateManager is reached through its shared instance: a granted
 * permission retries the download, and onActivityOk installs. onActivityCancelled shows a dialog
 * that opens the unknown-sources settings under request code 19. On return, onActivityResult
 * installs only if the app may now request package installs.
 */
package com.dalratra.dalratra.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.LoginFragment;
import com.dalratra.dalratra.prefs.UpdateManager;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.jvm.internal.Intrinsics;

public final class LoginRegisterActivity extends BaseActivity {
    private boolean mIsBindRouter;

    /**
     * The dialog is dismissed before the settings screen opens, and the result comes back to
     * onActivityResult under request code 19.
     */
    private static final void onUnknownSourcesClick(CenterPopupDialog centerPopupDialog, LoginRegisterActivity loginRegisterActivity, View view) {
        Intrinsics.checkNotNullParameter(centerPopupDialog, "$dialog");
        Intrinsics.checkNotNullParameter(loginRegisterActivity, "this$0");
        centerPopupDialog.dismiss();
        loginRegisterActivity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"), 19);
    }

    @Override
    @SuppressLint({"InlinedApi"})
    protected void onActivityCancelled() {
        // The dialog's positive button is the only route from here to the unknown-sources
        // settings; it is wired through onUnknownSourcesClick.
        CenterPopupDialog centerPopupDialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_download), null, getString(R.string.trans0344), getString(R.string.trans0019), null, true);
        centerPopupDialog.setPositiveClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                onUnknownSourcesClick(centerPopupDialog, LoginRegisterActivity.this, view);
            }
        });
        centerPopupDialog.show();
        centerPopupDialog.setPositiveTextColor(null);
    }

    @Override
    protected void onActivityOk() {
        super.onActivityOk();
        UpdateManager.Companion.getInstance(this).installUpdate();
    }

    @Override
    protected void onPermission201Granted() {
        super.onPermission201Granted();
        UpdateManager.Companion.getInstance(this).retryDownload(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request is handled here; other request codes are left to the
        // base-class call above.
        if (19 == requestCode) {
            boolean canInstall = false;
            // canRequestPackageInstalls exists only from API 26. Below that, canInstall stays false
            // and nothing is installed from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canInstall = getPackageManager().canRequestPackageInstalls();
            }
            if (canInstall) {
                UpdateManager.Companion.getInstance(this).installUpdate();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView( R.layout.dalratra_activity_login_register);
        getWindow().getDecorView().setSystemUiVisibility(4102);
        if (getIntent() != null) {
            // Defaults to false when the extra is absent, and the flag is passed on to
            // LoginFragment.
            mIsBindRouter = getIntent().getBooleanExtra("extraIsBindRouter", false);
        }
        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the existing fragment, so adding it again would stack a second copy.
        if (bundle == null) {
            LoginFragment newInstance = LoginFragment.Companion.newInstance(mIsBindRouter);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_login_register, newInstance).commit();
        }
        // Only a launch from the launcher checks for updates; other ways into the login screen
        // skip the check.
        if (getIntent().getBooleanExtra("extraStartFromLauncher", false)) {
            UpdateManager.Companion.getInstance(this).checkForUpdate(this, true);
        }
    }

}
