/*
 * Sends notice/list with no fields of its own. Each element of the data array becomes a
 * NoticePojo; if data is not an array, the list is empty.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.request;

import cn.velnebex.aider.ttpao.io.remote.promise.pojo.ListResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.NoticePojo;

/**
 * Polls the notices for this app and the logged-in user (a ListResponse of NoticePojo).
 */
public class RemoteRequester extends BaseRequest {

    public RemoteRequester() {
        super("notice/list", ListResponse.class, NoticePojo.class);
    }
}
