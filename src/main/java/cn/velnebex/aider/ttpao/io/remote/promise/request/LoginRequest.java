/*
 * Builds the user/login form and maps the reply's data onto a fresh UserInfo, including its sid.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;

/**
 * Logs in with an email and an encrypted password (UserInfo with the new session).
 */
public class LoginRequest extends BaseRequest {
    private final Params params = new Params();

    public LoginRequest() {
        super("user/login", UserInfo.class, null);
    }

    public final Params getParams() {
        return params;
    }

    /**
     * The password goes out as given; this class does no encoding of its own beyond URL-encoding.
     */
    public class Params {
        public Params setAccountName(String accountName) {
            put("accountName", accountName);
            return this;
        }

        public Params setPassword(String password) {
            put("password", password);
            return this;
        }
    }
}
