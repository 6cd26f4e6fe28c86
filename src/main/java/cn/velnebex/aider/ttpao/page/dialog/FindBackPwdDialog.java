/*
 * Asks for an account email, sends a find-pin request for it and reports the outcome by toast. A
 * confirm click first checks the email format. A valid one shows a loading dialog, sends the
 * request and dismisses this dialog at once; the request callbacks later hide the loading dialog
 * on the UI thread.
 */
package cn.velnebex.aider.ttpao.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.request.FindPinRequest;
import cn.velnebex.aider.ttpao.ui.widget.EmailAutoCompleteTextView;
import cn.velnebex.aider.ttpao.ui.widget.FullScreenDialog;
import cn.velnebex.aider.ttpao.util.TaskRunner;

public final class FindBackPwdDialog extends FullScreenDialog implements View.OnClickListener{

	private EmailAutoCompleteTextView emailInput;
	/**
	 * Created in onCreate, so onClick relies on the dialog having been shown first.
	 */
	LoadingDialog loadingDialog;
	private final Context context;
	
	public FindBackPwdDialog(Context context) {
		super(context, R.layout.dialog_find_back_pwd, false);
		this.context = context;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		
			case R.id.confirm_btn:
				// 填写的账号邮箱格式不符合
				if (emailInput.isInvalidFormat()) {
					emailInput.setError(getContext().getString(R.string.error_email_format_not_match));
					emailInput.requestFocus();
				} 
				else {
					loadingDialog.show();
					//----- 发起请求
					FindPinRequest findPinRequest = new FindPinRequest();
					findPinRequest.getParams().setAccountName(emailInput.getText().toString());
					findPinRequest.send(new ResponseCallback() {
						@Override
						public void onSuccess(BaseResponse response) {
							// Callbacks hop to the UI thread through TaskRunner before touching
							// views or toasts.
							TaskRunner.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getContext(), 
											getContext().getString(R.string.account_find_pin_success), 
											Toast.LENGTH_SHORT)
										 .show();
									loadingDialog.dismiss();
								}
							});
						}

						@Override
						public void onFailure(final Exception e) {
							TaskRunner.runOnUiThread(new Runnable() {
								public void run() {
									loadingDialog.dismiss();
									
									// The generic server message is the default; only an
									// ApiException's own message replaces it.
									String errorMsg = getContext().getString(R.string.state_server_is_down);

									if(e instanceof ApiException) {
										errorMsg = e.getMessage();
									}

									Toast.makeText(getContext(),
											errorMsg,
											Toast.LENGTH_SHORT)
										 .show();
								}
							});
						}
					});
					// Runs right after sending, without waiting, so the loading dialog is the only
					// visible state until a callback hides it.
					this.dismiss();
				}

				break;
			case R.id.cancel_btn:
				this.dismiss();
				break;
			default:
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emailInput = (EmailAutoCompleteTextView) findViewById(R.id.binded_email);

		// bind the button's listeners
		findViewById(R.id.confirm_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);

		// Built non-cancelable, so the back key does not hide it while the request runs.
		loadingDialog = new LoadingDialog(context, false);
	}

}
