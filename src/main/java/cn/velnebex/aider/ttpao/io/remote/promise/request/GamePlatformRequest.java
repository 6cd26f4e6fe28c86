/*
 * Builds the game/platform form from a game id and three visibility switches, and maps the reply's
 * data to AppPojo by field name. Switches left unset are absent from the form.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.AppPojo;

/**
 * Fetches the game's platform info (AppPojo).
 */
public class GamePlatformRequest extends BaseRequest {
    private final Params params = new Params();

    public GamePlatformRequest() {
        super("game/platform", AppPojo.class, null);
    }

    public final Params getParams() {
        return params;
    }

    public class Params {
        public Params setGameId(int gameId) {
            put("gameId", gameId);
            return this;
        }

        /**
         * 1 asks for the basic game data.
         */
        public Params setFillBasic(int fillBasic) {
            put("fillBasic", fillBasic);
            return this;
        }

        /**
         * The value is sent as given; no range check is made here.
         */
        public Params setTabVisible(int tabVisible) {
            put("tabVisible", tabVisible);
            return this;
        }

        /**
         * 1 asks for the post types.
         */
        public Params setTypeVisible(int typeVisible) {
            put("typeVisible", typeVisible);
            return this;
        }
    }
}
