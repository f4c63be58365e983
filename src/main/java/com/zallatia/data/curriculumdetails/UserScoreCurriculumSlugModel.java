/*
 * Gson-filled score record for a curriculum item. It pairs a details block of progress flags,
 * point and coin counts, last card seen and a first-run flag with a list of per-card scores.
 */
package com.zallatia.data.curriculumdetails;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserScoreCurriculumSlugModel {
	/**
	 * One score entry per card id, giving the points available and earned for that card.
	 */
	public static class ScoreModel {
		public int id;

		@SerializedName("points_available")
		public int pointsAvailable;

		@SerializedName("points_earned")
		public int pointsEarned;

		/**
		 * Reuses CurriculumCard.StateModel, so saved points, answer ids and correctness share the
		 * card's JSON shape.
		 */
		public CurriculumCard.StateModel state;
	}

	public static class DetailsModel {
        public boolean attempted;
        public boolean completed;
        public boolean passed;
        public boolean unlocked;

		@SerializedName("coins_available")
		public int coinsAvailable;

		@SerializedName("points_available")
		public int pointsAvailable;

		@SerializedName("points_earned")
		public int pointsEarned;

		@SerializedName("last_card_seen")
		public int lastCardSeen;

		@SerializedName("first_run")
		public boolean firstRun;

		@SerializedName("points_previous")
		public int pointsPrevious;

		@SerializedName("points_diff")
		public int pointsDiff;

		@SerializedName("percent_complete")
		public int percentComplete;

		@SerializedName("in_progress")
		public boolean inProgress;
	}

	public DetailsModel details;
	public ArrayList<ScoreModel> scores;
}
