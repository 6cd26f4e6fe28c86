package cn.velnebex.aider.ttpao.util;

import android.content.Context;
import android.net.Uri;

import cn.velnebex.aider.ttpao.crash.ErrorLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class FileUtil {

    /**
     * Reads the content at uri into memory. On a read error it logs and returns what was read, so
     * the result is never null.
     */
    public static ByteArrayOutputStream readToStream(Context context, Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            ErrorLog.logError("read uri(" + uri + ") error:" + e.getMessage());
        } finally {
            closeStream(in);
        }
        return out;
    }

    /**
     * Closes the stream, if any, ignoring errors.
     */
    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            ErrorLog.logError("close stream error:" + e.getMessage());
        }
    }
}
