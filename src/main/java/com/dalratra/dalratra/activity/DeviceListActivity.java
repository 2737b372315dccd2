/*
 * Shows three device-list tabs (primary, guest, offline) in a pager that cannot be swiped. Each
 * page is a DeviceListFragment created with its list type and the router version taken from the
 * intent, and the screen finishes at once if that version is missing. Tab clicks go through
 * selectTab, which marks the selected tab, switches the page, and shows the title bar's right
 * action (clear offline list) only on the offline tab when that fragment has devices. The adapter
 * captures the offline fragment as it is instantiated, so onRightClick and selectTab can reach it.
 */
package com.dalratra.dalratra.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.laki.wifi.R;
import com.dalratra.dalratra.fragment.DeviceListFragment;
import com.dalratra.dalratra.view.NoScrollViewPager;

public final class DeviceListActivity extends TitleBarActivity implements View.OnClickListener {
    public static final Companion Companion = new Companion();
    private DeviceListFragment offlineFragment;
    private NoScrollViewPager viewPager;

    /**
     * Index order is primary, guest, offline. It must match the adapter's getItem positions and
     * the indices used in onClick, and its length sets the page count.
     */
    private View[] tabViews = new View[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_device_list);
        setTitleText(getResources().getText(R.string.trans0235));

        setRightText(getString(R.string.trans0033));// Clear offline list
        setRightVisible(false);

        tabViews[0] = findViewById(R.id.layout_primary);
        tabViews[1] = findViewById(R.id.layout_guest);
        tabViews[2] = findViewById(R.id.layout_offline);

        for (View view : tabViews) {
            // A missing tab view is skipped here and in selectTab rather than failing.
            if (view == null) continue;
            view.setOnClickListener(this);
        }

        String routerVersion = getIntent() == null ? null : getIntent().getStringExtra("extraRouterCurVer");
        // Without the router version no fragment can be built, so the screen closes before the
        // pager is set up.
        if (routerVersion == null) {
            finish();
            return;
        }
        DevicePagerAdapter adapter = new DevicePagerAdapter(routerVersion, getSupportFragmentManager());
        viewPager = (NoScrollViewPager) findViewById(R.id.pager_main);
        viewPager.setAdapter(adapter);
        // A limit equal to the page count keeps every page alive, so the offline fragment is
        // instantiated and captured without the user visiting it first.
        viewPager.setOffscreenPageLimit(tabViews.length);
        selectTab(0);
        viewPager.setNotScroll(true);
    }

    private void selectTab(int index) {
        int len = tabViews.length;
        for (int i = 0; i < len; i++) {
            View tabView = tabViews[i];
            if (tabView != null) {
                tabView.setSelected(index == i);
            }
        }

        // The right action shows only on index 2 with a captured offline fragment reporting more
        // than 0 devices. For example, an offline tab with 0 devices hides it.
        if (2 == index) {
            if (null != offlineFragment) {
                if (offlineFragment.getDeviceCount() > 0) {
                    setRightVisible(true);
                } else {
                    setRightVisible(false);
                }
            } else {
                setRightVisible(false);
            }
        } else {
            setRightVisible(false);
        }

        viewPager.setCurrentItem(index);
    }

    @Override
    protected void onRightClick() {
        // Does nothing until the offline page has been instantiated.
        if (null != offlineFragment) {
            offlineFragment.clearOfflineDevices();
        }
    }

    /**
     * Public so that other code can toggle the clear action directly, for example after the
     * offline list changes.
     */
    public final void setRightButtonVisible(boolean visible) {
        setRightVisible(visible);
    }

    @Override
    public void onClick(View view) {
        // Stays -1 for unknown ids, which are only logged.
        int selectIndex = -1;

        switch (view.getId()) {
            case R.id.layout_guest: {
                selectIndex = 1;
                selectTab(selectIndex);
                break;
            }
            case R.id.layout_offline: {
                selectIndex = 2;
                selectTab(selectIndex);
                break;
            }
            case R.id.layout_primary: {
                selectIndex = 0;
                selectTab(selectIndex);
                break;
            }
            default: {
                Log.w("DALRATRA_DEBUG", "DeviceListActivity: Unknown click event from id=" + view.getId());
                break;
            }
        }
    }

    public final class DevicePagerAdapter extends FragmentPagerAdapter {
        private final String routerVersion;

        public DevicePagerAdapter(final String curVer, final FragmentManager fm) {
            super(fm);
            routerVersion = curVer;
        }

        @Override
        public int getCount() {
            return tabViews.length;
        }

        @Override
        public Object instantiateItem(final @NonNull ViewGroup container, final int position) {
            // The capture is done here instead of in getItem because FragmentPagerAdapter reuses
            // fragments already held by the FragmentManager, for example after recreation, without
            // calling getItem again.
            Object fragment = super.instantiateItem(container, position);
            if (position == 2) {
                offlineFragment = (DeviceListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(final int i) {
            switch (i) {
                case 0: {
                    return DeviceListFragment.Companion.newInstance("primary", this.routerVersion);
                }
                case 1: {
                    return DeviceListFragment.Companion.newInstance("guest", routerVersion);
                }
                case 2: {
                    return DeviceListFragment.Companion.newInstance("offline", routerVersion);
                }
                default: {
                    // Unreachable with three tabs, but it returns an empty fragment rather than
                    // null for any other position.
                    return new Fragment();
                }
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
