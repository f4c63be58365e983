/*
 * Parcelable product flag pairing a slug with a new marker, where the JSON key new fills isNew.
 * writeToParcel writes the slug and then the flag as 1 or 0, and the Parcel constructor reads them
 * back in that order, so the two must change together.
 */
package com.zallatia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NewProduct implements Parcelable {
    public String slug = "";

    @SerializedName("new")
    public boolean isNew = false;

    public NewProduct(Parcel in) {
        slug = in.readString();
        isNew = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slug);
        dest.writeInt(isNew ? 1 : 0);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public NewProduct createFromParcel(Parcel in) {
            return new NewProduct(in);
        }

        public NewProduct[] newArray(int size) {
            return new NewProduct[size];
        }
    };
}
