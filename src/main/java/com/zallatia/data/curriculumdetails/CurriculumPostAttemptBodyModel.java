/*
 * Holds the single course string sent as a request body; the no-argument constructor leaves it
 * null.
 */
package com.zallatia.data.curriculumdetails;

public class CurriculumPostAttemptBodyModel {
    public String course;

    public CurriculumPostAttemptBodyModel() {}
    public CurriculumPostAttemptBodyModel(String course) {
        this.course = course;
    }
}
