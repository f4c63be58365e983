/*
 * Gson-filled score summary with three parts. A details block holds overall points, progress, the
 * active and completed flags and a coins breakdown. A map holds per-item scores keyed by JSON
 * property name, and a list holds per-level coin counts.
 */
package com.zallatia.data.curriculumdetails;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class UserScoreSlugModel {
	/**
	 * Coin counts split into tests and boosts, with a separate total field read from JSON;
	 * CoinsModel uses the same shape for both available and earned coins.
	 */
	public static class CoinsDataModel {
		public int tests;
		public int boosts;
		public int total;
	}

	public static class CoinsModel {
		public CoinsDataModel available;
		public CoinsDataModel earned;
	}

	/**
	 * Coins for one level, split by test or boost and by available or earned.
	 */
	public static class LevelModel {
		public int level;

		@SerializedName("coins_test_available")
		public int coinsTestAvailable;

		@SerializedName("coins_boost_available")
		public int coinsBoostAvailable;

		@SerializedName("coins_test_earned")
		public int coinsTestEarned;

		@SerializedName("coins_boost_earned")
		public int coinsBoostEarned;
	}

	/**
	 * Per-item score block with coins and points available and earned, previous points and their
	 * difference, percent complete and progress flags.
	 */
	public static class ScoresValueModel {
		@SerializedName("coins_available")
		public int coinsAvailable;

		@SerializedName("coins_earned")
		public int coinsEarned;

		@SerializedName("new")
		public boolean isNew;

		@SerializedName("points_available")
		public int pointsAvailable;

		@SerializedName("points_earned")
		public int pointsEarned;

		@SerializedName("points_previous")
		public int pointsPrevious;

		@SerializedName("points_diff")
		public int pointsDiff;

		@SerializedName("first_run")
		public boolean firstRun;

		@SerializedName("percent_complete")
		public int percentComplete;

		@SerializedName("in_progress")
		public boolean inProgress;

        public boolean completed;
        public boolean attempted;
        public boolean passed;
        public boolean unlocked;
	}

	public static class DetailsModel {
		@SerializedName("points_available")
		public int pointsAvailable;

		@SerializedName("points_earned")
		public int pointsEarned;

		@SerializedName("in_progress")
		public boolean inProgress;

		@SerializedName("percent_complete")
		public int percentComplete;

		public CoinsModel coins;

        public boolean active;
		public boolean completed;
	}

	public DetailsModel details;
	/**
	 * Gson builds this map from a JSON object, so each key is one property name of the scores
	 * object and each value is that item's score block.
	 */
	public HashMap<String, ScoresValueModel> scores;
	public ArrayList<LevelModel> levels;
}
