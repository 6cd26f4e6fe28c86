package apistub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The notices of the API server's stand-in (see ApiStub). notice/list answers the app's notices,
 * seeded from seed.json "notices" (type 1: an update, its APK named by "apk"; type 4: a web page,
 * its page key named by "page"), and, for a logged-in user, a type-5 notice with that user's unread
 * counts since its last poll (StubStore.takeUnread), which pops no notification.
 */
final class NoticeOps {

    static void register(Map<String, ApiStub.Operation> operations) {
        operations.put("notice/list", NoticeOps::list);
    }

    private static synchronized Object list(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        JSONArray list = new JSONArray();
        for (int i = 0; i < seeded().length(); i++) {
            JSONObject seed = seeded().optJSONObject(i);
            JSONObject notice = new JSONObject();
            for (String key : new String[] {"id", "type", "title", "content", "needPop"}) {
                ApiStub.put(notice, key, seed.opt(key));
            }
            if (seed.has("apk")) {
                ApiStub.put(notice, "pkgDownUrl", StubStore.fileUrl(seed.optString("apk")));
            }
            if (seed.has("page")) {
                ApiStub.put(notice, "openUrl", ApiStub.BASE_URL + "page/" + seed.optString("page"));
            }
            list.put(notice);
        }
        if (form.containsKey("sid")) {
            int[] unread = ApiStub.store().takeUnread(ApiStub.store().requireUser(form).optInt("uid"));
            JSONObject counts = new JSONObject();
            ApiStub.put(counts, "id", 500);
            ApiStub.put(counts, "type", 5);
            ApiStub.put(counts, "needPop", 0);
            ApiStub.put(counts, "newReplyCount", unread[0]);
            ApiStub.put(counts, "newCommentCount", unread[1]);
            list.put(counts);
        }
        return list;
    }

    private static JSONArray seeded() {
        return ApiStub.store().seed.optJSONArray("notices");
    }
}
