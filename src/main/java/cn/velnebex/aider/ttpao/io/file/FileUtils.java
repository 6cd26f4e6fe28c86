/*
 * Manages the app's working files below a static base directory. One of the init methods must set
 * it before any other call, because every sub directory path is built from it. Each getter goes
 * through getSubDir, which makes the sub directory again if it is missing, so callers get a usable
 * path even after the tree was deleted. getOrCreateDir only logs a failed mkdirs and still returns
 * the File, so such a failure shows up later, when the caller writes.
 */
package cn.velnebex.aider.ttpao.io.file;

import cn.velnebex.aider.ttpao.crash.ErrorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's files under one base directory set at start-up: crash logs, camera temp files,
 * downloads and cached head images, each in its own sub directory. Directories are made again
 * when missing, since the base directory is deleted when the user quits.
 */
public final class FileUtils {

    /**
     * Null until an init method runs.
     */
    private static String baseDir;

    /**
     * Sets the base directory when external storage is mounted.
     */
    public static void initDirOnExternalStorage(String path) {
        baseDir = path;
        getOrCreateDir(path);
    }

    /**
     * Sets the base directory when external storage is not mounted.
     */
    public static void initDirInternal(String path) {
        // Behaves exactly like the external variant; only the path the caller passes differs.
        initDirOnExternalStorage(path);
    }

    /**
     * Returns the directory at path, made with its parents if missing.
     */
    public static File getOrCreateDir(String path) {
        File dir = new File(path);
        // isDirectory is checked first so that an existing directory skips mkdirs, whose false
        // result would otherwise be logged as an error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            ErrorLog.logError("can not create dir:" + path);
        }
        return dir;
    }

    private static File getSubDir(String name) {
        return getOrCreateDir(baseDir + File.separator + name);
    }

    /**
     * Creates the crash log file for the given time and opens it for writing.
     */
    public static LogFile createLogFile(String time, long timestamp) throws IOException {
        // FileOutputStream truncates an existing file of the same name, so two logs with equal
        // time and timestamp overwrite each other.
        File file = new File(getSubDir("log"), "crash-" + time + "-" + timestamp + ".log");
        LogFile logFile = new LogFile();
        logFile.outputStream = new FileOutputStream(file);
        logFile.path = file.getAbsolutePath();
        return logFile;
    }

    /**
     * Creates a new empty temp file; throws when it cannot be made.
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, getSubDir("temp"));
    }

    /**
     * Deletes the directory and everything in it.
     */
    public static boolean deleteDirectory(String path) {
        // listFiles returns null for a plain file or an unreadable directory, so such a path is
        // simply deleted by deleteFile. The result tells only whether the top path itself was
        // removed.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child.getPath());
            }
        }
        return deleteFile(path);
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * The file a download is saved to, by its display name.
     */
    public static CachedFile getCachedFile(String name) {
        return cachedFile("download", name);
    }

    /**
     * The cached file stored under key (a user's head image by uid), present or not.
     */
    public static CachedFile findCacheFile(String key) {
        return cachedFile("cache", key);
    }

    private static CachedFile cachedFile(String dirName, String name) {
        File file = new File(getSubDir(dirName), name);
        CachedFile cachedFile = new CachedFile();
        cachedFile.path = file.getAbsolutePath();
        cachedFile.exists = file.exists();
        // stale always equals exists here: any file found under the name counts as left over and
        // must be replaced by a fresh write.
        cachedFile.stale = cachedFile.exists;
        return cachedFile;
    }
}
