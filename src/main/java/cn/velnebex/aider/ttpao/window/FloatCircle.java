/*
 * Draggable floating circle, kept as a single static instance in an overlay window. It opens
 * CenterDialog and runs a memory clean with an animated result. show() creates the instance, whose
 * constructor attaches the window at once. It then either reopens the dialog, if the dialog was
 * open when hideForDialog ran, or shows the circle and, until the first clean has finished,
 * schedules a clean 1.5 s later. The clean runs through the Handler: a progress bar first, the
 * text expands two seconds later, the freed share is shown when the expansion ends, and 1.5 s
 * after that the circle shrinks back. hide() removes both windows, may run a final clean reported
 * by FinishToast, and drops the instance.
 */
package cn.velnebex.aider.ttpao.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.DensityUtil;
import cn.velnebex.aider.ttpao.util.DeviceInfo;
import cn.velnebex.aider.ttpao.util.TaskRunner;

import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

public class FloatCircle extends LinearLayout implements View.OnTouchListener {
    /**
     * Null until show() and again after hide(). The static methods read it and do nothing, or
     * report that nothing is there, when it is null.
     */
    private static FloatCircle instance;
    /**
     * Given to the root view so onTouch can tell it apart. Only a tap reported for the root opens
     * the dialog.
     */
    private final int viewId = 561;

    private final int msgCleanStart = 1;
    private final int msgCleanAnim = 2;
    private final int msgCleanEnd = 3;
    private final int msgGuideHide = 4;

    /**
     * Becomes true at the end of the first clean. After that, showOrDelay no longer schedules an
     * automatic clean and the guide image is not offered again.
     */
    private boolean guideShown;
    /**
     * Set once a drag moves 8 pixels or more from the down point on either axis. An ACTION_UP with
     * this set is not treated as a tap, and it is reset on every up.
     */
    private boolean moved;
    /**
     * Recorded by hideForDialog so the next show() reopens the dialog instead of the circle.
     */
    private boolean dialogWasVisible;
    /**
     * Extra width the cleaned text grows by during the expansion: 170 dp converted to pixels.
     */
    private final int maxWidth = DensityUtil.dipToPx(MainApp.getInstance(), 170);
    /**
     * Width of the cleaned text before its first expansion, read on the first animation frame; -1
     * means it has not been read yet.
     */
    private int originalWidth = -1;
    private ProgressBar progressBar;
    private TextView cleanedText;
    /**
     * lastX and lastY hold the previous event's raw position for step-by-step dragging; downX and
     * downY hold the down point for the tap threshold.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Animation expandAnimation;
    private CenterDialog centerDialog;
    /**
     * Bound to the looper of the thread that builds the circle. Every clean step and the guide
     * timeout are messages here, so hideCircle, hideForDialog and hide can cancel them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgCleanStart:
                    startClean();
                    break;
                case msgCleanAnim:
                    cleanedText.startAnimation(expandAnimation);
                    progressBar.setVisibility(GONE);
                    break;
                case msgCleanEnd:
                    // reset width
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) cleanedText.getLayoutParams();
                    rlp.width = originalWidth;
                    cleanedText.requestLayout();
                    cleanedText.setVisibility(GONE);
                    cleanedText.setText("");

                    // reset overall width
                    layoutParams.width = LayoutParams.WRAP_CONTENT;
                    try {
                        windowManager.updateViewLayout(FloatCircle.this, layoutParams);
                    } catch (Exception ignored) {
                    }
                    // The guide image appears only while isGuideUnseen(2) holds and only after
                    // this instance's first clean. It hides after 4 s and is then marked as seen.
                    if (!guideShown && MainApp.getInstance().isGuideUnseen(2)) {
                        findViewById(R.id.guide_image).setVisibility(VISIBLE);
                        handler.sendEmptyMessageDelayed(msgGuideHide, 4000);
                    }
                    guideShown = true;
                    break;
                case msgGuideHide:
                    findViewById(R.id.guide_image).setVisibility(GONE);
                    MainApp.getInstance().markGuideShown(2);
                    break;
            }
        }
    };
    /**
     * Free memory sampled just before a clean; its difference from a later sample gives the amount
     * freed.
     */
    long cleanStartMemory;

    public FloatCircle() {
        super(MainApp.getInstance());
        windowManager = (WindowManager) MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(getContext()).inflate(R.layout.window_float_circle, this);
        progressBar = (ProgressBar) findViewById(R.id.clearing_circle);
        cleanedText = (TextView) findViewById(R.id.cleaned_text);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 16;
        layoutParams.y = 16;
        // The window starts at the first child's size, widens for the expansion, and returns to
        // WRAP_CONTENT at the end of the clean.
        layoutParams.width = getChildAt(0).getLayoutParams().width;
        layoutParams.height = getChildAt(0).getLayoutParams().height;
        findViewById(R.id.main_img).setOnTouchListener(this);
        setOnTouchListener(this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setId(viewId);

        expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) cleanedText.getLayoutParams();
                if (originalWidth < 0) {
                    originalWidth = rlp.width;
                }
                // Width grows in step with progress. For example, with maxWidth at 340 px, halfway
                // gives originalWidth + 170.
                rlp.width = originalWidth + (int) (maxWidth * interpolatedTime);
                cleanedText.requestLayout();
            }
        };
        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The window is widened to 1.3 times maxWidth at the start so the growing text
                // fits; 340 px gives a 442 px window.
                layoutParams.width = (int) (maxWidth * 1.3f);
                try {
                    windowManager.updateViewLayout(FloatCircle.this, layoutParams);
                } catch (Exception ignored) {
                }
                cleanedText.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Freed share as a percentage of total memory. Values under 15 are raised: a value
                // of 1 or less is first multiplied by 10, then 15 is added. So 0.5 becomes 20 and
                // 8 becomes 23; values of 15 and above are shown as measured.
                float percentage = Math.abs(cleanStartMemory - DeviceInfo.getAvailableMemory()) / (float) DeviceInfo.getTotalMemory() * 100;
                if (percentage < 15) {
                    if (percentage <= 1) {
                        percentage *= 10;
                    }
                    percentage += 15;
                }
                // The ###.# pattern keeps at most one decimal, so 23.46 shows as 23.5%.
                String percText = new DecimalFormat("###.#").format(percentage) + "%";
                cleanedText.setText(Html.fromHtml(String.format(getResources().getString(R.string.wintab_clean_complete), percText)));
                handler.sendEmptyMessageDelayed(msgCleanEnd, 1500);
            }
        });
        expandAnimation.setDuration(1100);

        // Attaching here means that creating an instance puts the circle on screen straight away.
        windowManager.addView(this, layoutParams);
    }

    public static void show() {
        if (instance == null) {
            instance = new FloatCircle();
        }
        instance.showOrDelay(true);
    }

    /**
     * delay is true only when called from show(). showCircle passes false, so returning from the
     * dialog always brings back the circle. A pending clean start is removed before it is sent
     * again, so starts replace each other rather than pile up.
     */
    private void showOrDelay(boolean delay) {
        if (delay && dialogWasVisible) {
            centerDialog.show();
        } else {
            if (!guideShown) {
                Message msg = handler.obtainMessage(msgCleanStart);
                handler.removeMessages(msgCleanStart);
                handler.sendMessageDelayed(msg, 1500);
            }
            setVisibility(VISIBLE);
        }
    }

    /**
     * Full teardown: removes the circle's window, drops every pending handler message, then
     * dismisses the dialog if one was made.
     */
    public static void hide() {
        if (instance == null) {
            return;
        }
        final FloatCircle circle = instance;
        circle.windowManager.removeView(circle);
        circle.handler.removeCallbacksAndMessages(null);
        if (circle.centerDialog != null) {
            circle.centerDialog.dismiss();
        }
        circle.destroyDrawingCache();
        // Unless a page of the app is in front, leaving the circle also cleans memory. The freed share is
        // reported in a FinishToast using the same raising rule as the clean animation.
        if (!MainApp.getInstance().isAppInFront()) {
            circle.cleanStartMemory = DeviceInfo.getAvailableMemory();
            DeviceInfo.cleanMemory();

            // Measures after cleanMemory using the same raising rule as the expansion's end, and
            // reports the result in a FinishToast.
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float percentage = Math.abs(circle.cleanStartMemory - DeviceInfo.getAvailableMemory()) / (float) DeviceInfo.getTotalMemory() * 100;
                    if (percentage < 15) {
                        if (percentage <= 1) {
                            percentage *= 10;
                        }
                        percentage += 15;
                    }
                    String percText = new DecimalFormat("###.#").format(percentage) + "%";
                    new FinishToast(circle.getContext(), String.format(circle.getContext().getString(R.string.app_cleaned_memory), percText)).show();
                }
            });
        }
        // Cleared so that the next show() builds and attaches a new circle.
        instance = null;
    }

    /**
     * Hides the circle and the dialog but keeps them attached, and notes whether the dialog was
     * open so the next show() can reopen it.
     */
    public static void hideForDialog() {
        if (instance == null) {
            return;
        }
        instance.dialogWasVisible = instance.centerDialog != null && instance.centerDialog.getVisibility() == VISIBLE;

        // Hides without detaching: the windows stay attached and a pending clean start or
        // animation step is cancelled.
        instance.handler.removeMessages(instance.msgCleanStart);
        instance.handler.removeMessages(instance.msgCleanAnim);
        instance.cleanedText.clearAnimation();
        instance.setVisibility(GONE);
        if (instance.centerDialog != null) {
            instance.centerDialog.setVisibility(GONE);
        }
    }

    public static CenterDialog getDialog() {
        return instance != null ? instance.centerDialog : null;
    }

    /**
     * True only while an instance exists and its circle is hidden; false when there is no
     * instance.
     */
    public static boolean isHidden() {
        return instance != null && instance.getVisibility() == GONE;
    }

    /**
     * True from show() until hide(), even while the circle is hidden.
     */
    public static boolean isShowing() {
        return instance != null;
    }

    public final void showCircle() {
        showOrDelay(false);
    }

    /**
     * Cancels only a clean that has not started yet. A clean that has already started keeps
     * stepping through its handler messages while the circle is hidden.
     */
    public final void hideCircle() {
        handler.removeMessages(msgCleanStart);
        cleanedText.clearAnimation();
        setVisibility(GONE);
    }

    /**
     * Samples free memory, triggers the clean and shows the progress bar. The expansion follows
     * two seconds later through msgCleanAnim.
     */
    public final void startClean() {
        Toast.makeText(getContext(), getContext().getString(R.string.app_cleaning_memory), Toast.LENGTH_SHORT).show();
        cleanStartMemory = DeviceInfo.getAvailableMemory();
        DeviceInfo.cleanMemory();
        progressBar.setVisibility(VISIBLE);
        handler.sendEmptyMessageDelayed(msgCleanAnim, 2 * 1000);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                lastX = downX;
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                final float nowX = event.getRawX();
                final float nowY = event.getRawY();
                // Moves are applied in whole-pixel steps from the previous event, and fractional
                // remainders are dropped.
                final int moveX = (int) (nowX - lastX);
                final int moveY = (int) (nowY - lastY);
                moved |= Math.abs(nowX - downX) >= 8 || Math.abs(nowY - downY) >= 8;
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                boolean needRefresh = false;
                // if out of screen, do nothing
                int newX = layoutParams.x + moveX;
                int newY = layoutParams.y + moveY;
                // Each axis is checked on its own. A move that would push the circle past an edge
                // is skipped on that axis while the other axis can still move; at x 0, a drag left
                // and down changes only y.
                if (moveX != 0 && newX >= 0 && getWidth() + newX <= dm.widthPixels) {
                    needRefresh = true;
                    layoutParams.x = newX;
                }
                if (moveY != 0 && newY >= 0 && getHeight() + newY <= dm.heightPixels) {
                    needRefresh = true;
                    layoutParams.y = newY;
                }
                if (needRefresh) {
                    try {
                        windowManager.updateViewLayout(this, layoutParams);
                    } catch (Exception ignored) {
                    }
                }
                lastX = nowX;
                lastY = nowY;
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the root hides the circle, creates the dialog on first use and shows
                // it, passing this circle as its owner.
                if (!moved) {
                    switch (v.getId()) {
                        case viewId:
                            MobclickAgent.onEvent(getContext(), "window_buoy");
                            //dismiss
                            handler.removeMessages(msgCleanStart);
                            cleanedText.clearAnimation();
                            setVisibility(GONE);
                            if (centerDialog == null) {
                                centerDialog = new CenterDialog(getContext(), this);
                            }
                            centerDialog.show();
                            break;
                        default:
                            break;
                    }
                }
                moved = false;
                break;
            default:
                break;
        }
        // Returns the circle's own touch-handling result, whichever of the two views received the
        // event.
        return super.onTouchEvent(event);
    }
}
