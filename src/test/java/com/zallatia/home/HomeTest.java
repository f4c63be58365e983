/*
 * Checks the home dashboard against the local backend: the greeting, the counted-up points and
 * coins, the three notification cards, and what answering the boost poll does both on screen and
 * on the server. Server-side effects are confirmed by calling the backend directly as the test
 * account through backend(path), polling until the expected count appears. The second test stops
 * the backend so that an answer post fails, then restarts it before tapping try again.
 */
package com.zallatia.home;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallatia.Backend;
import com.zallatia.Device;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
        // The account and intro flag are stored before launch, so the launcher opens the main
        // screen instead of the intro.
        Device.app().getSharedPreferences("TrainingAppPrefs", 0).edit()
                .putString("email", "alex@example.com").putBoolean("introshown", true).commit();
    }

    /** What the backend answers alex on a path. */
    static JsonObject backend(String path) throws Exception {
        // Calls the backend directly with no body and parses its reply; getAsJsonObject throws if
        // the reply is not a JSON object.
        return JsonParser.parseString(Backend.api("GET", path, "alex@example.com", null)).getAsJsonObject();
    }

    static String text(View view, int id) {
        // A missing id, or a view that is not a TextView, fails the test with an exception.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsScoresAndNotificationsAndAPollAnswerCountsOnTheServer() throws Exception {
        Device device = new Device("alex@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        final MainDrawerActivity main = device.runUntil(MainDrawerActivity.class, 30000);
        final View boostPoll = main.findViewById(R.id.home_notifications_card2);
        // Card 2 is the boost poll, and waiting for it to show means the homepage data has been
        // laid out.
        device.runUntil(boostPoll::isShown, 10000);
        // Advancing the looper clock 1100 ms lets the count-up finish before the values are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100)); // the counters count up

        // Reading from the decor view finds ids anywhere in the window.
        assertEquals("Hi Alex, welcome to retail training!", text(main.getWindow().getDecorView(), R.id.home_welcomemessage));
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.home_points));
        assertEquals("500", text(main.getWindow().getDecorView(), R.id.home_coins));
        View news = main.findViewById(R.id.home_notifications_card0), poll = main.findViewById(R.id.home_notifications_card1);
        assertEquals("Meet the Phone X", text(news, R.id.notifications_listitem_info_title));
        assertEquals("See the phone", text(news, R.id.notifications_listitem_info_button));
        assertEquals("Customer favourites", text(poll, R.id.notifications_listitem_poll_title));
        assertEquals("Storage", text(poll, R.id.notifications_listitem_poll_button4));
        assertEquals("Complete this booster poll to earn coins.", text(boostPoll, R.id.textViewBoostCoinsWillEarned));

        // Answering the boost poll flips its card to the results and the coins it gives.
        boostPoll.findViewById(R.id.notifications_listitem_poll_button0).performClick();
        // 500 ms of looper time lets the card's flip to its results side finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(boostPoll.findViewById(R.id.flip_backview).isShown());
        assertEquals("2", text(boostPoll, R.id.textViewCoins));
        // A single answer from this account gives the chosen response 100%.
        assertEquals("100%", text(boostPoll, R.id.notifications_listitem_result_response0_percentage));
        assertEquals(main.getResources().getColor(R.color.notification_selected_button_background_color),
                ((ColorDrawable) boostPoll.findViewById(R.id.notifications_listitem_result_response0).getBackground()).getColor());

        // The server counted the answer once and added the poll's coins.
        device.runUntil(() -> backend("homepage/?format=json").getAsJsonArray("notifications").get(2).getAsJsonObject()
                .getAsJsonObject("results").get("responses").getAsInt() == 1, 10000);
        JsonObject answered = backend("homepage/?format=json").getAsJsonArray("notifications").get(2).getAsJsonObject();
        // Tapping button0 is stored as answer 1, and that answer's count is 1.
        assertEquals(1, answered.get("answer").getAsInt());
        assertEquals(1, answered.getAsJsonObject("results").getAsJsonObject("counts").get("1").getAsInt());
        // 502 is the 500 coins shown before the answer plus the 2 the poll card showed.
        assertEquals(502, backend("users/scores/?format=json").getAsJsonObject("details").get("coins").getAsInt());
    }

    /** A poll answer that cannot reach the server is posted again when the user taps try again. */
    @Test
    public void pollAnswerIsPostedAgainOnTryAgain() throws Exception {
        Device device = new Device("alex@example.com");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        final MainDrawerActivity main = device.runUntil(MainDrawerActivity.class, 30000);
        final View poll = main.findViewById(R.id.home_notifications_card2);
        device.runUntil(poll::isShown, 10000);
        // With the backend stopped, the answer post fails and the app shows its error dialog.
        BackendServer.stop();
        poll.findViewById(R.id.notifications_listitem_poll_button0).performClick();
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        // The backend is running again before try again is tapped, so the repost can succeed; the
        // wait then watches responses reach 1.
        BackendServer.start();
        ShadowDialog.getLatestDialog().findViewById(R.id.tryAgainBtn).performClick();
        device.runUntil(() -> backend("homepage/?format=json").getAsJsonArray("notifications").get(2).getAsJsonObject()
                .getAsJsonObject("results").get("responses").getAsInt() == 1, 20000);
    }
}
