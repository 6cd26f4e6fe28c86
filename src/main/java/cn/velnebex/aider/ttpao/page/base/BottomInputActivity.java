/*
 * Builds a page's bottom bar from up to four input sections (comment, reply, appraise, post
 * reply), all held in one ModViewFlipper, and lets the page switch between them. setupSections
 * must run first. It creates only the sections whose flag bits are set, puts the one named by mode
 * at child 0, appends the rest, and hides the bar when mode is 0. Each public method then looks
 * for the section it needs. If the page was built without that section it logs an error and does
 * nothing; otherwise it makes the bar visible and flips to it. After a comment or reply commit,
 * the bar goes back to child 0 or hides again.
 */
package cn.velnebex.aider.ttpao.page.base;

import android.view.View;

import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.page.section.AppraiseSection;
import cn.velnebex.aider.ttpao.page.section.CommentSection;
import cn.velnebex.aider.ttpao.page.section.InputSection;
import cn.velnebex.aider.ttpao.page.section.PostReplySection;
import cn.velnebex.aider.ttpao.page.section.ReplyOtherSection;
import cn.velnebex.aider.ttpao.ui.widget.ModViewFlipper;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class BottomInputActivity extends BaseActivity
{

    /**
     * Each section field stays null unless its flag bit was passed to setupSections, and every
     * public method checks for that null before using it.
     */
    private CommentSection    commentSection;
    private ReplyOtherSection replyOtherSection;
    private AppraiseSection   appraiseSection;
    private PostReplySection  postReplySection;

    /**
     * Holds the created sections as children; the section chosen by mode is child 0 only when its
     * flag bit is also set.
     */
    private ModViewFlipper    viewFlipper;
    /** 0 1 2 4 8 */
    private int               mode;

    /**
     * 由于有的页面上不会有多个section，调用对应section的方法则隐含的要求页面具有对应的section
     * 
     * @param flags
     *            指定该页面上具有的section，是1、2、4、8标记的组合
     * @param mode
     *            决定页面初始状态，0：初始没有任何section显示，1：初始为评论，2：初始为回复，
     *            4：初始显示拍欧的赞和支持，8：初始显示拍欧文章评论
     * @param issueType
     *            评论支持项需要的issueType
     * @param issueId
     *            评论支持项需要的issueId
     */
    protected final void setupSections(int flags, int mode, int issueType,
            long issueId, long newsId)
    {
        viewFlipper = new ModViewFlipper(this);
        // Stored in a field because the commit listener reads it later, at commit time, not when
        // it is created.
        this.mode = mode;

        List<BaseView> sections = new ArrayList<BaseView>();
        // One listener is shared by the comment and reply sections that are not initial. After a
        // commit it flips back to child 0, the initial section, or hides the bar again when the
        // page started with nothing shown.
        InputSection.CommitSuccessListener listener = new InputSection.CommitSuccessListener()
        {
            @Override
            public void onCommitSuccess()
            {
                if (BottomInputActivity.this.mode == 0)
                    viewFlipper.setVisibility(View.GONE);
                else
                    viewFlipper.setDisplayedChild(0);
            }
        };
        // Example: flags 5 with mode 4 creates the comment and appraise sections. Appraise is
        // inserted at child 0 and comment is appended as child 1, so a comment commit flips back
        // to appraise.
        if ((flags & 1) > 0)
        {
            commentSection = new CommentSection(this, issueType, issueId,
                    newsId);
            // The initial section gets no commit listener, so a commit made from it does not flip
            // or hide the bar.
            if (mode == 1)
                viewFlipper.addView(commentSection, 0);
            else
            {
                sections.add(commentSection);
                commentSection.setOnCommitSuccessListener(listener);
            }
        }
        if ((flags & 2) > 0)
        {
            replyOtherSection = new ReplyOtherSection(this);
            if (mode == 2)
                viewFlipper.addView(replyOtherSection, 0);
            else
            {
                sections.add(replyOtherSection);
                replyOtherSection.setOnCommitSuccessListener(listener);
            }
        }
        // The appraise and post-reply sections are not connected to the commit listener in any
        // mode.
        if ((flags & 4) > 0)
        {
            appraiseSection = new AppraiseSection(this, issueType, issueId,
                    newsId);
            if (mode == 4)
                viewFlipper.addView(appraiseSection, 0);
            else
            {
                sections.add(appraiseSection);
            }
        }
        if ((flags & 8) > 0)
        {
            postReplySection = new PostReplySection(this, newsId);
            if (mode == 8)
                viewFlipper.addView(postReplySection, 0);
            else
            {
                sections.add(postReplySection);
            }
        }

        // guaranteeing that initial section's view is added first
        if (this.mode == 0)
            viewFlipper.setVisibility(View.GONE);
        // These are appended after the addView(…, 0) calls, so the initial section stays in front.
        // With mode 0 they are added in flag order 1, 2, 4, 8.
        for (BaseView section : sections)
            viewFlipper.addView(section);
        setBottomView(viewFlipper);
    }

    /**
     * Passes favorite data to the appraise section; on a page set up without flag 4 it only logs
     * an error.
     */
    public final void setFavoriteInfo(int collectionCount, long collectId)
    {
        if (appraiseSection == null)
        {
            ErrorLog.logError("setFavoriteInfo haven't been supported in this page");
        }
        else
        {
            appraiseSection.setFavoriteInfo(collectionCount, collectId);
        }
    }

    /**
     * Uses the same guard as setFavoriteInfo, here for vote counts.
     */
    public final void setBottomVoteInfo(int voteCount, int downVoteCount, int isAppraised)
    {
        if (appraiseSection == null)
        {
            ErrorLog.logError("setBottomVoteInfo haven't been supported in this page");
        }
        else
        {
            appraiseSection.setBottomVoteInfo(voteCount, downVoteCount, isAppraised);
        }
    }

    /**
     * The callback goes to the comment section when there is one and to the appraise section only
     * otherwise, so on a page with both, appraise never receives it.
     */
    public final void setOnCommentSuccessListener(JsCallback callback)
    {
        if (commentSection != null)
            commentSection.setJsCallBack(callback);
        else if (appraiseSection != null)
            appraiseSection.setJsCallBack(callback);
        else
        {
            ErrorLog.logError("setOnCommentSuccessListener haven't been supported in this page");
        }
    }

    /**
     * The three reply methods share one pattern. They log and return if flag 2 was not set, make
     * the bar visible because mode 0 starts it hidden, flip to the reply section, and only then
     * pass the reply target.
     */
    public final void replyNewsComment(long newsId, long commentId, int replyId,
            String replyName, JsCallback callback)
    {
        if (replyOtherSection == null)
        {
            ErrorLog.logError("replyNewsComment haven't been supported in this page");
            return;
        }
        viewFlipper.setVisibility(View.VISIBLE);
        showSection(2);
        // The leading code separates this call from the reposter (1) and video (6) replies; the
        // unused secondary id slot gets 0L.
        replyOtherSection.setReplyTarget(0, newsId, 0L, commentId,
                replyId, replyName, callback);
    }

    public final void replyReposterComment(long newsId, long repostId,
            long commentId, int replyId, String replyName, JsCallback callback)
    {
        if (replyOtherSection == null)
        {
            ErrorLog.logError("replyReposterComment haven't been supported in this page");
            return;
        }
        viewFlipper.setVisibility(View.VISIBLE);
        showSection(2);
        // Here the repost id fills the primary slot and the news id fills the secondary slot.
        replyOtherSection.setReplyTarget(1, repostId, newsId,
                commentId, replyId, replyName, callback);
    }

    public final void replyVideoComment(long videoId, long commentId,
            int replyId, String replyName, JsCallback callback)
    {
        if (replyOtherSection == null)
        {
            ErrorLog.logError("replyVideoComment haven't been supported in this page");
            return;
        }
        viewFlipper.setVisibility(View.VISIBLE);
        showSection(2);
        replyOtherSection.setReplyTarget(6, videoId, 0L, commentId,
                replyId, replyName, callback);
    }

    /**
     * showReplyInput takes newsId before repostId, the reverse of this method's parameter order.
     */
    public final void commentReposter(long repostId, long newsId,
            JsCallback callback)
    {
        if (commentSection == null)
        {
            ErrorLog.logError("commentReposter haven't been supported in this page");
            return;
        }
        viewFlipper.setVisibility(View.VISIBLE);
        showSection(1);
        commentSection.showReplyInput(newsId, repostId, callback);
    }

    /** sectionType: 1 评论，2 回复，4 赞和支持，8 文章评论 */
    private void showSection(int sectionType)
    {
        int target;
        int childCount = viewFlipper.getChildCount();
        View child = null;
        // Linear scan for the first child of the requested class. With children [Appraise,
        // Comment], showSection(1) stops at target 1. If nothing matches, target ends equal to
        // childCount and the displayed child is left unchanged.
        for (target = 0; target < childCount; target++)
        {
            child = viewFlipper.getChildAt(target);
            if ((sectionType == 1 && child instanceof CommentSection)
                    || (sectionType == 2 && child instanceof ReplyOtherSection)
                    || (sectionType == 4 && child instanceof AppraiseSection)
                    || (sectionType == 8 && child instanceof PostReplySection))
            {
                break;
            }
        }
        if (target < childCount)
            viewFlipper.setDisplayedChild(target);
    }

    /**
     * Scans the flipper's children rather than reading the field, and returns null when flag 8 was
     * not set. It reads viewFlipper directly, so setupSections must already have run.
     */
    protected final BaseView getPostReplySection()
    {
        int childCount = viewFlipper.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            if (viewFlipper.getChildAt(i) instanceof PostReplySection)
            {
                return (BaseView) viewFlipper.getChildAt(i);
            }
        }
        return null;
    }

} // end of class BottomInputActivity
