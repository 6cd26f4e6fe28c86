/*
 * Full-screen overlay panel opened from the floating circle. It shows launcher boxes for installed
 * games, memory-clean, screenshot and sound buttons, a search field, and a browser area for search
 * results and news detail. The constructor inflates the layout and builds the window parameters
 * once. show() attaches the view to the window manager the first time and only updates its layout
 * after that; dismiss() removes it and clears the attached flag. Most clicks and the back key hide
 * the panel and hand control back to the owning FloatCircle, and search and back clicks then show
 * the panel again. The searchShown and newsShown flags record where a news detail was opened from,
 * so the back image can return there.
 */
package cn.velnebex.aider.ttpao.window;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.AppInfo;
import cn.velnebex.aider.ttpao.util.DeviceInfo;
import cn.velnebex.aider.ttpao.util.ScreenshotHelper;
import cn.velnebex.aider.ttpao.util.TaskRunner;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.ttpao.page.SettingPage;
import cn.velnebex.aider.ttpao.page.section.MultiTabBrowserSection;
import cn.velnebex.aider.ttpao.ui.widget.ScaleCheckButton;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Acts as the click listener for itself, the inner window layout and every button, so every click
 * goes through onClick.
 */
public class CenterDialog extends RelativeLayout implements KeyEvent.Callback, View.OnClickListener {
    /**
     * Every launcher box gets this same id. The onClick switch matches it and reads the package
     * from the view tag, so the boxes differ only by their tag.
     */
    private final int boxId = 19;
    private TextView title;
    private ImageView backImage;
    private ImageButton settingButton;
    private ScaleCheckButton memClearButton;
    private ImageView screenshotButton;
    private ImageView volumeButton;
    private LayoutInflater inflater;

    private RelativeLayout windowLayout;
    private WindowManager windowManager;
    private BrowserLayer browser;
    private MultiTabBrowserSection guideSection;
    private EditText searchEdit;
    private LinearLayout indexLayout;

    /**
     * Set by showNewsDetail according to fromSearch and used up by the back image. newsShown
     * returns to the sub-category section; searchShown runs the search list again.
     */
    private boolean searchShown;
    private boolean newsShown;
    /**
     * Overlay window parameters. Width and height are taken from the display again on every
     * show().
     */
    private WindowManager.LayoutParams mParams;
    /**
     * True after a successful addView in show() and until dismiss(). It makes show() choose
     * updateViewLayout instead of addView, so the view is never added twice.
     */
    private boolean attached;
    Context context;
    FloatCircle floatCircle;

    public CenterDialog(Context context, FloatCircle parent) {
        super(context);
        this.context = context;
        this.floatCircle = parent;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.window_center_dialog, this);

        setBackgroundResource(R.color.float_window_bg_color);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

        windowLayout = (RelativeLayout) findViewById(R.id.window_layout);
        if (mParams == null) {
            mParams = new WindowManager.LayoutParams();
            mParams.x = 0;
            mParams.y = 0;
            // TYPE_PHONE places the panel above other apps, and FLAG_NOT_TOUCH_MODAL passes
            // touches outside the view to the windows behind. FLAG_NOT_FOCUSABLE is not set, so
            // the panel can take focus, the search field can receive typing, and keys reach
            // dispatchKeyEvent.
            mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            mParams.format = PixelFormat.RGBA_8888;
            mParams.gravity = Gravity.CENTER;
        }

        title = (TextView) findViewById(R.id.title);
        settingButton = (ImageButton) findViewById(R.id.setting_btn);
        guideSection = (MultiTabBrowserSection) findViewById(R.id.subcate_guide_section);
        indexLayout = (LinearLayout) findViewById(R.id.float_index_layout);
        browser = (BrowserLayer) findViewById(R.id.browser);
        backImage = (ImageView) findViewById(R.id.back_image);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        memClearButton = (ScaleCheckButton) findViewById(R.id.memclear_btn);
        screenshotButton = (ImageView) findViewById(R.id.screenshot_btn);
        volumeButton = (ImageView) findViewById(R.id.volume_btn);

        // The icon shows the action the button will perform: the close icon while sound is on, the
        // open icon while it is off. The volume click keeps this in step with the result of
        // toggleVoice.
        if(DeviceInfo.isVoiceOpened()) {
            volumeButton.setImageResource(R.drawable.floatwin_close_volume_icon);
        } else {
            volumeButton.setImageResource(R.drawable.floatwin_open_volume_icon);
        }

        // Both the panel and the inner layout listen. onClick returns early for both, but a tap on
        // the outer panel still hides it, while a tap on the inner layout is simply absorbed.
        this.setOnClickListener(this);
        windowLayout.setOnClickListener(this);

        settingButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        memClearButton.setOnClickListener(this);
        screenshotButton.setOnClickListener(this);
        volumeButton.setOnClickListener(this);
        // One launcher box per installed game package, tagged with the package it starts.
        for (String pkg : MainApp.getInstance().getInstalledPkgNames()) {
            ScaleCheckButton box = new ScaleCheckButton(context, null);
            box.setId(boxId);
            box.setTag(pkg);
            box.setText(AppInfo.getLabel(context, pkg));
            box.setTextColor(memClearButton.getTextColors());
            box.setCompoundDrawablesWithIntrinsicBounds(null, AppInfo.getIcon(context, pkg), null, null);
            box.setOnClickListener(this);
            // Each box has zero width and weight 1, so the row splits evenly among the boxes; for
            // example, four boxes each get a quarter. Boxes borrow the memory-clean button's
            // height and text colours.
            indexLayout.addView(box, new LinearLayout.LayoutParams(0, memClearButton.getLayoutParams().height, 1));
        }
        // Starts hidden; show() makes it visible before attaching it.
        setVisibility(GONE);

        title.setText(context.getResources().getString(R.string.wintop_title));
    }

    /**
     * Switches the home tools as a group: the launcher row and the clean, screenshot and volume
     * buttons.
     */
    private void setToolsVisible(boolean visible) {
        if (visible) {
            indexLayout.setVisibility(VISIBLE);
            memClearButton.setVisibility(VISIBLE);
            screenshotButton.setVisibility(VISIBLE);
            volumeButton.setVisibility(VISIBLE);
        } else {
            indexLayout.setVisibility(GONE);
            memClearButton.setVisibility(GONE);
            screenshotButton.setVisibility(GONE);
            volumeButton.setVisibility(GONE);
        }
    }

    /**
     * Passes the current search text as the keyword argument and sets the page before calling
     * loadContent, so the load uses both. The browser then replaces the home tools and the
     * sub-category section, and the back image is shown so the user can leave.
     */
    private void showSearchResult() {
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", searchEdit.getText().toString());
        browser.setWebViewArgValues(params);
        browser.setUrl("float-searchList", false);
        browser.setVisibility(VISIBLE);
        browser.setPullRefreshEnable(true, true);
        guideSection.setVisibility(GONE);
        setToolsVisible(false);
        backImage.setVisibility(VISIBLE);
        browser.loadContent();
    }

    /**
     * Sizes the window to the whole default display each time, so a change of size between shows
     * is picked up. Window-manager errors are swallowed; if addView throws, attached stays false
     * and the next show tries to add the view again.
     */
    public final void show() {
        Display display = windowManager.getDefaultDisplay();

        mParams.width = display.getWidth();
        mParams.height = display.getHeight();

        setVisibility(View.VISIBLE);
        try {
            if (attached) {
                windowManager.updateViewLayout(this, mParams);
            } else {
                windowManager.addView(this, mParams);
                attached = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads a news item by id into the browser in the same way as showSearchResult, but leaves the
     * back image as it is. fromSearch picks which flag the back image will check later: true sets
     * searchShown, false sets newsShown.
     */
    public final void showNewsDetail(long newsId, boolean fromSearch) {
        HashMap<String, String> params = new HashMap<>();
        params.put("newsId", String.valueOf(newsId));
        browser.setWebViewArgValues(params);
        browser.setUrl("float-newsDetail", false);
        browser.setVisibility(VISIBLE);
        browser.setPullRefreshEnable(true, true);
        guideSection.setVisibility(GONE);
        setToolsVisible(false);
        browser.loadContent();
        if (fromSearch) {
            searchShown = true;
        } else {
            newsShown = true;
        }
    }

    /**
     * Puts the sub-category guide section for the given item in place of the home tools and shows
     * the back image. The browser's visibility is left unchanged.
     */
    public final void showSubCate(SubCatePojo pojo) {
        guideSection.setSubCate(pojo);
        setToolsVisible(false);
        guideSection.setVisibility(VISIBLE);
        backImage.setVisibility(VISIBLE);
    }

    /**
     * Detaches the panel and ignores errors such as the view not being attached. attached is
     * always cleared, so a later show() adds the view again.
     */
    public final void dismiss() {
        try {
            windowManager.removeView(this);
        } catch (Exception ignored) {
        }
        attached = false;
        browser.destroyDrawingCache();
        guideSection.destroyDrawingCache();
        destroyDrawingCache();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setVisibility(View.GONE);
            floatCircle.showCircle();
            ret = true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            setVisibility(View.GONE);
            floatCircle.hideCircle();
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Logged as a close only when the clicked view is not the inner layout and its id is not
        // found inside that layout, such as a tap on the panel area around it.
        boolean shouldTrack = !v.equals(windowLayout) && windowLayout.findViewById(v.getId()) == null;
        if (shouldTrack) {
            MobclickAgent.onEvent(context, "window_close");
        }
        // Any click except one on the inner layout hides the panel and brings the circle back
        // first. Cases below that need the panel call show() and hide the circle again.
        if (!v.equals(windowLayout)) {
            setVisibility(View.GONE);
            floatCircle.showCircle();
        }
        // The panel and the inner layout have no action beyond the hiding above.
        if (v.equals(this) || v.equals(windowLayout)) {
            return;
        }

        switch (v.getId()) {
            // Logs the package as the box name, then launches it. getLaunchIntentForPackage
            // returns null for a package with no launcher activity, and in that case nothing
            // starts.
            case boxId:
                HashMap<String, String> boxParams = new HashMap<String, String>();
                boxParams.put("box_name", "" + v.getTag());
                MobclickAgent.onEvent(context, "window_boxs", boxParams);

                Intent intent = context.getPackageManager().getLaunchIntentForPackage((String) v.getTag());
                if (intent != null) {
                    context.startActivity(intent);
                }
                break;
            case R.id.search_btn:
                // An empty field only shows a toast. In both cases the panel is shown again and
                // the circle hidden, so the user stays on the panel.
                if (TextUtils.isEmpty(searchEdit.getText())) {
                    Toast.makeText(context, getResources().getString(R.string.error_search_content_null), Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("type", "search");
                    MobclickAgent.onEvent(context, "window_all", params);

                    showSearchResult();
                }
                show();
                floatCircle.hideCircle();
                break;
            // Only logs; the hiding above has already closed the panel.
            case R.id.close_btn:
                MobclickAgent.onEvent(context, "window_close");
                break;
            // Records guide step 4 before opening settings. The context comes from FloatCircle as
            // the application context, not an Activity, so startActivity needs
            // FLAG_ACTIVITY_NEW_TASK.
            case R.id.setting_btn:
                MainApp.getInstance().setGuideStep(4);
                MobclickAgent.onEvent(context, "window_set");
                Intent settingsIntent = new Intent(context, SettingPage.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(settingsIntent);
                break;
            case R.id.memclear_btn:
                HashMap<String, String> ramParams = new HashMap<String, String>();
                ramParams.put("type", "ram");
                MobclickAgent.onEvent(context, "window_all", ramParams);

                // The clean and its progress display run on the circle, which the hiding step
                // above has just made visible again.
                floatCircle.startClean();
                break;
            case R.id.volume_btn:
                HashMap<String, String> soundParams = new HashMap<String, String>();
                soundParams.put("type", "sound");
                MobclickAgent.onEvent(context, "window_all", soundParams);

                // toggleVoice returns the new state, and the icon is set to offer the opposite
                // action.
                if(DeviceInfo.toggleVoice()) {
                    Toast.makeText(context, context.getString(R.string.app_voice_opened), Toast.LENGTH_SHORT).show();
                    volumeButton.setImageResource(R.drawable.floatwin_close_volume_icon);
                } else {
                    Toast.makeText(context, context.getString(R.string.app_voice_closed), Toast.LENGTH_SHORT).show();
                    volumeButton.setImageResource(R.drawable.floatwin_open_volume_icon);
                }
                break;
            case R.id.screenshot_btn:
                HashMap<String, String> cutParams = new HashMap<String, String>();
                cutParams.put("type", "cut");
                MobclickAgent.onEvent(context, "window_all", cutParams);

                // The circle is hidden so it does not appear in the capture. It comes back from
                // the result callbacks, or at once when root is not available.
                floatCircle.hideCircle();
                if(ScreenshotHelper.getInstance().hasRoot()) {
                    floatCircle.hideCircle();
                    TaskRunner.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread, and the toasts and the circle's return are
                            // posted back to it.
                            final Uri uri = ScreenshotHelper.getInstance().takeScreenshot(context);
                            // A null uri means the capture failed.
                            if(uri == null) {
                                TaskRunner.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getText(R.string.pic_screenshot_fail), Toast.LENGTH_SHORT).show();
                                        floatCircle.showCircle();
                                    }
                                });
                            } else {
                                final String path = uri.getPath();
                                TaskRunner.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.pic_screenshot_save_in) + path, Toast.LENGTH_LONG).show();
                                        floatCircle.showCircle();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Toast.makeText(context, context.getString(R.string.state_not_root), Toast.LENGTH_SHORT).show();
                    floatCircle.showCircle();
                }
                break;
            case R.id.back_image:
                // Back steps through the screens. From news opened outside search it goes to the
                // sub-category section; from news opened from search it goes back to the result
                // list; otherwise it goes to the home tools and hides the back image. Each flag is
                // cleared when used, and the panel is then shown over the hiding above.
                if (newsShown) {
                    guideSection.setVisibility(VISIBLE);
                    setToolsVisible(false);
                    browser.setVisibility(GONE);
                    newsShown = false;
                } else if (searchShown) {
                    showSearchResult();
                    searchShown = false;
                } else {
                    setToolsVisible(true);
                    guideSection.setVisibility(GONE);
                    browser.setVisibility(GONE);
                    backImage.setVisibility(GONE);
                }
                show();
                floatCircle.hideCircle();
                break;
            default:
                break;
        }
    }
}
