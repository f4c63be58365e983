/*
 * Turns an exception into a debug log line and also sends it as JSON to a remote logging endpoint.
 * report builds the message text, adds the app version and a timestamp, and passes the JSON to
 * post. post reads the bearer token from the app's private shared preferences and sends the
 * request with the shared OkHttp client. Because post uses enqueue, report returns before the
 * server answers, and delivery failures are only printed.
 */
package com.zallatia.errorhandling;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.StandardExceptionParser;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.Trainup;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class logs errors locally and sends them to the Trainup server.
 */

public class ExceptionReporter {
    /**
     * Content type for every log request body.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared client for all log requests.
     */
    static final OkHttpClient client = new OkHttpClient();
    /**
     * @param customMessage a short string describing what the exception is about
     */
    public static void report(Exception e, String tag, String customMessage){
        // With e null, the message is just customMessage. Otherwise it becomes customMessage, the
        // exception description, the chained messages and the stack trace, separated by newlines.
        String outputString = customMessage;
        if (e != null) {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String stackTrace = writer.toString();
            String eMessage = " caused by " + e.getMessage();
            Throwable cause = e.getCause();

            // Append the exception description
            outputString = outputString + "\n"
                    + new StandardExceptionParser(null, null).getDescription(Thread.currentThread().getName(), e);

            // Log the exception cause if it exists
            if (cause != null) {
                // causeString joins the cause's description and its message with no separator. For
                // example, e with message "boom" and a cause gives eMessage " caused by boom
                // caused by " followed by that text.
                String causeString = new StandardExceptionParser(null, null)
                        .getDescription(Thread.currentThread().getName(), cause)
                        + cause.getMessage();
                eMessage = eMessage + " caused by " + causeString;
            }

            // Log the stack trace.
            outputString = outputString + "\n" + eMessage + "\n" + stackTrace;

        }

        Log.d(tag, outputString);

        PackageInfo pInfo = null;
        try {
            pInfo = Trainup.getContext().getPackageManager().getPackageInfo(Trainup.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignore) {
            ignore(ignore);
        }
        String version = pInfo.versionName;
        int versionCode = pInfo.versionCode;

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("log", outputString);
            jsonObj.put("client", "android");
            // Minute-precision local time followed by a numeric zone offset from pattern Z.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
            String sDate = sdf.format(new Date());
            jsonObj.put("timestamp", sDate);
            jsonObj.put("version", version);
        } catch (JSONException e1) {
            // If a put fails, the partly filled object is still posted below.
            e1.printStackTrace();
        }

        try {
            post(jsonObj.toString());
        } catch (IOException ignore) {
            ignore(ignore);
        }
    }
    /**
     * Shorthand with a fixed tag and an empty custom message, so the logged text starts with a
     * newline.
     */
    public static void report(Exception e){
        report(e,"Caught Exception","");
    }

    /**
     * No-op that marks an exception as deliberately swallowed.
     */
    public static void ignore(Exception e){}

    /**
     * Prepares and sends the request to Trainup's server for logging any errors.
     */
    private static void post(String json) throws IOException {
        // The token is read from preferences on each call, so the most recently saved token is
        // used.
        String authToken = Trainup.getContext().getApplicationContext()
                .getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE)
                .getString("pref_token", null);

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url("https://trainup.example/api/log/")
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader(Constants.HEADER_VERSION_2[0],Constants.HEADER_VERSION_2[1])
                .post(body)
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads, so these callbacks run off the
        // calling thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read and logged before the status check, so error responses are
                // logged too.
                String responseBody = response.body().string();
                Log.d("logErrorResponse", responseBody);
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }
            }
        });
    }
}
