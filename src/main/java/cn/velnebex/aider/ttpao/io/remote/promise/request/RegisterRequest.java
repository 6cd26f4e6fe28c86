/*
 * Builds the user/register form from three chained setters and maps the reply's data onto a new
 * UserInfo.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;

/**
 * Registers an account with an email, an encrypted password and a nickname (UserInfo of the new
 * user with its session).
 */
public class RegisterRequest extends BaseRequest {
    private final Params params = new Params();

    public RegisterRequest() {
        super("user/register", UserInfo.class, null);
    }

    public final Params getParams() {
        return params;
    }

    /**
     * A null argument removes that field instead of sending an empty value.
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

        public Params setNickName(String nickName) {
            put("nickName", nickName);
            return this;
        }
    }
}
