/*
 * Carries the account fields that login and register replies fill by name. BaseRequest reads uid
 * and sid from the current user's instance and adds them to every request that lacks them.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

/**
 * A user account as the server returns it; also the row of account_list for the current user.
 */
public class UserInfo extends BaseResponse {
    public int uid;
    public String sid;
    public String nickName;
    public String bindPhone;
    public String headIcon;
    public int headIconId;
    public String mood;
    public int gender;
    public int isBindQQ;
    public int isBindSina;
    public int isOnline;
    public int isUsing;

    /**
     * Copies every field into other.
     */
    public void copyTo(UserInfo other) {
        // These are plain assignments, so the String references are shared with other rather than
        // duplicated; Strings are immutable, so that is enough. A field added to the class must
        // also be added here, or copies will miss it.
        other.uid = uid;
        other.sid = sid;
        other.nickName = nickName;
        other.bindPhone = bindPhone;
        other.headIcon = headIcon;
        other.headIconId = headIconId;
        other.mood = mood;
        other.gender = gender;
        other.isBindQQ = isBindQQ;
        other.isBindSina = isBindSina;
        other.isOnline = isOnline;
        other.isUsing = isUsing;
    }
}
