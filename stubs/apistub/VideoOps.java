package apistub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Videos of the API server's stand-in (see ApiStub): "video/resolve" answers a video page's URL
 * with its playable sources, from the seed's "videos" (each a page URL and its stream URLs; the
 * streams themselves are played by Robolectric's ShadowMediaPlayer). A page it does not know is
 * one only a browser plays: status 4000038.
 */
final class VideoOps {
    static void register(Map<String, ApiStub.Operation> operations) {
        operations.put("video/resolve", VideoOps::resolve);
    }

    private static synchronized Object resolve(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        JSONArray videos = ApiStub.store().seed.optJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            if (video.optString("page").equals(form.get("url"))) {
                JSONArray sources = video.optJSONArray("sources");
                JSONArray list = new JSONArray();
                for (int j = 0; j < sources.length(); j++) {
                    JSONObject item = new JSONObject();
                    ApiStub.put(item, "src", sources.optString(j));
                    list.put(item);
                }
                return list;
            }
        }
        throw new ApiStub.ApiError(4000038, "This video plays only in the browser");
    }
}
