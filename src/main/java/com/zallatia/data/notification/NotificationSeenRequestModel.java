package com.zallatia.data.notification;

/**
 * Request model for marking a notification as seen.
 */
public class NotificationSeenRequestModel {
    public String type;
    public String slug;

    /**
     * Leaves type and slug null until they are assigned.
     */
    public NotificationSeenRequestModel(){

    }

    public NotificationSeenRequestModel (String type,String slug){
        this.type=type;
        this.slug=slug;
    }

}
