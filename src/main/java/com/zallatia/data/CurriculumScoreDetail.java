/*
 * Score detail whose every value, including counts and percentages, is kept as the string
 * received, so any arithmetic needs parsing first.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

public class CurriculumScoreDetail {
    public String active;
    public String completed;
    @SerializedName("in_progress") public String inProgress;
    @SerializedName("percent_complete") public String percentComplete;
    @SerializedName("points_available") public String pointsAvailable;
    @SerializedName("points_earned") public String pointsEarned;
    @SerializedName("coins_available") public String coinsAvailable;
    @SerializedName("coins_earned") public String coinsEarned;
}
