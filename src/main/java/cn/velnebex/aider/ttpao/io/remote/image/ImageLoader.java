/*
 * Loads remote images on background threads through TaskRunner, using the shared instance from
 * getInstance. Both public methods lead to fetch, which reads the whole body into memory, decodes
 * it once for its bounds only, asks BitmapUtil for a sample size and then decodes again. loadImage
 * goes back to the UI thread to set the view. load hands the bitmap, which may be null, to its
 * callback on the worker thread, so callback code must post its own UI work.
 */
package cn.velnebex.aider.ttpao.io.remote.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.velnebex.aider.ttpao.crash.ErrorLog;
import cn.velnebex.aider.ttpao.ui.widget.DetectImageView;
import cn.velnebex.aider.ttpao.util.BitmapUtil;
import cn.velnebex.aider.ttpao.util.FileUtil;
import cn.velnebex.aider.ttpao.util.TaskRunner;

import java.io.IOException;
import java.net.URL;

/**
 * Fetches and decodes images off the UI thread, scaled down to the size they are shown at.
 */
public final class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public interface Callback {
        /**
         * bitmap is null when the image could not be fetched or decoded.
         */
        void onLoaded(Bitmap bitmap);
    }

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Shows the image of url in view, decoded for the given width; the bitmap is set on the UI
     * thread. Nothing is set when the load fails.
     */
    public void loadImage(final String url, final DetectImageView view, final int width) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // Height 0 leaves the width as the only limit.
                final Bitmap bitmap = fetch(url, width, 0);
                // A failed load leaves the view showing whatever it showed before.
                if (bitmap != null) {
                    TaskRunner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * Decodes the image of url for width x height and hands it to callback on a worker thread.
     */
    public void load(final String url, final int width, final int height, final Callback callback) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(fetch(url, width, height));
            }
        });
    }

    /**
     * Fetches url and decodes it with the largest power-of-two sample size that keeps it at least
     * width wide and height high (0 means no limit on that side); null on failure.
     */
    private static Bitmap fetch(String url, int width, int height) {
        byte[] data;
        try {
            data = FileUtil.readAll(new URL(url).openStream());
        } catch (IOException e) {
            ErrorLog.logError("load image(" + url + ") error:" + e.getMessage());
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray only fills outWidth and outHeight and
        // returns null, so the image is measured without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;
        // Returns null when the bytes are not a decodable image; a read failure has already
        // returned above.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap == null) {
            ErrorLog.logError("decode image(" + url + ") failed");
        }
        return bitmap;
    }
}
