/*
 * Serves a fixed list of ready-made views as pager pages. instantiateItem adds the view at a
 * position to the container and returns it as the page key, and destroyItem removes it again.
 */
package com.dalratra.dalratra.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public final class ViewPagerAdapter extends PagerAdapter {
    private final List<View> pageViews;

    public ViewPagerAdapter(List<? extends View> mViews) {
        this.pageViews = (List<View>) mViews;
    }

    @Override
    public int getCount() {
        return this.pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view lets the same instance be added again later, since a view can have
        // only one parent.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = this.pageViews.get(position);
        container.addView(v);
        return v;
    }
}
