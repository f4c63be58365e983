/*
 * Gson-filled course level with its classes and test; flatternGson copies the nested
 * progress.unlocked onto unlocked.
 */
package com.zallatia.data.curriculumdetails;

import java.util.ArrayList;

public class Course {
	public String level;
	public int difficulty;

	public ArrayList<Clazz> classes;

	public boolean unlocked;
    public Test test;

	public ProgressModel progress;

	public static class ProgressModel {
		public boolean unlocked;
	}

	/**
	 * Keeps the deserialized unlocked value when progress is null, and returns this so calls can
	 * be chained.
	 */
	public Course flatternGson() {
		if (progress != null) {
			unlocked = progress.unlocked;
		}

		return this;
	}
}
