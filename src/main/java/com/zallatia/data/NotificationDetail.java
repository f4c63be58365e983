/*
 * Gson model of a notification's full article. The object_api_url key fills apiUrl, and the link
 * reuses the notification link model.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

public class NotificationDetail {
    public String headline = "";

    @SerializedName("full_text") public String fullTextHtml = ""; // Html markup
    @SerializedName("published_date") public String publishedDate = "";
    public String image = "";
    public String section = "";
    @SerializedName("object_api_url") public String apiUrl = "";

    public String cta;

    @SerializedName("link_type") public String linkType;
    public Notification.LinkModel link;
}
