/*
 * Hosts a BrowserLayer for the post plus the reply section set up by BottomInputActivity, and
 * routes activity events to them. A broadcast sent after a reply reloads the page, and Back first
 * closes the reply bar's picture panel. A picked or captured image is read and added to the reply
 * bar. An image tap from the page opens a TagImageDialog that is created once and then reused, and
 * onDestroy dismisses both the picture chooser and that dialog.
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.page.base.BottomInputActivity;
import cn.velnebex.aider.ttpao.page.dialog.TagImageDialog;
import cn.velnebex.aider.ttpao.page.section.PostReplySection;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;


/**
 * 帖子详细页面. The post is a "poster-detail" web page (posterId, posterTitle and posterType go to
 * it from the intent), with the post reply bar at the bottom.
 */
public class PosterDetailPage extends BottomInputActivity {
    /**
     * Read once from the intent and 0 when missing; the reply bar and the image dialog are both
     * bound to this post id.
     */
    private long posterId;
    private int posterType;
    private BrowserLayer browserLayer;
    private PostReplySection replySection;
    /** Created on the first image tap. */
    private TagImageDialog tagImageDialog;

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);

        // A reply sent from here or from the reply editor shows up after a reload.
        if ("local.REPOST_EDIT_END_ACTION".equals(intent.getAction())) {
            browserLayer.reloadContent();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        posterId = getIntent().getLongExtra("posterId", 0L);
        posterType = getIntent().getIntExtra("posterType", 0);

        browserLayer = new BrowserLayer(this, "poster-detail");
        setHeader(getString(R.string.page_title_posterdetl), browserLayer,
                new int[]{R.drawable.go_back_icon});

        // Only the post reply bar, shown from the start; replies go to this post.
        setupSections(8, 8, 0, 0L, posterId);
        // The cast expects setupSections to have made a post reply bar; onKeyDown,
        // onActivityResult and onDestroy all use it without a null check.
        replySection = (PostReplySection) getPostReplySection();

        // Registered only after browserLayer exists, because onBroadcastReceived reloads it.
        registerAction("local.REPOST_EDIT_END_ACTION");
    }

    /**
     * Opens the full-screen viewer on the images of one poster group of this post, at position.
     */
    public final void viewTagImgDetail(long posterId, int position) {
        if (tagImageDialog == null) {
            // The dialog is bound to this page's post id (the field), while the method's posterId
            // argument picks which poster group to show.
            tagImageDialog = new TagImageDialog(this, this.posterId);
        }
        // posterType comes from the intent, so every group of this post is shown with the same
        // type.
        tagImageDialog.showPosters(posterType, posterId, position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open picture panel.
        if (keyCode == KeyEvent.KEYCODE_BACK && replySection.isPanelVisible()) {
            replySection.togglePanel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 1 returns a picked image in the intent data. Request 1337 is a camera shot,
        // whose uri is held by the reply bar's picker.
        if ((requestCode == 1 || requestCode == 1337) && resultCode == RESULT_OK) {
            try {
                Uri uri;
                if (requestCode == 1) {
                    uri = intent.getData();
                } else {
                    uri = replySection.getPicUri();
                }

                // An OutOfMemoryError while reading or adding the image is logged by the catch
                // below, and the image is skipped while the page keeps running.
                replySection.addImage(PostEditPage.readPickedImage(this, uri));
                replySection.refreshAlbum(true);
            } catch (OutOfMemoryError e) {
                ErrorLog.logError("out of memory while image rendering");
            }
            // super is called only for these two request codes with RESULT_OK; every other result
            // ends here.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The chooser, and the dialog if one was made, are dismissed so neither stays open after
        // the activity ends.
        replySection.dismissPicChooser();
        if (tagImageDialog != null) {
            tagImageDialog.dismiss();
        }
    }
}
