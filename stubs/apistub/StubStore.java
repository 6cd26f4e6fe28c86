package apistub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Data of the API server's stand-in (see ApiStub), kept in memory and seeded from
 * stubs/apistub/seed.json (read from the working directory): the game with its package names and
 * post types, the latest app version and its APK, the splash, and the stored files.
 * Seeded files get small generated contents: PNG images of the given size, other files bytes of
 * the given length.
 */
public final class StubStore {
    public static final String SEED_PATH = "stubs/apistub/seed.json";

    /** The game (seed "game"). */
    public final JSONObject game;
    /** The latest app version (seed "app"). */
    public final JSONObject app;
    /** The current splash (seed "splash"). */
    public final JSONObject splash;
    /** The whole seed, for the operations that keep data of their own ("forum", "notices", "videos"). */
    public final JSONObject seed;

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextFileId = 1001;
    /** Accounts by uid: accountName, password (as the client sends it), the profile and the session. */
    private final Map<Integer, JSONObject> users = new HashMap<Integer, JSONObject>();
    private int nextUid = 501;

    StubStore(JSONObject seed) throws Exception {
        game = seed.getJSONObject("game");
        app = seed.getJSONObject("app");
        splash = seed.getJSONObject("splash");
        this.seed = seed;
        JSONArray seedFiles = seed.getJSONArray("files");
        for (int i = 0; i < seedFiles.length(); i++) {
            JSONObject file = seedFiles.getJSONObject(i);
            JSONArray png = file.optJSONArray("png");
            byte[] content = png != null ? png(png.getInt(0), png.getInt(1)) : bytes(file.getInt("size"));
            files.put(file.getString("name"), content);
        }
    }

    static StubStore load() throws Exception {
        byte[] seed = Files.readAllBytes(new File(SEED_PATH).toPath());
        return new StubStore(new JSONObject(new String(seed, StandardCharsets.UTF_8)));
    }

    /** The URL the stand-in serves a stored file at. */
    public static String fileUrl(String name) {
        return ApiStub.BASE_URL + "files/" + name;
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Stores an uploaded image and returns its new file id. */
    public synchronized int storeUpload(String fileName, byte[] content) {
        int id = nextFileId++;
        files.put("upload-" + id + "-" + fileName, content);
        return id;
    }

    /** The stored name of the upload with file id id, or null. */
    public synchronized String uploadName(int id) {
        for (String name : files.keySet()) {
            if (name.startsWith("upload-" + id + "-")) {
                return name;
            }
        }
        return null;
    }

    /** Registers an account and opens its first session; the account name must be new. */
    public synchronized JSONObject register(String accountName, String password, String nickName)
            throws ApiStub.ApiError {
        if (findAccount(accountName) != null) {
            throw new ApiStub.ApiError(4000010, "This email is already registered");
        }
        JSONObject user = new JSONObject();
        int uid = nextUid++;
        ApiStub.put(user, "uid", uid);
        ApiStub.put(user, "accountName", accountName);
        ApiStub.put(user, "password", password);
        ApiStub.put(user, "nickName", nickName);
        users.put(uid, user);
        return openSession(user);
    }

    /** Checks the password and opens a new session. */
    public synchronized JSONObject login(String accountName, String password) throws ApiStub.ApiError {
        JSONObject user = findAccount(accountName);
        if (user == null || !user.optString("password").equals(password)) {
            throw new ApiStub.ApiError(4000011, "Wrong email or password");
        }
        return openSession(user);
    }

    /** The account whose uid and sid the form carries; refused when the session is not open. */
    public synchronized JSONObject requireUser(Map<String, String> form) throws ApiStub.ApiError {
        String uid = form.get("uid");
        JSONObject user = uid == null || !uid.matches("\\d+") ? null : users.get(Integer.valueOf(uid));
        if (user == null || user.isNull("sid") || !user.optString("sid").equals(form.get("sid"))) {
            throw new ApiStub.ApiError(4000009, "Please log in first");
        }
        return user;
    }

    /** Ends the session of the form's user. */
    public synchronized void logout(Map<String, String> form) throws ApiStub.ApiError {
        requireUser(form).remove("sid");
    }

    /** Starts the password recovery of a registered account (the mail itself is not sent). */
    public synchronized void findPin(String accountName) throws ApiStub.ApiError {
        if (findAccount(accountName) == null) {
            throw new ApiStub.ApiError(4000012, "No account with this email");
        }
    }

    /** Sets the form user's password to newPwd when oldPwd is its current one. */
    public synchronized void resetPassword(Map<String, String> form) throws ApiStub.ApiError {
        JSONObject user = requireUser(form);
        if (!user.optString("password").equals(form.get("oldPwd"))) {
            throw new ApiStub.ApiError(4000013, "The old password is wrong");
        }
        ApiStub.put(user, "password", form.get("newPwd"));
    }

    /**
     * Sets the form user's profile; a headImageId of an upload makes that image the head, 0 keeps
     * the head. Answers the user as the client sees it.
     */
    public synchronized JSONObject updateProfile(Map<String, String> form) throws ApiStub.ApiError {
        JSONObject user = requireUser(form);
        int headImageId = number(form, "headImageId");
        if (headImageId != 0) {
            if (uploadName(headImageId) == null) {
                throw new ApiStub.ApiError(4000014, "No image with id " + headImageId);
            }
            ApiStub.put(user, "headIconId", headImageId);
            ApiStub.put(user, "headIcon", fileUrl(uploadName(headImageId)));
        }
        ApiStub.put(user, "nickName", form.get("nickName"));
        ApiStub.put(user, "bindPhone", form.get("bindPhone"));
        ApiStub.put(user, "mood", form.get("mood"));
        ApiStub.put(user, "gender", number(form, "gender"));
        ApiStub.put(user, "isBindQQ", number(form, "bindQQ"));
        ApiStub.put(user, "isBindSina", number(form, "bindSina"));
        return clientView(user);
    }

    /**
     * Counts new replies to uid's posts and new comments on its comments; the next notice poll
     * reports them (newReplyCount, newCommentCount), and the counts start again from zero.
     */
    public synchronized void addUnread(int uid, int replies, int comments) {
        JSONObject user = users.get(uid);
        if (user != null) {
            ApiStub.put(user, "newReplyCount", user.optInt("newReplyCount") + replies);
            ApiStub.put(user, "newCommentCount", user.optInt("newCommentCount") + comments);
        }
    }

    /** uid's unread counts: new replies, new comments. */
    public synchronized int[] unread(int uid) {
        JSONObject user = users.get(uid);
        return user == null ? new int[2] : new int[] {user.optInt("newReplyCount"), user.optInt("newCommentCount")};
    }

    /** uid's unread counts since its last poll, which start again from zero. */
    synchronized int[] takeUnread(int uid) {
        int[] unread = unread(uid);
        addUnread(uid, -unread[0], -unread[1]);
        return unread;
    }

    /** The form's field as a number; a field that is not one is refused. */
    private static int number(Map<String, String> form, String name) throws ApiStub.ApiError {
        try {
            return Integer.parseInt(form.get(name));
        } catch (NumberFormatException e) {
            throw new ApiStub.ApiError(4000001, "Parameter " + name + " is missing or not a number");
        }
    }

    private JSONObject findAccount(String accountName) {
        for (JSONObject user : users.values()) {
            if (user.optString("accountName").equalsIgnoreCase(accountName)) {
                return user;
            }
        }
        return null;
    }

    /** A new session id for user; answers the user as the client sees it. */
    private JSONObject openSession(JSONObject user) {
        ApiStub.put(user, "sid", java.util.UUID.randomUUID().toString());
        return clientView(user);
    }

    /** The user as the client sees it, without the password. */
    private JSONObject clientView(JSONObject user) {
        JSONObject info = new JSONObject();
        for (java.util.Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password")) {
                ApiStub.put(info, key, user.opt(key));
            }
        }
        return info;
    }

    /** length bytes of a repeating pattern. */
    private static byte[] bytes(int length) {
        byte[] content = new byte[length];
        for (int i = 0; i < length; i++) {
            content[i] = (byte) (i * 31 + 7);
        }
        return content;
    }

    /** A width x height RGB PNG with a vertical colour gradient. */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                raw.write(40 + y * 200 / Math.max(height, 1));
                raw.write(120);
                raw.write(220 - x * 100 / Math.max(width, 1));
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(raw.toByteArray());
        deflater.close();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[] {8, 2, 0, 0, 0}); // 8 bit, RGB
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
