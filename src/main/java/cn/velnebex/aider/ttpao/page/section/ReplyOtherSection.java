/*
 * Handles replying to a specific comment. setReplyTarget stores the target ids, prefills a "reply
 * to" prefix with the user's name, focuses the field and shows the keyboard. On send, the prefix
 * is stripped, the remaining text is validated, and a CommentRequest goes out. The response is
 * posted to the handler as commentPostedWhat or commentFailedWhat. Clearing the field calls
 * commitSuccessListener, which is how a cancelled reply is signalled.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.CommentResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.request.CommentRequest;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

public class ReplyOtherSection extends InputSection {
    /**
     * Stays null until setReplyTarget builds it from the game_reply_sb string and the target
     * user's name.
     */
    private String replyPrefix;
    /**
     * Target ids recorded by setReplyTarget and copied into each request.
     */
    private long questionId, issueId, parentCommentId;
    private int parentUserId, issueType;


    public ReplyOtherSection(final Context context) {
        super(context);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that leaves the field empty fires the listener, including deleting the
                // prefix.
                if (s.length() == 0 && commitSuccessListener != null) {
                    //取消回复的时候，执行回调
                    commitSuccessListener.onCommitSuccess();
                }
            }
        });

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentEdit.getText().toString();
                // The prefix is cut only while the text still starts with it; for example, "Reply
                // A:hi" becomes "hi". If the prefix was edited, the whole text is sent.
                if (!TextUtils.isEmpty(comment) && comment.startsWith(replyPrefix)) {
                    comment = comment.substring(replyPrefix.length());
                }
                // Validation sees the text with the prefix removed.
                if (isValidComment(comment)) {
                    // The sent text is attached to the response so the success handler has it.
                    // Results come back as commentPostedWhat on success or commentFailedWhat on
                    // failure.
                    final String content = comment;
                    CommentRequest commentRequest = new CommentRequest();
                    commentRequest.getParams()
                            .setIssueType(issueType)
                            .setIssueId(issueId)
                            .setGameId(MainApp.getInstance().getGameId())
                            .setQuestionId(questionId)
                            .setParentUserId(parentUserId)
                            .setParentCommentId(parentCommentId)
                            .setComment(comment);
                    commentRequest.send(new ResponseCallback<CommentResponse>() {
                        @Override
                        public void onSuccess(BaseResponse response) {
                            CommentResponse result = (CommentResponse) response;
                            result.content = content;
                            Message message = new Message();
                            message.what = commentPostedWhat;
                            message.obj = result;
                            handler.sendMessage(message);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Message message = new Message();
                            message.what = commentFailedWhat;
                            message.obj = e;
                            handler.sendMessage(message);
                        }
                    });
                }
            }
        };
    }
    /**
     * Does nothing when the input gains focus.
     */
    @Override
    protected final void onInputFocused() {

    }

    /**
     * Focuses the field and sets the prefix text before showing the keyboard, then places the
     * cursor after the prefix so typing follows it. The JsCallback is stored for later use.
     */
    public final void setReplyTarget(int issueType,
                                     long issueId,
                                     long questionId,
                                     long parentCommentId,
                                     int parentUserId,
                                     String parentUserName,
                                     JsCallback callback) {
        this.issueType = issueType;
        this.questionId = questionId;
        this.issueId = issueId;
        this.parentCommentId = parentCommentId;
        this.parentUserId = parentUserId;
        this.replyPrefix = String.format(getContext().getResources().getString(R.string.game_reply_sb), parentUserName);
        commentEdit.requestFocus();
        commentEdit.setText(replyPrefix);
        jsCallBack = callback;

        inputMethodManager.showSoftInput(commentEdit, 0);
        commentEdit.setSelection(replyPrefix.length());
    }


}
