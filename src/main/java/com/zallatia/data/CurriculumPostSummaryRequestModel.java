/*
 * Request body naming the course for a summary. The empty constructor lets course be set later.
 */
package com.zallatia.data;

public class CurriculumPostSummaryRequestModel {
    public String course;

    public CurriculumPostSummaryRequestModel() {
    }

    public CurriculumPostSummaryRequestModel(String course) {
        this.course = course;
    }
}
