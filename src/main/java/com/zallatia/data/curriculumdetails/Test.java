/*
 * Gson-filled test entry with name, level, score, status flags and point and coin tallies; new
 * maps to isNew because new is a Java keyword.
 */
package com.zallatia.data.curriculumdetails;

import com.google.gson.annotations.SerializedName;

public class Test {
	public String name;
	public String level;
	public String slug;	
	public int score;	

	@SerializedName("new")
	public boolean isNew;

	@SerializedName("last_modified")
	public String lastModified;

	@SerializedName("api_url")
	public String apiUrl;

	public boolean completed;
	public boolean inProgress;
	public boolean passed;
	public int points;
	public int pointsTotal;
	public int coins;
	public int coinsTotal;
}
