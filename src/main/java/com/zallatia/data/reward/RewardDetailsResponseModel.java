/*
 * Response model for one reward, filled by Gson from JSON. Snake_case keys map through
 * SerializedName and the others by field name. The nested Details holds the coin cost, the status
 * and the draw date as a string.
 */
package com.zallatia.data.reward;

import com.google.gson.annotations.SerializedName;

public class RewardDetailsResponseModel {
        public String name;
        public String slug;
        public String type;
        public String terms;
        public String description;

        @SerializedName("icon_url")
        public String iconUrl;

        @SerializedName("image_url")
        public String imageUrl;

        public Details details;

        public static class Details {
            @SerializedName("coin_cost")
            public int coinCost;
            public String status;

            @SerializedName("draw_date")
            public String drawDate;
        }

}
