/*
 * Shows a progress message; when built cancelable, the back key can hide it after it has been
 * visible for a while.
 */
package cn.velnebex.aider.ttpao.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.ui.widget.FullScreenDialog;

public final class LoadingDialog extends FullScreenDialog {
	/**
	 * Both constructors overwrite this default.
	 */
	private boolean	cancelable		= true;

	private long	lastBackPressTime;

	private long	lastShownTime;

	private String	message;

	private TextView	        messageView;

	public LoadingDialog(final Context context) {
		super(context, R.layout.dialog_loading, false);
		cancelable = false;
	}

	public LoadingDialog(final Context context, final boolean cancelable) {
		super(context, R.layout.dialog_loading, cancelable);
		this.cancelable = cancelable;
	}

	/**
	 * Writes straight to the view, so it works only after onCreate has assigned messageView.
	 */
	public final void setMessage(final String msg) {
		messageView.setText(msg);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageView = (TextView) findViewById(R.id.progress_dialog_tv);
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		long now = System.currentTimeMillis();
		// Back is ignored for 10000 ms after show; after that, two presses within 1500 ms hide the
		// dialog. For example, if it is shown at t=0, a press at 12000 only shows a toast and a
		// press at 13000 hides it.
		if (keyCode == KeyEvent.KEYCODE_BACK && ((now - lastShownTime) >= 10000) && cancelable) {
			if ((now - lastBackPressTime) <= 1500) {
				this.hide();
			} else {
				Toast.makeText(getContext(), getContext().getText(R.string.state_press_once_to_cancel), Toast.LENGTH_SHORT)
						.show();
			}
			lastBackPressTime = now;
		}
		// The base handler still sees every key.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void show() {
		super.show();
		lastShownTime = System.currentTimeMillis();
	}
}
