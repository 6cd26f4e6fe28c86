/*
 * Rebuilds its tab bar and browsers on each setSubCate: every sub-category gets a hidden
 * BrowserLayer, plus a RadioButton tab when there are two or more. Checking a tab runs
 * onCheckedChanged, which calls showTab to make that browser the only visible one and load it
 * lazily, and moveCheckedLine to slide the underline. browsers, loaded and the tab children of
 * tabGroup are aligned by index, so all three must be rebuilt together.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sub-category guide lists inside the floating window: a tab bar with one tab per sub-category
 * and, below it, one "guide-list" browser per tab. The context is the Application, so each
 * browser gets its categoryId through its web view args instead of an Activity intent.
 */
public class MultiTabBrowserSection extends BaseView implements RadioGroup.OnCheckedChangeListener {
    private View tabBar;
    private RadioGroup tabGroup;
    private View checkedLine;
    /**
     * Browser i pairs with tab child i of tabGroup; onCheckedChanged maps a tab to its browser by
     * child index.
     */
    private final ArrayList<BrowserLayer> browsers = new ArrayList<BrowserLayer>();
    /** Whether each browser has loaded its page yet; a tab loads on its first showing. */
    private final ArrayList<Boolean> loaded = new ArrayList<Boolean>();

    public MultiTabBrowserSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.floatwin_multi_tab_browser);

        tabBar = findViewById(R.id.tab_bar_relative);
        tabGroup = (RadioGroup) findViewById(R.id.top_radio_group);
        checkedLine = findViewById(R.id.checked_line);

        tabGroup.setOnCheckedChangeListener(this);
        // The line follows the checked tab once the tabs have their sizes.
        tabGroup.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                moveCheckedLine();
            }
        });
    }

    /**
     * Replaces the tabs with those of pojo. Totals 0 and 1 both give a single list with no tab
     * bar, so subCateIds needs at least one entry even when total is 0.
     */
    public final void setSubCate(SubCatePojo pojo) {
        // clearCheck may call back for the old tab before it reaches onCheckedChanged with no tab,
        // so it runs while the old browsers are still there.
        tabGroup.clearCheck();
        // Only the browsers are removed from this view, so the other children inflated from the
        // layout stay in place.
        tabGroup.removeAllViews();
        for (BrowserLayer browser : browsers) {
            removeView(browser);
        }
        browsers.clear();
        loaded.clear();

        // For example total 3 gives three browsers and three tabs, while total 0 or 1 gives one
        // browser that reads subCateIds[0].
        int size = pojo.total < 2 ? 1 : pojo.total;
        for (int i = 0; i < size; i++) {
            BrowserLayer browser = new BrowserLayer(getContext(), "guide-list", (byte) 0);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("categoryId", String.valueOf(pojo.subCateIds[i]));
            browser.setWebViewArgValues(params);
            browser.setVisibility(GONE);
            // Height 0 with weight 1 lets the one visible browser take all the height left; the
            // GONE ones take none.
            addView(browser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            browsers.add(browser);
            // Starts unloaded, so the first showTab for this index calls loadContent.
            loaded.add(false);

            if (size > 1) {
                RadioButton tab = new RadioButton(getContext());
                tab.setText(pojo.subCateNames[i]);
                tab.setGravity(Gravity.CENTER);
                tab.setButtonDrawable(null);
                tab.setBackgroundResource(R.drawable.multi_tab_item_bg_selector);
                tab.setTextColor(getResources().getColorStateList(R.drawable.floatwin_multi_tab_title_text_selector));
                // Width 0 with weight 1 splits the bar evenly, so three tabs each get a third.
                tabGroup.addView(tab, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }

        if (size > 1) {
            tabBar.setVisibility(VISIBLE);
            // Checking the first tab calls onCheckedChanged, which shows and loads browser 0; the
            // single-list branch has no tab to check, so it calls showTab directly.
            tabGroup.check(tabGroup.getChildAt(0).getId());
        } else {
            tabBar.setVisibility(GONE);
            showTab(0);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Null when the check was cleared (checkedId -1), as during setSubCate; then nothing is
        // shown or moved.
        View tab = group.findViewById(checkedId);
        if (tab != null) {
            showTab(group.indexOfChild(tab));
            moveCheckedLine();
        }
    }

    /**
     * Shows the browser at index and hides the others; the first showing loads its page.
     */
    private void showTab(int index) {
        for (int i = 0; i < browsers.size(); i++) {
            browsers.get(i).setVisibility(i == index ? VISIBLE : GONE);
        }
        // A later return to the tab only shows its browser again; the flag resets only when
        // setSubCate rebuilds the lists.
        if (!loaded.get(index)) {
            loaded.set(index, true);
            browsers.get(index).loadContent();
        }
    }

    /**
     * Puts the line under the checked tab, as wide as that tab.
     */
    private void moveCheckedLine() {
        View tab = tabGroup.findViewById(tabGroup.getCheckedRadioButtonId());
        if (tab == null) {
            return;
        }
        ViewGroup.LayoutParams params = checkedLine.getLayoutParams();
        // Width is written only when it changed, since setLayoutParams requests another layout; a
        // layout that resizes the tabs calls this method again through the listener.
        if (params.width != tab.getWidth()) {
            params.width = tab.getWidth();
            checkedLine.setLayoutParams(params);
        }
        // For example a tab group at left 0, a tab at left 240 and a line laid out at left 0 give
        // a translation of 240.
        checkedLine.setTranslationX(tabGroup.getLeft() + tab.getLeft() - checkedLine.getLeft());
    }
}
