/*
 * Base for bottom comment bars: it inflates the comment box and send button, hides the keyboard
 * when the box loses focus, and calls onInputFocused when it gains focus. onClick checks login for
 * a send and then hands the click to the subclass's clickListener, which is expected to send the
 * request and post a message code. handleMessage shows failures; on success it logs analytics,
 * echoes the comment to jsCallBack, calls resetInput and notifies commitSuccessListener.
 * isValidComment gives subclasses the shared length rule.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.TextEncoder;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ApiException;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.CommentResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.NewsCommentPage;
import cn.velnebex.aider.ttpao.page.ReplyCommentPage;
import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public abstract class InputSection extends BaseView {
    protected final Context context;
    protected CommitSuccessListener commitSuccessListener;
    protected EditText commentEdit;
    protected Button sendButton;
    protected InputMethodManager inputMethodManager;
    protected OnClickListener clickListener;
    protected JsCallback jsCallBack;

    /**
     * Message codes for handleMessage; commentPostedWhat and commentSucceededWhat are handled
     * alike.
     */
    protected final int commentFailedWhat = 2;
    protected final int commentPostedWhat = 3;
    protected final int commentSucceededWhat = 4;
    protected final int commentReservedWhat = 5;

    public InputSection(Context context) {
        super(context, R.layout.item_bottom_comment);
        this.context = context;
        // Used to hide the keyboard on focus loss; subclasses use it to show the keyboard.
        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        commentEdit = (EditText) this.findViewById(R.id.comment_edit);
        sendButton = (Button) this.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        commentEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(
                            commentEdit.getWindowToken(), 0
                    );
                } else {
                    onInputFocused();
                }
            }
        });
    }

    protected final boolean isValidComment(final String comment) {
        // Length is counted after trimming: "  abcd  " has 4 characters left and gets the toast,
        // while "abcde" passes.
        if (TextUtils.isEmpty(comment) || comment.trim().length() < 5) {
            Toast.makeText(
                    getContext(),
                    getContext().getText(R.string.comment_not_enough), Toast.LENGTH_SHORT
            ).show();
            return false;
        }
        return true;
    }

    protected abstract void onInputFocused();

    /**
     * Clears and unfocuses the box, which hides the keyboard through the focus listener, and drops
     * the bridge callback so that it answers a single comment.
     */
    protected void resetInput() {
        commentEdit.setText("");
        commentEdit.clearFocus();
        if (jsCallBack != null) {
            jsCallBack = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Read up front, but used only when a success has a callback to resolve.
        UserInfo user = MainApp.getInstance().getCurrentUser();
        HashMap<String, String> map = new HashMap<String, String>();
        String event = "unknown";
        // The event name depends on the hosting page; any other page logs "unknown".
        if (context instanceof NewsCommentPage) {
            event = "newsdetail_comment";
        } else if (context instanceof ReplyCommentPage) {
            event = "posts_comment";
        }
        switch (msg.what) {
            case commentFailedWhat: {// 评论失败
                // An ApiException's own message is shown; any other failure gets the generic text.
                if (msg.obj instanceof ApiException) {
                    showToast(((ApiException) msg.obj).getMessage());
                } else {
                    showToast(R.string.game_comissue_fail);
                }
                break;
            }
            case commentPostedWhat:
            case commentSucceededWhat: {// 评论成功
                map.put("type", "ok");
                MobclickAgent.onEvent(context, event, map);
                // Must run before resetInput, which may clear jsCallBack.
                if (jsCallBack != null) {
                    CommentResponse response = (CommentResponse) msg.obj;
                    jsCallBack.resolve(TextEncoder.encode(response.content), user.uid, TextEncoder.encode(user.nickName), user.headIcon, String.valueOf(response.commentId));
                }
                resetInput();
                // The listener runs after the input is reset, so it sees an empty box.
                if (commitSuccessListener != null) {
                    commitSuccessListener.onCommitSuccess();
                }
                showToast(R.string.game_comissue_success);
            }
            break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        HashMap<String, String> map = new HashMap<String, String>();
        String event = "unknown";
        if (context instanceof NewsCommentPage) {
            event = "newsdetail_comment";
        } else if (context instanceof ReplyCommentPage) {
            event = "posts_comment";
        }
        switch (view.getId()) {
            case R.id.send_btn: {
                if (isNotLoggedIn()) {
                    map.put("type", "unlogin");
                    MobclickAgent.onEvent(context, event, map);
                    // Returns before super.onClick, so a logged-out send stops here.
                    return;
                }

                // The subclass decides what a send does; with no listener the click only reaches
                // super.onClick.
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
                break;
            }
        }
        // Reached by every click except a logged-out send.
        super.onClick(view);
    }

    public void setOnCommitSuccessListener(CommitSuccessListener listener) {
        this.commitSuccessListener = listener;
    }

    /**
     * Told after each successful comment, once the input has been reset.
     */
    public interface CommitSuccessListener {
        void onCommitSuccess();
    }
}
