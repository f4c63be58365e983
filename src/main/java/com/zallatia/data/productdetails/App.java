/*
 * Holds one app entry with an icon, name, source and overlay title and text. Gson fills it from
 * JSON, mapping the overlay fields through their SerializedName keys, and it moves between Android
 * components as a Parcelable. writeToParcel writes the five strings in a fixed order and the
 * Parcel constructor reads them back in that same order.
 */
package com.zallatia.data.productdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class App implements Parcelable{
    public String icon;
    public String name;
    public String source;

    @SerializedName("overlay_title")
    public String overlayTitle;

    @SerializedName("overlay_text")
    public String overlayText;

    public App(String icon, String name, String source, String overlayTitle, String overlayText) {
        this.icon = icon;
        this.name = name;
        this.source = source;
        this.overlayTitle = overlayTitle;
        this.overlayText = overlayText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(name);
        dest.writeString(source);
        dest.writeString(overlayTitle);
        dest.writeString(overlayText);
    }
    /**
     * Reads must follow the order writeToParcel writes in, since Parcel reads are positional;
     * reordering either side puts values into the wrong fields.
     */
    public App(Parcel in){
        this.icon = in.readString();
        this.name = in.readString();
        this.source = in.readString();
        this.overlayTitle = in.readString();
        this.overlayText = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild App objects and arrays from a Parcel.
     */
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };
}
