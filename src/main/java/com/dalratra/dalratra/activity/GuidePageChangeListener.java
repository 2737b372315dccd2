/*
 * Keeps a PagerDotView in step with the guide pager. Each page selection marks the current dot,
 * and on the last page, where the finish view shows, the dots are hidden. The page list is used
 * only for its size.
 */
package com.dalratra.dalratra.activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.dalratra.dalratra.view.PagerDotView;

import java.util.ArrayList;

public final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
    final PagerDotView dotsView;

    final ArrayList<View> pageViews;

    GuidePageChangeListener(ArrayList<View> arrayList, PagerDotView pagerDotView) {
        this.pageViews = arrayList;
        this.dotsView = pagerDotView;
    }

    @Override
    public void onPageScrollStateChanged(int i10) {
    }

    @Override
    public void onPageScrolled(int i10, float f10, int i11) {
    }

    @Override
    public void onPageSelected(int i10) {
        // Dots are hidden on the last page
        if (i10 == this.pageViews.size() - 1) {
            this.dotsView.setVisibility(View.GONE);
            return;
        }
        this.dotsView.setDotsStateChange(i10);
        // Showing the dots again here brings them back when swiping from the last page to an
        // earlier one.
        this.dotsView.setVisibility(View.VISIBLE);
    }
}
