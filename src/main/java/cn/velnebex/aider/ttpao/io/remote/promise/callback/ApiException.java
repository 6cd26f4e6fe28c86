/*
 * Carries a server error reply to ResponseCallback.onFailure, with the status in statusCode and
 * the text as the exception message.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.callback;

/**
 * An error reply of the server: its non-zero status and its message, which is shown to the user.
 */
public class ApiException extends Exception {
    public int statusCode;

    public ApiException(int status, String msg) {
        super(msg);
        this.statusCode = status;
    }
}
