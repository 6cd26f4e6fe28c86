/*
 * Builds the comment/add form from the chained Params setters and maps the reply to
 * CommentResponse. The form carries only the fields whose setters were called, plus the uid and
 * sid that BaseRequest adds.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.CommentResponse;

/**
 * Comments on an item, or replies to a comment when the parent is set (CommentResponse).
 */
public class CommentRequest extends BaseRequest {
    private final Params params = new Params();

    public CommentRequest() {
        super("comment/add", CommentResponse.class, null);
    }

    public final Params getParams() {
        return params;
    }

    public class Params {
        public Params setIssueType(int issueType) {
            put("issueType", issueType);
            return this;
        }

        public Params setIssueId(long issueId) {
            put("issueId", issueId);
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

        /**
         * parentUserId and parentCommentId are separate fields; each is sent only if its own
         * setter ran.
         */
        public Params setParentUserId(int parentUserId) {
            put("parentUserId", parentUserId);
            return this;
        }

        public Params setParentCommentId(long parentCommentId) {
            put("parentCommentId", parentCommentId);
            return this;
        }

        /**
         * A null comment removes the field, so the form goes out without any text.
         */
        public Params setComment(String comment) {
            put("comment", comment);
            return this;
        }
    }
}
