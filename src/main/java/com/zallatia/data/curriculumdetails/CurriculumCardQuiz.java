package com.zallatia.data.curriculumdetails;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Quiz card built by CurriculumCard.flatternGson for every card type that is not intro, info or
 * video.
 */
public class CurriculumCardQuiz extends CurriculumCard {
    public static class Answer {
        public int id;
        public String answer;
        public String image;
    }

    /**
     * State of the user's answer; stateAnswer null means unanswered.
     */
    public int statePoints;
    public ArrayList<Integer> stateAnswer;
    public boolean stateCorrect;

    public int pointsTotal;
    public int pointsScored;

    public String hint;
    public boolean multiple;
    public ArrayList<Answer> answers;
    public String affirmation;

    /**
     * Ids of the correct answers, decoded from the card's colours.
     */
    public ArrayList<Integer> correctAnswer;

    public CurriculumCardQuiz() {}

    /**
     * Returns the correct answer ids as sent, e.g. "2, 4". foreground is the Base64 of the UTF-8
     * id list XORed byte by byte with the UTF-8 bytes of background, repeated; the XOR is undone
     * here with the same key.
     */
    public static String decrypt(String foreground, String background) {
        Charset utf8 = Charset.forName("UTF-8");
        byte[] data = Base64.decode(foreground, Base64.DEFAULT);
        byte[] key = background.getBytes(utf8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return new String(data, utf8);
    }
}
