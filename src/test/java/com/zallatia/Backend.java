/*
 * Test helper that asks the backend replacement for a user's data the way the app does, with that
 * user's bearer token.
 */
package com.zallatia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** What the backend replacement holds for a user, asked over HTTP with the user's token, as the app asks. */
public class Backend {
    public static String api(String method, String path, String account, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://learning.example/api/" + path).openConnection();
        c.setRequestMethod(method);
        // The token is "token-" followed by the account, so account NAME sends "Bearer
        // token-NAME".
        c.setRequestProperty("Authorization", "Bearer token-" + account);
        if (body != null) {
            c.setDoOutput(true);
            // setDoOutput must come before the stream is opened; the body is written as UTF-8
            // before the reply is read.
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes("UTF-8")); }
        }
        // The "\A" delimiter reads the whole reply as one token; an empty body returns "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    public static JsonObject profile(String account) throws Exception {
        // A reply that is not a JSON object throws instead of returning.
        return JsonParser.parseString(api("GET", "users/info/", account, null)).getAsJsonObject();
    }
}
