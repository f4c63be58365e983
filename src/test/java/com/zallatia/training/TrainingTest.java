package com.zallatia.training;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallatia.Backend;
import com.zallatia.Device;
import com.zallatia.curriculums.KnowledgePointsFragment;
import com.zallatia.data.curriculumdetails.CurriculumDetails;
import com.zallatia.notifications.NotificationsFragment;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: training from the drawer's section 3 (curricula, classes, boosts, tests, review, knowledge points). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out every row of a curriculum
public class TrainingTest {
    static final String ALEX = "alex@example.com";
    Device device;
    MainDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
        device = new Device(ALEX);
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putString("email", ALEX).putBoolean("introshown", true).commit();
    }

    /** The curricula list merges each curriculum with the user's progress; a curriculum shows its levels, classes, test and boosts. */
    @Test
    public void curriculaShowProgressAndACurriculumItsLevels() throws Exception {
        api("POST", "answer/", "{\"card\": 103, \"answer\": [2]}"); // 10 points in the first class, which stays in progress
        start();
        main.showSection(3);
        assertEquals(Arrays.asList("Phone basics", "10", " / 155 pts", "0", " / ", "3"), Device.visibleTexts(row("Phone basics")));
        assertEquals(Arrays.asList("NEW", "Weekly boosts", "0", " / 5 pts", "0", " / ", "2"), Device.visibleTexts(row("Weekly boosts")));
        device.runUntil(() -> countUp() && text(top().getView(), R.id.curriculums_header_points).equals("10"), 20000);
        assertEquals("500", text(top().getView(), R.id.curriculums_header_coins));

        tapRow("Phone basics");
        tapRow("Basic");
        device.runUntil(() -> countUp() && text(top().getView(), R.id.curriculum_main_points).equals("10"), 20000);
        assertEquals(Arrays.asList("Basic", "0", " / ", "3"), Device.visibleTexts(top().getView().findViewById(R.id.essentialsLayout))); // test coins
        assertEquals(Arrays.asList("Meet the Phone X", "10", " / 20", "Resume class"), Device.visibleTexts(row("Meet the Phone X")));
        assertEquals(Arrays.asList("Selling the Phone X", "0", " / 20", "Begin class"), Device.visibleTexts(row("Selling the Phone X")));
        assertEquals(Arrays.asList("Phone basics test", " 0", " / 100", "0%", "Take test"), Device.visibleTexts(row("Phone basics test")));
        assertEquals(Arrays.asList("Intermediate", "Locked"), Device.visibleTexts(row("Intermediate")));

        main.onBackPressed();
        tapRow("Weekly boosts");
        tapRow("Essentials");
        assertEquals(Arrays.asList("Essentials", "0", " / ", "2"), Device.visibleTexts(top().getView().findViewById(R.id.essentialsLayout))); // boost coins
        top().getView().findViewById(R.id.imageButtonInfo).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // what boost coins are
        assertEquals(Arrays.asList("Tablet in a minute", "0", "5", "0", "2", "Begin class"), Device.visibleTexts(row("Tablet in a minute")));
    }

    /**
     * A class pages through its intro, info, video and quiz cards; a right answer scores the card's
     * points, a wrong one nothing; the summary takes a rating and feedback; the points reach the server
     * and the curriculum.
     */
    @Test
    public void classScoresRightAnswersOnlyAndTakesRatingAndFeedback() throws Exception {
        start();
        openBasicLevel();
        click(row("Meet the Phone X"), "Begin class");
        ClazzFragment clazz = (ClazzFragment) top();
        assertEquals(Arrays.asList("Welcome to Meet the Phone X, class 1 of 2. Complete this class and pass its quiz cards to earn knowledge points.",
                "20 points", "This class consists of 2 learning cards and 2 quiz cards."), page(clazz, 0));
        click("Next");
        WebView info = (WebView) shown(clazz, 1).findViewById(R.id.info_htmlcopy);
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("The Phone X has a 6.1 inch screen"));
        click("Next");
        assertEquals("A two-minute tour of the Phone X.", page(clazz, 2).get(1).trim());
        click("Next");
        assertEquals(Arrays.asList("Submit"), bar(clazz)); // the pager waits for the answer
        click("B. Two days");
        click("Submit");
        assertEquals(Arrays.asList("How long does the battery last?", "Correct!", "You are awesome.", "Right: two days."), page(clazz, 3));
        click("Next");
        click("48 MP main sensor");
        click("Submit");
        assertEquals("Oops!", page(clazz, 4).get(1));
        click("Next");
        device.runUntil(() -> page(clazz, 5).contains("Class complete"), 20000);
        assertTrue(page(clazz, 5).contains("You earned 10/20 points."));
        assertEquals(10, points());

        View summary = shown(clazz, 5);
        ((RatingBar) summary.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) summary.findViewById(R.id.ratingText)).setText("More videos, please");
        click(summary, "Submit");
        device.runUntil(() -> main.getString(R.string.fragmentCardSummary_thanks_for_feedback).equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(JsonParser.parseString("{\"course\": \"meet-phone-x\", \"rating\": 4}"), record("comments/course/rating"));
        assertEquals(JsonParser.parseString("{\"course\": \"meet-phone-x\", \"comment\": \"More videos, please\"}"), record("comments/course/feedback"));

        click("DONE");
        tapRow("Basic");
        device.runUntil(() -> Device.visibleTexts(row("Meet the Phone X")).contains("Retake class"), 20000);
        assertEquals(Arrays.asList("Meet the Phone X", "10", " / 20", "Retake class"), Device.visibleTexts(row("Meet the Phone X")));
    }

    /**
     * A test is graded card by card (a superset of the right answers is wrong): 79% fails with no
     * coins; its retake at 80% passes with the level's badge and the test's coins, and its points
     * count.
     */
    @Test
    public void testFailsAt79AndItsRetakePassesAt80() throws Exception {
        start();
        openBasicLevel();
        click(row("Phone basics test"), "Take test");
        TestFragment test = (TestFragment) top();
        assertEquals(Arrays.asList("100", " points", "3"), page(test, 0).subList(1, 4));
        assertEquals(Arrays.asList("Oops!", "Correct!", "Correct!", "Correct!", "Correct!"),
                answerTest(test, "A. 5 inch", "Fast charger", "Cable")); // misses the 21-point question
        assertEquals(Arrays.asList("Try again", "You received a score of 79%. You need a higher score to move on to the next level.", "79", "0"), page(test, 6));
        assertEquals(Arrays.asList("Review", "Retake test"), bar(test));
        assertEquals(500, coins());

        click("Retake test");
        test = (TestFragment) top();
        assertEquals(Arrays.asList("Correct!", "Correct!", "Oops!", "Correct!", "Correct!"),
                answerTest(test, "B. 6.1 inch", "Fast charger", "Cable", "Headphones")); // misses a 20-point question
        assertEquals(Arrays.asList("Good job!", "You completed Phone basics test with a score of 80%.", "80", "3"), page(test, 6));
        ImageView badge = (ImageView) shown(test, 6).findViewById(R.id.quiz_summaryImage);
        assertEquals(R.drawable.test_basic_anim, shadowOf(badge.getDrawable()).getCreatedFromResId());
        assertEquals(503, coins());
        assertEquals(80, points());

        click("DONE");
        tapRow("Basic");
        device.runUntil(() -> Device.visibleTexts(row("Phone basics test")).contains("Review test"), 20000);
        assertEquals(Arrays.asList("Phone basics test", " 80", " / 100", "80%", "Review test"), Device.visibleTexts(row("Phone basics test")));
        assertEquals(Arrays.asList("Intermediate"), Device.visibleTexts(row("Intermediate"))); // the next level opens
    }

    /** A passed test's review lists each question with the answer given and whether it was right. */
    @Test
    public void passedTestShowsItsReview() throws Exception {
        for (String answer : new String[]{"121, \"answer\": [2]", "122, \"answer\": [2]", "123, \"answer\": [1, 2, 3]", "124, \"answer\": [1]", "125, \"answer\": [2]"})
            api("POST", "answer/", "{\"card\": " + answer + "}");
        api("POST", "summary/", "{\"course\": \"phone-basics-test\"}");
        start();
        openBasicLevel();
        click(row("Phone basics test"), "Review test");
        ReviewFragment review = (ReviewFragment) top();
        device.runUntil(() -> row(review.getView(), "Which come in the box?") != null, 20000);
        assertEquals("You missed 1 questions on Phone basics test. Please review the questions below.", text(review.getView(), R.id.review_header));
        assertEquals(Arrays.asList("1. ", "How big is the Phone X screen?", "Your answer was right", "6.1 inch\n"), Device.visibleTexts(row("How big is the Phone X screen?")));
        assertEquals(Arrays.asList("3. ", "Which come in the box?", "Your answer was wrong", "Fast charger\nCable\nHeadphones\n"), Device.visibleTexts(row("Which come in the box?")));
    }

    /** Leaving a review before its reply arrives leaves the curriculum on screen. */
    @Test
    public void reviewLeftBeforeItsReplyArrives() throws Exception {
        for (String answer : new String[]{"121, \"answer\": [2]", "122, \"answer\": [2]", "123, \"answer\": [1, 2]", "124, \"answer\": [1]", "125, \"answer\": [2]"})
            api("POST", "answer/", "{\"card\": " + answer + "}");
        api("POST", "summary/", "{\"course\": \"phone-basics-test\"}");
        start();
        openBasicLevel();
        device.runUntil(() -> find(row("Phone basics test"), "Review test") != null, 20000);
        View review = find(row("Phone basics test"), "Review test");
        while (!review.isClickable()) review = (View) review.getParent();
        review.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        top().getFragmentManager().popBackStack(); // the user goes back at once
        device.run(2000);
        assertTrue(top() instanceof FragmentCurriculum);
    }

    /** Knowledge points, opened from the training header, sum each category's earned and possible points. */
    @Test
    public void knowledgePointsShowEachCategory() throws Exception {
        api("POST", "answer/", "{\"card\": 103, \"answer\": [2]}");
        api("POST", "answer/", "{\"card\": 202, \"answer\": [2]}");
        start();
        main.showSection(3);
        row("Phone basics");
        top().getView().findViewById(R.id.curriculums_header_pointsArea).performClick();
        device.run(300);
        KnowledgePointsFragment points = (KnowledgePointsFragment) top();
        device.runUntil(() -> countUp() && text(points.getView(), R.id.knowledge_header_points).equals("15"), 20000);
        assertEquals(Arrays.asList("Devices", "10", " / ", "155"), Device.visibleTexts(row("Devices")));
        assertEquals(Arrays.asList("Boosts", "5", " / ", "5"), Device.visibleTexts(row("Boosts")));
    }

    /** A boost from the inbox gives its coins once it is done, and once done it cannot be taken again. */
    @Test
    public void finishedBoostGivesItsCoinsAndCannotBeRedone() throws Exception {
        start();
        main.showSection(99);
        click("Take the boost");
        ClazzFragment boost = (ClazzFragment) top();
        assertEquals(Arrays.asList("This is booster 1 of 1", "3"), page(boost, 0));
        click("Next");
        click("Next");
        click("A. Within ten seconds");
        click("Submit");
        click("Next");
        device.runUntil(() -> bar(boost).equals(Arrays.asList("GOT IT")), 20000);
        assertEquals(Arrays.asList("You completed booster 1 of 1", "3"), page(boost, 3));
        assertEquals(503, coins());

        click("GOT IT");
        device.runUntil(() -> top() instanceof NotificationsFragment, 20000);
        click("Take the boost");
        device.runUntil(() -> main.getString(R.string.boosterHasAlreadyBeenCompleted).equals(ShadowToast.getTextOfLatestToast()), 20000);
        device.run(300);
        assertTrue(top() instanceof NotificationsFragment);
        assertEquals(503, coins());
    }

    /** A boost's summary links its closing question for a French-Canadian profile too, the texts being English. */
    @Test
    public void boostSummaryLinksItsQuestionWhateverTheLocale() throws Exception {
        device = new Device("jo@example.com");
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit().putString("email", "jo@example.com").commit();
        start();
        FragmentCardSummary summary = FragmentCardSummary.create("tablet-in-a-minute");
        summary.isBoost = true;
        summary.locale = "fr_CA"; // as when the profile is served from the cache
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, summary).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        android.text.Spanned shown = (android.text.Spanned) ((TextView) summary.getView().findViewById(R.id.textViewBoostDescription)).getText();
        Object link = shown.getSpans(0, shown.length(), android.text.style.ClickableSpan.class)[0];
        assertEquals("What is a Booster", shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString());
    }

    /**
     * Recreated by the system (state saved, its pages made again through their no-argument
     * constructors), the main screen comes back to the training section from an open curriculum,
     * from a class at its quiz card and from a test.
     */
    @Test
    public void trainingPagesComeBackWhenTheScreenIsRecreated() throws Exception {
        start();
        openBasicLevel();
        recreate();
        openBasicLevel();
        click(row("Meet the Phone X"), "Begin class");
        click("Next");
        click("Next");
        click("Next");
        click("B. Two days");
        recreate();
        openBasicLevel();
        click(row("Phone basics test"), "Take test");
        click("Next");
        recreate();
        row("Phone basics");
    }

    /**
     * A curriculum's levels follow each load: a curriculum whose first classes are intermediate, a
     * reload where the intermediate level unlocks, one with fewer levels, and one course that spans
     * all three levels.
     */
    @Test
    public void curriculumLevelsFollowEachLoad() {
        CurriculumBoostsExpandableListAdapter adapter = new CurriculumBoostsExpandableListAdapter(Device.app());
        android.widget.ExpandableListView list = new android.widget.ExpandableListView(Device.app());
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(list);
        list.setAdapter(adapter);
        String intermediate = "{\"difficulty\": 20, \"unlocked\": %s, \"classes\": [{\"name\": \"Accessories\", \"difficulty\": 20}]}";
        adapter.setData(new Gson().fromJson("{\"courses\": [{\"difficulty\": 10, \"unlocked\": true, \"classes\": []}, " + String.format(intermediate, false) + "]}", CurriculumDetails.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals(Arrays.asList("Intermediate", "Locked"), Device.visibleTexts(list.getChildAt(1)));
        adapter.setData(new Gson().fromJson("{\"courses\": [{\"difficulty\": 10, \"unlocked\": true, \"classes\": []}, " + String.format(intermediate, true) + "]}", CurriculumDetails.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Intermediate"), Device.visibleTexts(list.getChildAt(1)));
        adapter.setData(new Gson().fromJson("{\"courses\": [{\"difficulty\": 10, \"unlocked\": true, \"classes\": []}]}", CurriculumDetails.class));
        assertEquals(1, adapter.getGroupCount());
        adapter.setData(new Gson().fromJson("{\"courses\": [{\"difficulty\": 10, \"unlocked\": true, \"classes\": [{\"name\": \"Setup\", \"difficulty\": 10}, "
                + "{\"name\": \"Accessories\", \"difficulty\": 20}, {\"name\": \"Repairs\", \"difficulty\": 30}]}]}", CurriculumDetails.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Advanced"), Device.visibleTexts(list.getChildAt(2)));
    }

    // ---- the user's part

    /** The system recreates the main screen, as after a rotation, and the new one is on top. */
    void recreate() throws Exception {
        main.recreate();
        device.run(300);
        java.lang.reflect.Field current = MainDrawerActivity.class.getDeclaredField("staticReference");
        current.setAccessible(true);
        main = (MainDrawerActivity) current.get(null);
        device.activities.add(main);
        device.run(300);
    }

    void start() {
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        main = device.runUntil(MainDrawerActivity.class, 60000);
    }

    void openBasicLevel() throws Exception {
        main.showSection(3);
        tapRow("Phone basics");
        tapRow("Basic");
    }

    /**
     * Answers the basic test: the first question and the third (which takes several answers) as given,
     * the others right. Returns how each answer was graded on screen.
     */
    List<String> answerTest(TestFragment test, String... answers) throws Exception {
        List<String> graded = new java.util.ArrayList<>();
        String[] right = {"B. 6.1 inch", "B. 128 GB", "Fast charger", "A. What they use a phone for", "B. Two days"};
        List<String> given = Arrays.asList(answers);
        click("Next");
        for (int card = 1; card <= 5; card++) {
            if (card == 1) click(answers[0]);
            else if (card == 3) for (String a : given.subList(1, given.size())) click(a);
            else click(right[card - 1]);
            click("Submit");
            graded.add(page(test, card).get(1));
            click("Next");
        }
        device.runUntil(() -> bar(test).contains("Review"), 20000);
        return graded;
    }

    /** The screen on top: the newest page over the drawer section, or the section. */
    Fragment top() {
        Fragment f = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return f != null && f.isAdded() ? f : main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The view of a class's or test's card page, once it is the page shown. */
    View shown(BaseClazzTestFragment f, int index) throws Exception {
        device.runUntil(() -> f.mViewPager != null && f.mViewPager.getCurrentItem() == index, 20000);
        return f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + index).getView();
    }

    List<String> page(BaseClazzTestFragment f, int index) throws Exception {
        return Device.visibleTexts(shown(f, index));
    }

    static List<String> bar(BaseClazzTestFragment f) {
        return Device.visibleTexts(f.getView().findViewById(R.id.clazz_bottombar));
    }

    /** Waits for a list row (not a list header) of the top screen showing text. */
    View row(String text) throws Exception {
        View[] found = new View[1];
        device.runUntil(() -> (found[0] = row(top().getView(), text)) != null, 20000);
        return found[0];
    }

    static View row(View view, String text) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getPositionForView(list.getChildAt(i)) >= list.getHeaderViewsCount() && find(list.getChildAt(i), text) != null)
                    return list.getChildAt(i);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = row(((ViewGroup) view).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    void tapRow(String text) throws Exception {
        View row = row(text);
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        device.run(300);
    }

    /** Taps the view showing text, or its nearest clickable parent, under root. */
    void click(View root, String text) throws Exception {
        device.runUntil(() -> find(root, text) != null, 20000);
        View c = find(root, text);
        while (!c.isClickable()) c = (View) c.getParent();
        c.performClick();
        device.run(300);
    }

    void click(String text) throws Exception {
        device.runUntil(() -> top().getView() != null && find(top().getView(), text) != null, 20000);
        click(top().getView(), text);
    }

    static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View f = find(((ViewGroup) view).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the count-up animations on screen run to their end. */
    static boolean countUp() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return true;
    }

    // ---- the server's side, with the same token

    static int points() throws Exception {
        return profile().get("points").getAsInt();
    }

    static int coins() throws Exception {
        return profile().get("coins").getAsInt();
    }

    static JsonObject profile() throws Exception {
        return Backend.profile(ALEX).getAsJsonObject("details");
    }

    /** The body of the last post the server recorded on a path. */
    static JsonObject record(String path) {
        JsonObject body = null;
        for (JsonObject r : BackendServer.records) if (r.get("path").getAsString().equals(path)) body = r.getAsJsonObject("body");
        return body;
    }

    static String api(String method, String path, String body) throws Exception {
        return Backend.api(method, path, ALEX, body);
    }
}
