/*
 * Holds a heading, HTML copy, a list-icon style and a collapsible flag for a block of formatted
 * text. ProductDetails.flattenProductDetails builds it, and it moves between Android components as
 * a Parcelable. Fields are written and read back in the order heading, copyHtml, listIcon,
 * collapsible, with the boolean carried as an int.
 */
package com.zallatia.data.productdetails;

import android.os.Parcel;
import android.os.Parcelable;

public class PreformattedHtml implements Parcelable{
    /**
     * listIcon codes: flattenProductDetails sets LISTICON_NUMBER when the source list_icon is
     * "number" and LISTICON_NULL otherwise.
     */
    public static final int LISTICON_NULL = 0;
    public static final int LISTICON_NUMBER = 1;

    public boolean collapsible;
    public String copyHtml;
    public String heading;

    public int listIcon;


    public PreformattedHtml(String heading, String copyHtml, int listIcon, boolean collapsible) {
        this.heading = heading;
        this.copyHtml = copyHtml;
        this.listIcon = listIcon;
        this.collapsible = collapsible;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(heading);
        dest.writeString(copyHtml);
        dest.writeInt(listIcon);
        // Encodes collapsible as 1 for true and 0 for false.
        int collapsibleInt=0;
        if (collapsible){
            collapsibleInt =1;
        }
        dest.writeInt(collapsibleInt);

    }

    public PreformattedHtml (Parcel in){
        this.heading = in.readString();
        this.copyHtml = in.readString();
        this.listIcon = in.readInt();
        int collapsibleInt = in.readInt();
        // Only exactly 1 decodes to true; any other int, such as 2, gives false.
        if (collapsibleInt ==1 ){
            this.collapsible =true;
        }else{
            this.collapsible= false;
        }
    }

    public static final Creator<PreformattedHtml> CREATOR = new Creator<PreformattedHtml>() {
        @Override
        public PreformattedHtml createFromParcel(Parcel in) {
            return new PreformattedHtml(in);
        }

        @Override
        public PreformattedHtml[] newArray(int size) {
            return new PreformattedHtml[size];
        }
    };
}
