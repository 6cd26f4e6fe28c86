/*
 * Response filled from the reply to adding a favorite; it holds a single id.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * The id of a new favorite, used to cancel it.
 */
public class CollectResponse extends BaseResponse {
    public long collectId;
}
