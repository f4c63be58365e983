package com.zallatia.server.volley;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Volley request whose JSON reply is parsed with Gson into the class given. Replies are cached as
 * raw JSON in the GSON_REQUEST_CACHE preferences (Volley's own cache is off). With
 * shouldGetCachedResponseFirst a cached copy is delivered inside sendRequest with isFromCache true,
 * before the network reply; with shouldOnlyNotifyFromCache that network reply then only refreshes
 * the cache. The same object may be sent again (retries).
 */
public abstract class GsonRequest<T> extends Request<T> {

    private static final String CACHE_PREFS = "GSON_REQUEST_CACHE";
    /** User setting kept in the same preferences; it is not a cached reply. */
    private static final String KEY_PUSH_NOTIFICATION_IS_ON = "KEY_PUSH_NOTIFICATION_IS_ON";
    private static final Gson GSON = new Gson();
    private static RequestQueue requestQueue;

    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final String mJsonBody;
    private Context mContext;
    private boolean mShouldCacheResponse = false;
    private boolean mShouldGetCachedResponseFirst = false;
    private boolean mShouldOnlyNotifyFromCache = false;
    private boolean mIsDeliveredFromCache = false;

    /** GET */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers) {
        this(Method.GET, url, clazz, headers, null);
    }

    /** POST of jsonBody as application/json */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers, String jsonBody) {
        this(Method.POST, url, clazz, headers, jsonBody);
    }

    private GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, String jsonBody) {
        super(method, url, null);
        mClazz = clazz;
        mHeaders = headers;
        mJsonBody = jsonBody;
        setShouldCache(false);
    }

    protected abstract void deliverResponse(T response, boolean isFromCache);

    public abstract void deliverError(VolleyError error, T cachedResponse);

    public GsonRequest<T> setShouldCacheResponse(boolean shouldCacheResponse) {
        mShouldCacheResponse = shouldCacheResponse;
        return this;
    }

    public GsonRequest<T> setShouldGetCachedResponseFirst(boolean shouldGetCachedResponseFirst) {
        mShouldGetCachedResponseFirst = shouldGetCachedResponseFirst;
        return this;
    }

    public GsonRequest<T> setShouldOnlyNotifyFromCache(boolean shouldOnlyNotifyFromCache) {
        mShouldOnlyNotifyFromCache = shouldOnlyNotifyFromCache;
        return this;
    }

    public GsonRequest<T> sendRequest(Activity activity) {
        return sendRequest((Context) activity);
    }

    /** Returns this request, so the caller can keep it to cancel later. */
    public GsonRequest<T> sendRequest(Context context) {
        mContext = context.getApplicationContext();
        mIsDeliveredFromCache = false;
        if (mShouldGetCachedResponseFirst) {
            T cached = getCachedResult(context);
            if (cached != null) {
                mIsDeliveredFromCache = true;
                deliverResponse(cached, true);
            }
        }
        // A resent request starts with fresh retries.
        setRetryPolicy(new DefaultRetryPolicy());
        getRequestQueue(mContext).add(this);
        return this;
    }

    /** The cached reply for this request's URL, or null if there is none. */
    public T getCachedResult(Context context) {
        String json = getCache(context).getString(cacheKey(getUrl()), null);
        try {
            return json == null ? null : GSON.fromJson(json, mClazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** Fetches url in the background only to store its reply in the cache. */
    public static void populateCache(Context context, String url, Map<String, String> headers) {
        new GsonRequest<Object>(url, Object.class, headers) {
            @Override
            protected void deliverResponse(Object response, boolean isFromCache) {
            }

            @Override
            public void deliverError(VolleyError error, Object cachedResponse) {
            }
        }.setShouldCacheResponse(true).sendRequest(context);
    }

    public static void clearCache(Context context, String url) {
        getCache(context).edit().remove(cacheKey(url)).apply();
    }

    /** Drops every cached reply. The push notification setting is kept. */
    public static void clearAllCache(Context context) {
        SharedPreferences cache = getCache(context);
        SharedPreferences.Editor editor = cache.edit();
        for (String key : cache.getAll().keySet()) {
            if (!key.equals(KEY_PUSH_NOTIFICATION_IS_ON)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return mJsonBody == null ? null : mJsonBody.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            T result = GSON.fromJson(json, mClazz);
            if (mShouldCacheResponse) {
                getCache(mContext).edit().putString(cacheKey(getUrl()), json).apply();
            }
            return Response.success(result, null);
        } catch (UnsupportedEncodingException | JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (!(mShouldOnlyNotifyFromCache && mIsDeliveredFromCache)) {
            deliverResponse(response, false);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        deliverError(error, getCachedResult(mContext));
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Volley.newRequestQueue would also link its pre-Gingerbread Apache HTTP stack, which API 35 lacks.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    private static SharedPreferences getCache(Context context) {
        return context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Call sites name the same endpoint under different hosts (a page is fetched under one host and
     * cleared under another), so entries are keyed by path and query only.
     */
    private static String cacheKey(String url) {
        return url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
    }
}
