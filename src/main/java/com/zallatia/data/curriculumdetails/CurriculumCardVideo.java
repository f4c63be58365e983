/*
 * Video card holding a video id and HTML copy, set by CurriculumCard.flatternGson or by the
 * JSONObject constructor.
 */
package com.zallatia.data.curriculumdetails;

import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumCardVideo extends CurriculumCard {
    public String videoId;
    public String htmlCopy;

    public CurriculumCardVideo () {}

    /**
     * Reads card_type, then video_id and video_copy from details. A JSONException is printed and
     * leaves the fields not yet read null.
     */
    public CurriculumCardVideo (JSONObject jsonObj) {
        super();

        try {
            cardType = jsonObj.getString("card_type");
            JSONObject detailsJsonObj = jsonObj.getJSONObject("details");

            videoId = detailsJsonObj.getString("video_id");
            htmlCopy = detailsJsonObj.getString("video_copy");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
