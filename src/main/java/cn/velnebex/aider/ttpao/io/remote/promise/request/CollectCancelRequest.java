/*
 * Sends collect/cancel with a single collectId field; BaseRequest adds the current user's uid and
 * sid.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;

/**
 * Removes a favorite of the logged-in user by its id.
 */
public class CollectCancelRequest extends BaseRequest {
    private final Params params = new Params();

    public CollectCancelRequest() {
        super("collect/cancel", BaseResponse.class, null);
    }

    public final Params getParams() {
        return params;
    }

    public class Params {
        /**
         * The long is sent as decimal text, e.g. 12345 becomes "12345".
         */
        public Params setCollectId(long collectId) {
            put("collectId", collectId);
            return this;
        }
    }
}
