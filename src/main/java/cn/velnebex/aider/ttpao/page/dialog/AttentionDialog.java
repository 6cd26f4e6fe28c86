/*
 * Shows a notice with a title, a message and one cancel button, configured through chained with*
 * calls that must come before the dialog is first created, since onCreate copies the stored
 * strings into the views only once. A button click goes to the supplied listener, or dismisses the
 * dialog when none was given. The byte constructor also lets a touch released outside the dialog
 * layout dismiss it.
 */
package cn.velnebex.aider.ttpao.page.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.ui.widget.FullScreenDialog;

public final class AttentionDialog extends FullScreenDialog implements
		android.view.View.OnClickListener {

	/**
	 * True only through the byte constructor; while false, touches outside the layout are passed
	 * on to the base dialog.
	 */
	private boolean				cancelable;
	private Button				cancelButton;
	// cancel button
	private DialogInterface.OnClickListener		cancelListener;
	private String				cancelText;
	private String				content;
	// 显示文字内容
	private TextView            contentText;
	private LinearLayout		dialogLayout;
	private String				title;

	// 标题内容，小窗口的提示标题文字
	private TextView			titleText;

	/**
	 * 管理普通的需要提示注意并选择关闭的对话框
	 * 
	 * @param context
	 */
	public AttentionDialog(final Context context) {
		super(context, R.layout.dialog_attention, false);
	}

	/**
	 * 管理可以点空白部分关闭的提示对话框
	 * 
	 * @param context
	 * @param useless
	 */
	public AttentionDialog(final Context context, final byte useless) {
		// The byte argument only selects this constructor; its value is never read.
		super(context, R.layout.dialog_attention, true);
		cancelable = true;
	}

	public final AttentionDialog withTitle(String title) {
		this.title = title;

		return this;
	}

	public final AttentionDialog withCancelButton(String text,
			DialogInterface.OnClickListener cancelListener) {
		cancelText = text;
		this.cancelListener = cancelListener;
		return this;
	}

	public final AttentionDialog withContent(String content) {
		this.content = content;

		return this;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			if (cancelListener != null) {
				// The listener gets the button id as its which argument and must close the dialog
				// itself, because the default dismiss is skipped.
				cancelListener.onClick(this, R.id.cancel_btn);
			} else {
				// 默认关闭窗口的行为
				this.dismiss();
			}
			break;
		default:
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		contentText = (TextView) findViewById(R.id.content_text);
		titleText = (TextView) findViewById(R.id.title_text);
		dialogLayout = (LinearLayout) findViewById(R.id.dialog);

		contentText.setText(content);
		titleText.setText(title);
		cancelButton.setText(cancelText);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * 管理点击事件监听器，使能够以管理点击窗口以外部分关闭窗口的行为
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Rect dialogBounds = new Rect(0, 0, 0, 0);

			// getHitRect fills the layout's bounds in its parent's coordinates. An up event
			// outside them dismisses only when cancelable; otherwise the event goes to the base
			// class.
			dialogLayout.getHitRect(dialogBounds);

			if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
				if (cancelable) {
					dismiss();

					return true;
				}
			}
		}

		return super.onTouchEvent(event);
	}

}
