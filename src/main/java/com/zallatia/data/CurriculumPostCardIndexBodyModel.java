/*
 * Request body pairing a course with a card index, serialized under the field names.
 */
package com.zallatia.data;

public class CurriculumPostCardIndexBodyModel {
    public String course;
    public int index;

    public CurriculumPostCardIndexBodyModel(String course, int index) {
        this.course = course;
        this.index = index;
    }
}
