/*
 * Comment bar that posts to a fixed target given at construction, and that showReplyInput can
 * point at another target until a reply is sent. Its click listener, run by InputSection.onClick
 * after the login check, validates the text, sends a CommentRequest and posts the outcome code to
 * InputSection.handleMessage. After a success that handler calls resetInput, which here gives the
 * bar back its starting target.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.os.Message;
import android.view.View;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.io.remote.promise.request.CommentRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.CommentResponse;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

public class CommentSection extends InputSection {
    private long issueId;
    private long questionId;
    /**
     * True from showReplyInput until the next successful send; tells resetInput to restore the
     * starting target and drop the reply callback.
     */
    private boolean awaitingReply;
    private int issueType;
    // The bar's own target, which a sent reply gives back.
    private final int startType;
    private final long startIssueId;
    private final long startQuestionId;

    public CommentSection(Context context, int type, long issueId, long questionId) {
        super(context);
        // Chained assignments set the current target and its starting copy to the same values.
        this.issueType = startType = type;
        this.issueId = startIssueId = issueId;
        this.questionId = startQuestionId = questionId;
        this.clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String comment = commentEdit.getText().toString();
                if (!isValidComment(comment)) {
                    return;
                }

                CommentRequest request = new CommentRequest();
                // Fields are read at click time, so a pending reply target is used instead of the
                // starting one.
                request.getParams().setIssueType(issueType).setIssueId(CommentSection.this.issueId).setGameId(MainApp.getInstance().getGameId()).setQuestionId(CommentSection.this.questionId).setComment(comment);
                request.send(new ResponseCallback<CommentResponse>() {
                    @Override
                    public void onSuccess(BaseResponse result) {
                        CommentResponse response = (CommentResponse) result;
                        // The sent text is put into the response so that the bridge callback
                        // receives it.
                        response.content = comment;

                        Message msg = new Message();
                        msg.what = commentSucceededWhat;
                        msg.obj = response;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Message msg = new Message();
                        msg.what = commentFailedWhat;
                        msg.obj = e;
                        handler.sendMessage(msg);
                    }
                });
            }
        };
    }


    /**
     * 回复某条评论
     */
    public final void showReplyInput(long issueId, long questionId, JsCallback jsCallBack) {
        // The next sends go to the reply target as issue type 1, until the reply is sent.
        this.issueType = 1;
        this.questionId = questionId;
        this.issueId = issueId;
        this.jsCallBack = jsCallBack;

        // Focuses the box and opens the keyboard so the user can type the reply at once.
        commentEdit.requestFocus();
        inputMethodManager.showSoftInput(commentEdit, 0);
        awaitingReply = true;
    }

    @Override
    protected final void resetInput() {
        commentEdit.setText("");
        commentEdit.clearFocus();
        // Unlike the base class, a callback set through setJsCallBack survives while no reply is
        // pending. A sent reply gives the bar back its own target.
        if (awaitingReply) {
            jsCallBack = null;
            awaitingReply = false;
            issueType = startType;
            issueId = startIssueId;
            questionId = startQuestionId;
        }
    }

    /**
     * This bar does nothing when the box gains focus.
     */
    @Override
    protected final void onInputFocused() {

    }

    public void setJsCallBack(JsCallback jsCallBack){
        this.jsCallBack = jsCallBack;
    }
}
