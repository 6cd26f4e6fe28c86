/*
 * Generic response for replies whose data is an array, held in list with element type T.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

import java.util.List;

/**
 * A reply whose data is an array; each item fills one element.
 */
public class ListResponse<T> extends BaseResponse {
    public List<T> list;
}
