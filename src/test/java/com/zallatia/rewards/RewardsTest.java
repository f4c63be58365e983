/*
 * Robolectric tests drive the rewards section of the main drawer screen against a local backend,
 * tapping store rows, detail pages, tabs and dialogs, then checking both the texts on screen and
 * the server's state: the profile's coin balance and the raw list of owned rewards. Most tests go
 * through openRewards, directly or via buyGiftCardExpectingDialog, which signs the account in and
 * sets device and main; child, top and detail then locate fragments from those. The static helpers
 * read server state or advance the main looper. noStoredProfile only takes effect if set before
 * openRewards runs.
 */
package com.zallatia.rewards;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallatia.Device;
import com.zallatia.Backend;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the rewards store, buying a reward with coins, and my rewards (drawer section 5). */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    /**
     * Set by openRewards, or directly in storeListFailureShowsError; every helper that finds
     * fragments reads main.
     */
    Device device;
    MainDrawerActivity main;
    /**
     * When true, openRewards deletes the stored profile JSON after sign-in, so a buy tap has no
     * profile to check.
     */
    boolean noStoredProfile;

    @Before
    public void setUp() throws Exception {
        // Stopped then started before each test; the coin checks below (500, 450, 460) assume
        // every test begins from the server's starting balances.
        BackendServer.stop();
        BackendServer.start();
    }

    /** The store lists the rewards and the coins; a reward's details; a purchase takes the coins and lands in my rewards. */
    @Test
    public void storeShowsDetailsAndBuysVoucher() throws Exception {
        RewardsFragment rewards = openRewards("alex@example.com");
        RewardsStoreFragment store = child(rewards, RewardsStoreFragment.class);
        // Polls until all three store rows exist, since the list fills after a network reply.
        device.runUntil(() -> ((ViewGroup) store.getView().findViewById(R.id.store_item_list)).getChildCount() == 3, 20000);
        List<String> texts = Device.visibleTexts(store.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("500", "Gift card", "$10", "Coffee voucher", "Tablet prize draw")));

        // Row 0 is the gift card; the buy and info buttons are looked up inside this row.
        View giftCard = ((ViewGroup) store.getView().findViewById(R.id.store_item_list)).getChildAt(0);
        giftCard.findViewById(R.id.info_imgBtn).performClick();
        RewardsDetailFragment info = detail();
        assertEquals("A gift card for the online store.", ((TextView) info.getView().findViewById(R.id.rewards_detail_desc)).getText().toString().trim());
        // Popping the back stack leaves the detail page and returns to the store.
        main.getSupportFragmentManager().popBackStack();
        device.run(300);

        // The buy button opens the same detail page, now as a confirmation; the purchase only
        // happens on confirm.
        giftCard.findViewById(R.id.rewards_store_voucher_buy).performClick();
        RewardsDetailFragment confirm = detail();
        confirm.getView().findViewById(R.id.rewards_detail_confirm).performClick();
        TextView code = (TextView) confirm.getView().findViewById(R.id.rewards_detail_voucher_code);
        // The voucher code view only becomes shown once the purchase reply arrives.
        device.runUntil(() -> code.isShown(), 20000);
        assertEquals("GC-7Q2M-44KD", code.getText().toString());
        assertEquals("$10", ((TextView) confirm.getView().findViewById(R.id.rewards_detail_voucher_title)).getText().toString());
        // The gift card costs 50 coins: 500 before, 450 after.
        assertEquals(450, Backend.profile("alex@example.com").getAsJsonObject("details").get("coins").getAsInt());

        main.getSupportFragmentManager().popBackStack();
        TextView coins = (TextView) store.getView().findViewById(R.id.rewards_store_coins);
        // countUp idles the looper 1100 ms and returns true, so each poll runs the coin animation
        // to its end before comparing the text.
        device.runUntil(() -> countUp() && coins.getText().toString().equals("450"), 20000);

        ((TabLayout) rewards.getView().findViewById(R.id.rewards_tabs)).getTabAt(1).select();
        RewardsOwnedFragment owned = child(rewards, RewardsOwnedFragment.class);
        ExpandableListView list = (ExpandableListView) owned.getView().findViewById(R.id.expandableListView);
        // Waits for the adapter, its one group and drawn text, as each appears after a separate
        // load.
        device.runUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1
                && !Device.visibleTexts(list).isEmpty(), 20000);
        assertEquals("Gift card", Device.visibleTexts(list).get(0));
    }

    /** My rewards: the voucher with its value and expiry; its code, copied; the store link; hiding it. */
    @Test
    public void myRewardsShowsCopiesAndHidesVoucher() throws Exception {
        // Buys a coffee voucher on the server before the app starts; it costs 20 coins.
        Backend.api("POST", "rewards/coffee/", "alex@example.com", "{\"coins\":20}");
        RewardsFragment rewards = openRewards("alex@example.com");
        RewardsOwnedFragment owned = child(rewards, RewardsOwnedFragment.class);
        ExpandableListView list = (ExpandableListView) owned.getView().findViewById(R.id.expandableListView);
        // The page loads once when the pager makes it and again when its tab is shown: expand what the last load shows.
        device.runUntil(() -> list.getExpandableListAdapter() != null, 20000);
        ExpandableListAdapter first = list.getExpandableListAdapter();
        ((TabLayout) rewards.getView().findViewById(R.id.rewards_tabs)).getTabAt(1).select();
        // An identity comparison: the second load replaces the adapter object, which is how the
        // test knows it arrived.
        device.runUntil(() -> list.getExpandableListAdapter() != first, 20000);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        device.run(300);
        // Path into the raw list: first group, its first redeemed entry, that entry's voucher.
        JsonObject voucher = owned("alex@example.com").get(0).getAsJsonObject().getAsJsonArray("redeemed").get(0).getAsJsonObject().getAsJsonObject("voucher");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The literal 'Z' makes parse and format both use the default time zone, so the day, month
        // and year are carried over unchanged into the dd-MM-yyyy form the list shows.
        String expiry = new SimpleDateFormat("dd-MM-yyyy").format(iso.parse(voucher.get("expiry_date").getAsString()));
        assertEquals(Arrays.asList("Coffee voucher", "$5", "Expires:", expiry), Device.visibleTexts(list));

        // After expanding group 0, child 0 is the group header and child 1 its first voucher row.
        View row = list.getChildAt(1);
        row.performClick();
        RewardsDetailFragment detail = detail();
        TextView code = (TextView) detail.getView().findViewById(R.id.rewards_detail_voucher_code);
        assertEquals("CF-1001", code.getText().toString());
        View copy = detail.getView().findViewById(R.id.rewards_detail_voucher_copy);
        // The copy view is driven by raw down and up touch events rather than performClick.
        copy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        copy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        device.run(100);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CF-1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        detail.getView().findViewById(R.id.rewards_detail_voucher_storelink).performClick();
        device.run(100);
        // The most recent intent sent to another app is the store link.
        Intent store = device.otherApps.get(device.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://learning.example/coffee", store.getDataString());
        main.getSupportFragmentManager().popBackStack();
        device.run(300);

        // Deleting asks for confirmation; the positive button of the latest dialog confirms.
        list.getChildAt(1).findViewById(R.id.rewardsOwnedExpandableItemDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the server to drop the voucher, then lets the list redraw with its empty-group
        // message.
        device.runUntil(() -> owned("alex@example.com").size() == 0, 20000);
        device.run(300);
        assertEquals(Arrays.asList("Coffee voucher", "You have not redeemed any Coffee voucher"), Device.visibleTexts(list));
    }

    /** A purchase the server refuses (the coffee codes are sold out) ends in the app's error, with no coins taken. */
    @Test
    public void soldOutPurchaseShowsErrorAndKeepsCoins() throws Exception {
        // Two coffee purchases beforehand (40 coins, leaving 460) exhaust the coffee codes, so the
        // app's third is refused.
        for (int i = 0; i < 2; i++) Backend.api("POST", "rewards/coffee/", "alex@example.com", "{\"coins\":20}");
        RewardsStoreFragment store = child(openRewards("alex@example.com"), RewardsStoreFragment.class);
        device.runUntil(() -> ((ViewGroup) store.getView().findViewById(R.id.store_item_list)).getChildCount() == 3, 20000);
        ((ViewGroup) store.getView().findViewById(R.id.store_item_list)).getChildAt(1).findViewById(R.id.rewards_store_voucher_buy).performClick();
        detail().getView().findViewById(R.id.rewards_detail_confirm).performClick();
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        // The retry dialog shows its text in errText rather than the standard message view.
        assertEquals(main.getString(R.string.retryDialogSomethingWrong), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errText)).getText().toString());
        assertEquals(460, Backend.profile("alex@example.com").getAsJsonObject("details").get("coins").getAsInt());
        // Still two redeemed coffees: the refused purchase added none.
        assertEquals(2, owned("alex@example.com").get(0).getAsJsonObject().getAsJsonArray("redeemed").size());
    }

    /** Not enough coins stops the purchase with the app's message, and no coins are taken. */
    @Test
    public void notEnoughCoinsStopsPurchase() throws Exception {
        // This account has 5 coins, fewer than the gift card's 50.
        buyGiftCardExpectingDialog("sam@example.com", R.string.not_enough_coins_for_reward);
        assertEquals(5, Backend.profile("sam@example.com").getAsJsonObject("details").get("coins").getAsInt());
    }

    /** An unverified user is stopped with the app's message, offered verification, and no coins are taken. */
    @Test
    public void unverifiedUserIsOfferedVerification() throws Exception {
        // The returned dialog is a support-library AlertDialog; its positive button opens
        // verification.
        Dialog dialog = buyGiftCardExpectingDialog("jo@example.com", R.string.verification_pending_oops_message);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(300);
        assertTrue(top() instanceof VerificationChooserFragment);
        // This account's 120 coins are untouched.
        assertEquals(120, Backend.profile("jo@example.com").getAsJsonObject("details").get("coins").getAsInt());
    }

    /** With no stored profile a buy tap offers verification rather than ending the app. */
    @Test
    public void buyWithoutStoredProfileOffersVerification() throws Exception {
        // Must be set before buyGiftCardExpectingDialog, which calls openRewards.
        noStoredProfile = true;
        buyGiftCardExpectingDialog("alex@example.com", R.string.verification_pending_oops_message);
    }

    /** The store's list failing with nothing cached shows the app's no-connection error. */
    @Test
    public void storeListFailureShowsError() throws Exception {
        // Signs in while the server runs, then stops it so only the store's list request fails.
        device = new Device("alex@example.com");
        main = device.startSignedIn(60000);
        BackendServer.stop();
        main.showSection(5);
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        assertTrue(Device.visibleTexts(ShadowDialog.getLatestDialog().findViewById(R.id.tryAgainBtn).getRootView()).contains("Oops! No internet connection."));
    }

    /**
     * Opens the store as account, taps buy on row 0 and returns the dialog shown, after checking
     * its message is the given string resource and that no detail page opened.
     */
    Dialog buyGiftCardExpectingDialog(String account, int message) throws Exception {
        RewardsStoreFragment store = child(openRewards(account), RewardsStoreFragment.class);
        device.runUntil(() -> ((ViewGroup) store.getView().findViewById(R.id.store_item_list)).getChildCount() == 3, 20000);
        ((ViewGroup) store.getView().findViewById(R.id.store_item_list)).getChildAt(0).findViewById(R.id.rewards_store_voucher_buy).performClick();
        device.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(top() instanceof RewardsDetailFragment);
        return dialog;
    }

    /**
     * Signs account in on a fresh device, opens drawer section 5 and returns the fragment in
     * frame_container.
     */
    RewardsFragment openRewards(String account) throws Exception {
        device = new Device(account);
        main = device.startSignedIn(60000);
        // The profile is removed after sign-in and before the section opens, so sign-in itself
        // still has it.
        if (noStoredProfile) main.getSharedPreferences("TrainingAppPrefs", 0).edit().remove("userprofilejson").commit();
        main.showSection(5);
        // 500 ms lets the section's fragment transaction and first layout run.
        device.run(500);
        return (RewardsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Returns the first child of that type; throws AssertionError when the pager has not made
        // one.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("No " + type.getSimpleName());
    }

    Fragment top() {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        // Scans from the end for the newest fragment, skipping null slots and fragments no longer
        // added.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i) != null && all.get(i).isAdded()) return all.get(i);
        return null;
    }

    RewardsDetailFragment detail() {
        // 300 ms lets the transaction that shows the detail page run before it is read as the top
        // fragment.
        device.run(300);
        return (RewardsDetailFragment) top();
    }

    /** Lets the count-up animations on screen run to their end. */
    static boolean countUp() {
        // Returning true lets this be chained with && inside runUntil conditions, advancing the
        // clock on every poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return true;
    }

    static JsonArray owned(String account) throws Exception {
        // Raw JSON array of reward groups, each holding a "redeemed" array; read with the
        // account's own credentials.
        return JsonParser.parseString(Backend.api("GET", "users/rewards/raw/", account, null)).getAsJsonArray();
    }
}
