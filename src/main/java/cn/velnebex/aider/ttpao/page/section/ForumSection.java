/*
 * Forum section that wraps a BrowserLayer and builds a PosterTypeMenu of categories on the
 * activity's title view. initContent looks the browser up by tag, builds the menu and selects the
 * last saved category. Each selection saves the category in preferences, writes it into the
 * activity intent as "type", updates the title and loads or reloads the web content.
 * categoryChanging makes the first selection after initContent load the content and later ones
 * reload it.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.ui.widget.PosterTypeMenu;
import cn.velnebex.aider.ttpao.webview.BaseWebView;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ForumSection extends BaseView {
    BrowserLayer browserLayer;
    boolean categoryChanging;
    String currentCategory;
    private BaseWebView.OnScrollListener verticalScrolledListener;

    public ForumSection(Context context) {
        // Each constructor hands BaseView a new BrowserLayer named "forum"; initContent later
        // finds it again by tag.
        super(context, new BrowserLayer(context, "forum", (byte) 0));
    }

    public ForumSection(Context context, AttributeSet attrs) {
        super(context, attrs, new BrowserLayer(context, "forum", (byte) 0));
    }

    public ForumSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, new BrowserLayer(context, "forum", (byte) 0), defStyle);
    }

    private PosterTypeMenu categorySwitcher;

    /**
     * An id that is already selected reloads the content directly; any other id is selected on the
     * menu, whose listener then reloads. Nothing happens before initContent has built the menu.
     */
    public final void selectCategory(final int categoryId) {
        if (categorySwitcher != null) {
            if (categorySwitcher.getSelectedValue() == categoryId) {
                browserLayer.reloadContent();
            } else {
                categorySwitcher.selectByTag(categoryId);
            }
        }
    }


    @Override
    public final void initContent() {
        // Set before the menu is built so that the first checked change after this call loads the
        // content instead of reloading it.
        categoryChanging = true;
        // The browser is looked up only once, and the scroll listener is attached only here, so
        // setOnVerticalScrolledListener must be called before the first initContent to take
        // effect.
        if (browserLayer == null) {
            browserLayer = (BrowserLayer) findViewWithTag("inner_browser_tag");
            browserLayer.getWebView().setOnVerticalScrolledListener(verticalScrolledListener);
        }
        categorySwitcher = new PosterTypeMenu(activity, activity.getTitleView(), 10);
        categorySwitcher
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        activity.setHeaderTitle(buttonView.getText().toString());
                        // Each menu button's tag holds its category id as an Integer.
                        final int type = (Integer) buttonView.getTag();
                        // Saved so that the next initContent starts on this category.
                        MainApp
                                .getInstance()
                                .getPrefs()
                                .edit()
                                .putInt("pref_last_forum_select",
                                        type).commit();

                        currentCategory = buttonView.getText().toString();

                        /**
                         * 设置页面title
                         */
                        activity.setHeaderTitle(currentCategory);
                        // Keeps the intent's "type" extra equal to the selected category.
                        activity.getIntent().putExtra("type", type);
                        if (categoryChanging) {
                            browserLayer.loadContent();
                            categoryChanging = false;
                        } else {
                            browserLayer.reloadContent();
                        }

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", String.valueOf(type));
                        MobclickAgent.onEvent(activity, "forum_category", map);

                    }
                });

        categorySwitcher.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a menu item acts as a click on the title view.
                activity.getTitleView().performClick();
            }
        });
        // The default is 1, the tag of the "all" entry, when no category was ever chosen.
        final int typeTag = MainApp
                .getInstance()
                .getPrefs()
                .getInt("pref_last_forum_select", 1);
        // The intent gets the saved category before the menu selects it.
        activity.getIntent().putExtra("type", typeTag);

        categorySwitcher.selectByTag(typeTag);

        // Read back from the menu, so the text matches the entry that was actually selected.
        currentCategory = categorySwitcher.getSelectedText();
    }

    public final void refreshForum() {
        // Needs initContent first, because categorySwitcher is null until then.
        categorySwitcher.toggle();
    }

    public final String getCurrentCategory() {
        return currentCategory;
    }

    public void setOnVerticalScrolledListener(BaseWebView.OnScrollListener listener) {
        this.verticalScrolledListener = listener;
    }
}
