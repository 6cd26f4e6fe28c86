/*
 * Walks the first run from the launcher activity through the user guide to the home screen, then
 * checks that a second launch skips the guide. AppHost.follow waits for a page to start the next
 * activity and returns it, and the guide is finished by jumping its pager to the last page and
 * clicking the button shown there.
 */
package cn.velnebex.aider.ttpao.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.AppHost;
import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        ApiStub.start();
    }

    @After
    public void end() throws Exception {
        AppHost.endProcess();
    }

    @Test
    public void firstRunShowsTheGuideThenTheHomeScreen() throws Exception {
        AppHost.started();
        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        UserGuidePage guide = AppHost.follow(splash, UserGuidePage.class);
        // The pager is the first child of the guide's content view.
        ViewPager pager = (ViewPager) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        // The jump goes straight to the last page without a smooth scroll, so that page is laid
        // out at once.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        lastGuidePage(pager).findViewById(R.id.expore_btn).performClick();
        IndexPage index = AppHost.follow(guide, IndexPage.class);
        assertTrue(index.findViewById(R.id.content_flipper).isShown());

        // The guide has now been seen, so the same launch goes directly to the home screen.
        SplashPage again = Robolectric.buildActivity(SplashPage.class).setup().get();
        AppHost.follow(again, IndexPage.class);
    }

    /**
     * The button's page is found by its visible layout, searching the pager's children rather than
     * taking one by index; no match fails the test.
     */
    private static View lastGuidePage(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.expore_layout).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with the button");
    }
}
