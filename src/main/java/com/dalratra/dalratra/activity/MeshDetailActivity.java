/*
 * Hosts one MeshDetailFragment on a title-bar screen and forwards clicks and activity results to
 * it. The fragment gets the "extraWanStatus" string from the launching intent. onCreate creates
 * and adds the fragment under the "meshDetail" tag, or reuses the one the fragment manager already
 * holds after recreation, so only one copy is attached. The title shows the mesh SSID from
 * UtilsManager, and the right-hand help icon opens MeshDetailHelpActivity.
 */
package com.dalratra.dalratra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.MeshDetailFragment;
import com.dalratra.dalratra.prefs.UtilsManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MeshDetailActivity extends TitleBarActivity implements View.OnClickListener {
    public static final Companion Companion = new Companion(null);
    private MeshDetailFragment meshDetailFragment;

    @Override
    protected void onRightClick() {
        startActivity(new Intent(this, MeshDetailHelpActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is set in onCreate, either to a new fragment or to the one restored under the
        // "meshDetail" tag; while it is null, results are not forwarded.
        if (meshDetailFragment != null) {
            meshDetailFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Clicks that arrive before onCreate has set the field are dropped.
        if (this.meshDetailFragment != null) {
            this.meshDetailFragment.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        String wanStatus;
        super.onCreate(bundle);
        setContentView(R.layout.dalratra_activity_mesh_detail);
        // A missing intent or extra falls back to an empty string, so newInstance always receives
        // a non-null status.
        if (!(getIntent() == null || getIntent().getStringExtra("extraWanStatus") == null)) {
            wanStatus = getIntent().getStringExtra("extraWanStatus");
            Intrinsics.checkNotNull(wanStatus);
        } else {
            wanStatus = "";
        }
        // After a configuration change the fragment manager restores the fragment under its tag.
        // Adding a new one then would stack a second copy, so the existing instance is looked up
        // instead.
        if (getSupportFragmentManager().findFragmentByTag("meshDetail") == null) {
            this.meshDetailFragment = MeshDetailFragment.Companion.newInstance(wanStatus);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            MeshDetailFragment meshDetailFragment2 = this.meshDetailFragment;
            Intrinsics.checkNotNull(meshDetailFragment2);
            transaction.replace(R.id.fragment_mesh_detail, meshDetailFragment2, "meshDetail").commit();
        } else {
            this.meshDetailFragment = (MeshDetailFragment) getSupportFragmentManager().findFragmentByTag("meshDetail");
        }
        setTitleText(UtilsManager.Companion.getInstance(this).getMeshSsid());
        // The help icon added here is what onRightClick responds to.
        setRightTextWithIcon(null, R.drawable.ic_help);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
