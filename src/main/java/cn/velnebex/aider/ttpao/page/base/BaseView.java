/*
 * Base for page sections that are views rather than activities. Each constructor family either
 * inflates a layout into the view or wraps one existing child, after init has set vertical
 * orientation and looked up the hosting BaseActivity. Subclasses fill in handleMessage, onClick,
 * reload and initContent, and get toast and loading-dialog helpers that use the view's context.
 */
package cn.velnebex.aider.ttpao.page.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.page.dialog.LoadingDialog;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;

/**
 * Base of the page sections: a vertical LinearLayout holding either an inflated layout or one
 * child view, with a main-looper handler, toasts and a loading dialog.
 */
public class BaseView extends LinearLayout implements View.OnClickListener, Handler.Callback
{
    /** Posts to handleMessage on the main thread. */
    protected Handler handler = new Handler(Looper.getMainLooper(), this);

    /** The hosting page, or null when the context is not a BaseActivity. */
    protected BaseActivity activity;

    private LoadingDialog loadingDialog;

    /** Inflates layoutId into this view, so its children are found right after the call. */
    public BaseView(Context context, int layoutId)
    {
        // A null AttributeSet and a defStyle of 0 leave the LinearLayout defaults.
        this(context, null, layoutId, 0);
    }

    public BaseView(Context context, AttributeSet attrs, int layoutId)
    {
        this(context, attrs, layoutId, 0);
    }

    public BaseView(Context context, AttributeSet attrs, int layoutId, int defStyle)
    {
        super(context, attrs, defStyle);
        // init runs before the content is added in both families, so activity is already set when
        // a subclass constructor continues.
        init(context);
        LayoutInflater.from(context).inflate(layoutId, this, true);
    }

    /** Holds child, filling this view. */
    public BaseView(Context context, View child)
    {
        this(context, null, child, 0);
    }

    public BaseView(Context context, AttributeSet attrs, View child)
    {
        this(context, attrs, child, 0);
    }

    public BaseView(Context context, AttributeSet attrs, View child, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
        // child must have no parent yet, or addView throws; it gets LinearLayout params filling
        // both directions.
        addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void init(Context context)
    {
        setOrientation(VERTICAL);
        activity = (context instanceof BaseActivity) ? (BaseActivity) context : null;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // False lets the Handler's own handleMessage run too; subclasses override this to handle
        // what they post.
        return false;
    }

    @Override
    public void onClick(View v)
    {
    }

    /** True when the user is logged out; then the login prompt is shown. */
    protected boolean isNotLoggedIn()
    {
        return PageLauncher.promptLoginIfNeeded(getContext());
    }

    public void showToast(int resId)
    {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text)
    {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void showLoading()
    {
        // One dialog per view, created on first show and reused; it is built on getContext(), not
        // on activity.
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();
    }

    public void hideLoading()
    {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /** Loads the section's content. */
    public void reload()
    {
    }

    /** Prepares the section when it is first shown; by default loads it through reload. */
    public void initContent()
    {
        // Subclasses that need a different first load override this; others only override reload.
        reload();
    }
}
