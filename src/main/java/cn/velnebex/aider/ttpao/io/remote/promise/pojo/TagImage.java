/*
 * Holds one poster image URL and its caption, filled by reflection from each item of the
 * poster/list reply.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * One image of a poster group with its description.
 */
public class TagImage {
    public String imgUrl;
    public String despWord;
}
