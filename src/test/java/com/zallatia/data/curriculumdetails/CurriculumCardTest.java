package com.zallatia.data.curriculumdetails;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Issue 5: a quiz card as CurriculumCard parses it from a class's JSON. */
@RunWith(RobolectricTestRunner.class)
public class CurriculumCardTest {

    /**
     * The correct answer ids come from the card's colours in the quiz protocol's encoding (Base64 of the
     * id list XORed with the background key), several and multi-digit ids included; a correct state
     * scores the card's full points, and an empty answer list counts as unanswered.
     */
    @Test
    public void quizCardDecodesItsCorrectAnswersAndKeepsItsGrade() {
        ClazzDetail clazz = new Gson().fromJson("{cards: ["
                + "{id: 7, card_type: 'check', heading: 'Which?', details: {points: 10, multiple: true,"
                + " answers: [{id: 2, answer: 'a'}, {id: 4, answer: 'b'}, {id: 5, answer: 'c'}],"
                + " colors: {foreground: 'ER9BAw==', background: '#3a7bd5'}, state: {points: 0, answer_given: [2, 4], correct: true}}},"
                + "{id: 8, card_type: 'radio', heading: 'Which one?', details: {points: 5, answers: [{id: 12, answer: 'x'}, {id: 7, answer: 'y'}],"
                + " colors: {foreground: 'EgIcQwU=', background: '#00c293'}, state: {points: 5, answer_given: [], correct: true}}}]}", ClazzDetail.class);

        CurriculumCardQuiz answered = (CurriculumCardQuiz) clazz.cards.get(0).flatternGson();
        assertEquals(Arrays.asList(2, 4), answered.correctAnswer);
        assertEquals(Arrays.asList(2, 4), answered.stateAnswer);
        assertEquals(10, answered.statePoints);
        assertEquals(10, answered.pointsScored);

        CurriculumCardQuiz unanswered = (CurriculumCardQuiz) clazz.cards.get(1).flatternGson();
        assertEquals(Arrays.asList(12, 7), unanswered.correctAnswer);
        assertNull(unanswered.stateAnswer);
        assertFalse(unanswered.stateCorrect);
        assertEquals(0, unanswered.statePoints);
        assertEquals("y", unanswered.answers.get(1).answer);
    }
}
