/*
 * Gives InitialActivity a DrawerLayout listener that it adds in onResume and removes in onPause;
 * its four empty callbacks leave drawer behaviour unchanged.
 */
package com.dalratra.dalratra.activity;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/** Drawer listener that ignores all drawer events. */
public final class InitialDrawerListener implements DrawerLayout.DrawerListener {

    /**
     * Package-private, so only classes in this package, such as InitialActivity, can create it.
     */
    InitialDrawerListener() {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View view) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
