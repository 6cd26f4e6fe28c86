/*
 * Builds the collect/add form from an item id, a game id and an item type, and maps the reply's
 * data to CollectResponse by field name.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.CollectResponse;

/**
 * Adds an item to the logged-in user's favorites (CollectResponse with the favorite's id).
 */
public class CollectRequest extends BaseRequest {
    private final Params params = new Params();

    public CollectRequest() {
        super("collect/add", CollectResponse.class, null);
    }

    public final Params getParams() {
        return params;
    }

    /**
     * Setters return this for chaining. A value is sent only if its setter was called, so unset
     * ids are absent rather than 0.
     */
    public class Params {
        public Params setIssueId(long issueId) {
            put("issueId", issueId);
            return this;
        }

        public Params setGameId(int gameId) {
            put("gameId", gameId);
            return this;
        }

        public Params setIssueType(int issueType) {
            put("issueType", issueType);
            return this;
        }
    }
}
