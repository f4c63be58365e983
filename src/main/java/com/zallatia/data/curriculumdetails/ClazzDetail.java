/*
 * Gson-filled detail of one class, holding its ordered cards, coin counts, last card seen, pass
 * state and a nested progress block.
 */
package com.zallatia.data.curriculumdetails;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClazzDetail {
	public String name;
	public String level;
	public String slug;

	public int difficulty;

	@SerializedName("last_modified")
	public String lastModified;

	public ArrayList<CurriculumCard> cards;
	public int coins;
	public int coinsTotal;
	public int lastCardSeen;
	public String detail;

	public boolean passed;

	public ProgressModel progress;

	/**
	 * Nested progress block whose snake_case keys are mapped through SerializedName; it is
	 * separate from the top-level fields of the same names.
	 */
	public static class ProgressModel {
		@SerializedName("last_card_seen")
		public int lastCardSeen;

		@SerializedName("coins_total")
		public int coinsTotal;

		public boolean passed;
	}
}
