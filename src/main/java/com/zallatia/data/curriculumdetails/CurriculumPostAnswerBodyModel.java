/*
 * Request body pairing a card id with a list of answer ids; the constructor starts the list empty
 * so ids can be added directly.
 */
package com.zallatia.data.curriculumdetails;

import java.util.ArrayList;

public class CurriculumPostAnswerBodyModel {
	public int card;
	public ArrayList<Integer> answer;

	public CurriculumPostAnswerBodyModel() {
		answer = new ArrayList<Integer>();
	}
}
