/*
 * Runs the start screen: it resets the stored mesh state, shows a device type picker in the
 * content area and a self-center fragment in a left drawer that the avatar opens. It also drives
 * the app update flow: a start from the launcher checks for updates, onActivityOk installs, and
 * onActivityCancelled offers the unknown-sources settings screen. Coming back from that screen
 * installs the update once installs are allowed. Successful results for requests 4 or 8 move to
 * the home screen with its drawer open.
 */
package com.dalratra.dalratra.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.SelectDeviceTypeFragment;
import com.dalratra.dalratra.fragment.SelfCenterFragment;
import com.dalratra.dalratra.prefs.UpdateManager;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.UiUtils;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.jvm.internal.Intrinsics;

public final class InitialActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    private FrameLayout leftLayout;

    /**
     * Read from the extraOpenDrawer extra and never cleared, so every resume opens the drawer
     * while it is set.
     */
    private boolean openDrawerOnResume;
    /**
     * Created in onCreate and added and removed in onResume and onPause, so it is never registered
     * twice.
     */
    private DrawerLayout.DrawerListener drawerListener;
    /**
     * Fragment in the left drawer; closeLeftDrawer puts a fresh SelfCenterFragment back whenever
     * this holds anything else.
     */
    private Fragment leftFragment;
    private SelectDeviceTypeFragment stepsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.INSTANCE.setTransparentStatusBar(this);
        this.setContentView(R.layout.dalratra_activity_initial);

        View view = this.findViewById(R.id.layout_drawer);
        this.drawerLayout = (DrawerLayout) view;
        view = this.findViewById(R.id.layout_left);
        this.leftLayout = (FrameLayout) view;
        view = this.findViewById(R.id.imageview_avatar);
        view.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                openLeftDrawer();
            }
        });
        view = this.findViewById(R.id.text_help);
        view.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                openHelpPage();
            }
        });
        if (this.getIntent() != null) {
            this.openDrawerOnResume = this.getIntent().getBooleanExtra("extraOpenDrawer", false);
        }

        if (this.getIntent().getBooleanExtra("extraStartFromLauncher", false)) {
            // Update checks run only for a start from the launcher, not when other screens open
            // this one.
            UpdateManager.Companion.getInstance(this).checkForUpdate(this, true);
        }

        this.leftFragment = new SelfCenterFragment();
        this.stepsFragment = new SelectDeviceTypeFragment();
        // Both fragments go in one transaction, so the content and the drawer are filled together.
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        SelectDeviceTypeFragment steps = this.stepsFragment;
        Intrinsics.checkNotNull(steps);
        fragmentTransaction.replace(R.id.layout_content_steps, steps);
        Fragment left = this.leftFragment;
        Intrinsics.checkNotNull(left);
        fragmentTransaction.replace(R.id.layout_left, left);
        fragmentTransaction.commit();
        this.drawerListener = new InitialDrawerListener();
        // Clears the stored mesh state each time this screen is created.
        UtilsManager.Companion.getInstance(this.getApplicationContext()).resetMeshState();
    }

    public final void openLeftDrawer() {
        this.drawerLayout.openDrawer(this.leftLayout);
    }

    public final void closeLeftDrawer() {
        // Restores the drawer's self-center fragment before closing if another fragment took its
        // place.
        if (!(this.leftFragment instanceof SelfCenterFragment)) {
            this.leftFragment = new SelfCenterFragment();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            Fragment fragment = this.leftFragment;
            Intrinsics.checkNotNull(fragment);
            transaction.replace(R.id.layout_left, fragment).commit();
        }

        this.drawerLayout.closeDrawer(this.leftLayout);
    }

    private void openHelpPage() {
        Intent intent = new Intent(this, HelpWebActivity.class);
        intent.putExtra("webUrl", "https://www.router-vendor.example/faq/");
        this.startActivity(intent);
    }

    @Override
    protected void onActivityOk() {
        super.onActivityOk();
        UpdateManager.Companion.getInstance(this).installUpdate();
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onActivityCancelled() {
        CenterPopupDialog popupDialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_download), null, this.getString(R.string.trans0344), this.getString(R.string.trans0019), null, true);
        popupDialog.setPositiveClickListener(v -> {
            popupDialog.dismiss();
            // Request code 19 is checked in onActivityResult to install once the user allows it.
            startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"), 19);
        });
        popupDialog.show();
        // Called after show(), once the dialog is on screen.
        popupDialog.setPositiveTextColor(null);
    }

    @Override
    protected void onPermission201Granted() {
        super.onPermission201Granted();
        // Restarts the update download after the permission is granted.
        UpdateManager.Companion.getInstance(this).retryDownload(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requests 4 and 8 both lead to the home screen with its drawer open, and
        // this screen finishes.
        if (Activity.RESULT_OK == resultCode && (4 == requestCode || 8 == requestCode)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("extraOpenDrawer", true);
            this.startActivity(intent);
            this.finish();
        }
        // canRequestPackageInstalls exists only from Android O, so older versions never install
        // from this path; the result code itself is not checked.
        if (19 == requestCode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? this.getPackageManager().canRequestPackageInstalls() : false)) {
            UpdateManager.Companion.getInstance(this).installUpdate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout.DrawerListener listener = this.drawerListener;
        Intrinsics.checkNotNull(listener);
        // Added on every resume and removed on every pause, keeping one registration at a time.
        this.drawerLayout.addDrawerListener(listener);
        if (this.openDrawerOnResume) {
            this.openLeftDrawer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DrawerLayout.DrawerListener listener = this.drawerListener;
        Intrinsics.checkNotNull(listener);
        this.drawerLayout.removeDrawerListener(listener);
    }
}
