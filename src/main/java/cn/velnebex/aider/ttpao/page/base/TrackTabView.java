/*
 * Tab indicator driven by TrackTabActivity: it takes tab labels with a check listener and follows
 * the pager's scrolling and selection.
 */
package cn.velnebex.aider.ttpao.page.base;

import android.widget.RadioGroup;

public interface TrackTabView
{
    public void setVisiblity(int visibility);

    public void setTabs(String[] tabTexts,
            RadioGroup.OnCheckedChangeListener listener);

    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels);

    public void onPageSelected(int position);

    public boolean clear();
}
