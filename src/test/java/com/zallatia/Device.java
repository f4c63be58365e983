package com.zallatia;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a run under Robolectric: it starts the activities and services the app asks
 * for, answers the account picker with the account the user picks, keeps the intents meant for other
 * apps, and idles the main looper while the app's threads work.
 */
public class Device {
    public final List<Activity> activities = new ArrayList<>();
    public final List<Intent> otherApps = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    public String account;

    public Device(String account) {
        this.account = account;
        // A new run is a new process: the previous test's screens keep no local broadcast receivers.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    /**
     * Starts the app on a device signed in with the account that has shown the first-run intro,
     * and returns the main screen once it shows.
     */
    public MainDrawerActivity startSignedIn(long timeoutMillis) {
        app().getSharedPreferences("TrainingAppPrefs", 0).edit().putString("email", account).putBoolean("introshown", true).commit();
        launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        return runUntil(MainDrawerActivity.class, timeoutMillis);
    }

    /** The screen the user sees: the newest activity that is not finishing. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed()) return activities.get(i);
        }
        return null;
    }

    /** Runs the device until the top activity is of the given class, or fails after the timeout. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntil(Class<T> activityClass, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (activityClass.isInstance(top())) {
                run(300);
                return (T) top();
            }
        }
        throw new AssertionError("Expected " + activityClass.getSimpleName() + " on top, saw " + top());
    }

    /** Runs the device for the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step();
    }

    /** Runs until the condition holds, or fails after the timeout. */
    public void runUntil(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Condition not met in time");
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        // The shadow hands back the newest start first: play them in the order the app made them.
        List<Intent> started = new ArrayList<>();
        for (int next = 0; ; next++) {
            int end = started.size();
            while ((intent = shadowApp.getNextStartedActivity()) != null) started.add(end, intent);
            if (next == started.size()) break;
            intent = started.get(next);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (Activity running : activities) if (!running.isFinishing()) running.finish();
            }
            if (AccountPicker.ACTION_CHOOSE_ACCOUNT.equals(intent.getAction())) {
                Activity asker = top();
                shadowOf(asker).receiveResult(intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
            } else if (intent.getComponent() != null && isActivity(intent.getComponent().getClassName())) {
                launch(activityClass(intent.getComponent().getClassName()), intent);
            } else {
                otherApps.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Service service = Robolectric.buildService(serviceClass(intent.getComponent().getClassName()), intent)
                    .create().startCommand(0, 1).get();
            services.add(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isActivity(String className) {
        try {
            return Activity.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String className) {
        try {
            return (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String className) {
        try {
            return (Class<? extends Service>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts the user can see on a view tree. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
