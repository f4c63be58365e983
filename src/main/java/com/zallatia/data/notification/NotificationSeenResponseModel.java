package com.zallatia.data.notification;

/**
 * This is the response model for posting that a user has seen a particular notification.
 */
public class NotificationSeenResponseModel {
    /**
     * Stays false when the response JSON has no created key.
     */
    public boolean created;
}
