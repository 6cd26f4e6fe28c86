/*
 * Holds the upgrade reply, which BaseRequest fills by name from the reply's data, and moves it
 * between components as a Parcelable. The Parcel code writes two ints and then two strings, and
 * reads them back in that exact order.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of the upgrade check: whether a newer app exists, whether it is forced, its version
 * name and its APK URL.
 */
public class UpgradePojo extends BaseResponse implements Parcelable {
    /**
     * Starts from the implicit no-argument constructor, which BaseRequest also uses, and restores
     * the fields in write order.
     */
    public static final Creator<UpgradePojo> CREATOR = new Creator<UpgradePojo>() {
        @Override
        public UpgradePojo createFromParcel(Parcel source) {
            UpgradePojo pojo = new UpgradePojo();
            pojo.existNew = source.readInt();
            pojo.isForce = source.readInt();
            pojo.newVn = source.readString();
            pojo.downUrl = source.readString();
            return pojo;
        }

        @Override
        public UpgradePojo[] newArray(int size) {
            return new UpgradePojo[size];
        }
    };

    /**
     * The flags are ints, which BaseRequest's convert can fill; it has no boolean branch.
     */
    public int existNew;
    public int isForce;
    public String newVn;
    public String downUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(existNew);
        dest.writeInt(isForce);
        dest.writeString(newVn);
        dest.writeString(downUrl);
    }
}
