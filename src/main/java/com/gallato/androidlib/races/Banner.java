package com.gallato.androidlib.races;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sponsor banner: the address of its image. Parcelable, as it is handed on to the map screen.
 */
public class Banner implements Parcelable {

    private String link;

    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            Banner banner = new Banner();
            banner.link = in.readString();
            return banner;
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    public String getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
    }
}
