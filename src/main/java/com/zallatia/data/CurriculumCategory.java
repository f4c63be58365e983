/*
 * Category of curriculums. The JSON key category fills title, which the knowledge screen matches
 * against score categories.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CurriculumCategory {
    @SerializedName("category") public String title = "";
    public ArrayList<Curriculum> curriculums;
}
