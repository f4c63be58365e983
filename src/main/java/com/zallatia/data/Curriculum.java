/*
 * Gson model of one curriculum inside a category. The JSON keys points and coins fill the earned
 * fields. isNew, completed, pointsTotal and coinsTotal carry no key override, and the knowledge
 * points screen overwrites them from the score response. Field initializers give empty strings and
 * zeros when keys are absent.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

/**
 * Represent curriculum details from {@link com.zallatia.data.CurriculumCategory}
 */
public class Curriculum {
    public String title = "";
    public String thumbnail = "";
    public String image = "";
    public String slug = "";
    public String status = "";
    @SerializedName("api_url") public String apiUrl = "";
    @SerializedName("last_modified") public String lastModified = "";
    @SerializedName("published_date") public String publishedDate = "";

    @SerializedName("points") public int pointsEarned = 0;
    @SerializedName("coins") public int coinsEarned = 0;
    
    public boolean isNew = false;
    public boolean completed = false;
    public int pointsTotal = 0;
    public int coinsTotal = 0;
    @SerializedName("coin_details") public CoinDetails coinDetails;

    public static class CoinDetails {
        public int boosts;
        public int tests;
    }
}
