/*
 * Gson fills this card with a type string and a loose details block, and flatternGson turns it
 * into one of four typed subclasses. The types intro, info and video, matched ignoring case, each
 * copy their own few details fields. Any other type, including an empty one, becomes a
 * CurriculumCardQuiz. The quiz path normalises saved answer state, copies the answers and derives
 * the list of correct answer ids from the colors pair. The returned card is a new object, and this
 * one is only read.
 */
package com.zallatia.data.curriculumdetails;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CurriculumCard {
	public static class ColorsModel {
		public String foreground;
		public String background;
	}

	/**
	 * Saved answer state for a card, holding points, the answer ids given and whether they were
	 * correct; the user score model reuses it.
	 */
	public static class StateModel {
		public int points;
		@SerializedName("answer_given")
		public ArrayList<Integer> answerGiven;
		public boolean correct;
	}

	public static class AnswersModel {
		public int id;
		public String answer;
		public String image;
	}

	public static class DetailsModel {
		@SerializedName("header_image")
		public String headerImage;
		public String copy;

		@SerializedName("video_id")
		public String videoId;

        @SerializedName("video_image")
        public String videoImage;

		@SerializedName("video_copy")
		public String videoCopy;

        @SerializedName("video_alt")
        public String videoAlt;

		public StateModel state;

		public boolean required;
		public int points;
		public boolean multiple;

		public String hint;
		public String image;

		public ArrayList<AnswersModel> answers;
		public ColorsModel colors;

		public String affirmation;

		@SerializedName("points_diff")
		public int pointsDiff;

		@SerializedName("intro_copy")
		public String introCopy;

		@SerializedName("intro_points")
		public int introPoints;

		@SerializedName("intro_detail")
		public String introDetail;

		@SerializedName("cards_info")
		public int cardsInfo;

		@SerializedName("cards_questions")
		public int cardsQuestions;

		@SerializedName("level_index")
		public int levelIndex;

		@SerializedName("level_count")
		public int levelCount;

		@SerializedName("points_total")
		public int pointsTotal;

		@SerializedName("points_previous")
		public int pointsPrevious;

		@SerializedName("previous_attempt")
		public boolean previousAttempt;

		@SerializedName("points_scored")
		public int pointsScored;
	}

	@SerializedName("card_type")
	public String cardType;

    public DetailsModel details;

	public int id;
	public String heading;

	/**
	 * When card_type is absent this empty value stays, so the card matches no named type and
	 * flatternGson builds a quiz instead of calling equalsIgnoreCase on null.
	 */
	public CurriculumCard() {
		cardType = "";
	}

	/**
	 * Builds a fresh subclass instance from the type and details. details must be non-null for
	 * every type, and for quizzes details.answers and details.colors must be non-null too.
	 */
	public CurriculumCard flatternGson() {
		CurriculumCard card;

		if (cardType.equalsIgnoreCase("intro")) {
			CurriculumCardIntro intro = new CurriculumCardIntro();
			card = intro;

            intro.cardType = cardType;

            intro.heading = heading;
            intro.id = id;

            intro.image = details.image;

            intro.previousAttempt = details.previousAttempt;
            intro.pointsTotal = details.pointsTotal;
            intro.pointsPrevious = details.pointsPrevious;
            intro.levelIndex = details.levelIndex;
            intro.levelCount = details.levelCount;

            intro.infoCount = details.cardsInfo;
            intro.quizCount = details.cardsQuestions;
		} else if (cardType.equalsIgnoreCase("info")) {
            CurriculumCardInfo info = new CurriculumCardInfo();
            card = info;

			info.cardType = cardType;

            // A missing header image becomes an empty string, while htmlCopy may stay null.
            info.headerImage = details.headerImage == null ? "" : details.headerImage;
            info.htmlCopy = details.copy;
		} else if (cardType.equalsIgnoreCase("video")) {
            CurriculumCardVideo video = new CurriculumCardVideo();
            card = video;

            video.cardType = cardType;

            video.videoId = details.videoId;
            video.htmlCopy = details.videoCopy;
		} else {
            CurriculumCardQuiz quiz = new CurriculumCardQuiz();
            card = quiz;

            quiz.cardType = cardType;

            quiz.heading = heading;
            quiz.id = id;

            // A null state gives 0 points, no answer and not correct.
            quiz.statePoints = details.state == null ? 0 : details.state.points;
            quiz.stateAnswer = details.state == null ? null : details.state.answerGiven;
            quiz.stateCorrect = details.state == null ? false : details.state.correct;

            quiz.pointsTotal = details.points;
            quiz.pointsScored = details.pointsScored;

            // An empty saved answer list counts as unanswered. For example, answer_given [] with
            // state points 3 is reset to 0 points, a null answer and not correct.
            if (quiz.stateAnswer != null && quiz.stateAnswer.size() < 1) {
                quiz.statePoints = 0;
                quiz.stateAnswer = null;
                quiz.stateCorrect = false;
            }

            // A correct saved answer always shows full marks. With details.points 10, state points
            // 4 and points_scored 6, both statePoints and pointsScored become 10.
            if (quiz.stateCorrect) {
                quiz.statePoints = quiz.pointsTotal;
                quiz.pointsScored = quiz.pointsTotal;
            }

            quiz.hint = details.hint;
            quiz.multiple = details.multiple;

            // Each answer model is copied into a new Answer, keeping the original order.
            quiz.answers = new ArrayList<>();
            quiz.affirmation = details.affirmation;

            for (AnswersModel answerModel : details.answers) {
                CurriculumCardQuiz.Answer answer = new CurriculumCardQuiz.Answer();

                answer.answer = answerModel.answer;
                answer.id = answerModel.id;
                // A missing image becomes the text "null", not a Java null.
                answer.image = (answerModel.image == null ? "null" : answerModel.image);

                quiz.answers.add(answer);
            }

            // The correct ids come from the text that CurriculumCardQuiz.decrypt returns for the
            // foreground and background pair, split on commas, so "2, 5" yields the pieces "2" and
            // " 5".
            String[] correctAnswerSplit = CurriculumCardQuiz.decrypt(details.colors.foreground, details.colors.background).split(",");

            quiz.correctAnswer = new ArrayList<>();

            // Each piece is trimmed and parsed, so "2, 5" gives [2, 5]; a non-numeric piece makes
            // Integer.parseInt throw NumberFormatException out of flatternGson.
            for (int i = 0; i < correctAnswerSplit.length; i++) {
                quiz.correctAnswer.add(Integer.parseInt(correctAnswerSplit[i].trim()));
            }
        }

		return card;
	}
}
