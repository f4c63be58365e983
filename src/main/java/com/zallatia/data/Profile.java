/*
 * Builds a flat profile record in one of two ways. The JSONObject constructor reads it directly;
 * otherwise Gson fills the annotated fields and the nested RetailerModel, StoreModel and
 * DetailsModel, and flatternGSON then derives the same flat fields from those nested models. Both
 * paths take the first store entry, fall back to the retailer name when the store list is empty,
 * and may switch the static Constants.GA_TRACKER_ID. The flat fields then pass between Android
 * components as a Parcelable, where writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.zallatia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zallatia.trainingApp.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Parcelable {
    @SerializedName("family_name")
    public String familyName = "";

    @SerializedName("given_name")
    public String givenName = "";

    public String email = "";
    public String retailerName = "";
    public String storeName = "";
    public String storeAddress = "";

    @SerializedName("verification_date")
    public String verificationDate = "";

    public String verification = "";

    @SerializedName("marketing_opt_in")
    public boolean optedInToMarketing = false;

    @SerializedName("user_icon")
    public String userIcon = "";

    public String locale = "";
    public int points = 0;
    public int coins = 0;
    /**
     * Set true only when a whole JSON parse or flatternGSON pass completes; the Parcel constructor
     * never sets it, so an unparceled copy reads false.
     */
    public boolean hasValidJson = false;

    public RetailerModel retailer;
    public ArrayList<StoreModel> store;
    public DetailsModel details;

    static public class RetailerModel {
        public int id;
        public String slug;
        public String name;

        @SerializedName("retailer_type")
        public String retailerType;

        @SerializedName("cover_image")
        public String coverImage;
    }

    static public class DetailsModel {
        public int visits;
        public int points;
        public int coins;
        public boolean is_live = false;
        public String current_login;
        public String last_login;
    }

    static public class StoreModel {
        public int id;
        public String store_id;
        public String places_id;
        public String name;
        public String address_1;
        public String address_2;
        public String city;
        public String state;
        public String postal_code;
    }

    /**
     * Reads in exactly the order writeToParcel writes: eight strings, the opt-in int, userIcon,
     * points, coins, locale. Reordering either side shifts every later value. The nested models
     * and hasValidJson are not in the parcel and keep their declared defaults.
     */
    public Profile(Parcel p) {
        familyName = p.readString();
        givenName = p.readString();
        email = p.readString();
        retailerName = p.readString();
        storeName = p.readString();
        storeAddress = p.readString();
        verificationDate = p.readString();
        verification = p.readString();

        optedInToMarketing = p.readInt() == 1;

        userIcon = p.readString();
        points = p.readInt();
        coins = p.readInt();
        locale = p.readString();
    }

    /**
     * Each get call throws JSONException on a missing or mistyped key. The single catch then
     * leaves hasValidJson false, with earlier fields already assigned and later ones at their
     * initial values, and a tracker switch made before the failure stays in effect.
     */
    public Profile(JSONObject jsonObject) {
        try {
            familyName = jsonObject.getString("family_name");
            givenName = jsonObject.getString("given_name");
            email = jsonObject.getString("email");

            JSONObject retailerModel = jsonObject.getJSONObject("retailer");
            retailerName = retailerModel.getString("name");

            JSONArray stores = jsonObject.getJSONArray("store");
            if (stores.length() > 0) {
                JSONObject storeModel = stores.getJSONObject(0);

                storeName = storeModel.getString("name");
                // A space is appended to the first address line, so "12 Main St" becomes "12 Main
                // St "; stores after index 0 are ignored.
                storeAddress = storeModel.getString("address_1") + " ";

            } else {
                storeName = retailerName;
                storeAddress = "Store not listed";
            }

            // These retailers report to the alternate analytics tracker
            if (retailerName.equalsIgnoreCase("google") || retailerName.equalsIgnoreCase("beyond") || retailerName.equalsIgnoreCase("marketstar")) {
                // This writes a static field of Constants, so every later reader sees the
                // alternate id; nothing in these files sets it back. The name match ignores case.
                Constants.GA_TRACKER_ID = Constants.GA_TRACKER_ID_ALT;
            }

            verificationDate = jsonObject.getString("verification_date");
            verification = jsonObject.getString("verification");
            optedInToMarketing = jsonObject.getBoolean("marketing_opt_in");
            userIcon = jsonObject.getString("user_icon");

            JSONObject detailsModel = jsonObject.getJSONObject("details");

            points = detailsModel.getInt("points");
            coins = detailsModel.getInt("coins");
            locale = jsonObject.getString("locale");

            hasValidJson = true;
        } catch (JSONException e) {
            hasValidJson = false;
            e.printStackTrace();
        }
    }

    /**
     * Requires retailer, store and details to be non-null (as filled by Gson), or it throws
     * NullPointerException; a null address_1 concatenates as "null ". Returns this so the call can
     * be chained.
     */
    public Profile flatternGSON() {
        retailerName = retailer.name;
        if (store.size() > 0) {
            storeName = store.get(0).name;
            storeAddress = store.get(0).address_1 + " ";
        } else {
            storeName = retailerName;
            storeAddress = "Store not listed";
        }

        // These retailers report to the alternate analytics tracker
        if (retailerName.equalsIgnoreCase("google") || retailerName.equalsIgnoreCase("beyond") || retailerName.equalsIgnoreCase("marketstar")) {
            Constants.GA_TRACKER_ID = Constants.GA_TRACKER_ID_ALT;
        }

        points = details.points;
        coins = details.coins;

        // Set unconditionally, because this path does no key checks; a missing nested object shows
        // up as an exception rather than a false flag.
        hasValidJson = true;

        // Match the JSON path, where a missing date reads as the string "null"
        if (verificationDate == null)
            verificationDate = "null";
        return this;
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(familyName);
        dest.writeString(givenName);
        dest.writeString(email);
        dest.writeString(retailerName);
        dest.writeString(storeName);
        dest.writeString(storeAddress);
        dest.writeString(verificationDate);
        dest.writeString(verification);

        // The flag is stored as an int, 1 or 0, and the Parcel constructor treats only 1 as true.
        if (optedInToMarketing) {
            dest.writeInt(1);

        } else {
            dest.writeInt(0);

        }

        dest.writeString(userIcon);
        dest.writeInt(points);
        dest.writeInt(coins);
        dest.writeString(locale);
    }
}
