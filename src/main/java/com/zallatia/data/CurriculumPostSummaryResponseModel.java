/*
 * Summary response wrapping one details object whose snake_case keys fill percent scored, coins
 * earned, points earned and points total.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

public class CurriculumPostSummaryResponseModel {
    public Details details;

    public static class Details {
        @SerializedName("percent_scored") public int percentScored;
        @SerializedName("coins_earned") public int coinsEarned;
        @SerializedName("points_earned") public int pointsEarned;
        @SerializedName("points_total") public int pointsTotal;
    }
}
