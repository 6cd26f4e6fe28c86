/*
 * Pair returned by FileUtils.createLogFile: the open stream and the absolute path of its file.
 */
package cn.velnebex.aider.ttpao.io.file;

import java.io.FileOutputStream;

/**
 * A new crash log file, open for writing; the caller writes and closes the stream.
 */
public final class LogFile {
    public FileOutputStream outputStream;
    public String path;
}
