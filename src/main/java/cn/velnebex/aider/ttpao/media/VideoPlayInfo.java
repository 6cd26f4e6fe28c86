/*
 * Holds plain public fields written by the video view and the controls. PlayerControls copies them
 * into a new instance for the floating window. The class is Parcelable so the state can be
 * flattened and rebuilt field by field.
 */
package cn.velnebex.aider.ttpao.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a player plays and how far it got; handed between the page player and the floating window.
 */
public class VideoPlayInfo implements Parcelable {

    public long videoId;
    public String title;
    // the stream; when null it is first resolved from pageUrl
    public Uri videoUri;
    public String pageUrl;
    // playback position in ms
    public int position;
    public boolean playing;
    // width / height of the video
    public float aspectRatio = 16f / 9f;

    public VideoPlayInfo() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A new field must be added to
     * both methods at the same place.
     */
    private VideoPlayInfo(Parcel in) {
        videoId = in.readLong();
        title = in.readString();
        // Uri's class loader is passed so the nested Parcelable can be rebuilt; a null videoUri
        // comes back as null.
        videoUri = in.readParcelable(Uri.class.getClassLoader());
        pageUrl = in.readString();
        position = in.readInt();
        // The boolean travels as an int, 1 or 0.
        playing = in.readInt() != 0;
        aspectRatio = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(videoId);
        dest.writeString(title);
        dest.writeParcelable(videoUri, flags);
        dest.writeString(pageUrl);
        dest.writeInt(position);
        dest.writeInt(playing ? 1 : 0);
        dest.writeFloat(aspectRatio);
    }

    public static final Parcelable.Creator<VideoPlayInfo> CREATOR = new Parcelable.Creator<VideoPlayInfo>() {
        @Override
        public VideoPlayInfo createFromParcel(Parcel in) {
            return new VideoPlayInfo(in);
        }

        @Override
        public VideoPlayInfo[] newArray(int size) {
            return new VideoPlayInfo[size];
        }
    };
}
