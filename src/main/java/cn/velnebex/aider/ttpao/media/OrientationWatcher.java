/*
 * Turns raw sensor angles into portrait and landscape switches with a buffer zone, reporting each
 * switch to a single callback. One instance is shared, and the context given on the first
 * getInstance call is kept. The orientation field starts at 0, which equals
 * Configuration.ORIENTATION_UNDEFINED, so the first known angle seeds it from the current
 * configuration.
 */
package cn.velnebex.aider.ttpao.media;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public final class OrientationWatcher extends OrientationEventListener {

	private static OrientationWatcher instance;

	private Context context;
	private int lastAngle;
	private int orientation;

	private OrientationCallback callback;

	private OrientationWatcher(Context context) {
		super(context, SensorManager.SENSOR_DELAY_UI);
		this.context = context;
	}

	public static OrientationWatcher getInstance(Context context) {
		if (instance == null) {
			instance = new OrientationWatcher(context);
		}
		return instance;
	}

	/**
	 * 设置屏幕方向变化回调函数
	 * 
	 * @param callback 回调函数
	 */
	public void setCallback(OrientationCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onOrientationChanged(int angle) {
		if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}
		// 初始化手机当前方向
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			orientation = context.getResources().getConfiguration().orientation;
			if (callback != null) {
				callback.onOrientationChange(orientation);
			}
		}
		// 从横屏转到竖屏时有个缓冲空间
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape turns to portrait only when the angle crosses down through 10, for example
			// from 15 to 8, or jumps from between 271 and 349 to 350 or more.
			if ((lastAngle > 10 && angle <= 10) || (lastAngle < 350 && lastAngle > 270 && angle >= 350)) {
				if (callback != null) {
					callback.onOrientationChange(Configuration.ORIENTATION_PORTRAIT);
				}
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}
		} // 从竖屏转到横屏时有个缓冲空间
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait turns to landscape when the angle rises past 90 while staying below 270, or
			// falls to 280 or less from above 280 while staying above 180.
			if ((lastAngle < 90 && angle >= 90 && angle < 270) //
					|| (lastAngle > 280 && angle <= 280 && angle > 180)) {
				if (callback != null) {
					callback.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
				}
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		// Every known reading is stored, so the crossing tests compare neighbouring samples.
		lastAngle = angle;
	}

	/**
	 * 屏幕方向变化回调函数
	 */
	public interface OrientationCallback {

		/**
		 * 屏幕方向变化回调函数
		 * 
		 * @param orientation 当前屏幕方向Configuration.ORIENTATION_PORTRAIT
		 */
		void onOrientationChange(int orientation);
	}
}
