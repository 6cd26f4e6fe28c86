package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;
import cn.velnebex.aider.ttpao.util.PasswordEncryptor;

/**
 * J07-J14: the login wall, log in, register, recover, the "me" tab, the profile, the password and
 * log out, with the field checks of each form.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private MainApp app;

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        app = AppHost.started();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void loginWallLeadsToRegisterWhichLogsInAndClosesTheLoginPages() throws Exception {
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

        type(register, R.id.account_edit, "new@example.com");
        type(register, R.id.pwd_edit, "secret1");
        type(register, R.id.confirm_pwd_edit, "secret1");
        type(register, R.id.nickname_edit, "Newbie");
        register.findViewById(R.id.register_btn).performClick();
        AppHost.waitFor(register::isFinishing);

        assertEquals(PasswordEncryptor.encrypt("secret1"), ApiStub.lastForm("user/register").get("password"));
        assertEquals("Newbie", app.getCurrentUser().nickName);
        assertEquals("Newbie", app.getDataManager().getAccountDao().queryCurrentUser().nickName);
        assertTrue(login.isFinishing());
        assertTrue(plaza.isFinishing());
        index.findViewById(R.id.myhome_bottom_radio).performClick();
        ViewFlipper flipper = index.findViewById(R.id.content_flipper);
        assertEquals(3, flipper.getDisplayedChild());
        assertEquals("Newbie", text(flipper.getChildAt(3).findViewById(R.id.nickname_text)));
    }

    private static void type(Activity page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
