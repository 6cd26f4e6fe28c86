/*
 * Sends user/logout with no fields of its own, so only the uid and sid that BaseRequest adds
 * identify the session.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;

/**
 * Ends the logged-in user's session.
 */
public class LogoutRequest extends BaseRequest {

    public LogoutRequest() {
        super("user/logout", BaseResponse.class, null);
    }
}
