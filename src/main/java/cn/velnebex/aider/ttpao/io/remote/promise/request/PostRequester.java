/*
 * Builds the post/add form from a PostDraft just before sending. prepare copies the scalar draft
 * fields, serialises the images and their floating tags to a JSON string, and joins the ids to
 * delete with commas. Callers fill the draft through getParams, store upload ids on each TagImage,
 * and then send. Because prepare runs on the worker, whatever the draft holds at that moment is
 * what goes out.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.PostResult;
import cn.velnebex.aider.ttpao.page.PostEditPage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Sends a new forum post, or a reply to the post primaryId, from its draft. The draft is read
 * when the request goes out, so image ids set after the uploads are included.
 */
public class PostRequester extends BaseRequest {
    /**
     * The FloatTagData field names copied into each tag object, read by reflection in this order.
     */
    private static final String[] TAG_FIELDS = {"text", "x", "y", "style"};

    /**
     * getParams hands out this live object, not a copy.
     */
    private final PostDraft draft = new PostDraft();

    public PostRequester() {
        super("post/add", PostResult.class, null);
    }

    public final PostDraft getParams() {
        return draft;
    }

    @Override
    void prepare() throws Exception {
        // Scalar fields are put again on every send, overwriting earlier values. A null title or
        // content removes that field instead.
        put("gameId", draft.gameId);
        put("primaryId", draft.primaryId);
        put("type", draft.type);
        put("title", draft.title);
        put("content", draft.content);

        // tagImages is always sent, and is "[]" when there is no image list. Each item looks like
        // {"imgId":12,"despWord":"...","floatTagList":[{"text":...,"x":...,"y":...,"style":...}]}.
        // A null despWord leaves its key out, because JSONObject.put with null removes the key.
        JSONArray images = new JSONArray();
        if (draft.tagImageList != null) {
            for (TagImage image : draft.tagImageList) {
                JSONObject item = new JSONObject();
                item.put("imgId", image.imgId);
                item.put("despWord", image.despWord);
                JSONArray tags = new JSONArray();
                if (image.floatTagList != null) {
                    for (PostEditPage.FloatTagData tag : image.floatTagList) {
                        // The tag fields are package-private in PostEditPage.
                        JSONObject tagItem = new JSONObject();
                        for (String name : TAG_FIELDS) {
                            // getDeclaredField throws when a name is missing, which fails the
                            // whole request through onFailure. setAccessible is needed for the
                            // read to succeed.
                            Field field = PostEditPage.FloatTagData.class.getDeclaredField(name);
                            field.setAccessible(true);
                            tagItem.put(name, field.get(tag));
                        }
                        tags.put(tagItem);
                    }
                }
                item.put("floatTagList", tags);
                images.put(item);
            }
        }
        // The whole image array travels as one JSON string field.
        put("tagImages", images.toString());

        // For example, invalidIds {4, 9} becomes "4,9". Null or empty gives "", so delids is
        // always sent.
        StringBuilder delIds = new StringBuilder();
        if (draft.invalidIds != null) {
            for (int id : draft.invalidIds) {
                if (delIds.length() > 0) {
                    delIds.append(',');
                }
                delIds.append(id);
            }
        }
        put("delids", delIds.toString());
    }

    /**
     * The content of a post.
     */
    public static class PostDraft {
        /**
         * Unset fields keep their defaults, which are 0 for ids and type and null for text;
         * prepare sends them as they are.
         */
        private int gameId;
        private long primaryId;
        private int type;
        private String title;
        private String content;
        /**
         * The list is held by reference, so later edits to it show up in the next prepare.
         */
        private ArrayList<TagImage> tagImageList;
        private int[] invalidIds;

        public void setGameId(int gameId) {
            this.gameId = gameId;
        }

        /**
         * 0 for a new post, otherwise the id of the post replied to.
         */
        public void setPrimaryId(long primaryId) {
            this.primaryId = primaryId;
        }

        public int getType() {
            return type;
        }

        /**
         * The post type id.
         */
        public void setType(int type) {
            this.type = type;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Returns the live list, so callers can set upload ids on its items before sending.
         */
        public ArrayList<TagImage> getTagImageList() {
            return tagImageList;
        }

        public void setTagImageList(ArrayList<TagImage> tagImageList) {
            this.tagImageList = tagImageList;
        }

        /**
         * Ids of images uploaded earlier that the post no longer uses.
         */
        public void setInvalidIds(int[] invalidIds) {
            this.invalidIds = invalidIds;
        }
    }

    /**
     * One image of a post: its local key, its uploaded id (-1 while unknown), its description
     * and its floating tags.
     */
    public static class TagImage {
        /**
         * Never sent: prepare puts only imgId to identify the image.
         */
        private String imgKey;
        private int imgId;
        private String despWord;
        /**
         * Each tag contributes only the fields named in TAG_FIELDS.
         */
        private ArrayList<PostEditPage.FloatTagData> floatTagList;

        public String getImgKey() {
            return imgKey;
        }

        public void setImgKey(String imgKey) {
            this.imgKey = imgKey;
        }

        public void setImgId(int imgId) {
            this.imgId = imgId;
        }

        public void setDespWord(String despWord) {
            this.despWord = despWord;
        }

        public void setFloatTagList(ArrayList<PostEditPage.FloatTagData> floatTagList) {
            this.floatTagList = floatTagList;
        }
    }
}
