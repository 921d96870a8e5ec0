/*
 * Carries one string, keyInfo, between processes as an Android Parcelable: writeToParcel writes it
 * and CREATOR rebuilds an instance through the private Parcel constructor, so both must keep the
 * same single-string layout.
 */
package jp.co.brarara.callcontroller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SRTP crypto of a media session; keyInfo is the key of the SDP crypto attribute.
 */
public class IPCMediaCryptoInfo implements Parcelable {

    public String keyInfo;

    public IPCMediaCryptoInfo(String keyInfo) {
        this.keyInfo = keyInfo;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; a null keyInfo comes back as null.
     */
    private IPCMediaCryptoInfo(Parcel in) {
        keyInfo = in.readString();
    }

    public static final Parcelable.Creator<IPCMediaCryptoInfo> CREATOR = new Parcelable.Creator<IPCMediaCryptoInfo>() {
        @Override
        public IPCMediaCryptoInfo createFromParcel(Parcel in) {
            return new IPCMediaCryptoInfo(in);
        }

        @Override
        public IPCMediaCryptoInfo[] newArray(int size) {
            return new IPCMediaCryptoInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keyInfo);
    }
}
