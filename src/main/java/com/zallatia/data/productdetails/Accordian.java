package com.zallatia.data.productdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One FAQ, demo-idea or help item: a heading and an HTML description shown with Html.fromHtml.
 */
public class Accordian implements Parcelable {
    public String heading;

    /**
     * Gson fills this from the JSON key description.
     */
    @SerializedName("description")
    public String descriptionHtml;

    public Accordian(String heading, String descriptionHtml) {
        this.heading = heading;
        this.descriptionHtml = descriptionHtml;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes heading, descriptionHtml. Accordian(Parcel) must read them back in exactly this
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(heading);
        dest.writeString(descriptionHtml);
    }

    public Accordian(Parcel in) {
        heading = in.readString();
        descriptionHtml = in.readString();
    }

    public static final Creator<Accordian> CREATOR = new Creator<Accordian>() {
        @Override
        public Accordian createFromParcel(Parcel in) {
            return new Accordian(in);
        }

        @Override
        public Accordian[] newArray(int size) {
            return new Accordian[size];
        }
    };
}
