/*
 * Builds a rewards store screen that fetches the reward catalogue and the user's coin score, and
 * shows one card per voucher or lottery reward. onCreateView sends the catalogue request, whose
 * response is split into vouchers and undrawn lotteries and passed to setViewContent to inflate
 * the cards. The score request is only built there; onResume sends it, and so does every detail
 * fragment this screen opens, when that fragment is destroyed. Buy buttons go through
 * showBuyConfirmation, which checks the profile last read from shared preferences (verification
 * state, then coins) before opening a confirmation detail fragment or a dialog.
 */
package com.zallatia.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.data.Profile;
import com.zallatia.data.Reward;
import com.zallatia.data.UserScoreModel;
import com.zallatia.server.dialog.DialogInputs;
import com.zallatia.server.dialog.DialogUtil;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.TimeoutWatcher;
import com.zallatia.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsStoreFragment extends BaseFragment {
    private View mRootView;
    /**
     * Starts as a profile built from an empty JSON object, so showBuyConfirmation has an object to
     * read even when the stored profile JSON cannot be parsed.
     */
    private Profile mProfile = new Profile(new JSONObject());
    private View mLoadingBlockerView;
    /**
     * Set only by create(); it is checked for null before each use, and when null the detail
     * fragment is built but never handed on.
     */
    AddRewardsDetailFragmentListener addRewardsDetailFragmentListener;
    /**
     * Built in onCreateView and reused: onResume and the destroy listeners of detail fragments
     * call sendRequest on it again to refresh the coin counter.
     */
    GsonRequest<UserScoreModel> userScoreRequest;

    /**
     * Factory that stores the listener used to display reward detail fragments; the fragment has
     * no other way to receive it.
     */
    public static RewardsStoreFragment create(AddRewardsDetailFragmentListener addRewardsDetailFragmentListener) {
        RewardsStoreFragment fragment = new RewardsStoreFragment();
        fragment.addRewardsDetailFragmentListener = addRewardsDetailFragmentListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.rewards_store, null);

        mLoadingBlockerView = mRootView.findViewById(R.id.loadingProgressBarBlocker);
        ContentLoadingProgressBar loadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
        loadingProgressBar.show();

        TimeoutWatcher watcher = new TimeoutWatcher(getActivity());
        watcher.start();

        processProfile();

        // The catalogue request prefers a cached response; deliverResponse builds both lists and
        // renders them, so the cards reflect whichever response arrives.
        GsonRequest<Reward[]> gsonRequest = new GsonRequest<Reward[]>("https://rewards-backend.example/api/rewards/?format=json", Reward[].class, Utils.createDefaultHeaders(getActivity())) {
            @Override
            protected void deliverResponse(Reward[] response, boolean isFromCache) {
                ArrayList<Reward> rewardVouchers = new ArrayList<>();
                ArrayList<Reward> lotteryTickets = new ArrayList<>();

                // Response order is kept within each list, and setViewContent adds all vouchers
                // before any lottery.
                for (Reward reward : response) {
                    reward.flatternGson();
                    reward.details = null;
                    // Any type other than "voucher" (case ignored) goes to isVisibleLottery, so a
                    // type that is neither voucher nor lottery is dropped.
                    if (reward.type.equalsIgnoreCase("voucher")) {
                        rewardVouchers.add(reward);
                    } else {
                        if (isVisibleLottery(reward)) {
                            lotteryTickets.add(reward);
                        }
                    }
                }

                setViewContent(rewardVouchers, lotteryTickets);
            }

            @Override
            public void deliverError(VolleyError error, Reward[] cachedResponse) {
                // Errors are passed to handleDefaultErrors only when there is no cached response;
                // with a cached one the error is ignored.
                if (cachedResponse == null) {
                    handleDefaultErrors(this, error);
                }
            }
        }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).setShouldOnlyNotifyFromCache(true).sendRequest(getActivity());
        requestToCancelOnDestroy.add(gsonRequest);

        // This request uses the V3 header set rather than the default headers used for the
        // catalogue, and its errors are ignored, so the coin counter just keeps its last value.
        userScoreRequest = new GsonRequest<UserScoreModel>("https://rewards-backend.example/api/users/scores/?format=json", UserScoreModel.class, Utils.createV3Headers(getContext())) {
            @Override
            protected void deliverResponse(UserScoreModel userScoreModelResponse, boolean isFromCache) {
                // A response without details leaves the coin counter unchanged.
                if (userScoreModelResponse.details != null) {
                    TextView coins = (TextView) mRootView.findViewById(R.id.rewards_store_coins);
                    Utils.setCountUpKnowledgePoints(coins, userScoreModelResponse.details.coins);
                }
            }

            @Override
            public void deliverError(VolleyError error, UserScoreModel cachedResponse) {

            }
        };
        // Registered with the inherited requestToCancelOnDestroy list in the same way as the
        // catalogue request.
        requestToCancelOnDestroy.add(userScoreRequest);

        return mRootView;
    }

    /**
     * Reloads mProfile from the JSON stored under "userprofilejson"; it is called from both
     * onCreateView and onResume, so purchase checks use the latest stored verification state and
     * coin balance.
     */
    private void processProfile() {
        try {
            String jsonString = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE)
                    .getString("userprofilejson", "");
            // With no stored value the default "" makes the JSONObject constructor throw
            // JSONException; the catch keeps the previous mProfile rather than resetting it.
            mProfile = new Profile(new JSONObject(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fragment lifecycle runs onCreateView before onResume, so userScoreRequest is already
        // built when it is sent below.
        processProfile();

        //Fetch score
        userScoreRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());

    }

    /**
     * True only for rewards of type "lottery" (case ignored) whose status is not "drawn", e.g.
     * type "Lottery" with status "open" shows and status "DRAWN" is hidden.
     */
    private boolean isVisibleLottery(Reward reward) {
        return reward.type.equalsIgnoreCase("lottery") && (!reward.status.equalsIgnoreCase("drawn"));
    }

    private void setRewardData(JSONArray jsonArray, ArrayList<Reward> rewardVouchers, ArrayList<Reward> lotteryTickets) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            Reward reward = new Reward(json);
            if (reward.type.equalsIgnoreCase("voucher")) {
                rewardVouchers.add(reward);
            } else {
                if (isVisibleLottery(reward)) {
                    lotteryTickets.add(reward);
                }
            }
        }
    }

    /**
     * Hides the loading blocker, then appends one card per reward to store_item_list, vouchers
     * first and lotteries after them.
     */
    private void setViewContent(ArrayList<Reward> rewardVouchers, ArrayList<Reward> lotteryTickets) {
        mLoadingBlockerView.setVisibility(View.INVISIBLE);

        LinearLayout storeItems = (LinearLayout) mRootView.findViewById(R.id.store_item_list);

        for (Reward voucherReward : rewardVouchers) {
            CardView voucherCardView = getVoucherCardView(voucherReward);
            storeItems.addView(voucherCardView);
        }

        for (Reward lotteryReward : lotteryTickets) {
            CardView lotteryCardView = getLotteryCardView(lotteryReward);
            storeItems.addView(lotteryCardView);
        }
    }

    private CardView getLotteryCardView(final Reward lottery) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CardView rewardCardView = (CardView) inflater.inflate(R.layout.store_lottery_cardview, null);
        rewardCardView.setVisibility(View.VISIBLE);

        ImageView icon = (ImageView) rewardCardView.findViewById(R.id.rewards_store_lottery_icon);

        // The icon URL's "s1600" segment is swapped for a smaller size: "s800" on phones, "s1200"
        // on tablets; a URL without "s1600" is used unchanged.
        String resolution = "s800";
        if (Trainup.isTablet()) {
            resolution = "s1200";
        }

        Utils.loadImageWithPicasso(getActivity(), lottery.iconUrl.replace("s1600", resolution), icon);

        TextView title = (TextView) rewardCardView.findViewById(R.id.rewards_store_lottery_title);
        title.setText(lottery.name);

        // The spinner offers five entries for 1 to 5 tickets; the entry's position sets the ticket
        // count.
        List<String> list = new ArrayList<String>();
        list.add("  1 " + getString(R.string.lottery_tickets));
        for (int i = 2; i < 6; i++) {
            list.add("  " + i + getString(R.string.lottery_tickets));
        }

        ArrayAdapter<String> adp = new ArrayAdapter<>(getActivity(), R.layout.rewards_store_spinnertext, list);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner = (Spinner) rewardCardView.findViewById(R.id.rewards_store_lottery_spinner);
        spinner.setAdapter(adp);

        Button buyButton = (Button) rewardCardView.findViewById(R.id.rewards_store_lottery_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // spinner value + 1
                int ticketCount = (int) spinner.getSelectedItemId() + 1;

                // The selected item id is the spinner position, so position 0 gives 1 ticket and
                // position 4 gives 5; the count is passed as cost, so 3 tickets with a coinCost of
                // 50 requires 150 coins in showBuyConfirmation.
                showBuyConfirmation(lottery, ticketCount, ticketCount + "", lottery.coinCost);
            }
        });


        ImageButton infoButton = (ImageButton) rewardCardView.findViewById(R.id.rewards_store_lottery_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardInfo(lottery);
            }
        });

        // This button is looked up in the root view, not in the card, so each lottery card sets
        // the same listener on it again; with no lottery rewards it gets no listener here.
        Button trainingButton = (Button) mRootView.findViewById(R.id.rewards_store_train);
        trainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_TRAINING);
                ((MainDrawerActivity) getActivity()).sendAnalytics("rewards-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "training_btn", "clicked");
            }
        });

        return rewardCardView;
    }

    /**
     * Inflates a voucher card with its icon, title, denomination spinner, buy button and info
     * button.
     */
    private CardView getVoucherCardView(final Reward voucherReward) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        /*Initializing Widgets*/
        final CardView voucherCardView = (CardView) inflater.inflate(R.layout.store_voucher_cardview, null);

        /*Setting Views*/
        ImageView icon = (ImageView) voucherCardView.findViewById(R.id.rewards_store_voucher_icon);

        String resolution = "s800";
        if (Trainup.isTablet()) {
            resolution = "s1200";
        }
        Utils.loadImageWithPicasso(getActivity(), voucherReward.iconUrl.replace("s1600", resolution), icon);

        TextView title = (TextView) voucherCardView.findViewById(R.id.rewards_store_voucher_title);
        title.setText(voucherReward.name);

        /*Setting the spinner*/
        List<String> priceDenominationList = new ArrayList<String>();
        // One spinner entry per denomination, in list order, labelled with the currency string and
        // the pair's second value, so spinner position i matches denominations index i.
        for (int i = 0; i < voucherReward.denominations.size(); ++i) {
            priceDenominationList.add(getString(R.string.rewardsDetail_$) + voucherReward.denominations.get(i).second);
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.rewards_store_spinnertext, priceDenominationList);
        // The adapter is built here from the denominations and attached by setVoucherWidgets
        // together with the buy button.
        setVoucherWidgets(voucherCardView, voucherReward, arrayAdapter);

        /*Setting the info button*/
        LinearLayout infoLayout = (LinearLayout) voucherCardView.findViewById(R.id.rewards_store_voucher_info);
        ImageButton infoButton = (ImageButton) infoLayout.findViewById(R.id.info_imgBtn);

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardInfo(voucherReward);
            }
        });

        return voucherCardView;
    }

    private void setVoucherWidgets(final CardView voucherCardView, final Reward voucherReward, final ArrayAdapter<String> arrayAdapter) {
        final Spinner spinner = (Spinner) voucherCardView.findViewById(R.id.rewards_store_voucher_spinner);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        /*Setting the "Buy now" button*/
        Button buyButton = (Button) voucherCardView.findViewById(R.id.rewards_store_voucher_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position picks the denomination: its first value becomes the cost
                // multiplier and its second the value shown; e.g. a first value of 10 and coinCost
                // 100 requires 1000 coins.
                showBuyConfirmation(voucherReward, voucherReward.denominations.get((int) spinner.getSelectedItemId()).first.intValue(), voucherReward.denominations.get((int) spinner.getSelectedItemId()).second, voucherReward.coinCost);
            }
        });
    }

    /**
     * Opens a detail fragment in info mode carrying only display fields (no slug, cost or store
     * URL), then logs the info click with the reward's slug.
     */
    private void showRewardInfo(Reward reward) {
        RewardsDetailFragment fragment = RewardsDetailFragment.create();
        // 0 is the value used for the info view; showBuyConfirmation uses 1.
        fragment.screenType = RewardsDetailFragment.EXTRA_SCREENTYPE_VALUE_INFO;

        fragment.fragmentTitle = reward.name;
        fragment.imageUrl = reward.imageUrl;
        fragment.descHTML = reward.description;
        fragment.terms = reward.terms;
        fragment.drawDate = reward.drawDate;
        // When the detail fragment is destroyed, the coin score is fetched again so the counter is
        // current on return.
        fragment.setOnDestroyListener(new BaseFragment.OnDestroyListener() {
            @Override
            public void onDestroy() {
                userScoreRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());
            }
        });
        // Analytics below is sent even when no listener is set and the fragment is never shown.
        if (addRewardsDetailFragmentListener != null) {
            addRewardsDetailFragmentListener.onAddRewardsDetailFragment(fragment);
        }
        ((MainDrawerActivity) getActivity()).sendAnalytics("rewards-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "information_btn", reward.slug);
    }

    private void showRewardsVerificationPending() {
        DialogInputs inputs = new DialogInputs(getActivity(),
                R.string.app_name,
                R.string.verification_pending_message,
                R.string.got_it);

        AlertDialog.Builder alertDialogBuilder = DialogUtil.getAlertDialogBuilder(inputs);
        DialogUtil.showDialog(alertDialogBuilder);
    }

    private void showNotEnoughCoins() {
        DialogInputs inputs = new DialogInputs(getActivity(),
                R.string.app_name,
                R.string.not_enough_coins_for_reward,
                R.string.got_it);

        AlertDialog.Builder alertDialogBuilder = DialogUtil.getAlertDialogBuilder(inputs);
        DialogUtil.showDialog(alertDialogBuilder);
    }

    /**
     * Offers a "get verified" dialog; its positive button passes the same inputs to
     * checkIsGetVerifiedDialog.
     */
    private void showRewardsVerificationNeeded() {
        final DialogInputs inputs = new DialogInputs(getActivity(),
                R.string.verification_pending_oops_title,
                R.string.verification_pending_oops_message,
                R.string.get_verified, R.string.cancel);

        AlertDialog.Builder alertDialogBuilder = DialogUtil.getAlertDialogBuilder(inputs);

        // Replaces the positive button set up by DialogUtil so that clicking it leads to
        // checkIsGetVerifiedDialog.
        alertDialogBuilder.setPositiveButton(inputs.btn_OkText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        checkIsGetVerifiedDialog(inputs);
                    }
                }
        );

        DialogUtil.showDialog(alertDialogBuilder);
    }

    /**
     * Opens the verification chooser if the dialog's positive button is the "get verified" one
     */
    private void checkIsGetVerifiedDialog(final DialogInputs inputs) {
        Activity activity = inputs.activity;
        String getVerifiedTitle = activity.getString(R.string.get_verified);
        // Compares the positive button text with the localized get_verified string; only a match
        // opens the chooser.
        boolean isGetVerifiedDialog = inputs.btn_OkText
                .equals(getVerifiedTitle);
        if (isGetVerifiedDialog) {
            VerificationChooserFragment verificationChooserFragment = VerificationChooserFragment.create();
            // The chooser is added over android.R.id.content and put on the back stack, so Back
            // removes it and returns to the store.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, verificationChooserFragment)
                    .addToBackStack(null).commit();
            // Analytics is sent only when the dialog's activity is a MainDrawerActivity.
            if (activity instanceof MainDrawerActivity) {
                ((MainDrawerActivity) activity).sendAnalytics("home-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "verify", "clicked");
            }
        }
    }

    /**
     * Gatekeeper for purchases: cost is a multiplier (ticket count or denomination value) and
     * coincost the per-unit coin price; checks run verification first, then balance, then open the
     * confirmation.
     */
    private void showBuyConfirmation(Reward reward, int cost, String value, int coincost) {
        // Any verification value other than "verified" blocks the purchase: "pending" shows the
        // pending notice and every other value offers verification.
        if (!mProfile.verification.equals("verified")) {
            if (mProfile.verification.equals("pending")) {
                showRewardsVerificationPending();
            } else {
                showRewardsVerificationNeeded();
            }
        } else if (mProfile.coins < coincost * cost) {
            // Shown when the stored coin balance is below coincost times cost, e.g. 120 coins
            // against 3 tickets at 50 each (150).
            showNotEnoughCoins();
        } else {
            // Unlike the info view, the confirmation also carries slug, cost, coin price, value
            // string and store URL.
            RewardsDetailFragment fragment = RewardsDetailFragment.create();
            fragment.screenType = RewardsDetailFragment.EXTRA_SCREENTYPE_VALUE_CONFIRMATION;

            fragment.mSlug = reward.slug;
            fragment.fragmentTitle = reward.name;
            fragment.imageUrl = reward.imageUrl;
            fragment.descHTML = reward.description;
            fragment.terms = reward.terms;
            fragment.drawDate = reward.drawDate;
            fragment.cost = cost;
            fragment.coinCost = coincost;
            fragment.valueString = value;
            fragment.storeUrl = reward.detailsStoreUrl;
            // The score is fetched again when the confirmation closes, so a completed purchase
            // updates the counter.
            fragment.setOnDestroyListener(new BaseFragment.OnDestroyListener() {
                @Override
                public void onDestroy() {
                    userScoreRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());
                }
            });
            if (addRewardsDetailFragmentListener != null) {
                addRewardsDetailFragmentListener.onAddRewardsDetailFragment(fragment);
            }
            ((MainDrawerActivity) getActivity()).sendAnalytics("rewards-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "buy_btn", reward.slug);
        }
    }
}
