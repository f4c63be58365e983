/*
 * Gson model shared by poll and non-poll notifications. flatternGson folds the raw JSON fields
 * into common ones. A poll takes its question as content, and any other notification takes its
 * summary, headline and link_1_url as content, title and linking. It then turns the answers and
 * results maps into ordered lists and clears the raw fields. selectAnswer then edits
 * answerTexts-sized resultCounts locally, so it relies on flatternGson having run.
 */
package com.zallatia.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Notification {
    public static final String NOTIFICATION_SUBTYPE_POLL  = "poll";


    @SerializedName("type") public String subtype = "";
    public String title = "";
    public String content = "";

    public int count;
    public int resultResponsesCount = 0;

    public String next;
    public String previous;
    public boolean details;

    public String question;
    public String summary;
    public String headline;
    public int coins;
    public String cta;

    @SerializedName("is_boost") public boolean isBoost;
    public LinkModel link;

    // notification fields
    @SerializedName("notification") public PushNotificationDataModel pushNotificationDataModel;

    public class PushNotificationDataModel {
        public String title;
        public String body;
    }

    @SerializedName("link_1_url") public String link1Url;

    public ArrayList<Integer> resultCounts;

    LinkedHashMap<String, String> answers;

    Results results;

    public static class Results {
        public LinkedHashMap<String, Integer> percent;
        public LinkedHashMap<String, Integer> counts;
        public Integer responses;
    }

    ArrayList<String> headlines;

    public ArrayList<String> answerTexts;

    @SerializedName("answer") public int chosenAnswer = 0;
    public int id = 0;
    public String image = "";
    @SerializedName("api_url") public String apiUrl = "";
    public String section = "";
    @SerializedName("published_date") public String publishedDate = "";
    public String slug = "";
    public String linking = "";
    @SerializedName("link_type") public String linkType;

    public static class LinkModel {
        public String structure;
        public String object;
        public String slug;
        public String external;
    }

    public static class Answers {
        LinkedHashMap<String, String> answer;
    }

    /**
     * Returns this so the call can be chained after parsing. The raw fields are cleared
     * afterwards, so a second call would set content to null.
     */
    public Notification flatternGson() {
        if (subtype.equals(NOTIFICATION_SUBTYPE_POLL)) {
            content = question;

            if (linking == null)
                linking = "";

        } else {
            content = summary;
            title = headline;

            // For non-poll notifications, any parsed linking value is replaced by link1Url, which
            // may be null.
            linking = link1Url;

            if (image == null)
                image = "";
        }
        summary = null;
        question = null;
        headline = null;
        link1Url = null;

        if (section == null) {
            section = "";
        }

        // LinkedHashMap keeps the JSON order, so answerTexts.get(i) is answer i + 1 in selectAnswer.
        if (answers != null) {
            answerTexts = new ArrayList<>();
            for (String val : answers.values()) {
                answerTexts.add(val);
            }
            answers = null;
        }

        if (results != null && results.counts != null) {
            // Counts follow the order of the counts map, and resultResponsesCount takes the
            // reported response total.
            resultCounts = new ArrayList<>(results.counts.values());
            resultResponsesCount = results.responses;
        }
        results = null;

        // apiUrl is kept only when details is true. details is then reset to false.
        if (details == false)
            apiUrl = "";
        details = false;

        return this;
    }

    /**
     * answer is 1-based: answer 1 updates resultCounts index 0. Choosing the current answer again
     * changes nothing.
     */
    public void selectAnswer(int answer) {
        if (chosenAnswer != answer) {

            chosenAnswer = answer;

            // For example, with no responses yet and three answers, selecting 2 gives [0,1,0] and
            // a count of 1. Selecting 3 next gives [0,1,1] and a count of 2.
            if (resultResponsesCount == 0) {
                resultCounts = new ArrayList<>();
                for (int i = 0; i < answerTexts.size(); i++) {
                    resultCounts.add(0);
                }
            }
            resultResponsesCount++;
            resultCounts.set(answer - 1, resultCounts.get(answer - 1) + 1);
        }
    }
}
