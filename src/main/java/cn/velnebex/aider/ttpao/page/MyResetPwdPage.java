/*
 * Changes the signed-in user's password. onClick checks the old, new and confirm fields in a fixed
 * order. When they pass, it sends a ResetPasswordRequest holding encrypted forms of the new and
 * old passwords. The callback posts a single message code with arg1 telling success from failure,
 * and handleMessage hides loading and then finishes or shows a toast.
 */
package cn.velnebex.aider.ttpao.page;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.PasswordEncryptor;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.remote.promise.request.ResetPasswordRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;

public class MyResetPwdPage extends BaseActivity {

    /**
     * whatReset and argSuccess are both 0 but never collide, since arg1 is only compared after
     * what has matched whatReset.
     */
    private final int whatReset = 0;
    private final int argSuccess = 0;
    private final int argFailure = 1;
    private EditText newPwdEdit;
    private EditText oldPwdEdit;
    private EditText confirmPwdEdit;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case whatReset:
                hideLoading();
                // Failure shows the ApiException message when there is one, otherwise the generic
                // reset-failed text, and the page stays open for another attempt.
                switch (msg.arg1) {
                    case argFailure:
                        Object error = msg.obj;
                        if (error instanceof ApiException) {
                            Toast.makeText(MyResetPwdPage.this, ((ApiException) error).getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MyResetPwdPage.this, getString(R.string.account_reset_pwd_fail), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case argSuccess:
                        Toast.makeText(MyResetPwdPage.this, getString(R.string.account_reset_pwd_success), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset_btn:
                // valid starts false and only the last branch sets it, so the first failing check
                // wins and focuses its own field.
                boolean valid = false;
                if (oldPwdEdit.getText().toString().length() == 0) {
                    oldPwdEdit.setError(getString(R.string.error_old_pwd_null));
                    oldPwdEdit.requestFocus();
                } else if(newPwdEdit.getText().toString().length() == 0) {
                    newPwdEdit.setError(getString(R.string.error_new_pwd_null));
                    newPwdEdit.requestFocus();
                } else if (newPwdEdit.getText().toString().length() < 6) {
                    newPwdEdit.setError(getString(R.string.error_pwd_too_simple));
                    newPwdEdit.requestFocus();
                } else if (oldPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())) {
                    newPwdEdit.setError(getString(R.string.error_pwd_same));
                    newPwdEdit.requestFocus();
                } else if (confirmPwdEdit.getText().toString().length() == 0) {
                    confirmPwdEdit.setError(getString(R.string.error_confirm_pwd_null));
                    confirmPwdEdit.requestFocus();
                } else if ( !confirmPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())) {
                    confirmPwdEdit.setError(getString(R.string.error_pwd_different));
                    confirmPwdEdit.requestFocus();
                } else {
                    valid = true;
                }

                if (valid) {
                    showLoading();
                    ResetPasswordRequest request = new ResetPasswordRequest();
                    // Only the PasswordEncryptor output of each password goes into the request.
                    request.getParams().setNewPwd(PasswordEncryptor.encrypt(newPwdEdit.getText().toString()))
                            .setOldPwd(PasswordEncryptor.encrypt(oldPwdEdit.getText().toString()));
                    request.send(new ResponseCallback() {
                        @Override
                        public void onSuccess(BaseResponse response) {
                            Message msg = new Message();
                            msg.what = whatReset;
                            msg.arg1 = argSuccess;
                            msg.obj = response;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Message msg = new Message();
                            msg.what = whatReset;
                            msg.arg1 = argFailure;
                            msg.obj = e;
                            handler.sendMessage(msg);

                            ErrorLog.logError("reset pwd server error:" + e.getMessage());
                        }
                    });
                }
                break;
            case R.id.first_mixed_btn:
                finish();
                break;
        }
    }

    /**
     * Binds the three password fields and the reset button under a header with the page title and
     * a back icon.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeader(MainApp.getInstance().getResources().getString(R.string.page_title_my_reset_pwd),
                R.layout.main_reset_password, new int[]{R.drawable.go_back_icon});

        oldPwdEdit = (EditText) findViewById(R.id.old_pwd_edit);
        newPwdEdit = (EditText) findViewById(R.id.new_pwd_edit);
        confirmPwdEdit = (EditText) findViewById(R.id.confirm_pwd_edit);

        findViewById(R.id.reset_btn).setOnClickListener(this);
    }
}
