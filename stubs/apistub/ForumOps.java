package apistub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum's part of the API stand-in (see ApiStub). post/add stores a new post in one of the
 * game's post types (its typeMap) or a reply under its post, each with the images uploaded for it
 * (file ids from file/uploadImage); poster/list answers the images of a post or reply with the URLs
 * of the stored files. The posts live in memory, seeded from seed.json's "forum" (posts whose
 * images name seeded files).
 */
public final class ForumOps {
    /** Posts and replies by id: uid, primaryId (0 for a post), type, title, content, images. */
    private static final Map<Long, JSONObject> posts = new LinkedHashMap<Long, JSONObject>();
    private static long nextPostId = 301;

    static void register(Map<String, ApiStub.Operation> operations) {
        seed();
        operations.put("post/add", ForumOps::addPost);
        operations.put("poster/list", ForumOps::listImages);
    }

    /** The posts and replies held, oldest first; a reply's primaryId names its post. */
    public static synchronized List<JSONObject> posts() {
        return new ArrayList<JSONObject>(posts.values());
    }

    private static synchronized void seed() {
        try {
            JSONArray seeded = ApiStub.store().seed.getJSONObject("forum").getJSONArray("posts");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject post = seeded.getJSONObject(i);
                posts.put(post.getLong("id"), post);
                nextPostId = Math.max(nextPostId, post.getLong("id") + 1);
            }
        } catch (Exception e) {
            throw new IllegalStateException("forum seed", e);
        }
    }

    /**
     * A new post (primaryId 0) in a type the game offers to everyone, with a title, or a reply to
     * the post primaryId; both need a login and content, and their images must be uploaded files.
     * delids (images uploaded earlier and dropped) are kept with the post. A reply by another user
     * counts as a new reply for the post's author.
     */
    private static synchronized Object addPost(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        JSONObject user = ApiStub.store().requireUser(form);
        if (!String.valueOf(ApiStub.store().game.optInt("id")).equals(form.get("gameId"))) {
            throw new ApiStub.ApiError(4000004, "No game with id " + form.get("gameId"));
        }
        long primaryId = Long.parseLong(form.getOrDefault("primaryId", "0"));
        JSONObject primary = posts.get(primaryId);
        String type = form.get("type");
        if (primaryId != 0 && (primary == null || primary.optLong("primaryId") != 0)) {
            throw new ApiStub.ApiError(4000021, "No post with id " + primaryId);
        }
        if (primaryId == 0 && !openType(type)) {
            throw new ApiStub.ApiError(4000022, "You cannot post in this category");
        }
        if (primaryId == 0 && isBlank(form.get("title")) || isBlank(form.get("content"))) {
            throw new ApiStub.ApiError(4000023, "Title and content are needed");
        }
        JSONObject post = new JSONObject();
        JSONArray images = new JSONArray();
        try {
            JSONArray tagImages = new JSONArray(form.getOrDefault("tagImages", "[]"));
            for (int i = 0; i < tagImages.length(); i++) {
                int imgId = tagImages.getJSONObject(i).getInt("imgId");
                String file = ApiStub.store().uploadName(imgId);
                if (file == null) {
                    throw new ApiStub.ApiError(4000024, "Image " + imgId + " was not uploaded");
                }
                JSONObject image = new JSONObject();
                ApiStub.put(image, "imgId", imgId);
                ApiStub.put(image, "file", file);
                ApiStub.put(image, "despWord", tagImages.getJSONObject(i).optString("despWord", ""));
                images.put(image);
            }
        } catch (JSONException e) {
            throw new ApiStub.ApiError(4000001, "Parameter tagImages is not a list of images");
        }
        long id = nextPostId++;
        ApiStub.put(post, "id", id);
        ApiStub.put(post, "uid", user.optInt("uid"));
        ApiStub.put(post, "primaryId", primaryId);
        ApiStub.put(post, "type", primaryId == 0 ? Integer.parseInt(type) : primary.optInt("type"));
        ApiStub.put(post, "title", form.get("title"));
        ApiStub.put(post, "content", form.get("content"));
        ApiStub.put(post, "images", images);
        ApiStub.put(post, "delids", form.getOrDefault("delids", ""));
        posts.put(id, post);
        if (primary != null && primary.optInt("uid") != user.optInt("uid")) {
            ApiStub.store().addUnread(primary.optInt("uid"), 1, 0);
        }
        JSONObject data = new JSONObject();
        ApiStub.put(data, "id", id);
        return data;
    }

    /** The images of the post or reply posterId, which is the post primaryId or one of its replies. */
    private static synchronized Object listImages(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        JSONObject post = posts.get(Long.parseLong(form.getOrDefault("posterId", "0")));
        String primaryId = form.get("primaryId");
        if (post == null || !(String.valueOf(post.optLong("id")).equals(primaryId)
                || String.valueOf(post.optLong("primaryId")).equals(primaryId))) {
            throw new ApiStub.ApiError(4000021, "No post with id " + form.get("posterId"));
        }
        JSONArray images = post.optJSONArray("images");
        JSONArray list = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            JSONObject item = new JSONObject();
            ApiStub.put(item, "imgUrl", StubStore.fileUrl(image.optString("file")));
            ApiStub.put(item, "despWord", image.optString("despWord"));
            list.put(item);
        }
        return list;
    }

    /** Whether type is one of the game's post types that needs no permit. */
    private static boolean openType(String type) {
        JSONObject typeMap = ApiStub.store().game.optJSONObject("typeMap");
        for (java.util.Iterator<String> names = typeMap.keys(); names.hasNext(); ) {
            JSONArray entry = typeMap.optJSONArray(names.next());
            if (String.valueOf(entry.optInt(0)).equals(type) && entry.optInt(1) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
