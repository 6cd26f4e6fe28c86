/*
 * Result of a FileUtils lookup: the file's absolute path and whether the file is there.
 */
package cn.velnebex.aider.ttpao.io.file;

/**
 * A file in the cache directory, looked up by name.
 */
public final class CachedFile {
    public String path;
    /** The file is on storage now. */
    public boolean exists;
    /** A file left from earlier use is there; a fresh write must replace it. */
    public boolean stale;
}
