/*
 * Shows the user's owned rewards in an expandable list. Each group is one redeemed reward, and its
 * children are that reward's vouchers, or a single row for a lottery reward or a reward with no
 * vouchers. When the fragment resumes or becomes visible with its view inflated, a worker thread
 * starts a network fetch on a second thread, which stores the raw JSON array in shared preferences
 * under "ownedrewards". The worker polls that preference, parses it into RedeemedReward objects
 * and posts them to the UI thread, which replaces mContents and rebuilds the adapter. Tapping a
 * row builds a RewardsDetailFragment for the supplied listener. Deleting a voucher drops it from
 * the list at once, posts a hide request and then refetches.
 */
package com.zallatia.rewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.Profile;
import com.zallatia.data.RedeemedReward;
import com.zallatia.data.RewardVoucher;
import com.zallatia.trainingApp.Constants;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.TimeoutWatcher;
import com.zallatia.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsOwnedFragment extends BaseFragment {

    /**
     * Set only by create. When it is null, showOwnedRewardDetail still builds the detail fragment
     * but hands it to no one.
     */
    AddRewardsDetailFragmentListener addRewardsDetailFragmentListener;

    public static RewardsOwnedFragment create(AddRewardsDetailFragmentListener addRewardsDetailFragmentListener) {
        RewardsOwnedFragment rewardsOwnedFragment = new RewardsOwnedFragment();
        rewardsOwnedFragment.addRewardsDetailFragmentListener = addRewardsDetailFragmentListener;
        return rewardsOwnedFragment;
    }

    /**
     * Kept from onCreateView so the adapter can inflate group and child rows without a context
     * lookup.
     */
    private LayoutInflater mInflater;

    private View mRootView;
    private ContentLoadingProgressBar mLoadingProgressBar;

    private OwnedRewardsListAdapter mListAdapter;

    /**
     * Null until the first load finishes. After that each load replaces the whole list on the UI
     * thread, and the adapter and delete dialog index into it by group position.
     */
    private ArrayList<RedeemedReward> mContents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // All later findViewById calls go through this root, so it must be set before either
        // loading path runs.
        mRootView = inflater.inflate(R.layout.rewards_owned_expandablelist, null);
        return mRootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before onCreateView has inflated the view. The null check
        // skips loading in that case, and onResume loads later.
        if (isVisibleToUser && mRootView != null) {

            // Started here on the UI thread and stopped by the worker thread once loadOwnedRewards
            // returns, whether or not anything was shown.
            final TimeoutWatcher watcher = new TimeoutWatcher(getActivity());
            watcher.start();

            mLoadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
            mLoadingProgressBar.show();

            // Loading runs off the UI thread because loadOwnedRewards sleeps while polling and
            // starts network work.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    loadOwnedRewards();
                    watcher.stop();
                }
            });
            thread.start();
        }
    }

    /**
     * Runs the same load as setUserVisibleHint without any visibility check. When both fire, two
     * loads run, and whichever posts last sets the list.
     */
    @Override
    public void onResume() {
        super.onResume();

        final TimeoutWatcher watcher = new TimeoutWatcher(getActivity());
        watcher.start();

        // mRootView is already set here because onCreateView precedes onResume in the fragment
        // lifecycle.
        mLoadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
        mLoadingProgressBar.show();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                loadOwnedRewards();
                watcher.stop();
            }
        });
        thread.start();
    }

    /**
     * Starts a fresh fetch but does not wait for it. If the cache already holds a value from an
     * earlier fetch, that value is shown at once, and the new data appears only on the next load.
     * On a first run the cache is empty, so the loop below rereads it every 500 ms until
     * updateOwnedRewards commits a reply. If the fragment detaches at any point, the method
     * returns without touching the UI.
     */
    private void loadOwnedRewards() {

        Thread updateThread = new Thread(new Runnable() {
            public void run() {
                updateOwnedRewards();
            }
        });
        updateThread.start();

        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences
                    ("TrainingAppPrefs", Context.MODE_PRIVATE);
            // The empty-string default is what marks "nothing stored yet" for the loop below.
            String json = prefs.getString("ownedrewards", "");

            // Wait until the background update has stored the owned rewards
            while (json.length() < 1) {

                // The activity is re-read on every pass, so once the fragment detaches, the else
                // branch returns instead of reading preferences again.
                activity = getActivity();
                if (activity != null) {
                    prefs = activity.getSharedPreferences
                            ("TrainingAppPrefs", Context.MODE_PRIVATE);
                    json = prefs.getString("ownedrewards", "");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }

            // A malformed entry throws and ends the loop, but the entries parsed before it are
            // kept and shown. For example, [a, b, bad, c] yields [a, b].
            final ArrayList<RedeemedReward> contents = new ArrayList<RedeemedReward>();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    contents.add(new RedeemedReward(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            activity = getActivity();
            if (activity != null) {
                // mContents is assigned on the UI thread, the same thread on which the adapter
                // reads it.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mContents = contents;
                        showRewards();
                        try {
                            // An exception from hiding the bar is printed and swallowed, so the
                            // list already set up above stays in place.
                            mLoadingProgressBar.hide();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Each call builds a new adapter over the current mContents and installs it, so showRewards
     * must run only after mContents is set.
     */
    private void showRewards() {
        ExpandableListView expListView = (ExpandableListView) mRootView.findViewById(R.id.expandableListView);
        mListAdapter = new OwnedRewardsListAdapter();
        expListView.setAdapter(mListAdapter);

        // Listview child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Lottery groups open the detail with a null voucher. For other groups, a child
                // position past the voucher list is the placeholder row that getChildrenCount adds
                // when there are no vouchers. For example, with 0 vouchers and childPosition 0,
                // the test 0 > 0 fails, so the click is consumed and nothing opens.
                RedeemedReward item = (RedeemedReward) mListAdapter.getGroup(groupPosition);
                RewardVoucher voucher = null;
                if (!item.category.equals("lottery")) {
                    if (item.vouchers.size() > childPosition) {
                        voucher = item.vouchers.get(childPosition);
                    } else {
                        return true;
                    }
                }

                showOwnedRewardDetail(item, voucher);

                return true;
            }
        });
    }

    /**
     * Copies the reward type's display fields onto the detail fragment. With a voucher, the screen
     * shows that voucher's value and code. Without one, the lottery code and store URL are used
     * instead.
     */
    private void showOwnedRewardDetail(RedeemedReward redeem, RewardVoucher voucher) {
        RewardsDetailFragment rewardsDetailFragment = RewardsDetailFragment.create();
        rewardsDetailFragment.screenType = RewardsDetailFragment.EXTRA_SCREENTYPE_VALUE_OWNED;
        rewardsDetailFragment.mSlug = redeem.rewardtype.slug;
        rewardsDetailFragment.fragmentTitle = redeem.rewardtype.name;
        rewardsDetailFragment.imageUrl = redeem.rewardtype.imageUrl;
        rewardsDetailFragment.descHTML = redeem.rewardtype.description;
        rewardsDetailFragment.terms = redeem.rewardtype.terms;
        rewardsDetailFragment.drawDate = redeem.rewardtype.drawDate;
        rewardsDetailFragment.lotteryCount = redeem.lotteryCount;
        if (voucher != null) {
            rewardsDetailFragment.valueString = voucher.value;
            rewardsDetailFragment.voucherCode = voucher.voucherCode;
            rewardsDetailFragment.storeUrl = redeem.storeUrl;
        } else {
            // If either the lottery code or the store URL is empty, the screen type becomes INFO.
            // For example, lotteryCode "" with a non-empty storeUrl gives INFO. When both are
            // non-empty, the type stays OWNED.
            if (redeem.lotteryCode.length() < 1 || redeem.storeUrl.length() < 1) {
                rewardsDetailFragment.screenType = RewardsDetailFragment.EXTRA_SCREENTYPE_VALUE_INFO;
            }
            rewardsDetailFragment.fragmentTitle = redeem.rewardtype.name;
            rewardsDetailFragment.imageUrl = redeem.rewardtype.imageUrl;
            rewardsDetailFragment.descHTML = redeem.rewardtype.description;
            rewardsDetailFragment.terms = redeem.rewardtype.terms;
            rewardsDetailFragment.drawDate = redeem.rewardtype.drawDate;
            // The lottery code goes into the same voucherCode field that the voucher branch fills.
            rewardsDetailFragment.voucherCode = redeem.lotteryCode;
            rewardsDetailFragment.storeUrl = redeem.storeUrl;
        }

        if (addRewardsDetailFragmentListener != null) {
            addRewardsDetailFragmentListener.onAddRewardsDetailFragment(rewardsDetailFragment);
        }

    }

    /**
     * Sends a GET with the stored bearer token and the version header, and reads the whole body as
     * UTF-8. It then constructs a RedeemedReward from every entry, and stores the raw reply only
     * if all of them parse. On any I/O or JSON error the exception is printed, nothing is written
     * and the previous cached value stays. The method is called from the loader and after a
     * delete.
     */
    private void updateOwnedRewards() {
        try {
            URL url = new URL("https://trainup.withgoogle.com/api/users/rewards/raw/?format=json");
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // Without an attached activity there is no preference store to read the token from, so
            // no request is sent and nothing is stored.
            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences prefs = activity.getSharedPreferences
                        ("TrainingAppPrefs", Context.MODE_PRIVATE);
                final String bearerToken = prefs.getString("pref_token", null);
                urlConnection.setRequestProperty("Authorization", "Bearer " + bearerToken);
                urlConnection.setRequestProperty(Constants.HEADER_VERSION_2[0], Constants.HEADER_VERSION_2[1]);

                urlConnection.setRequestMethod("GET");

                urlConnection.setDoOutput(false);
                urlConnection.connect();
                // This sends the request and waits for the status, but the code is not examined.
                // For a status of 400 or above, getInputStream throws IOException, which lands in
                // the catch below.
                urlConnection.getResponseCode();

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

                String reply = null;
                StringBuffer sb = new StringBuffer();
                try {
                    String line = null;

                    // readLine strips line breaks. Joining the lines without them still gives the
                    // same JSON, because JSON allows raw newlines only as whitespace between
                    // tokens.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    reply = sb.toString();
                } finally {
                    in.close();
                }

                urlConnection.disconnect();

                // Parse every entry so that invalid data is not stored
                JSONArray jsonArray = new JSONArray(reply);
                for (int i = 0; i < jsonArray.length(); i++) {
                    new RedeemedReward(jsonArray.getJSONObject(i));
                }

                // The fragment may have detached during the network call. In that case the reply
                // is parsed but dropped.
                activity = getActivity();
                if (activity != null) {
                    prefs = activity.getSharedPreferences
                            ("TrainingAppPrefs", Context.MODE_PRIVATE);

                    // commit writes synchronously, so the value is in place before this thread
                    // ends, and the polling loop's next read sees it.
                    prefs.edit().putString("ownedrewards", reply).commit();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel dismisses the dialog and does nothing else. Delete acts only on non-lottery groups
     * and removes the voucher at the given child position from mContents before the server has
     * answered. The removed voucher is missing from the visible list from then on, even if the
     * hide request fails, until a later load reads the cache again.
     */
    private void showDeleteConfirmation(final int groupPosition, final int childPosition) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
// set title
        alertDialogBuilder.setTitle(R.string.rewardsOwned_confirm_deletion);

// set dialog message
        alertDialogBuilder
                .setMessage(R.string.rewardsOwned_are_you_sure_you_want_to_delete);
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        alertDialogBuilder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RedeemedReward item = mContents.get(groupPosition);
                if (!item.category.equals("lottery")) {
                    // The removed voucher supplies the id for the hide request, and
                    // notifyDataSetChanged redraws the group with one child fewer.
                    RewardVoucher voucher = mContents.get(groupPosition).vouchers.remove(childPosition);
                    deleteInBackground(voucher.id);
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });

        alertDialogBuilder.show();

    }

    /**
     * Posts {"type":"voucher","id":voucherId} with the bearer token on its own thread, then calls
     * updateOwnedRewards so the cache reflects the hide. The visible list is not reloaded here;
     * that happens on the next load.
     */
    private void deleteInBackground(final int voucherId) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Activity activity = getActivity();
                    if (activity != null) {
                        SharedPreferences prefs = activity.getSharedPreferences
                                ("TrainingAppPrefs", Context.MODE_PRIVATE);
                        final String bearerToken = prefs.getString("pref_token", null);

                        URL url = new URL("https://trainup.withgoogle.com/api/users/reward/hide/");
                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Authorization", "Bearer " + bearerToken);
                        urlConnection.setRequestProperty(Constants.HEADER_VERSION_2[0], Constants.HEADER_VERSION_2[1]);

                        urlConnection.setRequestMethod("POST");

                        JSONObject dataJson = new JSONObject();
                        dataJson.put("type", "voucher");
                        dataJson.put("id", voucherId);
                        OutputStream os = urlConnection.getOutputStream();
                        // getBytes uses the platform default charset. The body holds only a fixed
                        // ASCII key set and an integer.
                        os.write(dataJson.toString().getBytes());
                        os.flush();
                        os.close();

                        // Waiting for the response finishes the hide before the refetch below, so
                        // the refetched list can already exclude the voucher.
                        urlConnection.getResponseCode();

                        urlConnection.disconnect();

                        updateOwnedRewards();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }

    /**
     * Groups map one-to-one onto mContents. A group that is a lottery or has no vouchers has
     * exactly one child.
     */
    class OwnedRewardsListAdapter extends BaseExpandableListAdapter {


        @Override
        public int getGroupCount() {
            return mContents.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            RedeemedReward item = mContents.get(groupPosition);
            // For example, a group with 3 vouchers has 3 children, and a group with 0 vouchers has
            // 1 placeholder child.
            if (item.category.equals("lottery") || item.vouchers.size() < 1) {
                return 1;
            }
            return item.vouchers.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mContents.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // A lottery child is the reward itself, and a placeholder child is null.
            RedeemedReward item = mContents.get(groupPosition);
            if (item.category.equals("lottery")) {
                return item;
            }
            if (item.vouchers.size() > childPosition) {
                return item.vouchers.get(childPosition);
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, so they shift when a voucher is removed. This matches
            // hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // convertView is ignored, and a new group row is inflated on every call.
            View view = mInflater.inflate(R.layout.rewards_owned_expandablegroup, parent, false);

            TextView groupTitleTextView = (TextView) view.findViewById(R.id.rewardsOwnedExpandableGroupTextView);
            ImageView image = (ImageView) view.findViewById(R.id.rewardsOwnedExpandableGroupImage);

            // Setup strings
            RedeemedReward item = (RedeemedReward) getGroup(groupPosition);

            // Setup views
            groupTitleTextView.setText(item.rewardtype.name);
            // Every "s1600" in the icon URL is replaced by "s400" before loading. A URL without
            // that text loads unchanged.
            Utils.loadImageWithPicasso(getActivity(), item.rewardtype.iconUrl.replace("s1600", "s400"), image);
            return view;
        }

        /**
         * Picks one of three layouts. A lottery with no tickets gets a "not purchased"
         * placeholder, a voucher reward with no vouchers gets a "not redeemed" placeholder, and
         * everything else gets a full row with a date.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View view = null;
            RedeemedReward item = (RedeemedReward) getGroup(groupPosition);
            if (item.category.equals("lottery") && item.lotteryCount < 1) {
                view = mInflater.inflate(R.layout.rewards_owned_expandableitemempty, parent, false);

                TextView valueTextView = (TextView) view.findViewById(R.id.rewardsOwnedExpandableItemValueTextView);

                // The reward name is appended directly to the string resource, with no separator
                // added.
                valueTextView.setText(getString(R.string.rewardsOwned_you_have_not_purchased) + item.rewardtype.name);

            } else if (!item.category.equals("lottery") && item.vouchers.size() < 1) {

                view = mInflater.inflate(R.layout.rewards_owned_expandableitemempty, parent, false);

                TextView valueTextView = (TextView) view.findViewById(R.id.rewardsOwnedExpandableItemValueTextView);

                valueTextView.setText(getString(R.string.rewardsOwned_you_have_not_redeemed) + item.rewardtype.name);

            } else {
                view = mInflater.inflate(R.layout.rewards_owned_expandableitem, parent, false);

                TextView valueTextView = (TextView) view.findViewById(R.id.rewardsOwnedExpandableItemValueTextView);
                TextView dateText = (TextView) view.findViewById(R.id.rewardsOwnedExpandableItemDateTextView);
                TextView dateLabelText = (TextView) view.findViewById(R.id.rewardsOwnedExpandableItemDateLabelTextView);
                TextView statusText = (TextView) view.findViewById(R.id.rewardsOwnedExpandableDrawingStatusTextView);
                TextView statusLabelText = (TextView) view.findViewById(R.id.rewardsOwnedExpandableDrawingStatusLabelTextView);
                ImageButton delete = (ImageButton) view.findViewById(R.id.rewardsOwnedExpandableItemDeleteButton);

                // A lottery row shows the ticket count, the draw date and a status line, and has
                // no delete button.
                if (item.category.equals("lottery")) {
                    valueTextView.setText(item.lotteryCount + getString(R.string.rewardsOwned_tickets));
                    dateLabelText.setText(R.string.rewardsOwned_drawing_date);

                    // The trailing 'Z' is matched as literal text, so the time is read in the
                    // device's default time zone. If parsing fails, date keeps its initial value,
                    // which is the current time, so an unparsable drawDate shows the date of
                    // display.
                    SimpleDateFormat convertFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    SimpleDateFormat formatter = new SimpleDateFormat(getLocaleDateFormat());

                    Date date = new Date();
                    try {
                        date = convertFormatter.parse(item.rewardtype.drawDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dateText.setText(formatter.format(date));

                    statusLabelText.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    // The "drawn" check ignores case. Only a drawn lottery consults lotteryWon,
                    // and it sets a different text and colour for a win and a loss. Any other
                    // status shows the valid-ticket-holder text.
                    if (item.rewardtype.status.equalsIgnoreCase("drawn")) {
                        if (item.lotteryWon) {
                            statusText.setText(R.string.rewardsOwned_you_won);
                            statusText.setTextColor(Color.parseColor("#00C293"));
                        } else {
                            statusText.setText(R.string.rewardsOwned_you_didnt_win);
                            statusText.setTextColor(Color.parseColor("#ff524e"));
                        }
                    } else {
                        statusText.setText(R.string.rewardsOwned_valid_ticket_holder);
                        statusText.setTextColor(Color.parseColor("#444444"));
                    }

                    // INVISIBLE hides the button but keeps its space, so lottery and voucher rows
                    // line up.
                    delete.setVisibility(View.INVISIBLE);
                } else {
                    // This branch is reached only when vouchers is non-empty, where
                    // getChildrenCount returned vouchers.size(), so childPosition is within range.
                    RewardVoucher voucher = item.vouchers.get(childPosition);

                    valueTextView.setText(getString(R.string.rewardsOwned_$) + voucher.value);
                    dateLabelText.setText(R.string.rewardsOwned_expires);

                    SimpleDateFormat convertFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    SimpleDateFormat formatter = new SimpleDateFormat(getLocaleDateFormat());
                    Date date = new Date();
                    try {
                        // The expiry date follows the same parse rule as the draw date, and a
                        // parse failure shows the current date.
                        date = convertFormatter.parse(voucher.expiryDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dateText.setText(formatter.format(date));

                    statusLabelText.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);

                    delete.setVisibility(View.VISIBLE);

                    // The positions are captured when the row is bound. After a deletion,
                    // notifyDataSetChanged binds the rows again with fresh positions and
                    // listeners.
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteConfirmation(groupPosition, childPosition);
                        }
                    });
                }

                // Placeholder rows never get this listener, so vouchers.get needs no bounds check
                // here, unlike in onChildClick.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RedeemedReward item = (RedeemedReward) mListAdapter.getGroup(groupPosition);
                        RewardVoucher voucher = null;
                        if (!item.category.equals("lottery")) {
                            voucher = item.vouchers.get(childPosition);
                        }

                        showOwnedRewardDetail(item, voucher);
                    }
                });
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Falls back to "MM-dd-yyyy" unless the cached profile parses and is valid. en_US keeps month
     * first. en_AU, en_GB, fr_FR and pt_BR put the day first, so day 5 of month 3 prints as 05-03
     * followed by the year. Any other locale gets year-month-day. An empty stored profile makes
     * the JSONObject constructor throw, which leaves the default in place.
     */
    private String getLocaleDateFormat() {
        String dateFormat = "MM-dd-yyyy";
        try {
            Context context = getContext();
            SharedPreferences prefs = context.getSharedPreferences
                    ("TrainingAppPrefs", Context.MODE_PRIVATE);

            String userProfileJson = prefs.getString("userprofilejson", "");
            JSONObject userProfileJSONObject = new JSONObject(userProfileJson);
            Profile userProfile = new Profile(userProfileJSONObject);
            if (userProfile.hasValidJson) {
                if (userProfile.locale.equalsIgnoreCase("en_US")) {
                    dateFormat = "MM-dd-yyyy";
                } else if (userProfile.locale.equalsIgnoreCase("en_AU") || userProfile.locale.equalsIgnoreCase("en_GB") || userProfile.locale.equalsIgnoreCase("fr_FR") || userProfile.locale.equalsIgnoreCase("pt_BR")) {
                    dateFormat = "dd-MM-yyyy";
                } else {
                    dateFormat = "yyyy-MM-dd";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dateFormat;
    }
}
