/*
 * Robolectric tests cover the forum tab's category menu, the post editor with gallery and camera
 * images, and replies written in the editor or in a post page's bottom bar. They also cover the
 * dialog that shows a post's tagged images, checking the posts ForumOps recorded and the forms
 * ApiStub received. Every test starts the app and saves a last-update time of now before building
 * any page. Images come from pickFromGallery and shoot: each taps through the picker dialog and
 * answers the activity-for-result it started with a small PNG written to disk. Uploads and
 * refusals arrive later, so tests wait on toasts, finishing state or view contents.
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import apistub.ApiStub;
import apistub.ForumOps;
import devicestub.MediaScanProvider;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;
import cn.velnebex.aider.ttpao.ui.viewflow.ViewFlow;
import cn.velnebex.aider.ttpao.webview.BaseWebView;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;
import cn.velnebex.aider.ttpao.webview.bridge.HostJsScope;

/**
 * J15 (the forum by category), J16 (a new post with images), J17 (replies from the editor and from
 * the post page's bottom bar), J18 (a post's tagged images), with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * This is the app from AppHost.started, used for prefs, strings and the cache dir. It is why
     * pickFromGallery and shoot are instance methods.
     */
    private MainApp app;

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        app = AppHost.started();
        // The time is written before any page is built, so every test sees the same value.
        app.getPrefs().edit().putLong("pref_last_update_time", System.currentTimeMillis()).commit();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void forumShowsItsCategoriesAndSwitchesBetweenThem() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        TextView title = index.findViewById(R.id.top_title_text);
        title.performClick(); // on the news tab, before the forum was shown: no menu
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        index.findViewById(R.id.forum_bottom_radio).performClick();
        // Once the forum shows, the title reads "All" and the forum loads with type=1.
        AppHost.waitFor(() -> "All".equals(title.getText().toString()));
        BaseWebView web = ((BrowserLayer) forum(index).findViewWithTag("inner_browser_tag")).getWebView();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("type=1"));

        title.performClick();
        ViewGroup menu = menuGrid();
        // The forum menu has five entries.
        assertEquals("All Chat Tips Screenshots Official", labels(menu));
        menu.getChildAt(1).performClick(); // Chat
        assertEquals("Chat", title.getText().toString());
        // Picking index 1 stores 5, not 1, so the saved selection is a type code rather than a
        // menu position.
        assertEquals(5, app.getPrefs().getInt("pref_last_forum_select", 0));
        AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("type=5"));
        index.findViewById(R.id.news_bottom_radio).performClick();
        title.performClick(); // on the news tab again: still no menu
        // getLatestPopupWindow returns the menu shown earlier, which is now closed.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        IndexPage next = Robolectric.buildActivity(IndexPage.class).setup().get(); // a new launch
        next.findViewById(R.id.forum_bottom_radio).performClick();
        // On a new launch, the stored selection brings the title back to "Chat".
        AppHost.waitFor(() -> "Chat".equals(((TextView) next.findViewById(R.id.top_title_text)).getText().toString()));
    }

    @Test
    public void newPostWithCategoryAndThreeImagesIsStoredAndTheForumShowsItsCategory() throws Exception {
        AppHost.loggedIn("poster@example.com");
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.forum_bottom_radio).performClick();
        // On the forum tab, the second mixed button opens the post editor.
        index.findViewById(R.id.second_mixed_btn).performClick();
        PostEditPage edit = AppHost.follow(index, PostEditPage.class);
        type(edit, R.id.title_edit, "Best jump route");
        type(edit, R.id.content_edit, "Jump twice at the third bridge");
        // The editor's title opens the same kind of menu, but with four entries. Picking index 2
        // gives the post type 2.
        edit.findViewById(R.id.top_title_text).performClick();
        ViewGroup menu = menuGrid();
        assertEquals("All Chat Tips Screenshots", labels(menu)); // no permit-only type
        menu.getChildAt(2).performClick();

        edit.findViewById(R.id.content_edit).requestFocus();
        pickFromGallery(edit, edit.findViewById(R.id.addpic_text), "a");
        pickFromGallery(edit, edit.findViewById(R.id.addpic_text), "b");
        shoot(edit, edit.findViewById(R.id.addpic_text));
        // Two gallery images plus one camera shot make "3".
        assertEquals("3", ((TextView) edit.findViewById(R.id.added_numtxt)).getText().toString());

        edit.findViewById(R.id.second_mixed_btn).performClick();
        AppHost.waitFor(edit::isFinishing);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.pic_upload_part))); // no post before all uploads
        JSONObject post = last(ForumOps.posts());
        assertEquals("Best jump route", post.getString("title"));
        assertEquals(2, post.getInt("type"));
        assertEquals(3, post.getJSONArray("images").length());
        for (int i = 0; i < 3; i++) {
            // Each image's file id must resolve in the stub store to non-empty bytes.
            assertTrue(ApiStub.store().file(post.getJSONArray("images").getJSONObject(i).getString("file")).length > 0);
        }
        // POST_EDIT_END brings the forum to the posted category.
        assertEquals(2, ((ViewFlipper) index.findViewById(R.id.content_flipper)).getDisplayedChild());
        // Child 2 of the flipper is the forum, and its title now names the posted category.
        assertEquals("Tips", ((TextView) index.findViewById(R.id.top_title_text)).getText().toString());
    }


    @Test
    public void replyFromTheEditorIsStoredUnderThePost() throws Exception {
        AppHost.loggedIn("replier@example.com");
        PosterDetailPage detail = detailPage();
        // The call opens the editor as a reply to post 201. Its title field ends with that post's
        // title.
        HostJsScope.go2PostEditPage(web(detail), 201, "Two skies at dusk", 3);
        PostEditPage edit = AppHost.follow(detail, PostEditPage.class);
        assertTrue(((TextView) edit.findViewById(R.id.title_edit)).getText().toString().endsWith("Two skies at dusk"));
        type(edit, R.id.content_edit, "Lovely colours in both");
        edit.findViewById(R.id.content_edit).requestFocus();
        pickFromGallery(edit, edit.findViewById(R.id.addpic_text), "r");

        edit.findViewById(R.id.second_mixed_btn).performClick();
        AppHost.waitFor(edit::isFinishing);
        JSONObject reply = last(ForumOps.posts());
        // The reply is stored under post 201 through primaryId.
        assertEquals(201, reply.getLong("primaryId"));
        assertEquals("Lovely colours in both", reply.getString("content"));
        assertEquals(1, reply.getJSONArray("images").length());
    }

    @Test
    public void replyFromThePostPagesBottomBarIsStoredWithItsImage() throws Exception {
        AppHost.loggedIn("barreply@example.com");
        PosterDetailPage detail = detailPage();
        type(detail, R.id.comment_edit, "Where is the second one?");
        // Tapping the picture icon opens the bar's album strip.
        detail.findViewById(R.id.add_pic_image).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.add_pic_linear).getVisibility());
        // tapAddCell has already opened the picker, so pickFromGallery is given no add view.
        tapAddCell(detail);
        pickFromGallery(detail, null, "p");
        // The adapter counts the add cell as an item, hence the minus one.
        assertEquals(1, ((AdapterView<?>) detail.findViewById(R.id.album_list)).getAdapter().getCount() - 1);

        detail.findViewById(R.id.send_btn).performClick();
        AppHost.waitFor(() -> app.getString(R.string.pic_edit_post_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject reply = last(ForumOps.posts());
        assertEquals(201, reply.getLong("primaryId"));
        assertEquals("Where is the second one?", reply.getString("content"));
        assertEquals(1, reply.getJSONArray("images").length());
        // After a successful send, the bar's text is cleared.
        assertEquals("", ((TextView) detail.findViewById(R.id.comment_edit)).getText().toString());
    }

    @Test
    public void postPageOpensItsTaggedImagesAndSwipesThroughThem() throws Exception {
        PosterDetailPage detail = detailPage();
        // The dialog opens on tagged image 0 of post 201. The test tells the images apart only by
        // drawable width, 48 for the first and 16 for the second.
        HostJsScope.viewTagImgDetail(web(detail), 201, 0);
        Dialog viewer = ShadowDialog.getLatestDialog();
        ViewFlow flow = viewer.findViewById(R.id.main_viewflow);
        TextView desp = viewer.findViewById(R.id.botm_desp_text);
        AppHost.waitFor(() -> shownWidth(flow) == 48); // splash-2.png
        assertEquals("The last level", desp.getText().toString());

        swipeLeft(flow);
        // Without drawn frames the snap to the next page would not advance, so the caption would
        // never change.
        drawFrames(viewer.getWindow().getDecorView()); // the snap runs frame by frame
        AppHost.waitFor(() -> "The icon".equals(desp.getText().toString()));
        AppHost.waitFor(() -> shownWidth(flow) == 16); // game-icon.png

        viewer.findViewById(R.id.close_btn).performClick();
        assertFalse(viewer.isShowing());
        HostJsScope.viewTagImgDetail(web(detail), 201, 1); // the second image again, from the cache
        // The same dialog object is shown again.
        assertTrue(viewer.isShowing());
        AppHost.waitFor(() -> shownWidth(flow) == 16);
    }

    @Test
    public void editorRefusesALoggedOutSubmitShortTextAndASeventhImageAndAsksBeforeLeaving() throws Exception {
        // This is the baseline of post requests, compared at the end to prove nothing was
        // submitted.
        long posts = postRequests();
        // The editor is built directly while logged out, so the submit below raises the login
        // dialog.
        PostEditPage edit = Robolectric.buildActivity(PostEditPage.class).setup().get();
        type(edit, R.id.title_edit, "Long enough title");
        type(edit, R.id.content_edit, "Long enough content");
        edit.findViewById(R.id.second_mixed_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttentionDialog); // log in first

        AppHost.loggedIn("rules@example.com");
        // This title is refused as too short, as is the content "Tiny " after it.
        type(edit, R.id.title_edit, " Hi  ");
        edit.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals(app.getString(R.string.edit_post_no_enough), ShadowToast.getTextOfLatestToast());
        // The toast record is cleared so the next assert sees a new toast.
        ShadowToast.reset();
        type(edit, R.id.title_edit, "Long enough title");
        type(edit, R.id.content_edit, "Tiny ");
        edit.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals(app.getString(R.string.edit_post_no_enough), ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.content_edit).requestFocus();
        // After six images, the next add tap shows a toast and starts no picker, and the grid
        // holds six items with no add cell.
        for (int i = 0; i < 6; i++) {
            pickFromGallery(edit, edit.findViewById(R.id.addpic_text), "six" + i);
        }
        edit.findViewById(R.id.addpic_text).performClick();
        assertEquals("You can add at most 6 pictures.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(edit).getNextStartedActivityForResult());
        assertEquals(6, ((AdapterView<?>) edit.findViewById(R.id.album_gridview)).getAdapter().getCount()); // no add cell
        assertEquals(posts, postRequests());

        // The back key opens a confirm dialog rather than finishing the editor.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(edit.isFinishing()); // typed work is only left after a confirm
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void removedUploadedImagesGoOutAsInvalidIds() throws Exception {
        AppHost.loggedIn("remover@example.com");
        // A reply to a post removed meanwhile: its images are uploaded, the reply is refused.
        PostEditPage edit = Robolectric.buildActivity(PostEditPage.class, new Intent(app, PostEditPage.class)
                .putExtra("primary_id", 999L).putExtra("primary_title", "Gone").putExtra("primary_type", 3)).setup().get();
        // The editor above is a reply to post 999, which the stub refuses after the images are
        // uploaded.
        type(edit, R.id.content_edit, "Still worth a reply");
        edit.findViewById(R.id.content_edit).requestFocus();
        pickFromGallery(edit, edit.findViewById(R.id.addpic_text), "x");
        pickFromGallery(edit, edit.findViewById(R.id.addpic_text), "y");
        edit.findViewById(R.id.second_mixed_btn).performClick();
        AppHost.waitFor(() -> "No post with id 999".equals(ShadowToast.getTextOfLatestToast()));
        // This first form's tagImages lists the uploaded images with their imgIds.
        Map<String, String> first = ApiStub.lastForm("post/add");
        JSONArray uploaded = new JSONArray(first.get("tagImages"));

        AdapterView<?> album = edit.findViewById(R.id.album_gridview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays it out
        // The first image is deleted from the grid after it was uploaded.
        album.getChildAt(0).findViewById(R.id.del_btn).performClick();
        ShadowToast.reset();
        edit.findViewById(R.id.second_mixed_btn).performClick();
        // The wait compares map objects by identity, so it ends once a new post/add form arrives.
        AppHost.waitFor(() -> ApiStub.lastForm("post/add") != first);
        Map<String, String> second = ApiStub.lastForm("post/add");
        // delids carries the removed image's id, and tagImages keeps only the other image.
        assertEquals(String.valueOf(uploaded.getJSONObject(0).getInt("imgId")), second.get("delids"));
        JSONArray kept = new JSONArray(second.get("tagImages"));
        assertEquals(1, kept.length());
        assertEquals(uploaded.getJSONObject(1).getInt("imgId"), kept.getJSONObject(0).getInt("imgId")); // not sent again
        // refused again, before the test ends
        AppHost.waitFor(() -> "No post with id 999".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void replyBarRefusesLoggedOutOrShortRepliesAndOffersItsAddCellAfterSixImages() throws Exception {
        PosterDetailPage detail = detailPage();
        // Logged out, the bar's send raises the login dialog.
        type(detail, R.id.comment_edit, "Nice one indeed");
        detail.findViewById(R.id.send_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttentionDialog);

        AppHost.loggedIn("six@example.com");
        // Logged in, "Nice" is refused as too short.
        type(detail, R.id.comment_edit, "Nice");
        detail.findViewById(R.id.send_btn).performClick();
        assertEquals(app.getString(R.string.edit_post_no_enough), ShadowToast.getTextOfLatestToast());

        type(detail, R.id.comment_edit, "Six shots of the bridge");
        detail.findViewById(R.id.add_pic_image).performClick();
        // The add cell is tapped again for each image because the picker is opened from it each
        // time.
        for (int i = 0; i < 6; i++) {
            tapAddCell(detail);
            pickFromGallery(detail, null, "bar" + i);
        }
        AdapterView<?> album = detail.findViewById(R.id.album_list);
        assertEquals(6, album.getAdapter().getCount()); // no add cell
        detail.findViewById(R.id.send_btn).performClick();
        AppHost.waitFor(() -> app.getString(R.string.pic_edit_post_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, last(ForumOps.posts()).getJSONArray("images").length());
        // After success, the album drops back to only its add cell, and remain_text mentions 6
        // again.
        assertEquals(1, album.getAdapter().getCount()); // the add cell again
        assertTrue(((TextView) detail.findViewById(R.id.remain_text)).getText().toString().contains("6"));
    }

    // ------------------------------------------------------------------ helpers

    private static long postRequests() {
        // The count includes refused submissions, since any request that reached the stub is
        // logged.
        return ApiStub.requests().stream().filter(r -> r.startsWith("POST /api/post/add")).count();
    }

    /** The seeded post's page, opened from the forum as its web content does. */
    private static PosterDetailPage detailPage() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.forum_bottom_radio).performClick();
        // The wait lasts until the forum's browser layer exists, because web would otherwise
        // throw.
        AppHost.waitFor(() -> forum(index).findViewWithTag("inner_browser_tag") != null);
        // The call opens post 201 of type 3 as the forum's script would.
        HostJsScope.go2PosterDetailPage(web(forum(index)), 201, "Two skies at dusk", 3);
        return AppHost.follow(index, PosterDetailPage.class);
    }

    private static BaseWebView web(Activity page) {
        return web(page.getWindow().getDecorView());
    }

    private static BaseWebView web(View root) {
        return ((BrowserLayer) root.findViewWithTag("inner_browser_tag")).getWebView();
    }

    /** Taps the reply bar's "add" cell, once the album has laid it out. */
    private static void tapAddCell(Activity page) throws Exception {
        AdapterView<?> album = page.findViewById(R.id.album_list);
        // Idling lays out the strip, and the wait lasts until every adapter item has a child view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays it out
        AppHost.waitFor(() -> album.getChildCount() == album.getAdapter().getCount());
        int last = album.getChildCount() - 1;
        // The last child is the add cell, passed as view, position and id alike.
        album.performItemClick(album.getChildAt(last), last, last);
    }

    private static int shownWidth(ViewFlow flow) {
        View page = flow.getSelectedView();
        Drawable image = page == null ? null : ((ImageView) page.findViewById(R.id.main_image)).getDrawable();
        // It returns -1 while no page is selected or no drawable is set, so waits keep polling.
        return image == null ? -1 : image.getIntrinsicWidth();
    }

    /** Draws root once per 20 ms for a second, as the display does while something moves. */
    private static void drawFrames(View root) {
        // The canvas matches root's size, and 50 draws 20 ms apart cover one second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /** A quick drag from right to left across the flow. */
    private static void swipeLeft(ViewFlow flow) throws Exception {
        long t = SystemClock.uptimeMillis();
        int w = flow.getWidth();
        // The touch goes down at 90% of the width and moves to 80% and 50%. It ends at 15%, where
        // MOVE and UP both land, with events 10 ms apart at y 100.
        float[] xs = {0.9f, 0.8f, 0.5f, 0.15f, 0.15f};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            flow.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, w * xs[i], 100, 0));
        }
    }

    private static View forum(IndexPage index) {
        // Child 2 of the content flipper is the forum.
        return ((ViewFlipper) index.findViewById(R.id.content_flipper)).getChildAt(2);
    }

    /** The grid of the category menu shown last. */
    private static ViewGroup menuGrid() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu must be showing before its grid is read.
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.menu_grid);
    }

    private static String labels(ViewGroup menu) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Labels are joined by single spaces, with none before the first.
            text.append(i == 0 ? "" : " ").append(((TextView) menu.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** A small image file as a gallery or the camera leaves it. */
    private static File image(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every pixel is one colour, and callers use 40 by 30.
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps add (if given), then "local" in the picker, and answers the gallery with a new image. */
    private void pickFromGallery(Activity page, View add, String name) throws Exception {
        // A null add means the caller has already opened the picker dialog.
        if (add != null) {
            add.performClick();
        }
        (ShadowDialog.getLatestDialog()).findViewById(R.id.local_btn).performClick();
        // The local button must start a chooser for result, which the test answers with the new
        // file's Uri as data.
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        Uri picked = Uri.fromFile(image(new File(app.getCacheDir(), name + ".png"), 40, 30));
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Taps add, then "camera", writes the shot where the camera was told to, and returns. */
    private void shoot(Activity page, View add) throws Exception {
        // The stub provider is registered under MediaStore's authority before the camera is
        // opened.
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        add.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        // The camera request names the output file through EXTRA_OUTPUT, so the result returns no
        // data, as a camera does when given that extra.
        Uri target = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(target.getPath()), 40, 30);
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, null);
    }

    private static JSONObject last(List<JSONObject> posts) {
        // Like the other last, this throws on an empty list.
        return posts.get(posts.size() - 1);
    }
}
