/*
 * Response model with no fields, so it carries no data from the reply.
 */
package com.zallatia.data.gcmPushNotification;

public class GCMTokenPostResponseModel {
}
