/*
 * Builds the app/splash request, answered as a SplashPojo. Its one parameter, localVersion, is set
 * through the chainable Params that getParams hands out.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SplashPojo;

/**
 * Asks for a splash image newer than the stored one (SplashPojo).
 */
public class SplashRequest extends BaseRequest {
    private final Params params = new Params();

    public SplashRequest() {
        super("app/splash", SplashPojo.class, null);
    }

    public final Params getParams() {
        return params;
    }

    /**
     * Params is an inner class, so its setters reach the enclosing request's put. Each setter
     * returns the same Params so calls can chain.
     */
    public class Params {
        public Params setLocalVersion(int localVersion) {
            put("localVersion", localVersion);
            return this;
        }
    }
}
