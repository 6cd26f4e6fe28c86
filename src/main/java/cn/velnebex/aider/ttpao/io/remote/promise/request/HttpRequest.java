/*
 * Posts a page URL to video/resolve. BaseRequest turns each element of the data array into a
 * VideoItem, because VideoItem is the item class.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.ListResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.VideoItem;

/**
 * Resolves a video page URL to its playable sources (a ListResponse of VideoItem).
 */
public class HttpRequest extends BaseRequest {
    private final Params params = new Params();

    public HttpRequest() {
        super("video/resolve", ListResponse.class, VideoItem.class);
    }

    public final Params getParams() {
        return params;
    }

    public class Params {
        public Params setUrl(String url) {
            // URLEncoder encodes the whole URL as one form value, so its own '&' and '='
            // characters survive.
            put("url", url);
            return this;
        }
    }
}
