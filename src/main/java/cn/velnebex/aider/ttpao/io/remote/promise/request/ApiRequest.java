/*
 * Builds the feedback/submit form: callers chain the Params setters and then send. The plain
 * BaseResponse reply only signals success or an error status. Every value lands in the request's
 * fields map through put.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;

/**
 * Submits the user's feedback with the device's IMEI and model.
 */
public class ApiRequest extends BaseRequest {
    private final Params params = new Params();

    public ApiRequest() {
        super("feedback/submit", BaseResponse.class, null);
    }

    public final Params getParams() {
        return params;
    }

    /**
     * The class is inner, not static, so each setter writes into this request's fields. A null
     * argument removes that field rather than sending an empty one.
     */
    public class Params {
        public Params setUid(int uid) {
            // An explicit uid is sent as given; BaseRequest adds the logged-in user's uid only
            // when this field is absent.
            put("uid", uid);
            return this;
        }

        public Params setEmail(String email) {
            put("email", email);
            return this;
        }

        public Params setSuggest(String suggest) {
            put("suggest", suggest);
            return this;
        }

        public Params setImei(String imei) {
            put("imei", imei);
            return this;
        }

        public Params setModel(String model) {
            put("model", model);
            return this;
        }
    }
}
