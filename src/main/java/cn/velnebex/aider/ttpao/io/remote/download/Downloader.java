/*
 * Copies an HTTP response body into a file in two ways. download is a static one-shot copy into a
 * new file, and start is an instance transfer into a RandomAccessFile that can resume, retry and
 * stop. Both open their connections through open, which adds the Range header only for a non-zero
 * offset. The running flag starts false, so setRunning(true) must be called before start;
 * otherwise the loop never runs, no callback fires and the target is just closed.
 */
package cn.velnebex.aider.ttpao.io.remote.download;

import cn.velnebex.aider.ttpao.crash.ErrorLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file. start resumes from an offset with an HTTP Range request and can be
 * paused or cancelled from another thread with setRunning(false).
 */
public class Downloader {
    /**
     * Read on the download thread and written by setRunning from other threads; volatile makes the
     * change visible at the next loop check.
     */
    private volatile boolean running;

    public interface Callback {
        void onProgress(long downloadedBytes, long totalBytes);

        void onError(Exception e);

        void onComplete();
    }

    /**
     * Blocking; writes the whole reply body to target and returns whether that succeeded.
     */
    public static boolean download(String url, File target) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, 0);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ErrorLog.logError("download " + url + " http " + conn.getResponseCode());
                return false;
            }
            long length = conn.getContentLengthLong();
            long written = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                }
            } finally {
                out.close();
                in.close();
            }
            // A missing Content-Length gives -1, and then any complete read counts as success;
            // otherwise the byte count must match exactly.
            return length < 0 || written == length;
        } catch (IOException e) {
            ErrorLog.logError("download " + url + " error:" + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * false stops a running start at its next read, without a callback.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Blocking; downloads url into target from startOffset on, trying again from where it stopped
     * up to retries more times after a failure. Reports the bytes done and the whole size, then
     * onComplete, or onError with the last failure. Closes target when it returns.
     */
    public void start(String url, RandomAccessFile target, long startOffset, int retries, Callback callback) {
        if (target == null) {
            callback.onError(new FileNotFoundException("no target file for " + url));
            return;
        }
        long downloaded = startOffset;
        Exception failure = null;
        try {
            // Runs at most retries + 1 attempts. With retries 2, the transfer may be started three
            // times, each time resuming from the bytes already written.
            for (int attempt = 0; attempt <= retries && running; attempt++) {
                HttpURLConnection conn = null;
                try {
                    conn = open(url, downloaded);
                    int code = conn.getResponseCode();
                    long length = conn.getContentLengthLong();
                    long total;
                    if (code == HttpURLConnection.HTTP_PARTIAL) {
                        // A 206 reply carries only the rest of the file, so the whole size is the
                        // offset plus its length: resuming at 1000 with Content-Length 500 gives a
                        // total of 1500.
                        total = length < 0 ? -1 : downloaded + length;
                    } else if (code == HttpURLConnection.HTTP_OK) {
                        // The server sent the whole file.
                        downloaded = 0;
                        total = length;
                    } else {
                        throw new IOException("server answered http " + code);
                    }
                    // After a 200 reply downloaded was reset to 0, so writing starts over at the
                    // beginning of the file instead of appending a full body after the old bytes.
                    target.seek(downloaded);
                    InputStream in = conn.getInputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while (running && (n = in.read(buffer)) != -1) {
                            target.write(buffer, 0, n);
                            downloaded += n;
                            // total is -1 when the size is unknown.
                            callback.onProgress(downloaded, total);
                        }
                    } finally {
                        in.close();
                    }
                    // A stop requested through setRunning(false) ends here without onComplete or
                    // onError, and the bytes written so far stay in the file for a later resume.
                    if (!running) {
                        return;
                    }
                    // A short body counts as a failure, so the next attempt resumes with a Range
                    // request from downloaded.
                    if (total >= 0 && downloaded < total) {
                        throw new IOException("connection closed at " + downloaded + " of " + total);
                    }
                    // Cuts off bytes left from an earlier, longer file at this path, for example
                    // after a restart caused by a 200 reply.
                    target.setLength(downloaded);
                    callback.onComplete();
                    return;
                } catch (IOException e) {
                    failure = e;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // Reached only after every attempt failed. onError gets the last IOException, and it
            // is skipped when the transfer was stopped in the meantime.
            if (running) {
                callback.onError(failure);
            }
        } finally {
            try {
                target.close();
            } catch (IOException e) {
                ErrorLog.logError("close download target error:" + e.getMessage());
            }
        }
    }

    private static HttpURLConnection open(String url, long offset) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (offset > 0) {
            conn.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        return conn;
    }
}
