/*
 * Receives the splash reply's data fields by name through BaseRequest's reflection, with both
 * times held as longs.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * Answer of the splash check; the times are epoch milliseconds.
 */
public class SplashPojo extends BaseResponse {
    public int existNew;
    public String imageUrl;
    public int version;
    public long effectTime;
    public long invalidTime;
}
