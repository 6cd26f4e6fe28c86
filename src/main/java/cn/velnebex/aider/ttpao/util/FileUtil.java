/*
 * Reads whole streams into memory and closes streams, logging instead of throwing in readToStream
 * and closeStream. readToStream builds on readAll, which takes ownership of the stream it is given
 * and closes it.
 */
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
     * Reads the content at uri into memory. On a read error it logs and returns an empty stream,
     * so the result is never null.
     */
    public static ByteArrayOutputStream readToStream(Context context, Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // out is written only after readAll has returned every byte, so on any failure it
            // stays empty and is never partly filled.
            out.write(readAll(context.getContentResolver().openInputStream(uri)));
        } catch (Exception e) {
            ErrorLog.logError("read uri(" + uri + ") error:" + e.getMessage());
        }
        return out;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closing in finally releases the stream even when a read throws; the read error still
            // reaches the caller.
            in.close();
        }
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
