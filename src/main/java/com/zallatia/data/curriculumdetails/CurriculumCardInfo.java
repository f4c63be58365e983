/*
 * Info card holding a header image and HTML copy, set either by CurriculumCard.flatternGson or by
 * the JSONObject constructor.
 */
package com.zallatia.data.curriculumdetails;

import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumCardInfo extends CurriculumCard {
    public String headerImage;
    public String htmlCopy;

    public CurriculumCardInfo () {}

    /**
     * Reads card_type, then header_image and copy from details, and turns the literal text "null"
     * for the image into an empty string. On a JSONException the trace is printed and the fields
     * not yet read stay null.
     */
    public CurriculumCardInfo (JSONObject jsonObj) {
        super();

        try {
            cardType = jsonObj.getString("card_type");

            JSONObject detailsJsonObj = jsonObj.getJSONObject("details");

            headerImage = detailsJsonObj.getString("header_image");

            if (headerImage != null && headerImage.equalsIgnoreCase("null")) {
                headerImage = "";
            }

            htmlCopy = detailsJsonObj.getString("copy");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
