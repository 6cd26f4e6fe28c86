/*
 * Helpers and tests for the prompt() bridge between a page's script and the host. call builds the
 * JSON message {method, types, args} the injected script sends and hands it to the shared
 * BrowserChromeClient's onJsPrompt. It returns the parsed answer, whose code is 200 on success or
 * 500 with an error text in result. Callbacks reach the page as loaded javascript: URLs of the
 * form HostApp.callback(id, status, args), read back through lastLoaded. The tests cover injection
 * of the bridge script by load progress, navigation with extras, dispatch to each group's target,
 * and matching by method name and argument count. The other web view test classes reuse these
 * helpers.
 */
package cn.velnebex.aider.ttpao.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.GuideDetailPage;
import cn.velnebex.aider.ttpao.page.GuideListPage;
import cn.velnebex.aider.ttpao.page.NewsCommentPage;
import cn.velnebex.aider.ttpao.page.PosterDetailPage;
import cn.velnebex.aider.ttpao.page.ReplyCommentPage;
import cn.velnebex.aider.ttpao.page.WebAppPage;
import cn.velnebex.aider.ttpao.page.dialog.AttentionDialog;
import cn.velnebex.aider.ttpao.page.dialog.ConfirmDialog;
import cn.velnebex.aider.ttpao.service.DownloadService;
import cn.velnebex.aider.ttpao.webview.bridge.JsBridge;
import cn.velnebex.aider.ttpao.window.CenterDialog;
import cn.velnebex.aider.ttpao.window.FloatCircle;

/**
 * J42: a page's script calls the host through prompt() and is called back, and the dispatch rules.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Base of every page URL the host builds, for example PAGES + "guide-list?...".
     */
    static final String PAGES = ApiStub.BASE_URL + "page/";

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

    /** A function argument: the bridge script sends the id it keeps the function under. */
    static final class Fn {
        /**
         * Sent in place of the function with the type "function", and later named as the first
         * number in HostApp.callback(id, ...).
         */
        final int id;

        Fn(int id) {
            this.id = id;
        }
    }

    /**
     * Hands onJsPrompt the message the injected script builds for HostApp.method(args...) and
     * returns the answer that prompt() gives the page.
     */
    static JSONObject call(WebView view, String method, Object... args) throws Exception {
        // types and values stay parallel, one entry per argument. For example confirm("Delete
        // it?", "Delete", new Fn(1)) sends types ["string","string","function"] and args ["Delete
        // it?","Delete",1]. Any argument that is not an Fn, String, Boolean or JSONObject, such as
        // an Integer, is typed "number".
        JSONArray types = new JSONArray();
        JSONArray values = new JSONArray();
        for (Object arg : args) {
            types.put(arg instanceof Fn ? "function" : arg instanceof String ? "string"
                    : arg instanceof Boolean ? "boolean" : arg instanceof JSONObject ? "object" : "number");
            values.put(arg instanceof Fn ? ((Fn) arg).id : arg);
        }
        String message = new JSONObject().put("method", method).put("types", types).put("args", values).toString();
        // The receiver does nothing; the answer is read back from the result with getStringResult
        // once onJsPrompt has confirmed it.
        JsPromptResult result = new JsPromptResult(r -> { });
        // Goes through the singleton client rather than the view's own, and fails the test unless
        // onJsPrompt reports the prompt as handled.
        assertTrue(BrowserChromeClient.getInstance().onJsPrompt(view, view.getUrl(), message, "", result));
        return new JSONObject(result.getStringResult());
    }

    static BaseWebView webOf(Activity page) {
        return layerOf(page).getWebView();
    }

    static BrowserLayer layerOf(Activity page) {
        // Finds the page's browser layer by its tag anywhere in the window; a page without one
        // gives null here, and webOf then throws.
        return (BrowserLayer) page.getWindow().getDecorView().findViewWithTag("inner_browser_tag");
    }

    /** The last URL or script the web view was given, once posted work has run. */
    static String lastLoaded(WebView view) {
        // loadUrl work may be posted to the main thread, so the looper is run first or the shadow
        // would still report the previous URL.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastLoadedUrl();
    }

    static GuideListPage guideList() {
        // The extras checked as URL parameters in BrowserLayerTest; setup runs the page through
        // create, start and resume.
        Intent intent = new Intent().putExtra("gameId", 3).putExtra("gameName", "Guides & Tips").putExtra("categoryId", 7);
        return Robolectric.buildActivity(GuideListPage.class, intent).setup().get();
    }

    @Test
    public void aPageGetsTheBridgeCallsTheHostAndIsCalledBack() throws Exception {
        BaseWebView web = webOf(guideList());
        BrowserChromeClient chrome = (BrowserChromeClient) shadowOf(web).getWebChromeClient();
        // At 20% the script is not yet injected, at 30% it is, as the whole bridgeScript loaded as
        // a javascript: URL.
        chrome.onProgressChanged(web, 20);
        assertFalse(lastLoaded(web).startsWith("javascript:"));
        chrome.onProgressChanged(web, 30);
        assertEquals("javascript:" + JsBridge.bridgeScript, lastLoaded(web));
        assertTrue(JsBridge.bridgeScript.contains("app.confirm=call('confirm');"));

        // The prompt is answered 200 at once; the dialog's choice arrives later through the
        // callback.
        JSONObject answer = call(web, "confirm", "Delete it?", "Delete", new Fn(1));
        assertEquals(200, answer.getInt("code"));
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete it?", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Delete", ((TextView) dialog.findViewById(R.id.confirm_btn)).getText().toString());
        dialog.findViewById(R.id.confirm_btn).performClick();
        // Confirm calls function 1 with status 0 and the argument true.
        assertEquals("javascript:HostApp.callback(1, 0 ,true);", lastLoaded(web));

        // the next page is given the bridge again
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGES + "other", null);
        chrome.onProgressChanged(web, 100);
        assertEquals("javascript:" + JsBridge.bridgeScript, lastLoaded(web));
    }

    @Test
    public void navigationStartsEachPageWithItsExtras() throws Exception {
        GuideListPage page = guideList();
        BaseWebView web = webOf(page);
        // Each argument becomes a named extra of the next page, which puts it into its URL, for
        // example posterTitle "A post" sent as A+post.
        call(web, "go2PosterDetailPage", 11, "A post", 2);
        String poster = lastLoaded(webOf(AppHost.follow(page, PosterDetailPage.class)));
        assertTrue(poster, poster.startsWith(PAGES + "poster-detail?"));
        assertTrue(poster, poster.contains("posterId=11") && poster.contains("posterTitle=A+post") && poster.contains("posterType=2"));

        call(web, "go2ReplyCommentPage", 12, 13);
        String reply = lastLoaded(webOf(AppHost.follow(page, ReplyCommentPage.class)));
        assertTrue(reply, reply.contains("posterId=12") && reply.contains("primaryId=13"));

        // A web app page loads the URL it is given unchanged, query included.
        call(web, "go2WebAppPage", "Help", "http://127.0.0.1:18765/page/help?a=1");
        assertEquals("http://127.0.0.1:18765/page/help?a=1", lastLoaded(webOf(AppHost.follow(page, WebAppPage.class))));

        call(web, "goBack");
        assertTrue(page.isFinishing());
    }

    @Test
    public void eachGroupReachesItsTarget() throws Exception {
        GuideListPage page = guideList();
        BaseWebView web = webOf(page);
        assertEquals(Build.VERSION.SDK_INT, call(web, "getOsSdk").getInt("result"));
        assertEquals(200, call(web, "statEvent", "share", new JSONObject().put("to", "friend")).getInt("code"));

        JSONObject app = new JSONObject().put("appId", "9").put("appName", "Game")
                .put("downUrl", ApiStub.BASE_URL + "files/game.apk").put("iconUrl", "");
        call(web, "startDownLoad", app);
        Intent download = null;
        // Drains every started service intent and keeps the last one, which stays null if none was
        // started.
        for (Intent next; (next = shadowOf(page).getNextStartedService()) != null; download = next) {
        }
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // downloadUrl is private, so it is read by reflection from the parcelled DownloadInfo
        // extra.
        Field url = DownloadService.DownloadInfo.class.getDeclaredField("downloadUrl");
        url.setAccessible(true);
        assertEquals(ApiStub.BASE_URL + "files/game.apk", url.get(download.getParcelableExtra("download_info")));

        // the float dialog: its page opens a news item in the dialog, by the web view's args
        FloatCircle.show();
        // The circle view is kept in a private static field, read here so its touch listener can
        // be driven; a down then an up with no move opens the dialog.
        Field instance = FloatCircle.class.getDeclaredField("instance");
        instance.setAccessible(true);
        View circle = (View) instance.get(null);
        shadowOf(circle).getOnTouchListener().onTouch(circle, touch(MotionEvent.ACTION_DOWN));
        shadowOf(circle).getOnTouchListener().onTouch(circle, touch(MotionEvent.ACTION_UP));
        CenterDialog floatDialog = FloatCircle.getDialog();
        BaseWebView floatWeb = ((BrowserLayer) floatDialog.findViewById(R.id.browser)).getWebView();
        call(floatWeb, "showFloatGuideDetail", 7, false);
        // In the float dialog the call loads the news page into the dialog's own web view instead
        // of starting a page.
        assertEquals(PAGES + "float-newsDetail?newsId=7", lastLoaded(floatWeb));
        FloatCircle.hide();

        // comment input and vote counts on BottomInputActivity pages
        AppHost.loggedIn("bridge@example.com");
        NewsCommentPage comments = Robolectric.buildActivity(NewsCommentPage.class,
                new Intent().putExtra("newsId", 5L)).setup().get();
        // Five arguments, the last a function; the page answers 200 and shows a comment input
        // whose text holds "Reply to Bob: ".
        assertEquals(200, call(webOf(comments), "replyNewsComment", 5, 6, 7, "Bob", new Fn(2)).getInt("code"));
        ArrayList<View> input = new ArrayList<View>();
        comments.getWindow().getDecorView().findViewsWithText(input, "Reply to Bob: ", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(input.get(0) instanceof EditText && input.get(0).isShown());

        GuideDetailPage detail = Robolectric.buildActivity(GuideDetailPage.class,
                new Intent().putExtra("newsId", 5L)).setup().get();
        // The vote call with 5, 12 and 1 sets the praise counter of the detail page to 12.
        call(webOf(detail), "setIssueVoteInfo", 5, 12, 1);
        assertEquals("12", ((TextView) detail.findViewById(R.id.praise_numtxt)).getText().toString());
    }

    @Test
    public void callsGoByNameAndArgumentCount() throws Exception {
        GuideListPage page = guideList();
        BaseWebView web = webOf(page);
        // toast with one argument uses the short duration, with two the given one, so overloads
        // are told apart by argument count.
        call(web, "toast", "Saved");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        call(web, "toast", "Saved", Toast.LENGTH_LONG);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // a number sent as text still reaches a long parameter; results come back typed
        call(web, "go2VideoCommentPage", "15");
        assertEquals(15L, shadowOf(page).getNextStartedActivity().getLongExtra("videoId", 0));
        // Results keep their Java type: the uid comes back as the number 0 and confirmLogin as
        // false, not as text.
        assertEquals(0, call(web, "getLoginUid").get("result"));
        assertEquals(false, call(web, "confirmLogin").get("result")); // and asks to log in
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttentionDialog);

        // An unknown name, or a known name with an argument count no method takes, answers 500
        // with a message naming the method and the count.
        JSONObject unknown = call(web, "fly");
        assertEquals(500, unknown.getInt("code"));
        assertEquals("method fly with 0 arguments not found", unknown.getString("result"));
        assertEquals(500, call(web, "toast").getInt("code"));
        // A method of another page group is refused on a guide list page.
        JSONObject refused = call(web, "replyNewsComment", 5, 6, 7, "Bob", new Fn(1));
        assertEquals("replyNewsComment not support at this page", refused.getString("result"));
        // A download object with only appId lacks the fields the download needs and is rejected.
        assertEquals("parameter missing", call(web, "startDownLoad", new JSONObject().put("appId", "9")).getString("result"));

        // a callback kept for more calls comes back with status 1
        call(web, "setOnScrollBottomListener", 100, new Fn(4));
        web.scrollTo(0, 50);
        assertEquals("javascript:HostApp.callback(4, 1 );", lastLoaded(web));
    }

    static MotionEvent touch(int action) {
        // A single pointer event at 10, 10 with both times 0.
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }
}
