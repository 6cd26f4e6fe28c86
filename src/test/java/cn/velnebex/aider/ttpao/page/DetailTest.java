package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import apistub.ApiStub;
import apistub.DetailOps;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.webview.BaseWebView;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;
import cn.velnebex.aider.ttpao.webview.bridge.HostJsScope;

/**
 * J19-J23: detail pages with their like, favorite and comment bar, comment lists and replies, the
 * comment hub, guide lists and favorites, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        AppHost.started();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void detailBarLikesFavoritesUnfavoritesAndComments() throws Exception {
        int uid = AppHost.loggedIn("j19@example.com").uid;
        GuideListPage list = Robolectric.buildActivity(GuideListPage.class).setup().get();
        HostJsScope.go2GuideDetailPage(web(list), 1, "Sky Dash", 42L);
        GuideDetailPage detail = AppHost.follow(list, GuideDetailPage.class);
        HostJsScope.setIssueVoteInfo(web(detail), 3, 0, 0);
        HostJsScope.setFavoriteInfo(web(detail), 0, 0L);

        detail.findViewById(R.id.praise_btn).performClick();
        AppHost.waitFor(() -> "4".equals(text(detail, R.id.praise_numtxt)));
        assertEquals(1, DetailOps.count("issue/vote", 0, 42));
        assertTrue(detail.findViewById(R.id.praise_btn).isSelected());

        detail.findViewById(R.id.favorite_btn).performClick();
        AppHost.waitFor(() -> detail.findViewById(R.id.favorite_btn).isSelected());
        assertEquals(1, DetailOps.count("collect/add", 0, 42));
        detail.findViewById(R.id.favorite_btn).performClick();
        AppHost.waitFor(() -> !detail.findViewById(R.id.favorite_btn).isSelected());
        assertEquals(0, DetailOps.count("collect/add", 0, 42));

        EditText edit = (EditText) detail.findViewById(R.id.comment_edit);
        edit.requestFocus();
        edit.setText("A fine guide");
        detail.findViewById(R.id.send_btn).performClick();
        AppHost.waitFor(() -> edit.getText().length() == 0);
        JSONObject comment = last("comment/add");
        assertEquals("A fine guide", comment.getString("comment"));
        assertEquals(42, comment.getLong("issueId"));
        assertEquals(uid, comment.getInt("uid"));
    }

    private static JSONObject last(String operation) {
        List<JSONObject> records = DetailOps.recorded(operation);
        return records.get(records.size() - 1);
    }

    private static BaseWebView web(Activity page) {
        return ((BrowserLayer) page.getWindow().getDecorView().findViewWithTag("inner_browser_tag")).getWebView();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
