/*
 * Registers the device for push messaging off the main thread. It obtains an instance ID token,
 * posts it to the user-info endpoint, then fetches the profile. From the profile it subscribes the
 * token to the global topic plus two topics built from the locale and retailer, and records in
 * shared preferences that pushes are on. unRegister deletes the token. One shared instance holds
 * the application context that these background tasks use.
 */
package com.zallatia.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.zallatia.data.Profile;
import com.zallatia.data.gcmPushNotification.GCMTokenPostRequestModel;
import com.zallatia.data.gcmPushNotification.GCMTokenPostResponseModel;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

public class GCMRegistrationManager {

    /**
     * Created lazily by getInstance and reused afterwards, so only the first caller's context is
     * used to pick the stored application context.
     */
    public static GCMRegistrationManager gcmRegistrationManager;
    /**
     * Static and shared by every registration: it starts with "global", and each profile response
     * adds two entries. Because it is a set, registering again for the same profile adds nothing
     * new.
     */
    private static HashSet<String> TOPICS = new HashSet<>(Arrays.asList("global"));
    private Context context;

    private GCMRegistrationManager() {
    }

    public static GCMRegistrationManager getInstance(Context context) {
        if (gcmRegistrationManager == null) {
            gcmRegistrationManager = new GCMRegistrationManager();
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to an activity or service.
            gcmRegistrationManager.context = context.getApplicationContext();
        }
        return gcmRegistrationManager;
    }

    /**
     * Runs in an AsyncTask because getToken blocks on network I/O. If getToken throws IOException,
     * the exception is printed and neither request below is sent.
     */
    public void register() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                InstanceID instanceID = InstanceID.getInstance(context);
                try {
                    final String token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    // Posts the token as JSON to the user-info endpoint; both callbacks are empty,
                    // so the result of this post is not acted on.
                    GsonRequest<GCMTokenPostResponseModel> gcmTokenPostRequest = new GsonRequest<GCMTokenPostResponseModel>("https://service.example/api/users/info/?format=json", GCMTokenPostResponseModel.class, Utils.createDefaultHeaders(context),new Gson().toJson(new GCMTokenPostRequestModel(token))) {
                        @Override
                        protected void deliverResponse(GCMTokenPostResponseModel response, boolean isFromCache) {
                        }

                        @Override
                        public void deliverError(VolleyError error, GCMTokenPostResponseModel cachedResponse) {

                        }
                    };
                    gcmTokenPostRequest.sendRequest(context);

                    // Subscribing is chained to this profile response because the extra topic
                    // names need the locale and retailer slug; the token comes from the enclosing
                    // scope.
                    GsonRequest<Profile> profileRequest = new GsonRequest<Profile>("https://service.example/api/users/info/?format=json", Profile.class, Utils.createDefaultHeaders(context)) {
                        @Override
                        protected void deliverResponse(final Profile response, boolean isFromCache) {
                            // Delivered on the main thread; subscribing is blocking network I/O, so
                            // it runs off the main thread too.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        // For locale "en_US" and retailer slug "shop", these two
                                        // lines add "en_US-shop" and "en_US-all".
                                        TOPICS.add(response.locale+("-")+response.retailer.slug);
                                        TOPICS.add(response.locale+("-")+"all");
                                        subscribeTopics(token);

                                        // The flag is written only after every subscription
                                        // succeeded; if subscribe throws, the catch skips this
                                        // line. commit writes synchronously, on this background
                                        // thread.
                                        context.getSharedPreferences("GSON_REQUEST_CACHE", Context.MODE_PRIVATE).edit().putBoolean("KEY_PUSH_NOTIFICATION_IS_ON",true).commit();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            }.execute();
                        }

                        @Override
                        public void deliverError(VolleyError error, Profile cachedResponse) {

                        }
                    };
                    profileRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).setShouldOnlyNotifyFromCache(true).sendRequest(context);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

        }.execute();

    }

    /**
     * Deletes the token for the same sender ID on a background thread; an IOException is only
     * printed.
     */
    public void unRegister() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                InstanceID instanceID = InstanceID.getInstance(context);
                try {
                    instanceID.deleteToken(context.getString(R.string.gcm_defaultSenderId),
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }


    /**
     * Subscribes the token to each topic under the "/topics/" prefix, so "global" becomes
     * "/topics/global". The first subscribe that throws ends the loop, and later topics stay
     * unsubscribed.
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(context);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
