/*
 * Bottom bar of a detail page that lets a logged-in user like, collect or uncollect, and comment
 * on one issue, fixed at construction by issueType, issueId and questionId. onClick checks login
 * and the buttons' selected state, then sends a vote, collect, collect-cancel or comment request.
 * Each request callback only posts one of the msg codes through handler, and handleMessage turns
 * that code into a toast, a button or count change and an analytics event. The id of the current
 * collection is kept in collectId so that a later click can cancel it. The hosting page restores
 * the server's state by calling setBottomVoteInfo and setFavoriteInfo.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.TextEncoder;
import cn.velnebex.aider.ttpao.io.remote.promise.request.CollectCancelRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.request.CollectRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.request.CommentRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.request.VoteRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.CollectResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.CommentResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.GuideDetailPage;
import cn.velnebex.aider.ttpao.page.VideoDetailPage;
import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 详情页底部的点赞、收藏与评论栏
 */
public class AppraiseSection extends BaseView {

    protected final int praiseVoteTypeCode = 5;
    /**
     * Value sent as the vote of a like; this bar sends no other vote value.
     */
    private final int voteUp = 1;
    /**
     * Outcome codes posted by the request callbacks and used as case labels in handleMessage, so
     * each must be a distinct constant.
     */
    private final int msgVoteFail = 0;
    private final int msgVoteSuccess = 1;
    private final int msgCollectSuccess = 2;
    private final int msgCollectFail = 3;
    private final int msgUncollectSuccess = 4;
    private final int msgUncollectFail = 5;
    private final int msgCommentSuccess = 6;
    private final int msgCommentFail = 7;
    private ViewGroup praiseLayout;
    private EditText commentEdit;
    private RadioButton praiseButton;
    private TextView praiseCountText;
    private RadioButton favoriteButton;
    private Button sendButton;
    /**
     * Target of every request this bar sends; these are set once in the constructor.
     */
    private int issueType;
    private long issueId;
    private long questionId;
    /**
     * Kept to pick analytics event names by the type of the hosting page.
     */
    private Context context;
    /**
     * Optional bridge callback; when set, a successful comment is handed back with its encoded
     * text and the current user's details.
     */
    private JsCallback jsCallBack;

    public AppraiseSection(Context context, int issueType, long issueId, long questionId) {
        super(context, R.layout.item_bottom_appraise);
        this.issueType = issueType;
        this.issueId = issueId;
        this.questionId = questionId;
        this.context = context;

        praiseLayout = (ViewGroup) findViewById(R.id.praise_layout);
        commentEdit = (EditText) findViewById(R.id.comment_edit);

        praiseButton = (RadioButton) findViewById(R.id.praise_btn);
        praiseCountText = (TextView) findViewById(R.id.praise_numtxt);
        favoriteButton = (RadioButton) findViewById(R.id.favorite_btn);
        sendButton = (Button) findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        // Issue type 6 gets no favorite button.
        if (this.issueType == 6) {
            favoriteButton.setVisibility(GONE);
        }

        praiseButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        // While the comment box has focus the like and favorite group gives way to the send
        // button, and it comes back when focus leaves, so only one of the two shows at a time.
        commentEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    sendButton.setVisibility(GONE);
                    praiseLayout.setVisibility(VISIBLE);
                } else {
                    praiseLayout.setVisibility(GONE);
                    sendButton.setVisibility(VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Event ids depend on the hosting page; any other page logs under "unknown".
        HashMap<String, String> map = new HashMap<String, String>();
        String collectEventId = "unknown";
        String likeEventId = "unknown";
        String commentEventId = "unknown";
        if (context instanceof GuideDetailPage) {
            collectEventId = "newsdetail_collect";
            likeEventId = "newsdetail_like";
            commentEventId = "newsdetail_comment";
        } else if (context instanceof VideoDetailPage) {
            collectEventId = "videodetail_collect";
            likeEventId = "videodetail_like";
            commentEventId = "videodetail_comment";
        }
        switch (msg.what) {
            case msgVoteFail: {// vote fail
                showToast(R.string.game_vote_fail);
                break;
            }
            case msgVoteSuccess: {//vote sucess
                showToast(R.string.game_vote_success);

                // The count is parsed from the label and raised by one locally instead of being
                // fetched again: a label of "7" becomes "8".
                int added = Integer.valueOf(praiseCountText.getText()
                        .toString());
                praiseCountText.setText(++added + "");

                // The label stays hidden until a positive count is set (see setBottomVoteInfo), so
                // the first like must reveal it.
                if (praiseCountText.getVisibility() != VISIBLE) {
                    praiseCountText.setVisibility(VISIBLE);
                }
                // 设置点赞按钮為选中
                praiseButton.setSelected(true);
                map.put("type", "ok");
                MobclickAgent.onEvent(getContext(), likeEventId, map);
                break;
            }
            case msgCollectSuccess: {//collect sucess
                showToast(R.string.game_collect_success);
                // The selected state means collected; onClick reads it to choose between collect
                // and cancel.
                favoriteButton.setSelected(true);
                map.put("type", "ok");
                MobclickAgent.onEvent(getContext(), collectEventId, map);
                break;
            }
            case msgCollectFail: {//collect fail
                showToast(R.string.game_collect_fail);
                break;
            }

            case msgUncollectSuccess: {//取消收藏成功
                showToast(R.string.remove_favorite_success);
                // 设置收藏按钮為未选中
                favoriteButton.setSelected(false);
                map.put("type", "cancel");
                MobclickAgent.onEvent(getContext(), collectEventId, map);
                break;
            }
            case msgUncollectFail: {//取消收藏失败
                showToast(R.string.remove_favorite_failed);
                break;
            }

            case msgCommentSuccess: {// 评论成功
                commentEdit.setText("");

                // Only a comment with a bridge callback is echoed; msg.obj is the CommentResponse
                // whose content onClick set to the sent text.
                if (jsCallBack != null) {
                    UserInfo user = MainApp.getInstance().getCurrentUser();
                    CommentResponse response = (CommentResponse) msg.obj;

                    jsCallBack.resolve(TextEncoder.encode(response.content), user.uid, TextEncoder.encode(user.nickName), user.headIcon, String.valueOf(response.commentId));
                }

                showToast(R.string.game_comissue_success);
                map.put("type", "ok");
                MobclickAgent.onEvent(getContext(), commentEventId, map);
                break;
            }

            case msgCommentFail: {// 评论失败
                showToast(R.string.game_comissue_fail);
                break;
            }
        }
        return false;
    }

    /**
     * Server id of the current collection, needed by CollectCancelRequest; it is set by a
     * successful collect or by setFavoriteInfo.
     */
    long collectId;

    @Override
    public void onClick(View view) {
        // Same event choice as handleMessage; here the map only ever gets the "unlogin" type, and
        // outcomes are logged in handleMessage.
        HashMap<String, String> map = new HashMap<String, String>();
        String collectEventId = "unknown";
        String likeEventId = "unknown";
        String commentEventId = "unknown";
        if (context instanceof GuideDetailPage) {
            collectEventId = "newsdetail_collect";
            likeEventId = "newsdetail_like";
            commentEventId = "newsdetail_comment";
        } else if (context instanceof VideoDetailPage) {
            collectEventId = "videodetail_collect";
            likeEventId = "videodetail_like";
            commentEventId = "videodetail_comment";
        }
        switch (view.getId()) {
            case R.id.praise_btn: {
                // 只有登录用户才有资格投票
                if (isNotLoggedIn()) {
                    // When the user is not logged in, the event is recorded and no request is
                    // sent.
                    map.put("type", "unlogin");
                    MobclickAgent.onEvent(getContext(), likeEventId, map);
                    break;
                }
                // A like cannot be withdrawn here: a selected button stops a second vote before
                // any request is built.
                if (praiseButton.isSelected()) {//已经点赞过
                    showToast(R.string.praise_already);
                    break;
                }


                VoteRequest request = new VoteRequest();
                request.getParams().setIssueId(issueId).setIssueType(issueType)
                        .setGameId(MainApp.getInstance().getGameId())
                        .setQuestionId(questionId).setVote(voteUp); // 点赞，值为1

                // The callbacks change no view themselves; the button and the count update later,
                // in handleMessage.
                request.send(new ResponseCallback() {
                    @Override
                    public void onSuccess(BaseResponse res) {
                        handler.sendEmptyMessage(msgVoteSuccess);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        handler.sendEmptyMessage(msgVoteFail);
                    }
                });
                break;
            }
            case R.id.favorite_btn: {// 收藏接口
                if (isNotLoggedIn()) {
                    map.put("type", "unlogin");
                    MobclickAgent.onEvent(getContext(), collectEventId, map);
                    break;
                }

                // A click toggles: a selected button sends a cancel with the stored collectId;
                // otherwise a collect is sent and the server's new id is stored.
                if (favoriteButton.isSelected()) {
                    CollectCancelRequest request = new CollectCancelRequest();
                    request.getParams().setCollectId(collectId);
                    request.send(new ResponseCallback() {
                        @Override
                        public void onSuccess(BaseResponse result) {
                            handler.sendEmptyMessage(msgUncollectSuccess);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            handler.sendEmptyMessage(msgUncollectFail);
                        }
                    });
                } else {
                    CollectRequest request = new CollectRequest();
                    request.getParams().setIssueId(issueId)
                            .setGameId(MainApp.getInstance().getGameId())
                            .setIssueType(issueType);
                    request.send(new ResponseCallback<CollectResponse>() {
                        @Override
                        public void onSuccess(BaseResponse result) {
                            CollectResponse res = (CollectResponse) result;
                            // Stored before the success message is posted, so a cancel made after
                            // the button turns selected has the id.
                            collectId = res.collectId;
                            // 成功，发消息更新界面
                            handler.sendEmptyMessage(msgCollectSuccess);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            handler.sendEmptyMessage(msgCollectFail);
                        }
                    });
                }
                break;
            }
            case R.id.send_btn: {
                if (isNotLoggedIn()) {
                    map.put("type", "unlogin");
                    MobclickAgent.onEvent(getContext(), commentEventId, map);
                    break;
                }
                final String commentText = commentEdit.getEditableText()
                        .toString();
                // The minimum is 5 characters of the raw text, with no trimming, so "abcd" gets a
                // toast and "abcde" is sent.
                if (TextUtils.isEmpty(commentText) || commentText.length() < 5) {
                    Toast.makeText(getContext(),
                            getContext().getText(R.string.comment_not_enough), Toast.LENGTH_SHORT
                    ).show();
                    // Returns at once, so no request is built for short text.
                    return;
                }
                CommentRequest request = new CommentRequest();
                request.getParams().setIssueType(issueType).setIssueId(issueId).setGameId(MainApp.getInstance().getGameId()).setQuestionId(questionId).setComment(commentText);
                request.send(new ResponseCallback<CommentResponse>() {
                    @Override
                    public void onSuccess(BaseResponse result) {
                        // 成功，发消息更新界面
                        CommentResponse response = (CommentResponse) result;
                        // The response brings the comment id, and the text is filled in from what
                        // was sent so that handleMessage can pass both on.
                        response.content = commentText;

                        Message msg = new Message();
                        msg.what = msgCommentSuccess;
                        msg.obj = response;
                        handler.sendMessage(msg);

                    }

                    @Override
                    public void onFailure(Exception e) {
                        Message msg = new Message();
                        msg.what = msgCommentFail;
                        // The exception travels with the message, but the fail case only shows a
                        // fixed toast.
                        msg.obj = e;
                        handler.sendMessage(msg);
                    }
                });
                break;
            }
        }
    }

    /**
     * Restores the server's vote state: it enables the like button, shows the count only when it
     * is above zero, and selects the button when isAppraised is 1; other values leave the current
     * state as it is.
     */
    public void setBottomVoteInfo(int voteCount, int downVoteCount, int isAppraised){
        praiseButton.setEnabled(true);
        if (voteCount > 0) {
            praiseCountText.setText(voteCount + "");
            praiseCountText.setVisibility(View.VISIBLE);
        }
        if (isAppraised == 1) {
            praiseButton.setSelected(true);
        }
    }

    /**
     * Enables the favorite button and, when collectionCount is above zero, selects it and keeps
     * collectId for a later cancel; a zero count changes neither.
     */
    public void setFavoriteInfo(int collectionCount, long collectId){
        favoriteButton.setEnabled(true);
        if (collectionCount > 0) {
            favoriteButton.setSelected(true);
            this.collectId = collectId;
        }
    }

    /**
     * Only the comment-success case in handleMessage reads this callback.
     */
    public void setJsCallBack(JsCallback jsCallBack) {
        this.jsCallBack = jsCallBack;
    }
}
