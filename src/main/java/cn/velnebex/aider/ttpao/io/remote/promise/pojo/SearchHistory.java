/*
 * Holds one stored search as a type and text pair, both set by the constructor and public for
 * direct reads.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * One stored search: its type and text (row of search_history, title in column content).
 */
public class SearchHistory {
    public int type;
    public String title;

    public SearchHistory(int type, String title) {
        this.type = type;
        this.title = title;
    }
}
