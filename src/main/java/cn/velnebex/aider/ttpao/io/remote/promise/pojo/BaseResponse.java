package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * Root of every response; the public fields of a subclass are filled from the reply's data by name.
 */
public class BaseResponse {
}
