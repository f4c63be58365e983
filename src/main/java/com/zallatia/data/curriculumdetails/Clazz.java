/*
 * Gson-filled summary of one class in a course, with display fields, difficulty, points, coin
 * tallies and status flags. The keys new, last_modified and api_url are mapped through
 * SerializedName, and new needs this because it is a Java keyword.
 */
package com.zallatia.data.curriculumdetails;

import com.google.gson.annotations.SerializedName;

public class Clazz {
    public String name;

    public String slug;

    public String thumbnail;

    public int difficulty;

    public int points;

    @SerializedName("new")
    public boolean isNew;

    @SerializedName("last_modified")
    public String lastModified;

    @SerializedName("api_url")
    public String apiUrl;

    public boolean completed;
    public boolean inProgress;
    public boolean passed;
    public int pointsTotal;
    public int coinsEarned;
    public int coinsTotal;
}
