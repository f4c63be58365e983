/*
 * Describes one reward, filled either by the JSONObject constructor or by Gson followed by
 * flatternGson; both produce the same flat fields. The case-insensitive type decides which details
 * are flattened. A voucher yields a denominations list, a lottery yields drawDate, status and
 * coinCost, and any other type leaves those at their defaults.
 */
package com.zallatia.data;

import android.support.v4.util.Pair;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reward {
    public String name = "";
    public String slug = "";

    @SerializedName("image_url")
    public String imageUrl = "";

    @SerializedName("icon_url")
    public String iconUrl = "";

    public String description = "";
    public String terms = "";
    public String type = "";

    /**
     * Each Pair holds a denomination's coin cost as first and its value text as second; the list
     * stays null unless type is voucher.
     */
    public ArrayList<Pair<Integer, String>> denominations;
    public String detailsStoreUrl = "";
    public String drawDate = "";
    public String status = "";
    public int coinCost = 1;
    public Details details;

    public static class Details {
        @SerializedName("store_url")
        public String storeUrl;

        @SerializedName("draw_date")
        public String drawDate;

        public String status;

        @SerializedName("store_link")
        public String storeLink;

        @SerializedName("coin_cost")
        public int coinCost;

        public ArrayList<Denomination> denominations;
    }

    public static class Denomination {
        @SerializedName("coin_cost")
        public int coinCost;

        public String value;
    }

    /**
     * On a missing key the catch stops parsing and keeps whatever was already assigned, so a
     * failure inside details still leaves name through type set.
     */
    public Reward(JSONObject jsonObject) {
        try {
            name = jsonObject.getString("name");
            slug = jsonObject.getString("slug");
            imageUrl = jsonObject.getString("image_url");
            iconUrl = jsonObject.getString("icon_url");
            // Request the smaller icon size
            iconUrl = iconUrl.replace("s1600", "s400");
            description = jsonObject.getString("description");
            terms = jsonObject.getString("terms");
            type = jsonObject.getString("type");

            JSONObject detailsJsonObject = jsonObject.getJSONObject("details");
            if (detailsJsonObject.has("store_url")) {
                detailsStoreUrl = detailsJsonObject.getString("store_url");
            }

            if (type.equalsIgnoreCase("voucher")) {
                JSONArray denominationsJsonArray = detailsJsonObject.getJSONArray("denominations");
                denominations = new ArrayList<>();
                for (int i = 0; i < denominationsJsonArray.length(); i++) {
                    int coinCost = denominationsJsonArray.getJSONObject(i).getInt("coin_cost");
                    String value = denominationsJsonArray.getJSONObject(i).getString("value");
                    denominations.add(new Pair<>(coinCost, value));
                }
            } else if (type.equalsIgnoreCase("lottery")) {
                drawDate = detailsJsonObject.getString("draw_date");
                status = detailsJsonObject.getString("status");
                coinCost = detailsJsonObject.getInt("coin_cost");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the derived fields first, so a repeated call never keeps lottery values from an
     * earlier type. Needs details and type to be non-null, and for vouchers details.denominations
     * as well, or it throws NullPointerException.
     */
    public void flatternGson() {
        detailsStoreUrl = "";
        drawDate = "";
        status = "";
        coinCost = 1;

        if (details.storeUrl != null)
            detailsStoreUrl = details.storeUrl;

        // Request the smaller icon size
        if (iconUrl != null)
            iconUrl = iconUrl.replace("s1600", "s400");

        if (type.equalsIgnoreCase("voucher")) {
            denominations = new ArrayList<>();
            for(Denomination den: details.denominations) {
                denominations.add(new Pair<>(den.coinCost, den.value));
            }
        } else if (type.equalsIgnoreCase("lottery")) {
            drawDate = details.drawDate;
            status = details.status;
            // A coin_cost absent from the Gson input reads as 0 here, not the field's default of
            // 1.
            coinCost = details.coinCost;
        }
    }
}
