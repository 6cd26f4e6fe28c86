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

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextFileId = 1001;

    StubStore(JSONObject seed) throws Exception {
        game = seed.getJSONObject("game");
        app = seed.getJSONObject("app");
        splash = seed.getJSONObject("splash");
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
