/*
 * Top-level curriculum record read by Gson, with title, images, slug, coin and point counts and
 * the list of Course entries; last_modified and hero_image are mapped through SerializedName.
 */
package com.zallatia.data.curriculumdetails;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CurriculumDetails {


    public static class CoinDetails {
        public int tests;
        public int boosts;
    }

    public String title;	
    public String thumbnail;
	public ArrayList<Course> courses;	
    public int coins;
	public String slug;       
	public int points;

    @SerializedName("last_modified")
    public String lastModified;

    @SerializedName("hero_image")
    public String heroImage;

    public int coinsTotal;
	public int pointsTotal;
}
