/*
 * Shows a confirm dialog with a title, a message, and confirm and cancel buttons. Their texts and
 * listeners are stored by setters and copied into the views in onCreate, so they must be set
 * before the first show. Each button click calls its listener if present, then dismisses the
 * dialog unless it was built with the byte constructor.
 */
package cn.velnebex.aider.ttpao.page.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.ui.widget.FullScreenDialog;

public final class ConfirmDialog extends FullScreenDialog implements View.OnClickListener {
	private String								content, title;
	private DialogInterface.OnClickListener						cancelListener, confirmListener;

	private CharSequence						cancelText;
	private String								confirmText;
	private Button								cancelButton, confirmButton;
	/**
	 * Chosen by constructor: false closes the dialog after any button click, while true leaves
	 * closing to the listeners.
	 */
	private boolean								keepOpen;

	public ConfirmDialog(final Context context) {
		super(context, R.layout.dialog_confirm, false);
		keepOpen = false;
	}

	/**
	 * The byte value is ignored; choosing this constructor alone sets keepOpen.
	 */
	public ConfirmDialog(final Context context, final byte keepOpen) {
		// 使用此构造函数时，单击按钮后不执行默认的对话窗关闭行为
		super(context, R.layout.dialog_confirm, false);
		this.keepOpen = true;
	}

	/**
	 * 设置对话确认按钮的监听器。
	 * 
	 * @param confirmListener
	 * @return
	 */
	public final ConfirmDialog withConfirmListener(DialogInterface.OnClickListener confirmListener) {
		this.confirmListener = confirmListener;
		return this;
	}

	public final ConfirmDialog withTitle(String title) {
		this.title = title;

		return this;
	}

	public final ConfirmDialog withCancelListener(DialogInterface.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
		return this;
	}

	public final ConfirmDialog withContent(String content) {
		this.content = content;

		return this;
	}

	/**
	 * Unlike the with* methods these return nothing, so they cannot be chained.
	 */
	public final void setCancelText(final String text) {
		cancelText = text;
	}

	public final void setConfirmText(final String text) {
		confirmText = text;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.confirm_btn:
				if (confirmListener != null) {
					confirmListener.onClick(this, R.id.confirm_btn);
				}
				break;
			case R.id.cancel_btn:
				if (cancelListener != null) {
					cancelListener.onClick(this, R.id.cancel_btn);
				}
				break;
			default:
		}
		// 未要求保持打开时，单击按钮后默认关闭对话框窗口
		if (!keepOpen) {
			this.dismiss();
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView contentText = (TextView) findViewById(R.id.content_text);
		contentText.setText(content);

		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(title);

		cancelButton = (Button) findViewById(R.id.cancel_btn);
		confirmButton = (Button) findViewById(R.id.confirm_btn);
		// Null or empty texts keep the labels defined in the layout.
		if (!TextUtils.isEmpty(cancelText)) {
			cancelButton.setText(cancelText);
		}

		if (!TextUtils.isEmpty(confirmText)) {
			confirmButton.setText(confirmText);
		}

		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}
}
