/*
 * Builds the issue/vote request, answered as a plain BaseResponse. Callers fill the vote's fields
 * through the chainable Params from getParams. Each setter puts one key on this request and
 * returns the same Params.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;

/**
 * Votes on an item for the logged-in user (1 = like).
 */
public class VoteRequest extends BaseRequest {
    private final Params params = new Params();

    public VoteRequest() {
        super("issue/vote", BaseResponse.class, null);
    }

    public final Params getParams() {
        return params;
    }

    public class Params {
        /**
         * issueId and questionId take a long while the other fields take an int, and each is put
         * with that type.
         */
        public Params setIssueId(long issueId) {
            put("issueId", issueId);
            return this;
        }

        public Params setIssueType(int issueType) {
            put("issueType", issueType);
            return this;
        }

        public Params setGameId(int gameId) {
            put("gameId", gameId);
            return this;
        }

        public Params setQuestionId(long questionId) {
            put("questionId", questionId);
            return this;
        }

        public Params setVote(int vote) {
            put("vote", vote);
            return this;
        }
    }
}
