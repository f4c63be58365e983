/*
 * Holds one carousel card made of an image, a title and an HTML description, filled from JSON by
 * Gson and passed between Android components as a Parcelable. The JSON key description maps to
 * descHtml. writeToParcel writes image, title and descHtml, and the Parcel constructor reads them
 * back in that same order.
 */
package com.zallatia.data.productdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CarouselCard implements Parcelable{
    public String image;
    public String title;

    @SerializedName("description")
    public String descHtml;

    public CarouselCard(String image, String title, String descHtml) {
        this.image = image;
        this.title = title;
        this.descHtml = descHtml;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(descHtml);
    }
    /**
     * Must read in the order writeToParcel writes, since Parcel reads are positional.
     */
    public CarouselCard(Parcel in){
        image = in.readString();
        title = in.readString();
        descHtml = in.readString();
    }

    public static final Creator<CarouselCard> CREATOR = new Creator<CarouselCard>() {
        @Override
        public CarouselCard createFromParcel(Parcel in) {
            return new CarouselCard(in);
        }

        @Override
        public CarouselCard[] newArray(int size) {
            return new CarouselCard[size];
        }
    };
}
