package apistub;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's likes, favorites and comments (part of the API stand-in, see ApiStub): issue/vote,
 * collect/add, collect/cancel and comment/add, for the logged-in user. Each is kept as a record
 * with its id, its user and its item (issueType, issueId; comments also questionId, and replies
 * parentUserId and parentCommentId). A reply to a comment counts as an unread comment for the
 * author of that comment.
 */
public final class DetailOps {
    private static final List<JSONObject> likes = new ArrayList<JSONObject>();
    private static final List<JSONObject> favorites = new ArrayList<JSONObject>();
    private static final List<JSONObject> comments = new ArrayList<JSONObject>();
    private static long nextId = 9001;

    static void register(Map<String, ApiStub.Operation> operations) {
        operations.put("issue/vote", DetailOps::vote);
        operations.put("collect/add", DetailOps::collect);
        operations.put("collect/cancel", DetailOps::cancel);
        operations.put("comment/add", DetailOps::comment);
    }

    /** A like of the item; each user likes an item once. */
    private static synchronized Object vote(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        JSONObject like = record(form, "voteId");
        if (find(likes, like.optInt("uid"), like) != null) {
            throw new ApiStub.ApiError(4000030, "You already liked this");
        }
        ApiStub.put(like, "vote", number(form, "vote"));
        likes.add(like);
        return null;
    }

    /** A favorite of the item; the user's earlier favorite of it is answered again. */
    private static synchronized Object collect(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        JSONObject favorite = record(form, "collectId");
        JSONObject earlier = find(favorites, favorite.optInt("uid"), favorite);
        if (earlier != null) {
            favorite = earlier;
        } else {
            favorites.add(favorite);
        }
        JSONObject data = new JSONObject();
        ApiStub.put(data, "collectId", favorite.optLong("collectId"));
        return data;
    }

    /** Removes one of the user's favorites by its id. */
    private static synchronized Object cancel(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        int uid = ApiStub.store().requireUser(form).optInt("uid");
        long collectId = number(form, "collectId");
        for (JSONObject favorite : favorites) {
            if (favorite.optLong("collectId") == collectId && favorite.optInt("uid") == uid) {
                favorites.remove(favorite);
                return null;
            }
        }
        throw new ApiStub.ApiError(4000031, "No such favorite");
    }

    /** A comment on the item, or a reply to the comment parentCommentId. */
    private static synchronized Object comment(Map<String, String> form, byte[] body) throws ApiStub.ApiError {
        JSONObject comment = record(form, "commentId");
        String text = form.get("comment");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiStub.ApiError(4000032, "The comment is empty");
        }
        long parentId = number(form, "parentCommentId");
        JSONObject parent = null;
        for (JSONObject earlier : comments) {
            if (parentId > 0 && earlier.optLong("commentId") == parentId) {
                parent = earlier;
            }
        }
        if (parentId > 0 && parent == null) {
            throw new ApiStub.ApiError(4000033, "No comment with id " + parentId);
        }
        ApiStub.put(comment, "questionId", number(form, "questionId"));
        ApiStub.put(comment, "parentUserId", number(form, "parentUserId"));
        ApiStub.put(comment, "parentCommentId", parentId);
        ApiStub.put(comment, "comment", text);
        comments.add(comment);
        if (parent != null && parent.optInt("uid") != comment.optInt("uid")) {
            ApiStub.store().addUnread(parent.optInt("uid"), 0, 1);
        }
        JSONObject data = new JSONObject();
        ApiStub.put(data, "commentId", comment.optLong("commentId"));
        ApiStub.put(data, "content", text);
        return data;
    }

    /** The likes, favorites or comments so far ("issue/vote", "collect/add", "comment/add"). */
    public static synchronized List<JSONObject> recorded(String operation) {
        return new ArrayList<JSONObject>(operation.equals("issue/vote") ? likes
                : operation.equals("collect/add") ? favorites : comments);
    }

    /** How many likes, favorites or comments the item has. */
    public static synchronized int count(String operation, int issueType, long issueId) {
        int count = 0;
        for (JSONObject item : recorded(operation)) {
            if (item.optInt("issueType") == issueType && item.optLong("issueId") == issueId) {
                count++;
            }
        }
        return count;
    }

    /** A new record with its id under idName, the logged-in user and the item of form. */
    private static JSONObject record(Map<String, String> form, String idName) throws ApiStub.ApiError {
        JSONObject user = ApiStub.store().requireUser(form);
        JSONObject record = new JSONObject();
        ApiStub.put(record, idName, nextId++);
        ApiStub.put(record, "uid", user.optInt("uid"));
        ApiStub.put(record, "issueType", number(form, "issueType"));
        ApiStub.put(record, "issueId", number(form, "issueId"));
        ApiStub.put(record, "gameId", number(form, "gameId"));
        return record;
    }

    /** The user's record of the same item in list, or null. */
    private static JSONObject find(List<JSONObject> list, int uid, JSONObject item) {
        for (JSONObject earlier : list) {
            if (earlier.optInt("uid") == uid && earlier.optLong("issueType") == item.optLong("issueType")
                    && earlier.optLong("issueId") == item.optLong("issueId")) {
                return earlier;
            }
        }
        return null;
    }

    /** A number field; missing means 0. */
    private static long number(Map<String, String> form, String name) throws ApiStub.ApiError {
        String value = form.get(name);
        try {
            return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ApiStub.ApiError(4000001, "Parameter " + name + " is not a number");
        }
    }
}
