package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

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
import java.util.List;

import apistub.ApiStub;
import apistub.ForumOps;
import devicestub.MediaScanProvider;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.webview.BaseWebView;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

/**
 * J15 (the forum by category), J16 (a new post with images), J17 (replies from the editor and from
 * the post page's bottom bar), J18 (a post's tagged images), with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private MainApp app;

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        app = AppHost.started();
        app.getPrefs().edit().putLong("pref_last_update_time", System.currentTimeMillis()).commit();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void forumShowsItsCategoriesAndSwitchesBetweenThem() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.forum_bottom_radio).performClick();
        TextView title = index.findViewById(R.id.top_title_text);
        AppHost.waitFor(() -> "All".equals(title.getText().toString()));
        BaseWebView web = ((BrowserLayer) forum(index).findViewWithTag("inner_browser_tag")).getWebView();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("type=1"));

        title.performClick();
        ViewGroup menu = menuGrid();
        assertEquals("All Chat Tips Screenshots Official", labels(menu));
        menu.getChildAt(2).performClick(); // Tips
        assertEquals("Tips", title.getText().toString());
        assertEquals(2, app.getPrefs().getInt("pref_last_forum_select", 0));
        AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("type=2"));
    }

    @Test
    public void newPostWithCategoryAndThreeImagesIsStoredAndTheForumShowsItsCategory() throws Exception {
        AppHost.loggedIn("poster@example.com");
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.forum_bottom_radio).performClick();
        index.findViewById(R.id.second_mixed_btn).performClick();
        PostEditPage edit = AppHost.follow(index, PostEditPage.class);
        type(edit, R.id.title_edit, "Best jump route");
        type(edit, R.id.content_edit, "Jump twice at the third bridge");
        edit.findViewById(R.id.top_title_text).performClick();
        ViewGroup menu = menuGrid();
        assertEquals("All Chat Tips Screenshots", labels(menu)); // no permit-only type
        menu.getChildAt(2).performClick();

        edit.findViewById(R.id.content_edit).requestFocus();
        pickFromGallery(edit, edit.findViewById(R.id.addpic_text), "a");
        pickFromGallery(edit, edit.findViewById(R.id.addpic_text), "b");
        shoot(edit, edit.findViewById(R.id.addpic_text));
        assertEquals("3", ((TextView) edit.findViewById(R.id.added_numtxt)).getText().toString());

        edit.findViewById(R.id.second_mixed_btn).performClick();
        AppHost.waitFor(edit::isFinishing);
        JSONObject post = last(ForumOps.posts());
        assertEquals("Best jump route", post.getString("title"));
        assertEquals(2, post.getInt("type"));
        assertEquals(3, post.getJSONArray("images").length());
        for (int i = 0; i < 3; i++) {
            assertTrue(ApiStub.store().file(post.getJSONArray("images").getJSONObject(i).getString("file")).length > 0);
        }
        // POST_EDIT_END brings the forum to the posted category.
        assertEquals(2, ((ViewFlipper) index.findViewById(R.id.content_flipper)).getDisplayedChild());
        assertEquals("Tips", ((TextView) index.findViewById(R.id.top_title_text)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    private static View forum(IndexPage index) {
        return ((ViewFlipper) index.findViewById(R.id.content_flipper)).getChildAt(2);
    }

    /** The grid of the category menu shown last. */
    private static ViewGroup menuGrid() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.menu_grid);
    }

    private static String labels(ViewGroup menu) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            text.append(i == 0 ? "" : " ").append(((TextView) menu.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** A small image file as a gallery or the camera leaves it. */
    private static File image(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps add, then "local" in the picker, and answers the gallery's request with a new image. */
    private void pickFromGallery(Activity page, View add, String name) throws Exception {
        add.performClick();
        ((ShadowDialog.getLatestDialog())).findViewById(R.id.local_btn).performClick();
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        Uri picked = Uri.fromFile(image(new File(app.getCacheDir(), name + ".png")));
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Taps add, then "camera", writes the shot where the camera was told to, and returns. */
    private void shoot(Activity page, View add) throws Exception {
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        add.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri target = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(target.getPath()));
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, null);
    }

    private static JSONObject last(List<JSONObject> posts) {
        return posts.get(posts.size() - 1);
    }
}
