/*
 * Registers a new account from four form fields and, on success, stores the returned user and
 * closes the sign-in flow. onClick checks the fields, shows a loading dialog and sends a
 * RegisterRequest with the encrypted password. The request callbacks only post a message to the
 * main-looper handler, and handleMessage does all the UI work: it hides the dialog, then either
 * saves the user, broadcasts and finishes, or toasts the error.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.io.remote.promise.request.RegisterRequest;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.ui.widget.EmailAutoCompleteTextView;
import cn.velnebex.aider.ttpao.util.PasswordEncryptor;
import cn.velnebex.aider.ttpao.util.UserCache;

/**
 * 用户注册页面. A successful registration logs the new user in and closes the login pages behind
 * it.
 */
public class RegisterPage extends BaseActivity {

    /**
     * Message codes posted by the register callbacks and read in handleMessage.
     */
    private final int registerSuccessWhat = 2;
    private final int registerFailWhat = 3;
    /**
     * Bound in onCreate after setHeader inflates the form; onClick reads them.
     */
    private EmailAutoCompleteTextView emailEdit;
    private EditText passwordEdit;
    private EditText confirmPwdEdit;
    private EditText nicknameEdit;

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread because BaseActivity's handler is built on the main looper; the
        // two final fields hold constant values, so they can serve as case labels.
        switch (msg.what) {
            case registerSuccessWhat:
                hideLoading();
                UserCache.saveUser((UserInfo) msg.obj);
                // Sent after the user is saved, so receivers can read the new user.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.CLOSE_PAGE_ACTION"));

                Toast.makeText(this, getString(R.string.account_register_success), Toast.LENGTH_SHORT).show();
                finish();
                break;
            case registerFailWhat:
                hideLoading();
                // An ApiException's message is shown as-is; anything else gets the generic text.
                if (msg.obj instanceof ApiException) {
                    Toast.makeText(this, ((ApiException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.account_register_fail), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // False leaves the message to the Handler's own handleMessage as well, as Handler.Callback
        // defines.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.register_btn:
                // Checks run in order and stop at the first failure, which is shown on its field.
                String password = passwordEdit.getText().toString();
                String nickName = nicknameEdit.getText().toString().trim();
                EditText wrongEdit = null;
                int error = 0;
                if (emailEdit.isInvalidFormat()) {
                    wrongEdit = emailEdit;
                    error = R.string.error_email_format_not_match;
                } else if (password.length() == 0) {
                    wrongEdit = passwordEdit;
                    error = R.string.error_password_null;
                } else if (password.length() < 6) {
                    wrongEdit = passwordEdit;
                    error = R.string.error_pwd_too_simple;
                } else if (confirmPwdEdit.getText().toString().length() == 0) {
                    wrongEdit = confirmPwdEdit;
                    error = R.string.error_confirm_pwd_null;
                } else if (!confirmPwdEdit.getText().toString().equals(password)) {
                    wrongEdit = confirmPwdEdit;
                    error = R.string.error_pwd_different;
                } else if (TextUtils.isEmpty(nickName)) {
                    wrongEdit = nicknameEdit;
                    error = R.string.error_nickname_null;
                }
                // On a failed check nothing is sent and the loading dialog is never shown.
                if (wrongEdit != null) {
                    wrongEdit.setError(getString(error));
                    wrongEdit.requestFocus();
                    return;
                }

                // Shown before sending; both callback paths end in hideLoading through
                // handleMessage.
                showLoading();
                RegisterRequest request = new RegisterRequest();
                // The email is sent as typed, the password only in its PasswordEncryptor form, and
                // the nickname trimmed.
                request.getParams().setAccountName(emailEdit.getText().toString())
                        .setPassword(PasswordEncryptor.encrypt(password))
                        .setNickName(nickName);
                // The callbacks touch no views: whichever thread they run on, they hand the result
                // or the exception to handler, so the UI updates happen on the main thread.
                request.send(new ResponseCallback<UserInfo>() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        Message msg = new Message();
                        msg.what = registerSuccessWhat;
                        msg.obj = response;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        ErrorLog.logError("register server error:" + e.getMessage());
                        Message msg = new Message();
                        msg.what = registerFailWhat;
                        msg.obj = e;
                        handler.sendMessage(msg);
                    }
                });
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, since it inflates main_register into the
        // page frame; it also fills the back icon slot, whose clicks onClick handles as
        // first_mixed_btn.
        setHeader(MainApp.getInstance().getResources().getString(R.string.page_title_register),
                R.layout.main_register, new int[]{R.drawable.go_back_icon});

        emailEdit = (EmailAutoCompleteTextView) findViewById(R.id.account_edit);
        passwordEdit = (EditText) findViewById(R.id.pwd_edit);
        confirmPwdEdit = (EditText) findViewById(R.id.confirm_pwd_edit);
        nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
        // Only the register button is hooked here; the header slots get their listener from
        // setHeaderIcons.
        findViewById(R.id.register_btn).setOnClickListener(this);
    }
}
