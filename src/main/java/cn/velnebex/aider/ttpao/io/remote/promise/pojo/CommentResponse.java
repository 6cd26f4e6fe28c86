/*
 * Response filled from the reply to sending a comment: the server's id and the stored text.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * A sent comment: its server id and its text.
 */
public class CommentResponse extends BaseResponse {
    public long commentId;
    public String content;
}
