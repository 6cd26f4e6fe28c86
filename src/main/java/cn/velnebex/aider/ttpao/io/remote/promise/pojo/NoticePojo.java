/*
 * Carries one polled notice between Android components as a Parcelable; BaseRequest fills its
 * public fields by name from a notice/list reply item, and the Parcel methods copy them field by
 * field. The read order in CREATOR must match writeToParcel exactly, because a Parcel holds values
 * by position, not by name.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One notice of the poll: an app update, a web page, or the user's unread counts (type 5).
 */
public class NoticePojo implements Parcelable {
    /**
     * Reads a long, two ints, four strings and two ints, in the same sequence that writeToParcel
     * writes them. Swapping any two reads would shift every later value into the wrong field.
     */
    public static final Creator<NoticePojo> CREATOR = new Creator<NoticePojo>() {
        @Override
        public NoticePojo createFromParcel(Parcel source) {
            NoticePojo notice = new NoticePojo();
            notice.id = source.readLong();
            notice.type = source.readInt();
            notice.needPop = source.readInt();
            notice.title = source.readString();
            notice.content = source.readString();
            notice.pkgDownUrl = source.readString();
            notice.openUrl = source.readString();
            notice.newReplyCount = source.readInt();
            notice.newCommentCount = source.readInt();
            return notice;
        }

        @Override
        public NoticePojo[] newArray(int size) {
            return new NoticePojo[size];
        }
    };

    public long id;
    public int type;
    public int needPop;
    public String title;
    public String content;
    public String pkgDownUrl;
    public String openUrl;
    public int newReplyCount;
    public int newCommentCount;

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be added here and in createFromParcel at the same position.
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeInt(needPop);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(pkgDownUrl);
        dest.writeString(openUrl);
        dest.writeInt(newReplyCount);
        dest.writeInt(newCommentCount);
    }
}
