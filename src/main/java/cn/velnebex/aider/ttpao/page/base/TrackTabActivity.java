/*
 * Sets up a paged screen: a tab indicator above a ViewPager, plus the bottom input bar inherited
 * from BottomInputActivity. Calls must come in order: setupTabs(title, icons) or initTabPage, then
 * setupTabs(tabTexts, views), then optionally selectTab. The first call finds the pager and the
 * indicator; the second attaches the adapter and the tab check handler. Page changes move the
 * indicator and radio checks move the pager. Each page's embedded browser, found by tag, loads its
 * content once, the first time that page is current, and a bitmask records which pages have
 * loaded.
 */
package cn.velnebex.aider.ttpao.page.base;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

public abstract class TrackTabActivity extends BottomInputActivity implements
        ViewPager.OnPageChangeListener
{
    protected ViewPager     viewPager;
    protected TrackTabView  trackTabView;
    /**保存已经开始加载的tab*/
    private int             loadedTabs;

    /**
     * These are 1-based positions for selectTab, which subtracts one, so selectTab(tabTwo) shows
     * page index 1.
     */
    protected final int     tabOne;
    protected final int     tabTwo;
    protected TabViewAdapter tabAdapter;

    public TrackTabActivity()
    {
        tabOne = 1;
        tabTwo = 2;
    }

    protected final void setupTabs(String title, int... icons)
    {
        super.setHeader(title, R.layout.base_tracktab_page, icons);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        trackTabView = (TrackTabView) findViewById(R.id.track_tabview);
        trackTabView.setVisiblity(View.VISIBLE);
    }

    protected final void setupTabs(String[] tabTexts, View[] views)
    {
        // If the counts differ, it logs an error and leaves the pager without an adapter, and
        // later checkLoadTab calls then have no tabAdapter to read.
        if (tabTexts.length != views.length)
        {
            ErrorLog.logError("tab count does not match viewpager child count");
            return;
        }
        tabAdapter = new TabViewAdapter(views);
        viewPager.setAdapter(tabAdapter);
        trackTabView.setTabs(tabTexts, new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int index = group.indexOfChild(group.findViewById(checkedId));
                // Does nothing when the pager is already at that index, so a check made in
                // response to a page change does not set the pager a second time. An index of -1
                // from an unknown id is also ignored.
                if (index >= 0 && viewPager.getCurrentItem() != index)
                    viewPager.setCurrentItem(index, true);
            }
        });
    }

    @Override
    public abstract void onClick(View v);

    protected final void initTabPage(String title, int... icons)
    {
        setupTabs(title, icons);
    }

    /** call this method after following setup: setupTabs, setupTabs */
    protected final void selectTab(int position)
    {
        // onPageScrolled is called directly with zero offset so the indicator moves even if the
        // pager reports no change, for example when the position is already current.
        viewPager.setCurrentItem(position - 1);
        onPageScrolled(position - 1, 0, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels)
    {
        if (trackTabView != null)
            trackTabView.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position)
    {
        if (trackTabView != null)
            trackTabView.onPageSelected(position);
        checkLoadTab(position);
    }

    protected class TabViewAdapter extends PagerAdapter
    {

        private View[] views;

        public TabViewAdapter(View[] views)
        {
            this.views = views;
        }

        public View[] getViews()
        {
            return views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The view stays in the array after it is removed, and instantiateItem adds the same
            // instance back, so a page keeps its content when scrolled away.
            container.removeView(views[position]);
        }

        @Override
        public int getCount()
        {
            return views.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Only the current page loads here. Neighbouring pages the pager builds in advance
            // wait until onPageSelected selects them.
            if (viewPager.getCurrentItem() == position)
                checkLoadTab(position);

            container.addView(views[position]);
            return views[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }// end of
     // class
     // TabViewAdapter

    protected final boolean clearTabView()
    {
        if (trackTabView != null)
        {
            trackTabView.clear();
            return true;
        }
        return false;
    }

    /**
     * 加载指定tab中的网页内容，每个tab只加载一次
     */
    protected void checkLoadTab(int index)
    {
        // Each tab has one bit: index 3 gives key 8, and a set bit means that tab has already
        // loaded.
        int key = (int) Math.pow(2, index);
        if ((loadedTabs & key) == 0)
        {
            View view = tabAdapter.getViews()[index];
            view = view.findViewWithTag("inner_browser_tag");
            // The bit is set only after a tagged BrowserLayer is found, so a tab without one is
            // checked again each time it becomes current.
            if (view != null){
                ((BrowserLayer)view).loadContent();
                loadedTabs |= key;
            }
        }
    }

} // end of class TrackTabActivity
