/*
 * Shows a four-page swipeable guide on first launch, then routes the user to the next screen after
 * an optional location permission request. On the first run the "IsFirst" flag is cleared and the
 * pages are built, and tapping the finish view on the last page starts the permission step. On
 * later runs the permission step starts straight away. Once permission is settled,
 * routeFromLauncher opens login when logged out, or Home when a shown mesh id is stored, and
 * otherwise fetches the mesh list to choose between Home and InitialActivity. Every route passes
 * extraStartFromLauncher true and finishes this activity.
 */
package com.dalratra.dalratra.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.laki.wifi.R;
import com.dalratra.dalratra.adapter.ViewPagerAdapter;
import com.dalratra.dalratra.model.response.MeshBriefInfoResponse;
import com.dalratra.dalratra.model.response.RouterMeshBriefInfoResponse;
import com.dalratra.dalratra.net.BaseRequest;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.Server;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.util.UiUtils;
import com.dalratra.dalratra.view.PagerDotView;

import java.util.ArrayList;
import java.util.List;

public final class GuideActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled only by a successful mesh fetch, and read only inside that success handler.
     */
    private List<MeshBriefInfoResponse> briefInfoList;

    private String meshId;
    /**
     * Holds the mesh request while it is in flight; the listener's cleanup sets it back to null.
     */
    private BaseRequest<?> request;
    /**
     * The three arrays are read with the same index, and guideImages sets the page count, so both
     * text arrays need at least as many entries or page building throws.
     */
    private final int[] guideImages = {R.drawable.guide_page_01, R.drawable.guide_page_02, R.drawable.guide_page_03, R.drawable.guide_page_04};
    private final int[] smallDescriptions = {R.string.trans0285, R.string.trans0287, R.string.trans0289, R.string.trans0291};
    private final int[] largeDescriptions = {R.string.trans0284, R.string.trans0286, R.string.trans0288, R.string.trans0290};

    private final void routeFromLauncher() {
        Intent intent;
        if (AccountManager.Companion.getInstance().getAccountSession().isLoggedIn()) {
            String shownMeshId = UtilsManager.Companion.getInstance(this).getShownMeshId();
            this.meshId = shownMeshId;
            // A null or empty stored id means no mesh has been chosen yet, so the list is fetched
            // instead; the early return keeps this activity open until the response arrives.
            if (TextUtils.isEmpty(shownMeshId)) {
                fetchMeshInfo();
                return;
            }
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, LoginRegisterActivity.class);
        }
        intent.putExtra("extraStartFromLauncher", true);
        startActivity(intent);
        finish();
    }

    private final void fetchMeshInfo() {
        this.request = (BaseRequest<?>) Server.Companion.getInstance().meshGet(null, new DefaultAuthVolleyListener<RouterMeshBriefInfoResponse>(this, false) {
            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                // A failed fetch still opens Home rather than the setup screen.
                Intent intent = new Intent(GuideActivity.this, HomeActivity.class);
                intent.putExtra("extraStartFromLauncher", true);
                GuideActivity.this.startActivity(intent);
                GuideActivity.this.finish();
            }

            @Override
            public void onSuccess(RouterMeshBriefInfoResponse routerMeshBriefInfoResponse) {
                GuideActivity.this.briefInfoList = routerMeshBriefInfoResponse.getMeshBriefInfoResponseList();
                if (GuideActivity.this.briefInfoList != null) {
                    List list = GuideActivity.this.briefInfoList;
                    if (!list.isEmpty()) {
                        GuideActivity guideActivity = GuideActivity.this;
                        List list2 = guideActivity.briefInfoList;
                        // Only the first mesh becomes the shown one; for a list of three, index
                        // 0's id and SSID are stored and the count is set to 3.
                        guideActivity.meshId = ((MeshBriefInfoResponse) list2.get(0)).getMeshId();
                        List list3 = GuideActivity.this.briefInfoList;
                        String ssid = ((MeshBriefInfoResponse) list3.get(0)).getSsid();
                        UtilsManager utilsManager = UtilsManager.Companion.getInstance(GuideActivity.this);
                        String str = GuideActivity.this.meshId;
                        // A null mesh id is stored as an empty string, so the next launch fetches
                        // again.
                        utilsManager.setShownMeshId(str == null ? "" : str);
                        UtilsManager.Companion.getInstance(GuideActivity.this).setMeshCount(GuideActivity.this.briefInfoList.size());
                        UtilsManager.Companion.getInstance(GuideActivity.this).setMeshSsid(ssid);
                        Intent intent = new Intent(GuideActivity.this, HomeActivity.class);
                        intent.putExtra("extraStartFromLauncher", true);
                        GuideActivity.this.startActivity(intent);
                        GuideActivity.this.finish();
                        return;
                    }
                }
                // Reached when the list is null or empty, meaning there is no mesh yet, so setup
                // starts in InitialActivity.
                Intent intent2 = new Intent(GuideActivity.this, InitialActivity.class);
                intent2.putExtra("extraStartFromLauncher", true);
                GuideActivity.this.startActivity(intent2);
                GuideActivity.this.finish();
            }

            @Override
            public void cleanup() {
                super.cleanup();
                GuideActivity.this.request = null;
            }
        });
    }

    private final void requestLocationPermission() {
        // Below Android 8.0 no runtime request is made here and routing happens at once; 0 is
        // PackageManager.PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                // Request code 203 ties the result to onPermission203Granted or
                // onPermission203Denied, which both continue routing.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 203);
                return;
            }
        }
        routeFromLauncher();
    }

    @SuppressLint("InflateParams")
    private final void setupGuidePages() {
        ArrayList arrayList = new ArrayList();
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager_guide);
        // length is the last index; with four images the loop builds pages 0 to 3 and stops once
        // i11 reaches 4.
        int length = this.guideImages.length - 1;
        if (length >= 0) {
            int i10 = 0;
            while (true) {
                int i11 = i10 + 1;
                View inflate = LayoutInflater.from(this).inflate(R.layout.cell_guide, null);
                ((ImageView) inflate.findViewById(R.id.image_guide)).setImageResource(this.guideImages[i10]);
                ((TextView) inflate.findViewById(R.id.text_description_large)).setText(this.largeDescriptions[i10]);
                ((TextView) inflate.findViewById(R.id.text_description_small)).setText(this.smallDescriptions[i10]);
                View findViewById = inflate.findViewById(R.id.text_guide_finish);
                // Only the last page shows the finish view and listens for its click.
                if (i10 == this.guideImages.length - 1) {
                    findViewById.setVisibility(View.VISIBLE);
                    findViewById.setOnClickListener(this);
                } else {
                    findViewById.setVisibility(View.GONE);
                }
                arrayList.add(inflate);
                if (i11 > length) {
                    break;
                }
                i10 = i11;
            }
        }
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(arrayList);
        PagerDotView pagerDotView = (PagerDotView) findViewById(R.id.view_dots);
        viewPager.setAdapter(viewPagerAdapter);
        // Gives the dot view one dot per page.
        pagerDotView.setDotsCount(arrayList.size());
        viewPager.addOnPageChangeListener(new GuidePageChangeListener(arrayList, pagerDotView));
    }

    @Override
    protected void onPermission203Denied() {
        // A denial only shows a toast; routing still goes ahead.
        showToast(getResources().getText(R.string.trans0347).toString());
        routeFromLauncher();
    }

    @Override
    protected void onPermission203Granted() {
        routeFromLauncher();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.text_guide_finish) {
            requestLocationPermission();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Reinflates the pages with a new adapter, so they use resources for the new
        // configuration.
        setupGuidePages();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        supportRequestWindowFeature(1);
        super.onCreate(bundle);
        setContentView(R.layout.dalratra_activity_guide);
        // Fullscreen with hidden navigation, immersive sticky
        getWindow().getDecorView().setSystemUiVisibility(4102);
        UiUtils.INSTANCE.lockOrientation(this, 1);
        SharedPreferences sharedPreferences = getSharedPreferences("FirstTimeUsed", Context.MODE_PRIVATE);
        // A missing key counts as a first run; the flag is cleared before the guide appears, so
        // leaving mid-guide skips it next time.
        if (sharedPreferences.getBoolean("IsFirst", true)) {
            sharedPreferences.edit().putBoolean("IsFirst", false).apply();
            setupGuidePages();
            return;
        }
        // Later launches skip the guide and go straight to the permission step.
        requestLocationPermission();
    }
}
