/*
 * Holds one source URL, filled by reflection from each item of the video/resolve reply.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * One playable source of a video page.
 */
public class VideoItem {
    public String src;
}
