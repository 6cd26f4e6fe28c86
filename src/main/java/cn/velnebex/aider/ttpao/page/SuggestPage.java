/*
 * Collects a suggestion text and a contact email, checks them, and posts them with device details
 * through an ApiRequest. The "submit_type" extra picks the suggestion or the request-more variant,
 * which changes only the title and the input hint. Both the bottom submit button and the header's
 * second button call submit(). The network callbacks never touch views themselves: they post a
 * message whose arg1 is successCode or serverDownCode, and handleMessage hides the progress, shows
 * the toast and, only on success, closes the page.
 */
package cn.velnebex.aider.ttpao.page;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.request.ApiRequest;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.util.DeviceInfo;
import cn.velnebex.aider.ttpao.ui.widget.EmailAutoCompleteTextView;

import java.io.Serializable;

public class SuggestPage extends BaseActivity {

  /**
   * The message what used by both submit callbacks; handleMessage ignores every other what apart
   * from passing it to the superclass.
   */
  private final int submitWhat = 0;

  /**
   * arg1 posted by onSuccess; handleMessage answers it with the sent toast and finish().
   */
  private final int successCode = 5;

  /**
   * arg1 posted by onFailure; handleMessage shows the server-down toast and keeps the page open so
   * the text can be sent again.
   */
  private final int serverDownCode = 6;

  private EditText suggestEdit;
  private EmailAutoCompleteTextView emailEdit;
  Button submitButton;
  private MainApp app;

  @Override
  public boolean handleMessage(Message msg) {
    // Both network callbacks post submitWhat; arg1 picks the toast. Any other
    // arg1 only hides the progress.
    switch (msg.what) {
      case submitWhat:
        hideLoading();
        switch (msg.arg1) {
          case successCode:
            Toast.makeText(this, getText(R.string.state_send_message_success), Toast.LENGTH_SHORT).show();
            finish();
            break;
          case serverDownCode:
            Toast.makeText(this, getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // The superclass still sees every message, including the submit ones handled above.
    return super.handleMessage(msg);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Serializable actionType = getIntent().getSerializableExtra("submit_type");
    // A missing extra counts as 1, so the suggestion layout is the default. Any other Integer,
    // such as 2, selects the request-more title and hint; a value of another type would fail the
    // cast.
    boolean isSuggest = (actionType == null ? 1 : ((Integer) actionType).intValue()) == 1;

    if (isSuggest)
      setHeader(
          getString(R.string.page_title_suggest),
          R.layout.main_suggest,
          new int[] {R.drawable.go_back_icon, R.string.control_submit});
    else
      setHeader(
          getString(R.string.page_title_reqmore),
          R.layout.main_suggest,
          new int[] {R.drawable.go_back_icon, R.string.control_submit});

    this.suggestEdit = (EditText) findViewById(R.id.suggest_edit);
    this.emailEdit = (EmailAutoCompleteTextView) findViewById(R.id.email_edit);
    this.submitButton = (Button) findViewById(R.id.submit_button);
    this.submitButton.setOnClickListener(this);
    this.suggestEdit.addTextChangedListener(
        new TextWatcher() {

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void afterTextChanged(Editable s) {
            // The button follows the trimmed length, so "  abcd  " trims to 4 characters and
            // disables it, while "abcde" enables it. submit() checks the same limit again.
            submitButton.setEnabled(s.toString().trim().length() >= 5);
          }
        });
    // Only the request-more variant swaps the hint; the suggestion variant keeps the layout's own
    // hint.
    if (!isSuggest) suggestEdit.setHint(getString(R.string.suggest_require_hint));

    this.app = MainApp.getInstance();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.submit_button:
      // The header's second control is the submit entry passed to setHeader, so it sends just like
      // the bottom button.
      case R.id.second_mixed_btn:
        submit();
        break;
      case R.id.first_mixed_btn:
        finish();
        break;
    }
  }

  private void submit() {
    // 验证数据
    // 内容长度不少于5
    if (suggestEdit.getText().toString().trim().length() < 5) {
      // The checks run in order and stop at the first failure: text length, then an empty email,
      // then the email format. No request is sent until all three pass.
      Toast.makeText(this, R.string.state_not_enough, Toast.LENGTH_SHORT).show();

    } else if (TextUtils.isEmpty(emailEdit.getText().toString())) {
      Toast.makeText(
              this,
              MainApp.getInstance().getResources().getString(R.string.error_email_permit_empty),
              Toast.LENGTH_SHORT)
          .show();
    } else if (emailEdit.isInvalidFormat()) {
      Toast.makeText(
              this,
              MainApp.getInstance().getResources().getString(R.string.error_email_format_not_match),
              Toast.LENGTH_SHORT)
          .show();
    } else {
      // The progress stays up until a callback's message reaches handleMessage, which hides it.
      showLoading();
      ApiRequest postSuggest = new ApiRequest();
      postSuggest.getParams();
      // A uid is sent only for a logged-in user; otherwise the request carries no user id.
      if (app.isLoggedIn()) postSuggest.getParams().setUid(app.getCurrentUser().uid);
      if (emailEdit.getText().length() != 0)
        postSuggest.getParams().setEmail(emailEdit.getText().toString());
      // The untrimmed text is sent, so leading and trailing spaces reach the server.
      postSuggest.getParams().setSuggest(suggestEdit.getText().toString());
      postSuggest.getParams().setImei(DeviceInfo.getImei());
      postSuggest.getParams().setModel(Build.MODEL);

      postSuggest.send(
          new ResponseCallback() {

            @Override
            public void onSuccess(BaseResponse res) {
              // The response is attached as obj, although handleMessage only reads arg1.
              Message msg = new Message();
              msg.what = submitWhat;
              msg.arg1 = successCode;
              msg.obj = res;
              handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Exception e) {
              Message msg = new Message();
              msg.what = submitWhat;
              msg.arg1 = serverDownCode;
              handler.sendMessage(msg);
              // The error is logged after the message is queued, so the toast does not wait on
              // logging.
              ErrorLog.logError("submit suggest server error:" + e.getMessage());
            }
          });
    }
  }
}
