package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Paged wrapper: count, next and previous describe paging, and items may arrive in either
 * notifications or results.
 */
public class NotificationObjectModel {
    public int count;
    public String next;
    public String previous;
    public ArrayList<Notification> notifications;
    public ArrayList<Notification> results;

    //a boolean flag telling if we have a new notification
    @SerializedName("new") public boolean isNew;

    //A list of headline of all of the new notifications headline
    public ArrayList<String> headlines;
}
