/*
 * Response to a posted answer, with JSON keys matching the field names.
 */
package com.zallatia.data;

public class CurriculumPostAnswerResponseModel {
    public boolean success;
    public int score;
    public int points_added;
    public int points;
}
