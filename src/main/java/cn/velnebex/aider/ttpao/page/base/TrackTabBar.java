/*
 * Draws the tab strip of a paged page and keeps it in step with the pager. setTabs builds the
 * radio buttons and hands checks to the caller's listener. The pager reports back through
 * onPageScrolled, which stores page and offset for dispatchDraw to place the underline, and
 * through onPageSelected, which checks and scrolls to the tab. clear empties the strip and
 * detaches the listener.
 */
package cn.velnebex.aider.ttpao.page.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.velnebex.aider.ttpao.R;

/**
 * Scrollable strip of radio tabs with a line under the current tab that follows the pager.
 */
public class TrackTabBar extends HorizontalScrollView implements TrackTabView
{
    private RadioGroup tabGroup;
    private final Paint linePaint = new Paint();
    /**
     * Underline thickness, 2 dp in pixels; e.g. 6 px at a density of 3.
     */
    private int lineHeight;
    /** Page and offset last reported by the pager; the line is drawn from them. */
    private int position;
    private float positionOffset;

    public TrackTabBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Tabs that fit share the whole width; more tabs scroll.
        setFillViewport(true);
        tabGroup = new RadioGroup(context);
        tabGroup.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        linePaint.setColor(getResources().getColor(R.color.orange));
        lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
    }

    @Override
    public void setVisiblity(int visibility)
    {
        setVisibility(visibility);
    }

    /**
     * Builds one radio button per text, in order, as direct children of the group passed to
     * listener. The first tab starts checked.
     */
    @Override
    public void setTabs(String[] tabTexts, RadioGroup.OnCheckedChangeListener listener)
    {
        // clear detaches the old listener first, so removing the old tabs reports nothing.
        clear();
        // State lists match in order, so the checked colour comes first and the empty state set,
        // which matches anything, comes last.
        ColorStateList textColors = new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_checked }, new int[0] }, new int[] {
                getResources().getColor(R.color.h2_text_checked_color),
                getResources().getColor(R.color.h2_text_color) });
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (String text : tabTexts)
        {
            RadioButton tab = new RadioButton(getContext());
            // Generated ids keep the tabs distinct within the group, which RadioGroup needs to
            // track the checked one.
            tab.setId(View.generateViewId());
            // A transparent button drawable hides the radio circle, leaving only the text.
            tab.setButtonDrawable(android.R.color.transparent);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setMinHeight((int) getResources().getDimension(R.dimen.top_tab_nav_height));
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextColor(textColors);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.common_title_text_size));
            tab.setText(text);
            // Weight 1 spreads any width that fillViewport adds evenly over the tabs.
            tabGroup.addView(tab, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // The first tab is checked before the listener is attached, so building the tabs does not
        // report a selection.
        if (tabGroup.getChildCount() > 0)
            tabGroup.check(tabGroup.getChildAt(0).getId());
        tabGroup.setOnCheckedChangeListener(listener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        this.position = position;
        this.positionOffset = positionOffset;
        // Redraws so dispatchDraw places the line for the new offset.
        invalidate();
    }

    /**
     * Checks the tab of the page. The listener then finds the pager already on that page, so
     * nothing loops.
     */
    @Override
    public void onPageSelected(int position)
    {
        // Example for the scroll below: in a 400 px strip, a tab 100 px wide at left 500 scrolls
        // the strip to 350, putting the tab in the middle.
        View tab = tabGroup.getChildAt(position);
        // An index past the last tab, or any index after clear, does nothing.
        if (tab == null)
            return;
        // setChecked rather than RadioGroup.check: check first unchecks the old tab unguarded,
        // which reports the old tab to the listener and sends the pager back to it.
        if (tabGroup.getCheckedRadioButtonId() != tab.getId())
            ((RadioButton) tab).setChecked(true);
        // Keeps the tab in view, centred where the strip allows.
        smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
    }

    /** Removes every tab; true when there were any. */
    @Override
    public boolean clear()
    {
        boolean hadTabs = tabGroup.getChildCount() > 0;
        tabGroup.setOnCheckedChangeListener(null);
        tabGroup.removeAllViews();
        // The line starts again under tab 0 for the next set of tabs.
        position = 0;
        positionOffset = 0;
        invalidate();
        return hadTabs;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        View tab = tabGroup.getChildAt(position);
        if (tab == null)
            return;
        // Between two pages the line moves and stretches from one tab towards the next.
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabGroup.getChildAt(position + 1);
        // On the last page next is null, so the line stays under its own tab.
        if (next != null && positionOffset > 0)
        {
            // Example: position 1 at offset 0.25, with tab 1 spanning 100 to 200 and tab 2
            // spanning 200 to 320, gives a line from 125 to 230.
            left += (next.getLeft() - left) * positionOffset;
            right += (next.getRight() - right) * positionOffset;
        }
        // Tab edges are relative to the group, so the group's left is added; the canvas is already
        // in scrolled content space, so the line moves with the tabs.
        int offset = tabGroup.getLeft();
        int bottom = getHeight();
        canvas.drawRect(offset + left, bottom - lineHeight, offset + right, bottom, linePaint);
    }
}
