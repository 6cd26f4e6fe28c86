/*
 * Fills the logged-in "me" view from MainApp's current user and opens the user's own pages on tap.
 * reloadState reads the user and either asks UserCache for the head bitmap, which arrives later as
 * a message to handleMessage, or sets the default head. Outside callers show and clear the red
 * dots, and hasNoUnread reads them back from the views' visibility, so the dots are the only
 * record of unread state kept here.
 */
package cn.velnebex.aider.ttpao.page.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.CommentHubPage;
import cn.velnebex.aider.ttpao.page.MyEditPage;
import cn.velnebex.aider.ttpao.page.PosterHubPage;
import cn.velnebex.aider.ttpao.page.base.BaseView;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;
import cn.velnebex.aider.ttpao.util.UserCache;

/**
 * 我的页面 (logged-in view of the "me" tab): the user's head, nickname and id, the red dots for
 * unread replies and comments, and the entries to the profile editor, favorites, posts and
 * comments.
 */
public class MyHomeSection extends BaseView {
    /**
     * Message code UserCache.loadHeadIcon posts with the loaded head bitmap (or null).
     */
    private final int headLoadedWhat = 1;

    private ImageView headImage;
    private TextView nicknameText;
    private TextView userIdText;
    private View posterRedot;
    private View commentRedot;

    public MyHomeSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.item_myhome);

        headImage = (ImageView) findViewById(R.id.head_image_view);
        nicknameText = (TextView) findViewById(R.id.nickname_text);
        userIdText = (TextView) findViewById(R.id.user_id_text);
        posterRedot = findViewById(R.id.poster_redot);
        commentRedot = findViewById(R.id.comment_redot);

        // All four entries click through to this view's onClick, which dispatches by view id.
        findViewById(R.id.edit_info_btn).setOnClickListener(this);
        findViewById(R.id.favorite_btn).setOnClickListener(this);
        findViewById(R.id.poster_btn).setOnClickListener(this);
        findViewById(R.id.comment_btn).setOnClickListener(this);

        // IndexPage only calls reloadState after a later state change, so a user already logged
        // in at start is shown here.
        reloadState();
    }

    /**
     * Shows the current user's nickname, id and head. Does nothing while logged out.
     */
    public final void reloadState() {
        UserInfo user = MainApp.getInstance().getCurrentUser();
        if (user == null) {
            // Nothing is cleared in this case, so the views keep the text and image they showed
            // last.
            return;
        }
        nicknameText.setText(user.nickName);
        // The id text is written to follow a nickname, so its leading space is dropped here.
        userIdText.setText(getContext().getString(R.string.account_user_id, user.uid).trim());
        // Without a head icon the default image shows, not the head of a user before.
        if (!TextUtils.isEmpty(user.headIcon)) {
            // The load answers later through handler, so the old head image stays until
            // handleMessage sets the new bitmap.
            UserCache.loadHeadIcon(user.uid, user.headIcon, handler);
        } else {
            headImage.setImageResource(R.drawable.default_head_icon);
        }
    }

    /**
     * The reply dot is the one on the posts entry; it stays until clearReplyDot hides it.
     */
    public final void showReplyDot() {
        posterRedot.setVisibility(VISIBLE);
    }

    public final void showCommentDot() {
        commentRedot.setVisibility(VISIBLE);
    }

    public final void clearReplyDot() {
        posterRedot.setVisibility(GONE);
    }

    public final void clearCommentDot() {
        commentRedot.setVisibility(GONE);
    }

    /**
     * True when neither the reply dot nor the comment dot is shown.
     */
    public final boolean hasNoUnread() {
        // For example a shown reply dot with a GONE comment dot gives false; an INVISIBLE dot
        // counts as not shown.
        return posterRedot.getVisibility() != VISIBLE && commentRedot.getVisibility() != VISIBLE;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A null bitmap leaves the current head image unchanged.
        if (msg.what == headLoadedWhat && msg.obj != null) {
            headImage.setImageBitmap((Bitmap) msg.obj);
        }
        // Every message is still passed on to BaseView, whether it was handled here or not.
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        // BaseView sees each click before the dispatch below.
        super.onClick(v);
        Context context = getContext();
        switch (v.getId()) {
            case R.id.edit_info_btn: {
                Intent intent = new Intent(context, MyEditPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            } break;
            case R.id.favorite_btn:
                // Favorites open through PageLauncher rather than a direct Intent.
                PageLauncher.startMyCollect(context);
                break;
            case R.id.poster_btn: {
                // No select_type, so the hub opens on others' replies and marks them read.
                Intent intent = new Intent(context, PosterHubPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            } break;
            case R.id.comment_btn: {
                // No select_type, so the hub opens on others' comments and marks them read.
                Intent intent = new Intent(context, CommentHubPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            } break;
            default:
                break;
        }
    }
}
