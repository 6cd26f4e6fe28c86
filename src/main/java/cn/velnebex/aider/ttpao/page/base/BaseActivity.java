/*
 * Supplies the frame every page builds on and the plumbing around it. A subclass calls one
 * setHeader overload in onCreate, which inflates base_page into a RootContainer and fills the
 * title and header slots; the header, bottom-view and full-screen methods all rely on the views
 * found there. One receiver serves every action registered through registerAction, on both the
 * local and the global bus, from onCreate until onDestroy unregisters it. The upgrade action is
 * handled here and the rest go to onBroadcastReceived; the resumed flag, set in onResume and
 * cleared in onPause, decides which page shows the upgrade dialog.
 */
package cn.velnebex.aider.ttpao.page.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UpgradePojo;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.page.dialog.LoadingDialog;
import cn.velnebex.aider.ttpao.service.DownloadService;
import cn.velnebex.aider.ttpao.util.AppVersion;
import cn.velnebex.aider.ttpao.webview.BaseWebView;

import java.util.ArrayList;

/**
 * Base of the app's pages: the base_page frame (header bar with title and three mixed buttons,
 * body in main_content), a main-looper handler, local and global broadcasts, a loading dialog and
 * the upgrade offer sent as "local.UPGRADE_APP_ACTION".
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener,
        Handler.Callback
{
    /** Hook run from onPause or onResume. */
    public interface ActivityCallback
    {
        void onEvent();
    }

    /** Header slots, filled in the order of the icon array. */
    private static final int[] mixedButtonIds = { R.id.first_mixed_btn,
            R.id.second_mixed_btn, R.id.third_mixed_btn };

    /** Posts to handleMessage on the main thread. */
    protected Handler handler = new Handler(Looper.getMainLooper(), this);

    /**
     * The frame's views, null until a setHeader overload has run.
     */
    private RootContainer rootContainer;
    private View contentRoot;
    private View titleBar;
    private TextView titleView;
    private ViewGroup contentFrame;
    private View bottomView;
    /**
     * Visibility of bottomView saved by onEnterFullscreen and restored by onExitFullscreen.
     */
    private int bottomVisibility;

    private LoadingDialog loadingDialog;
    private ActivityCallback onPauseCallback;
    private ActivityCallback onResumeCallback;
    /** Actions already registered; registering one again is skipped. */
    private final ArrayList<String> registeredActions = new ArrayList<String>();
    private boolean resumed;
    /**
     * The upgrade's isForce value as passed to setForceUpdate; 0 until then.
     */
    private int forceUpdate;

    /** Receives both the local and the global broadcasts of registered actions. */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The same receiver is registered on both buses, so this check runs for local and
            // global deliveries alike.
            if ("local.UPGRADE_APP_ACTION".equals(intent.getAction()))
            {
                // Only the page in front offers the upgrade.
                if (resumed)
                {
                    UpgradePojo upgrade = intent.getParcelableExtra("upgradePojo");
                    showUpgradeDialog(upgrade);
                }
                // Consumed here even when the page is not in front: subclasses never see the
                // upgrade action.
                return;
            }
            onBroadcastReceived(context, intent);
        }
    };

    public static String getStringById(int id)
    {
        // Reads from the application's resources rather than a page's, so static code can call it
        // too.
        return MainApp.getInstance().getResources().getString(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered first, before any action a subclass adds after calling super.onCreate.
        registerAction("local.UPGRADE_APP_ACTION");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        // Records with MainApp the class of the page now in front.
        MainApp.getInstance().setMainActivityClass(getClass());
        // A page of the app is in front.
        MainApp.getInstance().setAppInFront(true);
        if (onResumeCallback != null)
            onResumeCallback.onEvent();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
        // Cleared on every pause; the next page's onResume sets it again, because the old activity
        // pauses before the new one resumes.
        MainApp.getInstance().setAppInFront(false);
        if (onPauseCallback != null)
            onPauseCallback.onEvent();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // onCreate registered the upgrade action, so the receiver is always registered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Removes the global registration made in registerAction; the line above removes the local
        // one.
        unregisterReceiver(receiver);
        // Dismissed so the dialog does not outlive its page.
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Subclasses override this to handle what they post to handler; false lets the Handler's
        // own handleMessage run too.
        return false;
    }

    @Override
    public void onClick(View v)
    {
    }

    // ------------------------------------------------------------ page frame

    /**
     * Page frame with the layout inflated into main_content. icons holds drawable or string ids
     * for the header slots; -1 hides a slot.
     */
    public void setHeader(String title, int layoutId, int[] icons)
    {
        // The frame must exist before inflating, since contentFrame is set by the two-argument
        // overload.
        setHeader(title, icons);
        getLayoutInflater().inflate(layoutId, contentFrame, true);
    }

    /** Page frame with body filling main_content. */
    public void setHeader(String title, View body, int[] icons)
    {
        setHeader(title, icons);
        // body must not already have a parent, or addView throws.
        contentFrame.addView(body, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Page frame with an empty main_content. */
    public void setHeader(String title, int[] icons)
    {
        rootContainer = new RootContainer(this);
        // base_page goes into a new RootContainer, so the container sees every touch on the page
        // before its children do.
        getLayoutInflater().inflate(R.layout.base_page, rootContainer, true);
        setContentView(rootContainer);

        contentRoot = findViewById(R.id.base_main_id);
        titleBar = findViewById(R.id.top_navigate);
        titleView = (TextView) findViewById(R.id.top_title_text);
        contentFrame = (ViewGroup) findViewById(R.id.main_content);
        // Title clicks arrive in onClick with the id top_title_text.
        titleView.setOnClickListener(this);

        setHeaderTitle(title);
        // Runs after the views are found, because setHeaderIcons looks the slots up by id.
        setHeaderIcons(icons);
    }

    public void setHeaderTitle(String title)
    {
        titleView.setText(title);
    }

    /**
     * Fills the header slots in order: a string id gives a text button, any other id an image
     * button, -1 or a missing entry hides the slot. Clicks go to onClick.
     */
    public final void setHeaderIcons(int... icons)
    {
        for (int i = 0; i < mixedButtonIds.length; i++)
        {
            // Each slot must be a ViewGroup in base_page; its old content is removed, so calling
            // this again replaces the buttons.
            ViewGroup slot = (ViewGroup) findViewById(mixedButtonIds[i]);
            slot.removeAllViews();
            // Example: icons {go_back_icon} makes slot 0 an image and hides slots 1 and 2, since
            // their index is past the array.
            int resId = i < icons.length ? icons[i] : -1;
            if (resId == -1)
            {
                slot.setVisibility(View.GONE);
                continue;
            }
            View button;
            // The resource type of the id decides the widget; an id that names no resource makes
            // getResourceTypeName throw.
            if ("string".equals(getResources().getResourceTypeName(resId)))
            {
                TextView text = new TextView(this);
                text.setText(resId);
                text.setGravity(Gravity.CENTER);
                text.setTextColor(getResources().getColor(R.color.top_header_btn_text_color));
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.top_header_text_size));
                button = text;
            }
            else
            {
                ImageView image = new ImageView(this);
                image.setImageResource(resId);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                button = image;
            }
            slot.addView(button, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            slot.setVisibility(View.VISIBLE);
            // The listener sits on the slot, not on the new child, so onClick sees the slot id,
            // e.g. first_mixed_btn for the back icon.
            slot.setOnClickListener(this);
        }
    }

    /** Shows or hides the drop-down arrow of a title that opens a menu. */
    public final void setSecondButtonVisible(boolean visible)
    {
        // A drawable id of 0 removes the right-hand drawable; the other three sides are always
        // cleared.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                visible ? R.drawable.title_arrow_selector : 0, 0);
    }

    /** The header title (top_title_text). */
    public View getTitleView()
    {
        return titleView;
    }

    /** The header bar (top_navigate). */
    public View getTitleBar()
    {
        return titleBar;
    }

    /** The frame root (base_main_id). */
    public View getContentRoot()
    {
        return contentRoot;
    }

    public final RootContainer getRootContainer()
    {
        return rootContainer;
    }

    /** Puts view at the bottom of the frame, below main_content. */
    public final void setBottomView(View view)
    {
        // Each call appends another child to the frame root; only the latest one is remembered for
        // full screen.
        bottomView = view;
        ((ViewGroup) contentRoot).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Hides the header and the bottom view while a video plays full screen. */
    public void onEnterFullscreen()
    {
        titleBar.setVisibility(View.GONE);
        if (bottomView != null)
        {
            // Saved so that leaving full screen restores the view as it was, e.g. GONE stays GONE
            // after the video.
            bottomVisibility = bottomView.getVisibility();
            bottomView.setVisibility(View.GONE);
        }
    }

    public void onExitFullscreen()
    {
        titleBar.setVisibility(View.VISIBLE);
        if (bottomView != null)
            bottomView.setVisibility(bottomVisibility);
    }

    public final void setOnPauseCallback(ActivityCallback callback)
    {
        onPauseCallback = callback;
    }

    public final void setOnResumeCallback(ActivityCallback callback)
    {
        onResumeCallback = callback;
    }

    // ------------------------------------------------------------ loading

    public void showLoading()
    {
        // Created on first use and reused for every later show.
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
    }

    public void hideLoading()
    {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    // ------------------------------------------------------------ broadcasts

    /**
     * Registers action with LocalBroadcastManager and as a global broadcast; both reach
     * onBroadcastReceived until onDestroy.
     */
    protected void registerAction(String action)
    {
        // Keyed by the action string; a second call with the same action registers nothing, so no
        // broadcast is delivered twice on one bus.
        if (registeredActions.contains(action))
            return;
        registeredActions.add(action);
        IntentFilter filter = new IntentFilter(action);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The same receiver also goes on the global bus, so a broadcast sent both ways reaches
        // onBroadcastReceived twice.
        registerReceiver(receiver, filter);
    }

    protected void onBroadcastReceived(Context context, Intent intent)
    {
    }

    // ------------------------------------------------------------ upgrade

    /** Remembers whether the upgrade being downloaded is forced (1). */
    public final void setForceUpdate(int isForce)
    {
        forceUpdate = isForce;
    }

    /**
     * After a forced upgrade has started downloading, the app closes; DownloadService goes on
     * with the download.
     */
    public final void updateAfterForce()
    {
        // Any other value, including 0 before setForceUpdate, leaves the pages open.
        if (forceUpdate == 1)
            quitApp();
    }

    /** Closes this page and the pages below it in the task. */
    public final void quitApp()
    {
        finishAffinity();
    }

    /** The same offer SettingPage makes after a manual check. */
    private void showUpgradeDialog(final UpgradePojo upgrade)
    {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.withTitle(getText(R.string.app_version_title).toString());
        // Shows the installed version name from AppVersion and the offered one, newVn, on two
        // lines.
        dialog.withContent(getText(R.string.app_current_version) + AppVersion.getVersionName()
                + "\n" + getText(R.string.app_latest_version) + upgrade.newVn);
        dialog.withConfirmListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The download starts before the forced-upgrade check, so a forced upgrade closes
                // the pages only once the service has been asked to download.
                DownloadService.startDownload(BaseActivity.this,
                        getStringById(R.string.app_updating), getPackageName(),
                        upgrade.downUrl);
                setForceUpdate(upgrade.isForce);
                updateAfterForce();
            }
        });
        // A forced upgrade offers quit instead of cancel, so the user either downloads or leaves
        // the app; otherwise cancel has no listener here.
        if (upgrade.isForce == 1)
        {
            dialog.setCancelText(getStringById(R.string.control_quit));
            dialog.withCancelListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    quitApp();
                }
            });
        }
        else
        {
            dialog.setCancelText(getStringById(R.string.control_cancel));
        }
        dialog.show();
    }

    /**
     * Root of the page. While an occupy-alone web view is set, a touch that starts on it keeps
     * its moves: no parent (pager, pull-to-refresh list) takes them over.
     */
    public static final class RootContainer extends FrameLayout
    {
        private BaseWebView occupyAloneWebView;
        /**
         * Reused on every down to receive the web view's screen position.
         */
        private final int[] location = new int[2];

        public RootContainer(Context context)
        {
            super(context);
        }

        public BaseWebView getOccupyAloneWebView()
        {
            return occupyAloneWebView;
        }

        public void setOccupyAloneWebView(BaseWebView webView)
        {
            occupyAloneWebView = webView;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev)
        {
            boolean handled = super.dispatchTouchEvent(ev);
            // Asked after the down has been dispatched, because each parent clears the request
            // when it receives a down.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && occupyAloneWebView != null
                    && occupyAloneWebView.isShown())
            {
                // Raw coordinates are screen based, so subtracting the view's screen position
                // gives the touch point inside it. Example: a view at screen (0, 300) sized 720 by
                // 600; rawY 250 gives y -50, outside, so nothing changes, while rawY 400 gives y
                // 100, inside.
                occupyAloneWebView.getLocationOnScreen(location);
                int x = (int) ev.getRawX() - location[0];
                int y = (int) ev.getRawY() - location[1];
                if (x < 0 || y < 0 || x >= occupyAloneWebView.getWidth()
                        || y >= occupyAloneWebView.getHeight())
                    return handled;

                // Asking the direct parent is enough, since a ViewGroup passes the request on to
                // its own parents.
                ViewParent parent = occupyAloneWebView.getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
            }
            // The result of the normal dispatch is returned unchanged; the class only adds the
            // request.
            return handled;
        }
    }
}
