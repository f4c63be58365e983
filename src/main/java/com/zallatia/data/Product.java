/*
 * Gson model of a product, with snake_case image keys and new read into isNew. publishedDate has
 * no default and stays null when missing.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

public class Product {
    public String title = "";

    @SerializedName("header_image") public String headerImage = "";

    @SerializedName("thumbnail_image") public String thumbnailImage = "";

    public String description = "";
    public String slug = "";

    @SerializedName("api_url") public String apiUrl = "";
    @SerializedName("published_date") public String publishedDate;
    public String status = "";

    @SerializedName("new")
    public boolean isNew = false;
}
