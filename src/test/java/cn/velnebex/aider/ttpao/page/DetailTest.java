/*
 * Robolectric tests drive the guide detail page, the news, video and reply comment pages, the
 * comment and posts hubs, guide lists and the favorites page through their views and through
 * HostJsScope calls that play the part of each page's web content, then check what the ApiStub
 * server recorded. The stub server starts once for the class, while every test runs between
 * AppHost.started and AppHost.endProcess. Results that travel through the server or through
 * broadcasts arrive later, so the tests wait on view or pref state with AppHost.waitFor instead of
 * asserting at once. The helpers do several jobs: they open a detail page with known like and
 * favorite state, send a comment through its bar, and read the newest DetailOps record. They also
 * count like, favorite and comment requests and find a page's web view by its inner browser tag.
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TreeSet;

import apistub.ApiStub;
import apistub.DetailOps;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;
import cn.velnebex.aider.ttpao.service.CorePollService;
import cn.velnebex.aider.ttpao.webview.BaseWebView;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;
import cn.velnebex.aider.ttpao.webview.bridge.HostJsScope;
import cn.velnebex.aider.ttpao.webview.bridge.JsCallback;

/**
 * J19-J23: detail pages with their like, favorite and comment bar, comment lists and replies, the
 * comment and posts hubs, guide lists and favorites, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @BeforeClass
    public static void server() {
        // One stub server serves every test in the class, and each test works on its own issue id
        // (42, 43, 44), so counts keyed on an id stay apart.
        ApiStub.start();
    }

    @Before
    public void start() throws Exception {
        // Paired with endProcess in end, so each test begins from a freshly started app.
        AppHost.started();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void detailBarLikesFavoritesUnfavoritesAndComments() throws Exception {
        // The uid is kept to check that the comment request names the logged-in user.
        int uid = AppHost.loggedIn("j19@example.com").uid;
        // detailPage seeds 3 likes, so one like click must show 3 + 1 = "4".
        GuideDetailPage detail = detailPage(42L);
        assertTrue(detail.findViewById(R.id.praise_btn).isShown());

        detail.findViewById(R.id.praise_btn).performClick();
        // The new count shows only after the vote round trip, hence the wait on the text rather
        // than an immediate assert.
        AppHost.waitFor(() -> "4".equals(text(detail, R.id.praise_numtxt)));
        // Exactly one vote is recorded for issue 42.
        assertEquals(1, DetailOps.count("issue/vote", 0, 42));
        assertTrue(detail.findViewById(R.id.praise_btn).isSelected());

        detail.findViewById(R.id.favorite_btn).performClick();
        AppHost.waitFor(() -> detail.findViewById(R.id.favorite_btn).isSelected());
        assertEquals(1, DetailOps.count("collect/add", 0, 42));
        // A second click on a selected favorite removes it, and the collect count for issue 42
        // falls back to 0, so the button toggles rather than adding twice.
        detail.findViewById(R.id.favorite_btn).performClick();
        AppHost.waitFor(() -> !detail.findViewById(R.id.favorite_btn).isSelected());
        assertEquals(0, DetailOps.count("collect/add", 0, 42));

        // comment returns only once the edit box is empty, so the record read next is this
        // comment's.
        comment(detail, "A fine guide");
        JSONObject comment = last("comment/add");
        assertEquals("A fine guide", comment.getString("comment"));
        assertEquals(42, comment.getLong("issueId"));
        assertEquals(uid, comment.getInt("uid"));
    }

    @Test
    public void aNewsCommentGetsAReplyNamingItsParent() throws Exception {
        // This account writes the parent comment, and its uid is later expected as parentUserId
        // and as the one who gets an unread entry.
        int author = AppHost.loggedIn("j20a@example.com").uid;
        GuideDetailPage detail = detailPage(43L);
        comment(detail, "First comment here");
        // The commentId the stub assigned to the parent is what the reply must name.
        long parentId = last("comment/add").getLong("commentId");

        // The login switches to a second account, so the reply comes from someone other than the
        // parent's author.
        AppHost.loggedIn("j20b@example.com");
        detail.findViewById(R.id.second_mixed_btn).performClick();
        // AppHost.follow returns the activity that the second mixed button started from the detail
        // page.
        NewsCommentPage comments = AppHost.follow(detail, NewsCommentPage.class);
        BaseWebView web = web(comments);
        // The call plays the comment page's script asking to reply, with callback id 7. It must
        // bring up the reply edit in the bar's current section.
        HostJsScope.replyNewsComment(web, 43L, parentId, author, "Ann", new JsCallback(web, 7));
        EditText edit = (EditText) bar(comments).findViewById(R.id.comment_edit);
        assertTrue(edit.isShown());
        edit.append("I agree with you");
        bar(comments).findViewById(R.id.send_btn).performClick();
        // The edit hiding again marks the reply as sent.
        AppHost.waitFor(() -> !edit.isShown());

        JSONObject reply = last("comment/add");
        assertEquals("I agree with you", reply.getString("comment"));
        assertEquals(43, reply.getLong("issueId"));
        assertEquals(parentId, reply.getLong("parentCommentId"));
        assertEquals(author, reply.getInt("parentUserId"));
        // The parent's author now holds 1 at index 1 of the stub's unread counts.
        assertEquals(1, ApiStub.store().unread(author)[1]);
        // The reply's outcome goes back to the page script as a javascript: URL naming callback 7.
        AppHost.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:HostApp.callback(7,"));
    }

    @Test
    public void detailBarRulesAndLoginChange() throws Exception {
        // No loggedIn call precedes this, so the page is used logged out.
        GuideDetailPage detail = detailPage(44L);
        // This is the baseline number of issue, collect and comment requests, compared later to
        // prove the refused actions sent nothing.
        long sent = detailRequests();
        for (int button : new int[] {R.id.praise_btn, R.id.favorite_btn}) {
            detail.findViewById(button).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof AttentionDialog); // log in first
            ShadowDialog.getLatestDialog().dismiss();
        }
        ((EditText) detail.findViewById(R.id.comment_edit)).setText("Hello there");
        // Sending text while logged out also raises a dialog, and the request count stays at its
        // baseline.
        detail.findViewById(R.id.send_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(sent, detailRequests());

        AppHost.loggedIn("j19r@example.com");
        // The user-state broadcast makes the page reload its web view exactly once. The vote info
        // is then seeded again for issue 44 before liking.
        LocalBroadcastManager.getInstance(detail).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
        AppHost.waitFor(() -> shadowOf(web(detail)).getReloadInvocations() == 1);
        HostJsScope.setIssueVoteInfo(web(detail), 44, 3, 0);
        detail.findViewById(R.id.praise_btn).performClick();
        AppHost.waitFor(() -> detail.findViewById(R.id.praise_btn).isSelected());
        sent = detailRequests();
        detail.findViewById(R.id.praise_btn).performClick(); // already liked
        assertEquals(detail.getString(R.string.praise_already), ShadowToast.getTextOfLatestToast());
        ((EditText) detail.findViewById(R.id.comment_edit)).setText(" abc");
        detail.findViewById(R.id.send_btn).performClick();
        assertEquals(detail.getString(R.string.comment_not_enough), ShadowToast.getTextOfLatestToast());
        // Neither the repeated like nor the refused comment reached the server.
        assertEquals(sent, detailRequests());
    }

    @Test
    public void repliesGoToTheirTargetAndTheBarResetsOrCancels() throws Exception {
        AppHost.loggedIn("j20r@example.com");
        // The hub is built directly, and its web view stands in for the script that opens a
        // video's comment page.
        CommentHubPage hub = Robolectric.buildActivity(CommentHubPage.class).setup().get();
        HostJsScope.go2VideoCommentPage(web(hub), 9L);
        VideoCommentPage video = AppHost.follow(hub, VideoCommentPage.class);
        BaseWebView web = web(video);
        // The call opens the reply edit for video 9. Nothing is sent in this part; clearing the
        // text ends the reply.
        HostJsScope.replyVideoComment(web, 9L, 1L, 2, "Bo", new JsCallback(web, 1));
        EditText edit = (EditText) bar(video).findViewById(R.id.comment_edit);
        assertTrue(edit.isShown());
        edit.setText(""); // cancels the reply
        assertFalse(edit.isShown());

        // Back on the hub, a reply page is opened with 77 and then 5.
        HostJsScope.go2ReplyCommentPage(web(hub), 77L, 5L);
        ReplyCommentPage replies = AppHost.follow(hub, ReplyCommentPage.class);
        web = web(replies);
        // commentReposter takes 5 before 77, the reverse order of go2ReplyCommentPage. The record
        // below shows issueId 77 and questionId 5.
        HostJsScope.commentReposter(web, 5L, 77L, new JsCallback(web, 2));
        EditText input = (EditText) bar(replies).findViewById(R.id.comment_edit);
        input.setText("Good point made");
        bar(replies).findViewById(R.id.send_btn).performClick();
        AppHost.waitFor(() -> !input.isShown());
        JSONObject comment = last("comment/add");
        // A comment sent from the reply page is recorded with issueType 1.
        assertEquals(1, comment.getInt("issueType"));
        assertEquals(77, comment.getLong("issueId"));
        assertEquals(5, comment.getLong("questionId"));
        // After a send, the bar's edit is left empty for the next comment.
        assertEquals("", input.getText().toString());

        // This replies to the comment just stored, passing its commentId and uid, so the next
        // record can be checked for parentCommentId.
        HostJsScope.replyReposterComment(web, 5L, 77L, comment.getLong("commentId"), comment.getInt("uid"), "Me",
                new JsCallback(web, 3));
        // bar is called again because the flipper may now show a different section.
        EditText reply = (EditText) bar(replies).findViewById(R.id.comment_edit);
        // The edit is pre-filled with a prefix naming the target. The recorded text below holds
        // only what was appended, so the prefix is not sent.
        assertEquals("Reply to Me: ", reply.getText().toString());
        reply.append("And more here");
        bar(replies).findViewById(R.id.send_btn).performClick();
        AppHost.waitFor(() -> !reply.isShown());
        assertEquals(comment.getLong("commentId"), last("comment/add").getLong("parentCommentId"));
        assertEquals("And more here", last("comment/add").getString("comment"));
    }

    @Test
    public void hubOpensOnItsTabAndClearsTheUnreadDot() throws Exception {
        AppHost.loggedIn("j21@example.com");
        // Two unread comments are seeded so that the red dot shows on the index page's tab 3.
        MainApp.getInstance().getPrefs().edit().putInt("pref_unread_comment_count", 2).commit();
        IndexPage index = Robolectric.buildActivity(IndexPage.class, new Intent().putExtra("index_tab_idx", 3)).setup().get();
        assertTrue(index.findViewById(R.id.comment_redot).isShown());
        index.findViewById(R.id.comment_btn).performClick();
        CommentHubPage hub = AppHost.follow(index, CommentHubPage.class);
        // A hub opened from that tab's comment button starts on the others-comment page.
        assertTrue(String.valueOf(shadowOf(web(hub)).getLastLoadedUrl()).endsWith("/others-comment"));
        // Opening the hub clears the dot and removes the pref key outright instead of storing 0.
        assertFalse(index.findViewById(R.id.comment_redot).isShown());
        assertFalse(MainApp.getInstance().getPrefs().contains("pref_unread_comment_count"));

        BaseWebView web = web(hub);
        // The dialog gets callbacks 4 and 5. Tapping its reply text answers through callback 4 and
        // closes the dialog.
        HostJsScope.popHubSelectDialog(web, new JsCallback(web, 4), new JsCallback(web, 5));
        ShadowDialog.getLatestDialog().findViewById(R.id.reply_text).performClick();
        AppHost.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:HostApp.callback(4,"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hubOnMyCommentsMarksNothingReadUntilTheOthersTab() throws Exception {
        MainApp.getInstance().getPrefs().edit().putInt("pref_unread_comment_count", 2).commit();
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        // select_type 1 opens the hub on its second tab.
        CommentHubPage hub = Robolectric.buildActivity(CommentHubPage.class,
                new Intent(index, CommentHubPage.class).putExtra("select_type", 1)).setup().get();
        ViewPager pager = (ViewPager) hub.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // The regex strips each URL from "http" to its last slash, leaving page name and query.
        // Only the selected tab has loaded.
        assertEquals("[my-comment?select_type=1]", loaded(pager).replaceAll("http[^,\\]]*/", ""));
        AppHost.waitFor(() -> true); // the broadcasts sent so far are delivered
        // The key still holds 2, so the my-comment tab marks nothing read.
        assertEquals(2, MainApp.getInstance().getPrefs().getInt("pref_unread_comment_count", 0));

        // The tabs' RadioGroup is the first child of track_tabview, and its first button selects
        // page 0.
        RadioGroup tabs = (RadioGroup) ((ViewGroup) hub.findViewById(R.id.track_tabview)).getChildAt(0);
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        // Selecting the others tab removes the key, though only after a delay.
        AppHost.waitFor(() -> !MainApp.getInstance().getPrefs().contains("pref_unread_comment_count"));
    }

    @Test
    public void postsHubClearsTheReplyDotOnOthersRepliesAndLaterPollsLeaveItOut() throws Exception {
        int uid = AppHost.loggedIn("j21p@example.com").uid;
        IndexPage index = Robolectric.buildActivity(IndexPage.class, new Intent().putExtra("index_tab_idx", 3)).setup().get();
        // The fourth flipper child is the tab holding both dots and the buttons used below.
        View me = ((ViewGroup) index.findViewById(R.id.content_flipper)).getChildAt(3);
        View replyDot = me.findViewById(R.id.poster_redot);
        View commentDot = me.findViewById(R.id.comment_redot);
        // The stub is given unread entries for this user before the poll service starts.
        ApiStub.store().addUnread(uid, 1, 1);
        ServiceController<CorePollService> poll = Robolectric.buildService(CorePollService.class).create();
        AppHost.waitFor(() -> replyDot.isShown() && commentDot.isShown()); // the first tick polls at once
        // The service is destroyed after the dots show, so later ticks don't interfere with the
        // next steps.
        poll.destroy();

        // A posts hub built with select_type 2 leaves the reply dot shown, as the next assert
        // checks.
        Robolectric.buildActivity(PosterHubPage.class, new Intent(index, PosterHubPage.class).putExtra("select_type", 2)).setup();
        AppHost.waitFor(() -> true);
        assertTrue(replyDot.isShown());
        me.findViewById(R.id.poster_btn).performClick();
        PosterHubPage hub = AppHost.follow(index, PosterHubPage.class);
        // Opened from poster_btn, the hub starts on others-reply, and that clears the reply dot.
        assertTrue(String.valueOf(shadowOf(web(hub)).getLastLoadedUrl()).endsWith("/others-reply"));
        AppHost.waitFor(() -> !replyDot.isShown());
        me.findViewById(R.id.comment_btn).performClick();
        AppHost.follow(index, CommentHubPage.class);
        AppHost.waitFor(() -> !commentDot.isShown());

        ApiStub.store().addUnread(uid, 0, 1); // a new comment alone: the replies read stay read
        poll = Robolectric.buildService(CorePollService.class).create();
        // The next poll shows only the comment dot, because the replies read earlier stay read.
        AppHost.waitFor(() -> commentDot.isShown());
        assertFalse(replyDot.isShown());
        poll.destroy();
    }

    @Test
    public void guideListsAndSubCategoryTabsLoadTheirIds() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        // The news tab is child 0 of the flipper, and its web view acts as the script that opens
        // the category list.
        BaseWebView news = web(((ViewGroup) index.findViewById(R.id.content_flipper)).getChildAt(0));
        HostJsScope.go2GuideCatePage(news, 1, "Sky Dash", 7);
        GuideListPage list = AppHost.follow(index, GuideListPage.class);
        assertEquals("Sky Dash", text(list, R.id.top_title_text));
        String url = shadowOf(web(list)).getLastLoadedUrl();
        // The list page's title comes from the name argument, and its URL carries categoryId 7 and
        // gameId 1.
        assertTrue(url, url.contains("/guide-list?") && url.contains("categoryId=7") && url.contains("gameId=1"));

        // Two sub-categories give a paged tab view. Only the first tab loads at once, and the
        // second loads once it is selected.
        HostJsScope.go2GuideSubCatePage(web(list), new JSONObject(
                "{total:2,cateName:'Heroes',subCateIds:[11,12],subCateNames:['Tanks','Mages']}"));
        GuideSubCatePage tabs = AppHost.follow(list, GuideSubCatePage.class);
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.view_pager);
        // loaded sorts the URLs, so the match doesn't depend on child order. The failure message
        // shows the actual list.
        assertTrue(loaded(pager), loaded(pager).matches("\\[[^,]*categoryId=11[^,]*\\]"));
        pager.setCurrentItem(1);
        assertTrue(loaded(pager), loaded(pager).matches("\\[[^,]*categoryId=11[^,]*, [^,]*categoryId=12[^,]*\\]"));

        // With one sub-category, a new page opens and loads category 13.
        HostJsScope.go2GuideSubCatePage(web(list), new JSONObject(
                "{total:1,cateName:'Items',subCateIds:[13],subCateNames:['All']}"));
        assertTrue(shadowOf(web(AppHost.follow(list, GuideSubCatePage.class))).getLastLoadedUrl().contains("categoryId=13"));
        // The list's second mixed button leads to the search page.
        list.findViewById(R.id.second_mixed_btn).performClick();
        AppHost.follow(list, SearchPage.class);
    }

    @Test
    public void favoritesPageOpensFromMyHome() throws Exception {
        AppHost.loggedIn("j23@example.com");
        IndexPage index = Robolectric.buildActivity(IndexPage.class, new Intent().putExtra("index_tab_idx", 3)).setup().get();
        // The favorite button on the index page's tab 3 opens a page that loads /mycollect.
        index.findViewById(R.id.favorite_btn).performClick();
        MyCollectPage favorites = AppHost.follow(index, MyCollectPage.class);
        assertTrue(shadowOf(web(favorites)).getLastLoadedUrl().endsWith("/mycollect"));
    }

    private static GuideDetailPage detailPage(long newsId) throws Exception {
        // The detail page is opened from a guide list's web view, as its script does, for game 1
        // and the given news id.
        GuideListPage list = Robolectric.buildActivity(GuideListPage.class).setup().get();
        HostJsScope.go2GuideDetailPage(web(list), 1, "Sky Dash", newsId);
        GuideDetailPage detail = AppHost.follow(list, GuideDetailPage.class);
        // The page starts at 3 likes, not yet liked, and not favorited, so the first clicks in
        // each test have known outcomes. The id is narrowed to int for this call.
        HostJsScope.setIssueVoteInfo(web(detail), (int) newsId, 3, 0);
        HostJsScope.setFavoriteInfo(web(detail), 0, 0L);
        return detail;
    }

    /** Types text into the detail bar and sends it. */
    private static void comment(GuideDetailPage detail, String text) throws Exception {
        EditText edit = (EditText) detail.findViewById(R.id.comment_edit);
        edit.requestFocus();
        edit.setText(text);
        detail.findViewById(R.id.send_btn).performClick();
        // An emptied edit is taken as the sign that the send went through.
        AppHost.waitFor(() -> edit.getText().length() == 0);
    }

    /** The like, favorite and comment requests so far, answered or refused. */
    private static long detailRequests() {
        // The stub logs requests as "METHOD path" strings. Refused attempts are counted too if
        // they reached the server.
        return ApiStub.requests().stream().filter(r -> r.matches("POST /api/(issue|collect|comment)/.*")).count();
    }

    private static JSONObject last(String operation) {
        // The newest record is returned, and an empty list makes get(-1) throw.
        List<JSONObject> records = DetailOps.recorded(operation);
        return records.get(records.size() - 1);
    }

    /** The pages the pager's tabs have loaded, sorted. */
    private static String loaded(ViewPager pager) {
        // A TreeSet drops duplicates and sorts, and tabs that have not loaded yet give null and
        // are skipped.
        TreeSet<String> urls = new TreeSet<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            String url = shadowOf(web(pager.getChildAt(i))).getLastLoadedUrl();
            if (url != null) {
                urls.add(url);
            }
        }
        return urls.toString();
    }

    /** The section the page's bottom bar shows. */
    private static View bar(Activity page) {
        // comment_edit sits three levels below the bar's ViewFlipper, whose current child is
        // returned, so callers search only the section now showing.
        return ((ViewFlipper) page.findViewById(R.id.comment_edit).getParent().getParent().getParent()).getCurrentView();
    }

    private static BaseWebView web(Activity page) {
        // Searching from the decor view covers the whole window.
        return web(page.getWindow().getDecorView());
    }

    private static BaseWebView web(View view) {
        // If no BrowserLayer carries the tag yet, this throws a NullPointerException.
        return ((BrowserLayer) view.findViewWithTag("inner_browser_tag")).getWebView();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
