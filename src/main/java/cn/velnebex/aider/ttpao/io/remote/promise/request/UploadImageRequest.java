/*
 * Builds the file/uploadImage request, answered as an UploadResult. The constructor puts uid, sid
 * and fileName. Either upload overload then calls start with the image stream and the image/jpeg
 * type, and the callback receives the result.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.UploadResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Uploads one JPEG image as the request body; the file name and the session go in the query.
 * Answers the image's file id (UploadResult).
 */
public class UploadImageRequest extends BaseRequest {

    public UploadImageRequest(int uid, String sid, String fileName) {
        super("file/uploadImage", UploadResult.class, null);
        put("uid", uid);
        put("sid", sid);
        put("fileName", fileName);
    }

    public final void upload(byte[] image, ResponseCallback<?> callback) {
        // The byte array is wrapped in a stream, so both overloads take the same start path.
        start(new ByteArrayInputStream(image), "image/jpeg", callback);
    }

    /**
     * The stream is read and closed on the worker thread.
     */
    public final void upload(InputStream image, ResponseCallback<?> callback) {
        start(image, "image/jpeg", callback);
    }
}
