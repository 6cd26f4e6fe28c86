/*
 * Drives SearchPage against the stub, reaching it either through IndexPage's header action or by
 * building it directly. A search shows the result layer loaded with a search-list URL, and the
 * clear button empties the box. Searches are stored through the app's search DAO and come back in
 * a history grid on later visits. Each history entry keeps both the query and its type, guide (1)
 * or post (2). search() and pickPosts() work the same controls a user would, so the page's own
 * checks apply.
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SearchHistory;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

/**
 * J24: search guides or posts, run again from the history, clear the box; the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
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
    public void searchRunsRunsAgainFromHistoryAndTheBoxClears() throws Exception {
        IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        index.findViewById(R.id.second_mixed_btn).performClick();
        // follow picks up the SearchPage that IndexPage's header click started.
        SearchPage search = AppHost.follow(index, SearchPage.class);
        search(search, "sky tips");
        BrowserLayer results = search.findViewById(R.id.search_layer);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.history_gridview).getVisibility());
        assertTrue(loaded(results).startsWith(ApiStub.BASE_URL + "page/search-list?"));
        // The space in the query is form-encoded as +.
        assertTrue(loaded(results).contains("keyword=sky+tips"));

        search.findViewById(R.id.clear_btn).performClick();
        assertEquals("", ((EditText) search.findViewById(R.id.search_edit)).getText().toString());
        // The clear button hides itself once the box is empty.
        assertEquals(View.GONE, search.findViewById(R.id.clear_btn).getVisibility());

        // The next visit shows the search in its history; a tap runs it again as a post search.
        SearchPage again = Robolectric.buildActivity(SearchPage.class).setup().get();
        search(again, "old post");
        again = Robolectric.buildActivity(SearchPage.class).setup().get();
        pickPosts(again);
        // Same text as the first search, but as a post search, so it is stored separately. The
        // history now holds, newest first: "sky tips" (post), "old post" (guide), "sky tips"
        // (guide).
        search(again, "sky tips");
        again = Robolectric.buildActivity(SearchPage.class).setup().get();
        GridView grid = again.findViewById(R.id.history_gridview);
        // Runs the queued main-looper tasks so the grid has built its children before they are
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(3, grid.getChildCount());
        assertEquals("sky tips", ((TextView) grid.getChildAt(2)).getText().toString());
        grid.getChildAt(2).performClick(); // the first search, a guide search
        BrowserLayer rerun = again.findViewById(R.id.search_layer);
        assertEquals(View.VISIBLE, rerun.getVisibility());
        // The rerun uses the stored type 1, and the drop select shows the guide label to match.
        assertTrue(loaded(rerun).contains("type=1"));
        assertEquals(app.getString(R.string.wintab_guide),
                ((TextView) again.findViewById(R.id.drop_select_text)).getText().toString());
    }

    @Test
    public void emptySearchIsRefusedAndHistoryKeepsEachQueryAndTypeOnce() throws Exception {
        SearchPage search = Robolectric.buildActivity(SearchPage.class).setup().get();
        // Spaces alone are refused: a toast is shown, the result layer stays hidden and nothing is
        // stored.
        search(search, "   ");
        assertEquals(app.getString(R.string.error_search_content_null), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.search_layer).getVisibility());
        assertEquals(0, app.getDataManager().getSearchDao().getAll().size());

        search(search, "tips");
        // " tips " counts as the same query as "tips", so only the post search that follows adds a
        // row. That makes 2 rows, with the newer post entry (type 2) at index 0.
        search(search, " tips ");
        pickPosts(search);
        search(search, "tips");
        ArrayList<SearchHistory> history = app.getDataManager().getSearchDao().getAll();
        assertEquals(2, history.size());
        assertEquals(2, history.get(0).type);
        assertEquals(1, history.get(1).type);
    }

    private static void search(SearchPage page, String text) {
        ((EditText) page.findViewById(R.id.search_edit)).setText(text);
        page.findViewById(R.id.search_btn).performClick();
    }

    private static void pickPosts(SearchPage page) {
        page.findViewById(R.id.drop_select_text).performClick();
        // The popup is reached through the page's dropPopup field; choosing posts must also close
        // it.
        page.dropPopup.getContentView().findViewById(R.id.poster_radio).performClick();
        assertFalse(page.dropPopup.isShowing());
    }

    private static String loaded(BrowserLayer layer) {
        return shadowOf(layer.getWebView()).getLastLoadedUrl();
    }
}
