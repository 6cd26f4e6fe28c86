/*
 * Shows a splash screen with an optional cached image, makes sure a home-screen shortcut exists,
 * refreshes the cached image from the server at most once per configured interval, then opens the
 * user guide or the index page. The image path and its effect and invalid times live in shared
 * preferences: onCreate reads them to decide whether to show the image, and the background request
 * writes them after a successful download, for use on a later launch. The background task sleeps
 * so the splash stays up at least splashDelay ms from onCreate before switching pages on the UI
 * thread.
 */
package cn.velnebex.aider.ttpao.page;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.ShortcutUtil;
import cn.velnebex.aider.ttpao.util.TaskRunner;
import cn.velnebex.aider.ttpao.io.file.FileUtils;
import cn.velnebex.aider.ttpao.io.remote.download.Downloader;
import cn.velnebex.aider.ttpao.io.remote.promise.request.SplashRequest;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SplashPojo;

import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;

public class SplashPage extends Activity {
    private long startTime;
    /**
     * Minimum splash time in ms, measured from startTime.
     */
    private static int splashDelay = 1500;

    private ImageView splashImage;
    MainApp mainApp;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.main_splash);
        startTime = System.currentTimeMillis();

        splashImage = (ImageView) findViewById(R.id.splash_image);
        mainApp = MainApp.getInstance();

        SharedPreferences preferences = mainApp.getPrefs();
        boolean existShortcut = preferences.getBoolean("pref_exist_shortcut",false);
        long buildDate = preferences.getLong("pref_build_date", 0);
        // Runs when the shortcut flag is unset or the stored build value differs from the
        // constant; both prefs are written first, so this runs once per constant, and a shortcut
        // is created only when hasShortcut returns 0.
        if(!existShortcut || buildDate != 1410415766412L){
            SharedPreferences.Editor editorStored = preferences.edit();
            editorStored.putBoolean("pref_exist_shortcut", true).commit();
            editorStored.putLong("pref_build_date", 1410415766412L).commit();
            int hasShortcut = ShortcutUtil.hasShortcut(this, getResources().getString(R.string.app_name), getPackageName());
            if(hasShortcut == 0){
                ShortcutUtil.createShortcut(this, getResources().getString(R.string.app_name));
            }
        }
        preferences = mainApp.getPrefs();
        String splashImagePath = preferences.getString("pref_splash_image_path", null);
        if (splashImagePath != null) {
            long effectTime = preferences.getLong("pref_splash_effect_time", 0);
            long invalidTime = preferences.getLong("pref_splash_invalid_time", 0);
            long currentTime = System.currentTimeMillis();

            // The image is shown only from effectTime up to but not including invalidTime; an
            // expired path is removed, a not-yet-effective one is kept.
            if (effectTime <= currentTime && invalidTime > currentTime) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(splashImagePath);
                    Rect rect = new Rect();
                    // The visible display frame gives the target width and height.
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    final int width = rect.width();
                    final int height = rect.height();

                    Bitmap tempBitmap = bitmap;
                    if (width != bitmap.getWidth()) {
                        // Scales to the window width keeping aspect ratio, e.g. 720x1280 on a
                        // 1080-wide frame becomes 1080x1920; the original is recycled once
                        // replaced.
                        tempBitmap = Bitmap.createScaledBitmap(bitmap, width, (int)((float)width / (float)bitmap.getWidth() * bitmap.getHeight()), true);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    bitmap = tempBitmap;

                    tempBitmap = bitmap;
                    if (bitmap.getHeight() > height) {
                        // Crops to the frame height around the vertical centre, e.g. 1920 high
                        // into 1776 starts at y = (1920-1776)/2 = 72.
                        tempBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - height) / 2, width, height);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    bitmap = tempBitmap;

                    splashImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // Closed on a failed decode too.
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (IOException ignore) { }
                }
            } else if (currentTime >= invalidTime) {
                preferences.edit().remove("pref_splash_image_path").commit();
            }
        }


        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                long lastRequestTime = mainApp.getPrefs().getLong("pref_last_request_time", 0);
                final long now = System.currentTimeMillis();
                // The interval resource is in hours, e.g. 24 gives 86,400,000 ms.
                if (now - lastRequestTime > getResources().getInteger(R.integer.splash_request_interval) * 60 * 60 * 1000) {

                    // The local version is sent so the server can answer with existNew.
                    int localVersion =mainApp.getPrefs().getInt("pref_splash_version", 0);
                    SplashRequest req = new SplashRequest();
                    req.getParams().setLocalVersion(localVersion);
                    req.send(new ResponseCallback<SplashPojo>(){
                        @Override
                        public void onSuccess(BaseResponse response) {
                            SplashPojo res =(SplashPojo)response;
                            try { 
                                SharedPreferences preferences = mainApp.getPrefs();
                                // The request time is saved on any successful response, even
                                // without a new image, so the interval restarts.
                                preferences.edit().putLong("pref_last_request_time", now).commit();
                                if (res.existNew != 0) {
                                    // The file is named after the version under files/splash.
                                    File file = new File(FileUtils.getOrCreateDir(mainApp.getFilesDir().getPath() + "/splash"), "splash_" + res.version);

                                    // Prefs change only after a successful download, so a failed
                                    // one leaves the previous image in use.
                                    if(Downloader.download(res.imageUrl, file)){
                                        new StringBuilder().append("download splash_image(").append(res.imageUrl).append(") success");
                                        SharedPreferences.Editor edit = preferences.edit();
                                        edit.putInt("pref_splash_version", res.version);
                                        edit.putLong("pref_splash_effect_time", res.effectTime);
                                        edit.putLong("pref_splash_invalid_time", res.invalidTime);
                                        edit.putString("pref_splash_image_path", file.getAbsolutePath());
                                        edit.commit();
                                    };

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
                }
                final Intent intent;
                // The guide is marked shown before navigating, so it opens only on the first
                // launch that reaches here.
                if (MainApp.getInstance().isGuideUnseen(1)) {
                    intent = new Intent(SplashPage.this, UserGuidePage.class);
                    MainApp.getInstance().markGuideShown(1);
                }else{
                    intent = new Intent(SplashPage.this, IndexPage.class);
                }
                // Remaining delay: with 400 ms already elapsed it sleeps 1100 ms; past 1500 ms it
                // does not wait.
                long sleepTime = splashDelay - System.currentTimeMillis() + startTime;
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The page switch runs on the UI thread; finish removes the splash so Back does
                // not return to it.
                TaskRunner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_slide_in,R.anim.left_slide_out);
                        finish();
                    }
                });
            }
        });
    }
}
