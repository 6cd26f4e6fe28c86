/*
 * Prepares images for display and upload along one decode path. decodeBounds reads the size,
 * calculateInSampleSize picks a power-of-two step, and decodeScaled decodes with the same options.
 * decodeScaled also caps the width and can pass the picture once through JPEG. toBytes and
 * bitmapToStream encode for upload, and transform cuts a round head image.
 */
package cn.velnebex.aider.ttpao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Decoding, scaling and encoding of images for display and upload.
 */
public final class BitmapUtil {

    /** JPEG quality of the images made for upload. */
    private static final int JPEG_QUALITY = 90;

    /**
     * The largest power of two that keeps both sides of options' outWidth and outHeight at least
     * reqWidth and reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            // Example: a 4000 by 3000 image with req 1000 by 750 has halves of 2000 by 1500. The
            // loop doubles to 2 and then 4, and stops before 8 because 2000/8 is below 1000. So 4
            // is returned and the image decodes to 1000 by 750. Testing the halves keeps either
            // side from dropping below the request.
            while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads only the size of the image in stream into the returned options' outWidth and
     * outHeight; inJustDecodeBounds is left true.
     */
    public static BitmapFactory.Options decodeBounds(ByteArrayOutputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        byte[] data = stream.toByteArray();
        // With inJustDecodeBounds true the decode returns no bitmap and only fills the out fields;
        // toByteArray copies the whole buffer.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options;
    }

    /**
     * Decodes the image in stream with options and scales it down to at most maxWidth wide. A
     * quality from 1 to 100 also passes the picture once through JPEG at that quality; 0 keeps
     * the decoded pixels. Null when the data is no image.
     */
    public static Bitmap decodeScaled(ByteArrayOutputStream stream, BitmapFactory.Options options,
                                      int quality, int maxWidth) {
        byte[] data = stream.toByteArray();
        // The options are used as passed. If inJustDecodeBounds is still true from decodeBounds,
        // this decode yields no bitmap and the method returns null, so callers must clear that
        // flag first.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() > maxWidth) {
            // The float product avoids int overflow: 1600 by 1200 with maxWidth 800 gives height
            // 600. Math.max keeps very wide images at least one pixel high; 2000 by 1 would
            // otherwise round to 0.
            int height = Math.max(1, Math.round((float) bitmap.getHeight() * maxWidth / bitmap.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
            // createScaledBitmap can hand back the same bitmap, which must not be recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        if (quality > 0 && quality <= 100) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            byte[] jpeg = out.toByteArray();
            Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // If the JPEG round trip fails to decode, the scaled bitmap is kept.
            if (decoded != null) {
                bitmap.recycle();
                bitmap = decoded;
            }
        }
        return bitmap;
    }

    /**
     * The bitmap encoded as JPEG, as a stream to upload.
     */
    public static InputStream bitmapToStream(Bitmap bitmap) {
        return new ByteArrayInputStream(toBytes(bitmap));
    }

    /**
     * The bitmap encoded as JPEG.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /**
     * The round form of a head image: the largest centred circle of the bitmap on a transparent
     * square. With recycleSource the source bitmap is recycled; pass false when it is still used.
     */
    public static Bitmap transform(Bitmap source, boolean recycleSource) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifting the shader by half the excess centres the circle: a 300 by 200 source gives
        // size 200 and a shift of 50 to the left.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // Recycling comes only after drawCircle, since the shader reads the source while drawing.
        if (recycleSource) {
            source.recycle();
        }
        return output;
    }
}
