/*
 * Static helpers the screens share. They build request headers from the token stored in the app's
 * preferences, resolve the user's locale from the stored profile JSON or the device, and make
 * blocking HTTPS calls for the profile and the notifications through openConnection and get. Most
 * network helpers come in pairs: the _noCatches or NoCatches form throws so the caller can react,
 * and the plain form prints the stack trace and returns null or nothing. The rest walk the file
 * cache recursively, post toasts and back presses to the UI thread, and count numbers up with a
 * ValueAnimator that is kept in the view's tag.
 */
package com.zallatia.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zallatia.data.Profile;
import com.zallatia.errorhandling.ExceptionReporter;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.trainingApp.AuthTokenRefreshService;
import com.zallatia.trainingApp.Constants;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: request headers, locale, profile and notification fetches,
 * cache files, orientation, toasts, images and counters.
 */
public final class Utils {

    /**
     * Until this day (device time zone) en_US users are sent to MovedTrainingSplash.
     */
    public static final long CLOSING_DAY = new GregorianCalendar(2027, Calendar.JULY, 1).getTimeInMillis();

    /**
     * Integer format of the default locale, taken when the class loads; in an English locale 12345
     * shows as "12,345".
     */
    public static final NumberFormat NUMBER_FORMATTER = NumberFormat.getIntegerInstance();

    /**
     * Every count-up lasts this long whatever the value, so a larger value climbs faster.
     */
    private static final long COUNT_UP_MILLISECONDS = 1000;

    private Utils() {
    }

    /**
     * Headers for API version 2; createV3Headers differs only in the version pair.
     */
    public static HashMap<String, String> createDefaultHeaders(Context context) {
        return createHeaders(context, Constants.HEADER_VERSION_2);
    }

    public static HashMap<String, String> createV3Headers(Context context) {
        return createHeaders(context, Constants.HEADER_VERSION_3);
    }

    /**
     * versionHeader is a two-element array of header name and header value.
     */
    private static HashMap<String, String> createHeaders(Context context, String[] versionHeader) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The token is read again on each call, so a token that has just been refreshed goes into
        // the next headers.
        String authToken = context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getString(Constants.PREF_TOKEN, null);
        headers.put("Authorization", bearer(authToken));
        headers.put(versionHeader[0], versionHeader[1]);
        return headers;
    }

    private static String bearer(String authToken) {
        // With no token the flag from RequestData is sent in its place, so the header never
        // carries the text "null" that string concatenation would produce.
        return "Bearer " + (authToken == null ? RequestData.FLAG__EXPECTED_TOKEN_MISSING : authToken);
    }

    /** The stored profile's locale ("en_US"), or null without a valid stored profile. */
    private static String getProfileLocale(Context context) {
        try {
            // With no stored profile the default is not a JSON object, so parsing throws and the
            // catch below returns null.
            String jsonString = context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getString(Constants.PREFS_USERPROFILEJSON, "");
            Profile profile = new Profile(new JSONObject(jsonString));
            // A profile that parses but that Profile marks as not valid also gives null.
            return profile.hasValidJson ? profile.locale : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The profile's locale, else the device's language_COUNTRY, lowercased, e.g. "en_us". */
    public static String getCurrentUserLocaleLowerCase(Context context) {
        String locale = getProfileLocale(context);
        if (locale == null) {
            Locale current = context.getResources().getConfiguration().locale;
            // A device Locale of language "en" and country "US" gives "en_US", lowercased to
            // "en_us"; a locale with no country gives "de_".
            locale = current.getLanguage() + "_" + current.getCountry();
        }
        return locale.toLowerCase();
    }

    /** Switches the activity's resources to the stored profile's locale, if there is one. */
    public static void setForcedUserLocale(Activity activity) {
        String languageToLoad = getProfileLocale(activity);
        if (languageToLoad != null) {
            Resources resources = activity.getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            // "pt_BR" becomes language "pt" with country "BR"; a bare "de" becomes a locale with a
            // language only.
            if (languageToLoad.indexOf('_') != -1) {
                String[] split = languageToLoad.split("_");
                config.locale = new Locale(split[0], split[1]);
            } else {
                config.locale = new Locale(languageToLoad);
            }
            // Only strings and layouts loaded after this call see the new locale.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    public static boolean isBeforeClosingDay() {
        // CLOSING_DAY was computed once in the device's time zone when the class loaded; moving
        // the device clock changes the answer.
        return System.currentTimeMillis() < CLOSING_DAY;
    }

    /**
     * Opens a connection with the bearer token and the version header. An activity also gets
     * HttpUtil's network check.
     */
    private static HttpsURLConnection openConnection(String url, Context context, String authToken, String[] versionHeader) throws IOException {
        // A null context, as updateProfileOnServer passes, is not an Activity and takes the plain
        // branch. The cast needs an https URL; an http one would throw ClassCastException.
        HttpsURLConnection urlConnection = context instanceof Activity
                ? HttpUtil.getTimeoutHttpsConnection(url, (Activity) context)
                : (HttpsURLConnection) new URL(url).openConnection();
        // Both branches get the same connect and read limits.
        urlConnection.setConnectTimeout(HttpUtil.TIMEOUT_MILLISECONDS);
        urlConnection.setReadTimeout(HttpUtil.TIMEOUT_MILLISECONDS);
        // The token comes from the caller rather than from preferences, so a token not yet stored
        // can be used.
        urlConnection.setRequestProperty("Authorization", bearer(authToken));
        urlConnection.setRequestProperty(versionHeader[0], versionHeader[1]);
        return urlConnection;
    }

    /** Blocking GET; any status outside 200-299 throws. */
    private static String get(String url, Context context, String authToken, String[] versionHeader) throws IOException {
        HttpsURLConnection urlConnection = openConnection(url, context, authToken, versionHeader);
        // getResponseCode sends the request and waits for the reply; a status outside 200-299
        // throws here, before the body is read.
        HttpUtil.validateResponseIs200to299(urlConnection.getResponseCode());
        String reply = HttpUtil.getReplyContent(urlConnection);
        urlConnection.disconnect();
        return reply;
    }

    /** Blocking; the profile JSON, or null on any failure. */
    public static String getUserProfileJson(String authToken, Activity activity) {
        try {
            // Every Exception is caught, runtime ones included, so null stands for any failure.
            return getUserProfileJson_noCatches(authToken, activity);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getUserProfileJson_noCatches(String authToken, Activity activity) throws IOException {
        return get(Constants.URL_USERINFO, activity, authToken, Constants.HEADER_VERSION_2);
    }

    /**
     * Blocking; stores the reply under "notificationspage_" + page. Page 0 is the homepage list,
     * pages from 1 the inbox.
     */
    public static void refreshNotifications_noCatches(Context context, String authToken, int page) throws IOException {
        // Page 3 gives URL_NOTIFICATIONS_START + "3" + URL_NOTIFICATIONS_END.
        String url = page == 0 ? Constants.URL_HOMEPAGE_NOTIFICATIONS
                : Constants.URL_NOTIFICATIONS_START + page + Constants.URL_NOTIFICATIONS_END;
        String reply = get(url, context, authToken, Constants.HEADER_VERSION_3);
        // Only a successful reply is stored, and it replaces that page's earlier reply; commit
        // writes synchronously, since the call already blocks.
        context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit().putString(Constants.PREFS_NOTIFICATIONSPAGE + page, reply).commit();
    }

    public static void refreshNotifications(Context context, String authToken, int page) {
        try {
            refreshNotifications_noCatches(context, authToken, page);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void updateProfileOnServer(String authToken, JSONObject updateJson) {
        try {
            // With no activity the connection is opened directly, without HttpUtil's
            // activity-based opening.
            updateProfileOnServerNoCatches(null, authToken, updateJson, Constants.HEADER_VERSION_2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void updateProfileOnServer__noCatches(Activity activity, String authToken, JSONObject updateJson) throws IOException {
        updateProfileOnServerNoCatches(activity, authToken, updateJson, Constants.HEADER_VERSION_2);
    }

    /** Blocking POST of the changed profile fields; any status outside 200-299 throws. */
    public static void updateProfileOnServerNoCatches(Activity activity, String authToken, JSONObject updateJson, String[] versionHeader) throws IOException {
        HttpsURLConnection urlConnection = openConnection(Constants.PATCH_URL_PROFILE, activity, authToken, versionHeader);
        // Request properties are set before the body is written, because a connection can't take
        // new properties once its output stream is open.
        HttpUtil.setPostProperties(urlConnection, authToken);
        HttpUtil.sendOutputStream(updateJson, urlConnection);
        int responseCode = urlConnection.getResponseCode();
        // The connection is released before the status is checked, so it is freed even when the
        // check throws.
        urlConnection.disconnect();
        HttpUtil.validateResponseIs200to299(responseCode);
    }

    /** Starts AuthTokenRefreshService, which replaces the stored token with a fresh one. */
    public static void requestTokenRefresh(Activity activity) {
        // The service runs on its own; nothing is reported back to the activity here.
        activity.startService(new Intent(activity, AuthTokenRefreshService.class));
    }

    /** Deletes the file cache under Constants.CACHE_ROOT. Preferences are not touched. */
    public static void deleteCache() {
        delete(new File(Constants.CACHE_ROOT));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because a directory must be empty before it can be deleted. Failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Deletes every ".lock" file under Constants.CACHE_ROOT with the unfinished download it marks. */
    public static void clearLockFiles() {
        clearLockFiles(new File(Constants.CACHE_ROOT));
    }

    private static void clearLockFiles(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                String name = child.getName();
                // Directories are checked first, so a directory whose name ends in ".lock" is
                // searched, not deleted.
                if (child.isDirectory()) {
                    clearLockFiles(child);
                } else if (name.endsWith(".lock")) {
                    // "video.mp4.lock" removes "video.mp4" from the same directory and then the
                    // lock itself; if the download file is absent, delete just returns false.
                    new File(dir, name.substring(0, name.length() - ".lock".length())).delete();
                    child.delete();
                }
            }
        }
    }

    /**
     * Holds the current orientation until unlockOrientation hands the choice back to the system.
     */
    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** May be called from any thread. */
    public static void toastLong(final Activity activity, final String message) {
        // runOnUiThread runs the toast at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** May be called from any thread. */
    public static void doBackPressed(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.onBackPressed();
            }
        });
    }

    /** Goes back from the request's activity when the request asks to go back on error. */
    public static void doErrorBackPressed(RequestData reqData) {
        if (reqData.isBackOnError) {
            doBackPressed(reqData.activity);
        }
    }

    public static void logUnexpected(String message) {
        // Reports with the message alone and no exception.
        logUnexpected(null, message);
    }

    /** Logs locally and reports to the server's log. */
    public static void logUnexpected(Exception e, String message) {
        ExceptionReporter.report(e, "UNEXPECTED", message);
    }

    public static void loadImageWithPicasso(Context context, String url, ImageView imageView) {
        // Picasso loads in the background and sets the image when it arrives; a later load into
        // the same ImageView replaces a pending one.
        Picasso.with(context).load(url).into(imageView);
    }

    public static void setCountUpKnowledgePoints(TextView textView, int value) {
        // No bar, so the max of 0 is never used.
        setCountUpKnowledgePoints(textView, null, value, 0);
    }

    /**
     * Counts the text (and the bar, out of max) up from 0 to value. A count still running on the
     * same view, e.g. a recycled list row, is cancelled first.
     */
    public static void setCountUpKnowledgePoints(final TextView textView, final ProgressBar progressBar, int value, int max) {
        if (progressBar != null) {
            // The max is set first so that the counted value fills its share: value 30 with max
            // 120 ends a quarter full.
            progressBar.setMax(max);
        }
        // The tag is this helper's animator slot; it is overwritten at the end, and cancelling
        // stops the old count from writing over the new one.
        if (textView.getTag() instanceof Animator) {
            ((Animator) textView.getTag()).cancel();
        }
        // A value of 0 simply shows "0"; a negative value counts down from 0.
        ValueAnimator animator = ValueAnimator.ofInt(0, value);
        animator.setDuration(COUNT_UP_MILLISECONDS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt makes the animated value a boxed Integer.
                int current = (Integer) animation.getAnimatedValue();
                textView.setText(NUMBER_FORMATTER.format(current));
                if (progressBar != null) {
                    progressBar.setProgress(current);
                }
            }
        });
        // The animator stays in the tag after it ends; cancelling a finished animator on the next
        // call does nothing.
        textView.setTag(animator);
        animator.start();
    }
}
