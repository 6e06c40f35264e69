/*
 * Shows a horizontally scrolling row of text tabs, one per page of a ViewPager's adapter, and
 * keeps the row and the pager in step in both directions. setViewPager must be called after the
 * pager has its adapter. It rebuilds every tab, registers the strip as the page-change listener
 * and marks the current page. A tap calls setCurrentItem, and the resulting onPageSelected
 * callback dims the other tabs and scrolls the chosen one into view. The two scroll callbacks are
 * left empty.
 */
package com.seldera.reverselookupplus;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's own tab strip: one tab per page title of the pager's adapter. A tap on a tab selects
 * its page, and a swipe of the pager moves the selection.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    /**
     * Sole child of the scroll view. Tab i sits at child index i, and onPageSelected relies on
     * that to match tabs to pages.
     */
    private final LinearLayout tabs;
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the tabs are narrower than the strip, fillViewport stretches the row to the strip's
        // width, so the weight-1 tabs share the spare width.
        setFillViewport(true);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Removing the listener first stops a repeat call with the same pager from registering it
        // twice.
        pager.removeOnPageChangeListener(this);
        pager.addOnPageChangeListener(this);
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // Precondition: the pager must already have an adapter, because getAdapter is used here
        // without a check.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each click listener captures its own copy of the loop index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(24, 0, 24, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the starting page right away, because no page-change event arrives for the page
        // already shown.
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        // The selected tab gets full opacity and the others 0.6. The strip then scrolls so the
        // selected tab's left edge sits at the strip's left edge.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.6f);
            if (i == position) {
                smoothScrollTo(tab.getLeft(), 0);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
