/*
 * Builds the poster/list form and turns each element of the reply's data array into a TagImage
 * from the pojo package, not PostRequester.TagImage.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.ListResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.TagImage;

/**
 * Fetches the images of one poster group (a ListResponse of TagImage).
 */
public class PosterListRequest extends BaseRequest {
    private final Params params = new Params();

    public PosterListRequest() {
        super("poster/list", ListResponse.class, TagImage.class);
    }

    public final Params getParams() {
        return params;
    }

    /**
     * All four values are optional. Each is put only when its setter runs, and numbers go out as
     * decimal text.
     */
    public class Params {
        public Params setGameId(int gameId) {
            put("gameId", gameId);
            return this;
        }

        public Params setPosterId(long posterId) {
            put("posterId", posterId);
            return this;
        }

        public Params setPrimaryId(long primaryId) {
            put("primaryId", primaryId);
            return this;
        }

        public Params setType(int type) {
            put("type", type);
            return this;
        }
    }
}
