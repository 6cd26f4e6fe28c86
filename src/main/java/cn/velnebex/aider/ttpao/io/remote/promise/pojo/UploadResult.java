/*
 * Receives the fileId of the upload reply by name through BaseRequest's reflection.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * The server id of an uploaded image.
 */
public class UploadResult extends BaseResponse {
    public int fileId;
}
