package cn.velnebex.aider.ttpao.io.remote.promise.callback;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;

/**
 * Receives the result of one request. Both methods are called on a worker thread; callers
 * override the ones they need and cast the response to the type they asked for.
 */
public abstract class ResponseCallback<T extends BaseResponse> {

    /**
     * The server accepted the request; data is the filled response object.
     */
    public void onSuccess(BaseResponse data) {
    }

    /**
     * An ApiException for an error reply of the server, any other exception for a network or
     * parse error.
     */
    public void onFailure(Exception e) {
    }
}
