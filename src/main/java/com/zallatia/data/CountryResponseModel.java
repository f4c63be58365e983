/*
 * Gson model of a locale lookup: the detected locale and the published locale codes, read from
 * snake_case keys.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CountryResponseModel {
    @SerializedName("detected_locale")
    public String detectedLocale;

    @SerializedName("published_locales")
    public ArrayList<String> publishedLocales;

}
