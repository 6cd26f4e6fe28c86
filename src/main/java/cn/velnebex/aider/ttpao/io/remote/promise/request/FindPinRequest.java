/*
 * Sends user/findPin with the account name only. The reply is a bare BaseResponse, so success
 * means nothing more than a zero status.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;

/**
 * Starts the password recovery for an account email.
 */
public class FindPinRequest extends BaseRequest {
    private final Params params = new Params();

    public FindPinRequest() {
        super("user/findPin", BaseResponse.class, null);
    }

    public final Params getParams() {
        return params;
    }

    public class Params {
        public Params setAccountName(String accountName) {
            put("accountName", accountName);
            return this;
        }
    }
}
