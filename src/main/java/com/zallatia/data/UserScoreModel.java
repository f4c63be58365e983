/*
 * A plain Gson target with no logic. details carries visit, point and coin totals plus login
 * times, and scores lists categories, each with point totals and its curriculums. SerializedName
 * maps the snake_case JSON keys onto camelCase fields.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;
import com.zallatia.data.curriculumdetails.UserScoreSlugModel;

import java.util.ArrayList;

public class UserScoreModel {
    static public class DetailsModel {
        public int visits;
        public int points;
        public int coins;

        @SerializedName("is_live")
        public boolean isLive;

        @SerializedName("current_login")
        public String currentLogin;

        @SerializedName("last_login")
        public String lastLogin;
    }

    static public class CurriculumModel {
        public String name;
        public String slug;
        public boolean completed;

        /**
         * The JSON key is "new", which is a Java keyword, so the field needs another name and this
         * mapping.
         */
        @SerializedName("new")
        public boolean isNew;

        @SerializedName("points_earned")
        public int pointsEarned;

        @SerializedName("coins_earned")
        public int coinsEarned;

        @SerializedName("points_available")
        public int pointsAvailable;

        public UserScoreSlugModel.CoinsModel coins;
    }

    static public class ScoreModel {
        public String category;
        @SerializedName("points_earned")
        public int pointsEarned;

        @SerializedName("points_available")
        public int pointsAvailable;

        public ArrayList<CurriculumModel> curriculums;
    }

    public DetailsModel details;
    public ArrayList<ScoreModel> scores;
}
