package com.zallatia.data.curriculumdetails;

/**
 * Intro card fields copied by CurriculumCard.flatternGson from details, covering the previous
 * attempt, points, level position and info and quiz card counts.
 */
public class CurriculumCardIntro extends CurriculumCard {
    public String image;
    
    public boolean previousAttempt;

    public int pointsPrevious;

    public int pointsTotal;
    public int levelIndex;
    public int levelCount;
    public int infoCount;
    public int quizCount;
}
