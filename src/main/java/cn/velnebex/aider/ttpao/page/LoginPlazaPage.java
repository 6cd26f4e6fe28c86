/*
 * Shows a login section under a back button and finishes itself when a user-state-change broadcast
 * arrives, so any login or logout, such as a completed login, closes the page.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.page.section.LoginSection;

public class LoginPlazaPage extends BaseActivity {

	@Override
	protected final void onBroadcastReceived(Context context, Intent intent) {
		super.onBroadcastReceived(context, intent);

		// Only the one registered action reaches here, so this finishes after any login state
		// change.
		if (intent.getAction().equals("local.USER_STATE_CHANGE_ACTION")) {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn: {
			finish();
		} break;
		default: {
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHeader(MainApp.getInstance().getResources().getString(R.string.page_title_login), new LoginSection(this),
				new int[] { R.drawable.go_back_icon });
		
		// register broadcast
		registerAction("local.USER_STATE_CHANGE_ACTION");
	}
}
