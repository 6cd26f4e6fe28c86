/*
 * Takes screenshots of the first-run path from splash through the guide pages to the home screen,
 * starting each step from the intent the previous screen sent.
 */
package cn.velnebex.aider.ttpao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apistub.ApiStub;
import cn.velnebex.aider.ttpao.page.IndexPage;
import cn.velnebex.aider.ttpao.page.SplashPage;
import cn.velnebex.aider.ttpao.page.UserGuidePage;

/**
 * The start command (README): the API stand-in, the manifest's MainApp, the launcher activity, then
 * each screen it leads to, as a new user meets them. Each screen is written as a PNG under
 * target/screens/ and its name printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiStub.start();
        AppHost.started();
        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        shoot(splash, "1-splash");
        UserGuidePage guide = AppHost.follow(splash, UserGuidePage.class);
        // The guide's pager is taken as the first child of the content view; a different layout
        // root would fail this cast.
        ViewPager pager = (ViewPager) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        shoot(guide, "2-guide-first-page");
        // false jumps to the last page without a scroll animation, so the shot shows that page at
        // once.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shoot(guide, "3-guide-last-page");
        View button = null;
        // The pager holds views for several pages. Only the last page shows its explore layout, so
        // the button comes from that page; if none is visible, button stays null and the click
        // throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.expore_layout).getVisibility() == View.VISIBLE) {
                button = pager.getChildAt(i).findViewById(R.id.expore_btn);
            }
        }
        button.performClick();
        IndexPage index = AppHost.follow(guide, IndexPage.class);
        AppHost.waitFor(() -> true);
        shoot(index, "4-home");
    }

    private static void shoot(Activity activity, String name) throws Exception {
        // Drains the main looper first so that pending layout and posted work appear in the shot.
        AppHost.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a view of zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + file.getPath());
    }
}
