/*
 * Builds the user/updateProfile request, answered as a UserInfo. Callers set only the fields they
 * change, through the Params from getParams. Each setter hands one key and value to the request's
 * put and returns the same Params, so calls chain, e.g. getParams().setNickName(n).setGender(1).
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UserInfo;

/**
 * Saves the logged-in user's profile (the updated UserInfo).
 */
public class UpdateProfileRequest extends BaseRequest {
    private final Params params = new Params();

    public UpdateProfileRequest() {
        super("user/updateProfile", UserInfo.class, null);
    }

    public final Params getParams() {
        return params;
    }

    /**
     * Params is a non-static inner class, so every setter writes into the one enclosing request. A
     * setter that is never called puts nothing for its key.
     */
    public class Params {
        public Params setBindPhone(String bindPhone) {
            put("bindPhone", bindPhone);
            return this;
        }

        /**
         * The file id of an uploaded head image.
         */
        public Params setHeadImageId(int headImageId) {
            put("headImageId", headImageId);
            return this;
        }

        /**
         * 0 secret, 1 male, 2 female.
         */
        public Params setGender(int gender) {
            put("gender", gender);
            return this;
        }

        public Params setNickName(String nickName) {
            put("nickName", nickName);
            return this;
        }

        public Params setMood(String mood) {
            put("mood", mood);
            return this;
        }

        public Params setBindQQ(int bindQQ) {
            put("bindQQ", bindQQ);
            return this;
        }

        public Params setBindSina(int bindSina) {
            put("bindSina", bindSina);
            return this;
        }
    }
}
