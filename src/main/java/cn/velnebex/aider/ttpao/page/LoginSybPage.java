/*
 * Signs a user in from an email and password form, then closes itself. onClick checks the fields
 * and sends a LoginRequest with the password passed through PasswordEncryptor. The request
 * callback only packs the outcome into a Message for the shared handler. handleMessage then hides
 * the loading indicator and either stores the user and finishes, or shows an error dialog. The
 * page also finishes whenever the close-page broadcast, registered in onCreate, reaches
 * onBroadcastReceived.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.PasswordEncryptor;
import cn.velnebex.aider.ttpao.util.UserCache;
import cn.velnebex.aider.ttpao.io.file.CachedFile;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.remote.promise.request.LoginRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;
import cn.velnebex.aider.ttpao.page.dialog.FindBackPwdDialog;
import cn.velnebex.aider.ttpao.ui.widget.EmailAutoCompleteTextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录页面
 */
public class LoginSybPage extends BaseActivity {

    /**
     * Message codes for handleMessage; the request callbacks set msg.what to one of these and put
     * the UserInfo or the exception in msg.obj.
     */
    private final int loginSuccessWhat = 2;
    private final int loginFailWhat = 3;
    private EmailAutoCompleteTextView emailEdit;
    private EditText passwordEdit;

    /**
     * The base class runs first, then only the close-page action finishes the page; this override
     * ignores any other action delivered here.
     */
    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);
        if (intent.getAction().equals("local.CLOSE_PAGE_ACTION")) {
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case loginSuccessWhat:
                hideLoading();
                // On success msg.obj is the UserInfo cast from the response in onSuccess.
                UserInfo userInfo = (UserInfo) msg.obj;

                // The cache file keyed by the uid's decimal string, for example "42" for uid 42,
                // is deleted only when saveUser returns true; if saving fails the file is left as
                // is.
                if (UserCache.saveUser(userInfo)) {
                    CachedFile cachedFile = FileUtils.findCacheFile(String.valueOf(userInfo.uid));
                    if (cachedFile.exists) {
                        File localCacheFile = new File(cachedFile.path);
                        localCacheFile.delete();
                    }
                }
                // The user-state broadcast goes out whether or not saveUser succeeded, before the
                // toast and finish.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));

                Toast.makeText(LoginSybPage.this, getString(R.string.account_login_success), Toast.LENGTH_SHORT).show();
                finish();
                break;
            case loginFailWhat:
                // On failure msg.obj is the exception handed to onFailure.
                final Object error = msg.obj;
                hideLoading();

                // No dialog is built once the activity is finishing, since a dialog window cannot
                // be shown for an activity that is going away.
                if (!isFinishing()) {
                    final AttentionDialog dialog = new AttentionDialog(this);
                    dialog.withTitle(getText(R.string.account_login_fail).toString());
                    // An ApiException supplies its own message; any other exception shows the
                    // generic server-down text instead.
                    if (error instanceof ApiException) {
                        dialog.withContent(((ApiException) error).getMessage());
                    } else {
                        dialog.withContent(getString(R.string.state_server_is_down));
                    }
                    dialog.withCancelButton(getText(R.string.control_close).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // second_mixed_btn records an analytics event and opens RegisterPage without a
            // transition animation; this page is not finished, so it stays behind the new one.
            case R.id.second_mixed_btn:
                MobclickAgent.onEvent(LoginSybPage.this, "syblogin_register");
                Intent regIntent = new Intent(LoginSybPage.this, RegisterPage.class);
                regIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(regIntent);
                break;
            // first_mixed_btn just closes the page.
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.login_btn:
                MobclickAgent.onEvent(LoginSybPage.this, "syblogin_login");
                // Checks stop at the first failure: an email in the wrong format is flagged and
                // focused without looking at the password, and the password only has to be
                // non-empty, with no length rule.
                boolean valid = true;
                if (emailEdit.isInvalidFormat()) {
                    emailEdit.setError(getString(R.string.error_email_format_not_match));
                    emailEdit.requestFocus();
                    valid = false;
                } else if (passwordEdit.getText().toString().length() == 0) {
                    passwordEdit.setError(getString(R.string.error_password_null));
                    valid = false;
                }

                if (valid) {
                    // The loading indicator shown here is hidden in handleMessage for both
                    // outcomes.
                    showLoading();
                    
                    LoginRequest request = new LoginRequest();
                    // The account name is sent as typed, and only the encrypted form of the
                    // password goes into the request parameters.
                    request.getParams().setAccountName(emailEdit.getText().toString());
                    request.getParams().setPassword(PasswordEncryptor.encrypt(passwordEdit.getText().toString()));
                    // Neither callback touches views; each builds a Message and posts it so that
                    // handleMessage does the UI work.
                    request.send(new ResponseCallback<UserInfo>() {
                        @Override
                        public final void onSuccess(BaseResponse response) {
                            UserInfo fillUserInfo = (UserInfo) response;
                            Message msg = new Message();
                            msg.what = loginSuccessWhat;
                            msg.obj = fillUserInfo;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public final void onFailure(Exception e) {
                            Message msg = new Message();
                            msg.what = loginFailWhat;
                            msg.obj = e;
                            handler.sendMessage(msg);
                        }
                    });
                }
                break;
            // The forgotten-password link logs an analytics event and opens FindBackPwdDialog.
            case R.id.forget_pwd_txt:
                MobclickAgent.onEvent(this, "login_forgot");
                FindBackPwdDialog dialog = new FindBackPwdDialog(this);
                dialog.show();
                break;
        }
    }

    /**
     * Sets the header title, content layout and the back and register header entries, registers
     * for the close-page broadcast, wires the login and forgot-password clicks, and adds focus
     * listeners that only log analytics.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeader(MainApp.getInstance().getResources().getString(R.string.page_title_login),
                R.layout.main_syb_login, new int[]{R.drawable.go_back_icon, R.string.control_register});

        // 注册本地广播，收到消息后要关闭当前Activity
        registerAction("local.CLOSE_PAGE_ACTION");

        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.forget_pwd_txt).setOnClickListener(this);

        emailEdit = (EmailAutoCompleteTextView) findViewById(R.id.account_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);

        // Each listener logs the same login_mugi event, with type email or password, every time
        // its field gains focus; losing focus logs nothing.
        emailEdit.setExtraFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Map<String, String> eventValue = new HashMap<String, String>();
                    eventValue.put("type", "email");
                    MobclickAgent.onEvent(LoginSybPage.this, "login_mugi", eventValue);
                }
            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Map<String, String> eventValue = new HashMap<String, String>();
                    eventValue.put("type", "password");
                    MobclickAgent.onEvent(LoginSybPage.this, "login_mugi", eventValue);
                }
            }
        });
    }
}
