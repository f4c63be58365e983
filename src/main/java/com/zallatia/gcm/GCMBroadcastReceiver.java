/*
 * Handles an incoming push broadcast. It first evicts the cached notification list pages. If the
 * intent carries a "data" extra, it parses that JSON into a Notification, sends an analytics
 * event, and posts a system notification; tapping it starts NotificationService with the raw JSON.
 * Without the extra, only the cache eviction runs.
 */
package com.zallatia.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.zallatia.data.Notification;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.singleton.GoogleTrackerSingleton;
import com.zallatia.training.NotificationService;
import com.zallatia.utils.Utils;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Drop the cached notification pages so they are fetched again
        for (int i = 1; i < 5; i++) {
            // The URL is rebuilt for each page as i runs 1, 2, 3, 4; for example, i = 2 gives
            // ...?page=2&format=json.
            String url = "https://service.example/api/notifications/?page=" + i + "&format=json";
            GsonRequest.clearCache(context, url);
        }


        String data = intent.getExtras().getString("data");
        if (data != null) {
            Notification notificationData = new Gson().fromJson(data, Notification.class);
            GoogleTrackerSingleton googleTrackerSingleton=GoogleTrackerSingleton.getInstance(context);
            // The event category carries the user's lower-case locale and the label carries the
            // notification slug, so each push is counted per locale and per message.
            googleTrackerSingleton.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("message-"+Utils.getCurrentUserLocaleLowerCase(context))
                    .setAction("push-received")
                    .setLabel(notificationData.slug)
                    .build());

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle(notificationData.pushNotificationDataModel.title)
                            .setContentText(notificationData.pushNotificationDataModel.body);

            mBuilder.setAutoCancel(true);

            Intent resultIntent = new Intent(context, NotificationService.class);
            resultIntent.putExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA", data);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
            // service, so a tap delivers the newest JSON rather than extras left from a previous
            // push.
            PendingIntent resultPendingIntent =PendingIntent.getService(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            // Because the id is fixed at 1, each new push replaces the previous notification
            // instead of adding another.
            int mNotificationId = 1;
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }
    }
}
