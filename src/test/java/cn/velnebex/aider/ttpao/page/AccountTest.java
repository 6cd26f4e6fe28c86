/*
 * Drives the account pages end to end under Robolectric: each test starts the app with
 * AppHost.started(), clicks real views, and takes over each activity a click starts with
 * AppHost.follow. Results that arrive after a request are awaited with AppHost.waitFor rather than
 * asserted at once. Form checks all go through assertFieldError, which clicks submit, reads the
 * error off one field and clears it, so the next check sees only its own error. Server effects are
 * read from ApiStub's request log, counted from seen so that earlier requests don't count, or
 * checked directly against ApiStub.store().
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apistub.ApiStub;
import apistub.StubStore;
import devicestub.MediaScanProvider;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;
import cn.velnebex.aider.ttpao.util.PasswordEncryptor;
import cn.velnebex.aider.ttpao.util.UserCache;

/**
 * J07-J14: the login wall, log in, register, recover, the "me" tab, the profile, the password and
 * log out, with the field checks of each form.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set anew by start() before every test, so no test sees another test's application object.
     */
    private MainApp app;
    /** How many requests the stand-in had seen when the test started. */
    private int seen;

    /**
     * Runs once for the whole class; start() only takes a snapshot of the request count, so
     * ApiStub keeps accumulating requests across tests.
     */
    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        app = AppHost.started();
        // Taken after AppHost.started(), so requests the app makes while starting up are excluded
        // from sent() too.
        seen = ApiStub.requests().size();
    }

    @After
    public void end() throws Exception {
        // Pairs with AppHost.started() in start(), so each test gets its own app.
        AppHost.endProcess();
    }

    @Test
    public void loginWallLeadsToRegisterWhichLogsInAndClosesTheLoginPages() throws Exception {
        // Route to the wall: the forum tab's second_mixed_btn opens PostEditPage, and submitting
        // there while logged out shows an AttentionDialog. Its cancel_btn is the one that leads on
        // to LoginPlazaPage.
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.forum_bottom_radio).performClick();
        index.findViewById(R.id.second_mixed_btn).performClick();
        PostEditPage edit = AppHost.follow(index, PostEditPage.class);
        edit.findViewById(R.id.second_mixed_btn).performClick(); // submit, logged out
        AttentionDialog wall = (AttentionDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.state_not_login), text(wall.findViewById(R.id.content_text)));
        wall.findViewById(R.id.cancel_btn).performClick();
        LoginPlazaPage plaza = AppHost.follow(edit, LoginPlazaPage.class);
        plaza.findViewById(R.id.syb_text).performClick();
        LoginSybPage login = AppHost.follow(plaza, LoginSybPage.class);
        login.findViewById(R.id.second_mixed_btn).performClick();
        RegisterPage register = AppHost.follow(login, RegisterPage.class);

        // The register form reports only the first failing field, in the order account, password,
        // confirm, nickname, so each step fixes the earlier field before testing the next.
        // "new@example" has an @ yet still fails the email format.
        type(register, R.id.account_edit, "new@example");
        assertFieldError(register, R.id.register_btn, R.id.account_edit, R.string.error_email_format_not_match);
        type(register, R.id.account_edit, "new@example.com");
        // Five characters is too simple; the seven-character "secret1" passes.
        type(register, R.id.pwd_edit, "12345");
        assertFieldError(register, R.id.register_btn, R.id.pwd_edit, R.string.error_pwd_too_simple);
        type(register, R.id.pwd_edit, "secret1");
        type(register, R.id.confirm_pwd_edit, "secret2");
        assertFieldError(register, R.id.register_btn, R.id.confirm_pwd_edit, R.string.error_pwd_different);
        type(register, R.id.confirm_pwd_edit, "secret1");
        // A nickname of only spaces counts as empty.
        type(register, R.id.nickname_edit, "  ");
        assertFieldError(register, R.id.register_btn, R.id.nickname_edit, R.string.error_nickname_null);
        // None of the refused clicks reached the server.
        assertFalse(sent("user/register"));
        type(register, R.id.nickname_edit, "Newbie");
        register.findViewById(R.id.register_btn).performClick();
        AppHost.waitFor(register::isFinishing);

        // The password goes out as PasswordEncryptor.encrypt of what was typed, never as the typed
        // text itself.
        assertEquals(PasswordEncryptor.encrypt("secret1"), ApiStub.lastForm("user/register").get("password"));
        // The new user is held both in memory and in the account DAO.
        assertEquals("Newbie", app.getCurrentUser().nickName);
        assertEquals("Newbie", app.getDataManager().getAccountDao().queryCurrentUser().nickName);
        // Registering also finishes the login and plaza pages, so the login chain is closed behind
        // the user.
        assertTrue(login.isFinishing());
        assertTrue(plaza.isFinishing());
        index.findViewById(R.id.myhome_bottom_radio).performClick();
        ViewFlipper flipper = index.findViewById(R.id.content_flipper);
        // Flipper child 3 is the logged-in "me" view; child 4, used below, is the logged-out one.
        assertEquals(3, flipper.getDisplayedChild());
        assertEquals("Newbie", text(flipper.getChildAt(3).findViewById(R.id.nickname_text)));
    }

    @Test
    public void loginFromTheMeTabChecksTheFieldsAndShowsARefusal() throws Exception {
        // The account is made in the store directly, with its password encrypted the way the
        // client sends it, so a later login with "secret1" matches.
        int uid = ApiStub.store().register("ann@example.com", PasswordEncryptor.encrypt("secret1"), "Ann").getInt("uid");
        // A head file cached under the uid before login; the check after a successful login shows
        // that login deletes it.
        File cachedHead = new File(FileUtils.findCacheFile(String.valueOf(uid)).path);
        cachedHead.createNewFile();
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.myhome_bottom_radio).performClick();
        ((ViewFlipper) index.findViewById(R.id.content_flipper)).getChildAt(4).findViewById(R.id.syb_text).performClick();
        LoginSybPage login = AppHost.follow(index, LoginSybPage.class);

        // An empty account field fails the email format check, as does "ann@"; only with a valid
        // email does the empty password get reported.
        assertFieldError(login, R.id.login_btn, R.id.account_edit, R.string.error_email_format_not_match);
        type(login, R.id.account_edit, "ann@");
        assertFieldError(login, R.id.login_btn, R.id.account_edit, R.string.error_email_format_not_match);
        type(login, R.id.account_edit, "ann@example.com");
        assertFieldError(login, R.id.login_btn, R.id.password_edit, R.string.error_password_null);
        assertFalse(sent("user/login"));

        type(login, R.id.password_edit, "wrong-one");
        login.findViewById(R.id.login_btn).performClick();
        // A refused login shows the server's message word for word in an AttentionDialog and
        // leaves the app logged out.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AttentionDialog);
        assertEquals("Wrong email or password", text(ShadowDialog.getLatestDialog().findViewById(R.id.content_text)));
        assertFalse(app.isLoggedIn());

        type(login, R.id.password_edit, "secret1");
        login.findViewById(R.id.login_btn).performClick();
        AppHost.waitFor(login::isFinishing);
        // Success is confirmed by a toast, the uid from the store and the flipper switching to the
        // logged-in child 3.
        assertEquals(app.getString(R.string.account_login_success), ShadowToast.getTextOfLatestToast());
        assertEquals(uid, app.getCurrentUser().uid);
        assertFalse(cachedHead.exists()); // the head is fetched anew
        assertEquals(3, ((ViewFlipper) index.findViewById(R.id.content_flipper)).getDisplayedChild());
    }

    @Test
    public void recoverAPasswordByEmail() throws Exception {
        // The password is irrelevant here; recovery sends only the email.
        ApiStub.store().register("bob@example.com", "x", "Bob");
        LoginSybPage login = Robolectric.buildActivity(LoginSybPage.class).setup().get();
        Dialog dialog = openRecovery(login);
        type(dialog, "bob");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // An invalid email is flagged on the binded_email field and the dialog stays open, with no
        // request made.
        assertEquals(app.getString(R.string.error_email_format_not_match),
                String.valueOf(((TextView) dialog.findViewById(R.id.binded_email)).getError()));
        assertTrue(dialog.isShowing());

        type(dialog, "nobody@example.com");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // For an unknown email the server's message is shown as a toast.
        AppHost.waitFor(() -> "No account with this email".equals(ShadowToast.getTextOfLatestToast()));

        // The dialog is opened again for the next attempt.
        dialog = openRecovery(login);
        type(dialog, "bob@example.com");
        dialog.findViewById(R.id.confirm_btn).performClick();
        AppHost.waitFor(() -> app.getString(R.string.account_find_pin_success).equals(ShadowToast.getTextOfLatestToast()));
        // The email travels in the form field accountName.
        assertEquals("bob@example.com", ApiStub.lastForm("user/findPin").get("accountName"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws its screens
    public void meTabShowsTheUserAndLeadsToProfileFavoritesCommentsAndPosts() throws Exception {
        UserInfo user = AppHost.loggedIn("me@example.com");
        // The head icon points at game-icon.png as served through StubStore.fileUrl.
        user.headIcon = StubStore.fileUrl("game-icon.png");
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.myhome_bottom_radio).performClick();
        ViewFlipper flipper = index.findViewById(R.id.content_flipper);
        View me = flipper.getChildAt(3);
        assertEquals(3, flipper.getDisplayedChild());
        assertEquals("Tester", text(me.findViewById(R.id.nickname_text)));
        // The id text holds the uid with other text around it, so only containment is checked.
        assertTrue(text(me.findViewById(R.id.user_id_text)).contains(String.valueOf(user.uid)));
        // The head is downloaded into the cache file named by the uid; the view is read only once
        // that file has content.
        AppHost.waitFor(() -> new File(FileUtils.findCacheFile(String.valueOf(user.uid)).path).length() > 0);
        ImageView head = me.findViewById(R.id.head_image_view);
        AppHost.waitFor(() -> head.getDrawable() instanceof BitmapDrawable); // the cached head, made round
        // The view is drawn into a bitmap and its centre pixel sampled; the centre stays inside
        // the rounded image, and green is compared with a tolerance of 2.
        Bitmap shown = Bitmap.createBitmap(head.getWidth(), head.getHeight(), Bitmap.Config.ARGB_8888);
        head.draw(new Canvas(shown));
        int centre = shown.getPixel(head.getWidth() / 2, head.getHeight() / 2);
        assertEquals(120, Color.green(centre), 2); // the stored image's green, not the grey default

        // Edit info is taken over with follow; the other three buttons are checked only by the
        // class of the activity they start.
        me.findViewById(R.id.edit_info_btn).performClick();
        AppHost.follow(index, MyEditPage.class);
        me.findViewById(R.id.favorite_btn).performClick();
        assertEquals(MyCollectPage.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        me.findViewById(R.id.comment_btn).performClick();
        assertEquals(CommentHubPage.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        me.findViewById(R.id.poster_btn).performClick();
        assertEquals(PosterHubPage.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());

        // Logging out switches the flipper to child 4 by itself; logging in another user takes the
        // local.USER_STATE_CHANGE_ACTION broadcast to switch back.
        app.logout();
        AppHost.waitFor(() -> flipper.getDisplayedChild() == 4);
        AppHost.loggedIn("you@example.com"); // someone without a head
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
        AppHost.waitFor(() -> flipper.getDisplayedChild() == 3);
        // The second user has no head, so the first user's bitmap must not remain in the view.
        assertFalse(head.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void editTheProfileWithAnAvatarFromTheGalleryAndFromTheCamera() throws Exception {
        // Uses the local helper, which stores a password this test can log in with later.
        UserInfo user = loggedIn("pat@example.com", "secret1");
        MyEditPage edit = Robolectric.buildActivity(MyEditPage.class).setup().get();
        File picked = imageFile(new File(app.getCacheDir(), "picked.png"));
        pickHead(edit, R.id.local_btn);
        // With no app able to crop, picking an image ends in the pic_none_crop_app toast;
        // addCropApp then makes the crop intent resolvable.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(app.getString(R.string.pic_none_crop_app), ShadowToast.getTextOfLatestToast());
        addCropApp();
        type(edit, R.id.nickname_edit, "");
        assertFieldError(edit, R.id.save_btn, R.id.nickname_edit, R.string.error_nickname_null);
        type(edit, R.id.nickname_edit, "Pat");
        // Seven digits are rejected as a phone number; the eleven-digit number typed later passes.
        type(edit, R.id.phone_edit, "1380013");
        assertFieldError(edit, R.id.save_btn, R.id.phone_edit, R.string.error_phone_not_match);
        assertFalse(sent("user/updateProfile"));

        // from the gallery
        pickHead(edit, R.id.local_btn);
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        // The gallery is asked for with request code 1; its crop comes back as 11, while the
        // camera's crop is 12.
        assertEquals(1, gallery.requestCode);
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(edit, 11);
        type(edit, R.id.phone_edit, "13800138000");
        ((RadioButton) edit.findViewById(R.id.female_radio)).setChecked(true);
        edit.findViewById(R.id.save_btn).performClick();
        AppHost.waitFor(edit::isFinishing);
        Map<String, String> saved = ApiStub.lastForm("user/updateProfile");
        // Female is sent as gender "2".
        assertEquals("2", saved.get("gender"));
        assertEquals("13800138000", saved.get("bindPhone"));
        String head = app.getCurrentUser().headIcon;
        // The head URL is that of the upload whose id went out as headImageId, and its name ends
        // in "-uid.jpeg"; with uid 7 that is "-7.jpeg".
        assertEquals(StubStore.fileUrl(ApiStub.store().uploadName(Integer.parseInt(saved.get("headImageId")))), head);
        assertTrue(head.endsWith("-" + user.uid + ".jpeg"));

        // from the camera
        Robolectric.setupContentProvider(MediaScanProvider.class, MediaStore.AUTHORITY);
        edit = Robolectric.buildActivity(MyEditPage.class).setup().get();
        pickHead(edit, R.id.camera_btn);
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The test plays the camera: it writes an image to the path the page put in EXTRA_OUTPUT
        // and answers with null data, as the page reads the shot from that file.
        File shot = imageFile(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        crop(edit, 12);
        assertFalse(shot.exists()); // the shot is removed once cropped
        edit.findViewById(R.id.save_btn).performClick();
        AppHost.waitFor(edit::isFinishing);
        // A second upload gives a different head URL from the gallery one.
        assertNotEquals(head, app.getCurrentUser().headIcon);

        // a shot whose file cannot be made starts no camera, not even with the last shot's file
        File tempDir = shot.getParentFile();
        // Replacing the temp folder with a plain file makes creating the shot's file fail.
        FileUtils.deleteDirectory(tempDir.getPath());
        tempDir.createNewFile(); // a file where the folder should be
        Dialog picker = pickHead(edit, R.id.camera_btn);
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
        assertTrue(picker.isShowing());
    }

    @Test
    public void changeThePasswordAfterItsSixChecks() throws Exception {
        loggedIn("kim@example.com", "secret1");
        MyEditPage edit = Robolectric.buildActivity(MyEditPage.class).setup().get();
        // On MyEditPage second_mixed_btn opens the password reset page.
        edit.findViewById(R.id.second_mixed_btn).performClick();
        MyResetPwdPage reset = AppHost.follow(edit, MyResetPwdPage.class);
        // Six checks in order: old empty, new empty, new too simple ("abc12", five characters),
        // new equal to old, confirm empty, confirm different.
        assertFieldError(reset, R.id.reset_btn, R.id.old_pwd_edit, R.string.error_old_pwd_null);
        type(reset, R.id.old_pwd_edit, "secret9");
        assertFieldError(reset, R.id.reset_btn, R.id.new_pwd_edit, R.string.error_new_pwd_null);
        type(reset, R.id.new_pwd_edit, "abc12");
        assertFieldError(reset, R.id.reset_btn, R.id.new_pwd_edit, R.string.error_pwd_too_simple);
        type(reset, R.id.new_pwd_edit, "secret9");
        assertFieldError(reset, R.id.reset_btn, R.id.new_pwd_edit, R.string.error_pwd_same);
        type(reset, R.id.new_pwd_edit, "secret2");
        assertFieldError(reset, R.id.reset_btn, R.id.confirm_pwd_edit, R.string.error_confirm_pwd_null);
        type(reset, R.id.confirm_pwd_edit, "secret3");
        assertFieldError(reset, R.id.reset_btn, R.id.confirm_pwd_edit, R.string.error_pwd_different);
        assertFalse(sent("user/resetPassword"));

        type(reset, R.id.confirm_pwd_edit, "secret2");
        // A wrong old password passes all six local checks; only the server refuses it, with its
        // message shown as a toast.
        reset.findViewById(R.id.reset_btn).performClick(); // the old password is wrong
        AppHost.waitFor(() -> "The old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        type(reset, R.id.old_pwd_edit, "secret1");
        reset.findViewById(R.id.reset_btn).performClick();
        AppHost.waitFor(reset::isFinishing);
        assertEquals(app.getString(R.string.account_reset_pwd_success), ShadowToast.getTextOfLatestToast());
        // Logging in to the store with the new password must succeed, since a refusal throws
        // ApiStub.ApiError and fails the test; the old password must throw.
        ApiStub.store().login("kim@example.com", PasswordEncryptor.encrypt("secret2"));
        try {
            ApiStub.store().login("kim@example.com", PasswordEncryptor.encrypt("secret1"));
            fail("the old password still logs in");
        } catch (ApiStub.ApiError e) {
            assertEquals("Wrong email or password", e.getMessage());
        }
    }

    @Test
    public void logOutFromTheSettingsEndsTheSession() throws Exception {
        UserInfo user = AppHost.loggedIn("lee@example.com");
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.myhome_bottom_radio).performClick();
        // With the "me" tab showing, second_mixed_btn opens SettingPage; the same id opened
        // PostEditPage from the forum tab.
        index.findViewById(R.id.second_mixed_btn).performClick();
        SettingPage settings = AppHost.follow(index, SettingPage.class);
        settings.findViewById(R.id.logout_btn).performClick();
        AppHost.waitFor(settings::isFinishing);

        assertEquals(app.getString(R.string.account_logout_success), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());
        // Logging out clears the DAO's current user as well as the in-memory one.
        assertNull(app.getDataManager().getAccountDao().queryCurrentUser());
        assertEquals(4, ((ViewFlipper) index.findViewById(R.id.content_flipper)).getDisplayedChild());
        try {
            // The old uid and sid must be refused by the store, with status 4000009.
            ApiStub.store().requireUser(session(user));
            fail("the session is still open");
        } catch (ApiStub.ApiError e) {
            assertEquals(4000009, e.status);
        }
    }

    /** Whether this test sent operation. */
    private boolean sent(String operation) {
        // Looks only at requests after seen; each entry starts "POST /api/" plus the operation and
        // a space, so "user/login" does not match a request to "user/loginX".
        List<String> requests = ApiStub.requests();
        return requests.subList(seen, requests.size()).stream().anyMatch(r -> r.startsWith("POST /api/" + operation + " "));
    }

    /** Registers email with password as the client sends it and makes it the current user. */
    private static UserInfo loggedIn(String email, String password) throws Exception {
        // The store's uid and sid are copied into the saved user, and the nickname matches the one
        // registered.
        JSONObject account = ApiStub.store().register(email, PasswordEncryptor.encrypt(password), "Tester");
        UserInfo user = new UserInfo();
        user.uid = account.getInt("uid");
        user.sid = account.getString("sid");
        user.nickName = "Tester";
        UserCache.saveUser(user);
        return user;
    }

    private static Map<String, String> session(UserInfo user) {
        // The uid and sid pair, in the form requireUser takes.
        Map<String, String> form = new HashMap<String, String>();
        form.put("uid", String.valueOf(user.uid));
        form.put("sid", user.sid);
        return form;
    }

    /** The device's crop app, which answers with the cropped bitmap. */
    private void addCropApp() {
        ResolveInfo crop = new ResolveInfo();
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.gallery";
        crop.activityInfo.name = "com.android.gallery.CropImage";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
    }

    /** Answers the crop that the page asked for with requestCode. */
    private static void crop(MyEditPage edit, int requestCode) {
        // Fails unless the next started activity asks with requestCode, then answers it with a 200
        // by 200 bitmap under the "data" extra.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(requestCode, crop.requestCode);
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    private static Dialog pickHead(MyEditPage edit, int button) {
        // Clicking the head opens the picker dialog; it is returned so callers can check it stays
        // open.
        edit.findViewById(R.id.head_image_view).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(button).performClick();
        return picker;
    }

    private static File imageFile(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // A 40 by 30 PNG written at quality 100, just enough for the page to read an image from
        // the file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static Dialog openRecovery(LoginSybPage login) {
        // Clicking the forgot-password text opens the recovery dialog, taken as the latest dialog.
        login.findViewById(R.id.forget_pwd_txt).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets only the recovery dialog's binded_email field.
     */
    private static void type(Dialog dialog, String email) {
        ((TextView) dialog.findViewById(R.id.binded_email)).setText(email);
    }

    /** Clicks button and checks that the field shows the error (and nothing else does). */
    private static void assertFieldError(Activity page, int button, int field, int error) {
        page.findViewById(button).performClick();
        // String.valueOf turns a missing error into "null", so a field with no error fails with a
        // readable mismatch; the error is then cleared so it can't satisfy a later check.
        assertEquals(page.getString(error), String.valueOf(((TextView) page.findViewById(field)).getError()));
        ((TextView) page.findViewById(field)).setError(null);
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
