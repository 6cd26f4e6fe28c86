/*
 * Shows a dialog in the mine_dialog style that fills the whole screen with the layout resource
 * passed in; the caller decides whether Back can cancel it, and a touch outside never does.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import cn.velnebex.aider.ttpao.R;

public class FullScreenDialog extends Dialog {
	
	private int layoutId;

	public FullScreenDialog(Context context, int layoutId, boolean cancelable) {
		super(context, R.style.mine_dialog);
		this.layoutId = layoutId;
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		Window window = getWindow();
		// The window is resized after setContentView so that it fills the screen rather than
		// wrapping its content.
		window.setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT); 
	}
}
