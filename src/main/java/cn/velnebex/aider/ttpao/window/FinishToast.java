/*
 * Small overlay toast, centred at the bottom, showing a result message and a randomly chosen
 * promotional line; it then fades out and removes itself. show() adds the view to the window
 * manager and schedules fadeOut three seconds later. fadeOut lowers the window alpha to zero over
 * 1.2 seconds and removes the view when the animation ends, so each instance is shown once.
 */
package cn.velnebex.aider.ttpao.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;

import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class FinishToast extends LinearLayout {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private TextView adText;

    public FinishToast(Context context, String toastText) {
        super(context);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(getContext()).inflate(R.layout.window_friend_toast, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input with the window below. FLAG_NOT_TOUCH_MODAL lets
        // touches outside the toast pass through, while the ad text itself stays clickable.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The window size copies the wrap-content values set just above.
        layoutParams.width = getLayoutParams().width;
        layoutParams.height = getLayoutParams().height;
        layoutParams.x = 0;
        // Because gravity is BOTTOM, y raises the toast 100 pixels above the bottom edge.
        layoutParams.y = 100;

        setOrientation(HORIZONTAL);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_toast));
        int padding = getResources().getDimensionPixelOffset(R.dimen.common_child_offset);
        setPadding(padding, padding, padding, padding);
        TextView resultText = (TextView) findViewById(R.id.result_text);
        resultText.setText(toastText);
        adText = (TextView) findViewById(R.id.ad_text);
        // Shows a random entry of the ad array. The array must not be empty, because nextInt(0)
        // throws.
        Random rand = new Random();
        String[] adArray = getResources().getStringArray(R.array.friend_toast_ads);
        final int adIndex = rand.nextInt(adArray.length);
        adText.setText(adArray[adIndex]);
        adText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // adIndex modulo 3 picks the page tab to open and is logged as well, so indexes 0,
                // 3 and 6 all map to tab 0.
                MobclickAgent.onEvent(getContext(), "speed_ad", String.valueOf(adIndex % 3));
                PageLauncher.startIndexPage(getContext(), adIndex % 3, true);
            }
        });
    }

    public final void show() {
        windowManager.addView(this, layoutParams);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeOut();
            }
        }, 3 * 1000);
    }

    public final void fadeOut() {
        // The animation only supplies timing. Each frame sets the window alpha to 1 minus the
        // progress, so a quarter of the way in gives 0.75, and pushes it through updateViewLayout.
        // t is never touched, so adText itself is not changed by the animation that runs on it.
        Animation hideAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                layoutParams.alpha = 1 - interpolatedTime;
                try {
                    windowManager.updateViewLayout(FinishToast.this, layoutParams);
                } catch (Exception e) {
                }
            }
        };
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaching at the end is the only removal of this view, so the toast leaves the
                // screen when the fade finishes.
                windowManager.removeView(FinishToast.this);
                destroyDrawingCache();
            }
        });
        hideAnim.setDuration(1200);
        adText.startAnimation(hideAnim);
    }
}
