/*
 * Static helpers that open the app's pages with explicit Intents; each one adds
 * FLAG_ACTIVITY_NO_ANIMATION and passes the page's parameters as extras. promptLoginIfNeeded
 * guards actions that need a logged-in user: it shows a dialog that leads to the login page and
 * returns true so the caller stops, which is how startMyCollect uses it. Among the public
 * launchers, only the index page (when asked) and the video page add FLAG_ACTIVITY_NEW_TASK, the
 * flag Android needs to start an activity from a non-Activity context.
 */
package cn.velnebex.aider.ttpao.page.launch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.GuideDetailPage;
import cn.velnebex.aider.ttpao.page.IndexPage;
import cn.velnebex.aider.ttpao.page.LoginPlazaPage;
import cn.velnebex.aider.ttpao.page.MyCollectPage;
import cn.velnebex.aider.ttpao.page.NewsCommentPage;
import cn.velnebex.aider.ttpao.page.PostEditPage;
import cn.velnebex.aider.ttpao.page.VideoDetailPage;
import cn.velnebex.aider.ttpao.page.WebAppPage;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;

/**
 * Utility class to provides a conveng method to enter specified page with
 * certain params
 */

public final class PageLauncher
{
    /**
     * The tab index is stored under index_tab_idx; newStack adds FLAG_ACTIVITY_NEW_TASK, which is
     * needed when context is not an Activity.
     */
    public static void startIndexPage(Context context, int tabIdxToBeShowed,
            boolean newStack)
    {
        Intent intent = new Intent(context, IndexPage.class);
        intent.putExtra("index_tab_idx", tabIdxToBeShowed);
        if (newStack)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void startGuideDetail(Context context, Long newsId)
    {
        Intent intent = new Intent(context, GuideDetailPage.class);
        // A boxed Long matches putExtra(String, Serializable) rather than the long overload. The
        // id is therefore stored as a Long object, and a null id becomes a null extra instead of
        // failing on unboxing.
        intent.putExtra("newsId", newsId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void startVideoDetail(Context context, Long videoId,
            String videoTitle, Uri videoUri)
    {
        Intent intent = new Intent(context, VideoDetailPage.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("videoTitle", videoTitle);
        // Uri is Parcelable, so this call uses the Parcelable overload.
        intent.putExtra("video_uri", videoUri);
        // Unlike startIndexPage, this flag is always added here, so the video page can be opened
        // from any Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Start the post editing page
     */
    public static void startPostEdit(Context context, Long primaryId,
            String primaryTitle, Integer primaryType)
    {
        Intent intent = new Intent(context, PostEditPage.class);
        intent.putExtra("primary_id", primaryId);
        intent.putExtra("primary_title", primaryTitle);
        // The boxed Integer likewise goes through the Serializable overload.
        intent.putExtra("primary_type", primaryType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void startWebApp(Context context, String title, String url)
    {
        Intent intent = new Intent(context, WebAppPage.class);
        intent.putExtra("title", title);
        intent.putExtra("flexible_url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static boolean promptLoginIfNeeded(Context context)
    {
        boolean needToLogin = false;
        final Context ctx = context;
        // The prompt appears only for a logged-out user with an Activity context; a logged-out
        // user with any other context gets false, and the caller continues.
        if (!MainApp.getInstance().isLoggedIn() && ctx instanceof Activity)
        {
            needToLogin = true;
            final AttentionDialog dialog = new AttentionDialog(ctx, (byte) 0);
            dialog.withTitle(ctx.getText(R.string.dialog_title_system_msg)
                    .toString());
            dialog.withContent(ctx.getText(R.string.state_not_login).toString());
            // The confirm label is attached as the cancel button. Tapping it opens the login page
            // in the current task and then dismisses the dialog.
            dialog.withCancelButton(
                    ctx.getText(R.string.control_confirm).toString(),
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            startLoginPlazaPage(ctx, false);
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }

        // True means the prompt is showing and the caller should not go on with its action.
        return needToLogin;
    }

    /**
     * mayResume adds FLAG_ACTIVITY_NEW_TASK; its one caller passes false.
     */
    private static void startLoginPlazaPage(Context context, boolean mayResume)
    {
        Intent newIntent = new Intent(context, LoginPlazaPage.class);
        if (mayResume)
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(newIntent);
    }

    public static void startMyCollect(Context context)
    {
        // Returns without launching the collection page when the login prompt was shown.
        if (promptLoginIfNeeded(context))
            return;
        Intent intent = new Intent(context, MyCollectPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void startNewsComment(Context context, Long newsId)
    {
        Intent intent = new Intent(context, NewsCommentPage.class);
        intent.putExtra("newsId", newsId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
}
