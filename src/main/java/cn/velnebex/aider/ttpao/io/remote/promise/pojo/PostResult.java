package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * Answer of a new post or reply.
 */
public class PostResult extends BaseResponse {
}
