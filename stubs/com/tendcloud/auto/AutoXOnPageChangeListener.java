/*
 * Stand-in for the app-side tracking SDK class of this name, which is not served: a small
 * working replacement so that the injected calls compile, load and run. It records each event
 * on standard output and hands it on to the app's own listener.
 */
package com.tendcloud.auto;

import androidx.viewpager.widget.ViewPager;

public class AutoXOnPageChangeListener implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final ViewPager.OnPageChangeListener listener;

    private AutoXOnPageChangeListener(ViewPager viewPager, ViewPager.OnPageChangeListener listener) {
        this.viewPager = viewPager;
        this.listener = listener;
    }

    public static ViewPager.OnPageChangeListener getAutoOnPageChangeListener(ViewPager viewPager, ViewPager.OnPageChangeListener listener) {
        return listener == null ? null : new AutoXOnPageChangeListener(viewPager, listener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        System.out.println("AutoTrack page " + position + " selected in " + viewPager);
        listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        listener.onPageScrollStateChanged(state);
    }
}
