/*
 * Builds the user/resetPassword form from the old and new passwords and expects a bare
 * BaseResponse.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;

/**
 * Changes the logged-in user's password; both passwords are sent encrypted.
 */
public class ResetPasswordRequest extends BaseRequest {
    private final Params params = new Params();

    public ResetPasswordRequest() {
        super("user/resetPassword", BaseResponse.class, null);
    }

    public final Params getParams() {
        return params;
    }

    /**
     * No uid is set here; BaseRequest adds the current user's uid and sid. Without a logged-in
     * user, the request goes out unsigned.
     */
    public class Params {
        public Params setOldPwd(String oldPwd) {
            put("oldPwd", oldPwd);
            return this;
        }

        public Params setNewPwd(String newPwd) {
            put("newPwd", newPwd);
            return this;
        }
    }
}
