/*
 * Handles one push notification per start and then stops itself. It logs an analytics event for
 * the notification's slug. If the main drawer or payslip camera screen flags itself as running, it
 * passes the raw notification JSON on by local broadcast; otherwise it opens the launcher activity
 * with the same JSON. The service does not allow binding.
 */
package com.zallatia.training;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.zallatia.data.Notification;
import com.zallatia.payslip.PayslipCameraActivity;
import com.zallatia.singleton.GoogleTrackerSingleton;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.utils.Utils;

public  class NotificationService extends Service
{
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {


        GoogleTrackerSingleton googleTrackerSingleton =  GoogleTrackerSingleton.getInstance(this);


        // A sticky restart after the process was killed brings no intent: nothing to deliver.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The extra holds the notification as JSON. When it is missing, Gson yields null and the
        // event below is sent with a null label.
        String keyNotificationDataString = intent.getStringExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA");

        Notification notification = new Gson().fromJson(keyNotificationDataString, Notification.class);



        googleTrackerSingleton.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("message-"+ Utils.getCurrentUserLocaleLowerCase(this))
                .setAction("push")
                .setLabel(notification != null ? notification.slug : null)
                .build());





        // Static flags kept by those two activities decide between the broadcast path and the
        // launch path.
        boolean isTheAppRunning = MainDrawerActivity.isThisActivityRunning;


        if (isTheAppRunning || PayslipCameraActivity.isPayslipCameraActivityRunning)
        {
            // app is in foreground: hand the notification to the running screens
            Intent i = new Intent("KEY_LOCAL_BROADCAST_PUSH_NOTIFICATION");
            // The extra is copied only when present, so receivers must handle its absence.
            if (keyNotificationDataString != null)
            {
                i.putExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA", keyNotificationDataString);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        else
        {
            final Intent launchIntent = new Intent();

            if ( keyNotificationDataString != null)
            {
                launchIntent.putExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA", keyNotificationDataString);
            }

            launchIntent.setClass(this, LauncherActivity.class);
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
            // the launcher if it is already on top.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        }


        // Stops the service right after the hand-off, whichever path was taken; the return value
        // is the base class default.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }


}
