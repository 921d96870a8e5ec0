/*
 * Carries one encoding's nine parameters between processes as a Parcelable: the public constructor
 * fills the public fields, writeToParcel flattens them, and CREATOR rebuilds an instance through
 * the private Parcel constructor.
 */
package jp.co.brarara.callcontroller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One encoding of a media session, with the values of SupreeEmbedded.EncodingInfo. mediaType is a
 * bit mask: 1 audio, 2 video.
 */
public class IPCEncodingInfo implements Parcelable {

    public int mediaType;
    public String encodingName;
    public int defaultPayloadType;
    public int clockRate;
    public int bandwidth;
    public String encodingParam;
    public String formatParam;
    public int ptime;
    public int frameRate;

    public IPCEncodingInfo(int mediaType, String encodingName, int defaultPayloadType, int clockRate, int bandwidth,
            String encodingParam, String formatParam, int ptime, int frameRate) {
        this.mediaType = mediaType;
        this.encodingName = encodingName;
        this.defaultPayloadType = defaultPayloadType;
        this.clockRate = clockRate;
        this.bandwidth = bandwidth;
        this.encodingParam = encodingParam;
        this.formatParam = formatParam;
        this.ptime = ptime;
        this.frameRate = frameRate;
    }

    /**
     * Both sides must keep the same sequence (int, string, int, int, int, string, string, int,
     * int), because moving one field shifts every value after it.
     */
    private IPCEncodingInfo(Parcel in) {
        mediaType = in.readInt();
        encodingName = in.readString();
        defaultPayloadType = in.readInt();
        clockRate = in.readInt();
        bandwidth = in.readInt();
        encodingParam = in.readString();
        formatParam = in.readString();
        ptime = in.readInt();
        frameRate = in.readInt();
    }

    /**
     * Read in the order writeToParcel writes.
     */
    public static final Parcelable.Creator<IPCEncodingInfo> CREATOR = new Parcelable.Creator<IPCEncodingInfo>() {
        @Override
        public IPCEncodingInfo createFromParcel(Parcel in) {
            return new IPCEncodingInfo(in);
        }

        @Override
        public IPCEncodingInfo[] newArray(int size) {
            // The array's slots start out null.
            return new IPCEncodingInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaType);
        // Parcel.writeString accepts null, so a null string field is written as null and read back
        // as null.
        dest.writeString(encodingName);
        dest.writeInt(defaultPayloadType);
        dest.writeInt(clockRate);
        dest.writeInt(bandwidth);
        dest.writeString(encodingParam);
        dest.writeString(formatParam);
        dest.writeInt(ptime);
        dest.writeInt(frameRate);
    }
}
