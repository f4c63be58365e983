/*
 * Holds one video entry with an id, a title and an HTML description, filled from JSON by Gson and
 * passed between Android components as a Parcelable. The JSON keys video_id and description map to
 * videoId and descriptionHtml. writeToParcel writes videoId, title and descriptionHtml, and the
 * Parcel constructor reads them back in that order.
 */
package com.zallatia.data.productdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Video implements Parcelable{
    @SerializedName("video_id")
    public String videoId;

    @SerializedName("description")
    public String descriptionHtml;

    public String title;

    public Video(String videoId, String title, String descriptionHtml) {
        this.videoId = videoId;
        this.title = title;
        this.descriptionHtml = descriptionHtml;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(descriptionHtml);
    }
    /**
     * Reads must follow writeToParcel's order, as Parcel reads are positional.
     */
    public Video(Parcel in){
        videoId = in.readString();
        title = in.readString();
        descriptionHtml = in.readString();
    }



    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
