/*
 * Shows and edits the signed-in user's profile. On each resume it first renders the profile JSON
 * cached in shared preferences, then a worker thread fetches a fresh copy, stores it and tries to
 * render again. initContents wires every view. Name edits and the marketing checkbox post partial
 * updates through the inner ProfileRequest. The pending-name fields and the mIsRunning_ flags are
 * state shared between the text watchers, the button listeners and the request's cancel path, and
 * a local broadcast receiver registered in onCreateView and removed in onDestroyView switches the
 * verification badge to pending.
 */
package com.zallatia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.accountmanagement.DeleteActivity;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.curriculums.KnowledgePointsFragment;
import com.zallatia.data.Profile;
import com.zallatia.data.UserScoreModel;
import com.zallatia.gcm.GCMBroadcastReceiver;
import com.zallatia.gcm.GCMRegistrationManager;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.ImageCache;
import com.zallatia.utils.ProgressWaiter;
import com.zallatia.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the parsed profile in mProfile. The UI thread, the refresh thread and the
 * request callbacks all read and replace it, so any code touching mProfile must expect it to be
 * swapped between calls.
 */
public class ProfileFragment extends BaseFragment {


    /**
     * Key of the push-notification switch state, kept in the "GSON_REQUEST_CACHE" preferences
     * file; when the key is absent it reads as true.
     */
    public static final String KEY_PUSH_NOTIFICATION_IS_ON = "KEY_PUSH_NOTIFICATION_IS_ON";

    private View rootView;
    private Profile mProfile;
    /**
     * Pending edits of the name fields. An empty string means "no edit", and
     * updateCancelApplyVisibility replaces it with the profile value before comparing.
     */
    private String mUpdatedFirstName = "";
    private String mUpdatedLastName = "";
    Button cancelButton;
    Button applyButton;
    ProgressWaiter mProgressWaiter;
    /**
     * Becomes true once a valid profile has been rendered; while true, loadContentIfPossible does
     * nothing. onResume resets it so every resume renders again.
     */
    private boolean mIsLoaded = false;
    /**
     * Set when Apply is pressed and cleared by successHandler or onCancel; onCancel reads it to
     * bring the Cancel and Apply buttons back after a failed name update.
     */
    boolean mIsRunning_nameUpdate = false;
    /**
     * Set by the checkbox listener just before updateOptIn; while it is true, initContents leaves
     * the checkbox state and listener untouched so a re-render during the request does not reset
     * the box.
     */
    boolean mIsRunning_marketingOptinUpdate = false;
    /**
     * One-shot flag: onCancel sets it before reverting the checkbox so the listener call this
     * triggers clears the flag instead of posting another update.
     */
    boolean mIsIgnore_marketingOptinUpdate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before setKnowledgePoints, which looks up the points view
        // inside it.
        rootView = inflater.inflate(R.layout.profile, container, false);
        setKnowledgePoints();
        // Register verification broadcast receiver to update UI.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(verificationSumittedReceiver,
                new IntentFilter("KEY_LOCAL_BROADCAST_VERIFICATION_SUBMITTED"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver registered in onCreateView, so it cannot touch the views of a
        // destroyed layout.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(verificationSumittedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag forces a render on every resume; the spinner stays visible until the
        // posted Runnable in loadContentIfPossible hides it.
        mIsLoaded = false;
        ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.loadingProgressBar);
        progressBar.show();
        // Cached data is shown at once, and refreshProfile then loads the server copy in the
        // background.
        loadContentIfPossible();
        refreshProfile();
    }

    private void loadContentIfPossible() {
        if (!mIsLoaded) {
            try {
                // A missing or unparsable cached profile ends in the caught JSONException, which
                // leaves the spinner showing and mIsLoaded false so a later call can retry.
                SharedPreferences settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
                String jsonString = settings.getString("userprofilejson", "");
                JSONObject json = new JSONObject(jsonString);

                mProfile = new Profile(json);

                // Only a profile that parsed as valid is rendered; otherwise mIsLoaded stays
                // false.
                if (mProfile.hasValidJson) {
                    // Posted to the UI thread because refreshProfile also calls this method from
                    // its worker thread, and views may only be touched on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.loadingProgressBar);

                            progressBar.hide();
                            rootView.findViewById(R.id.profile_mainscrollview).setVisibility(View.VISIBLE);
                            initContents();
                        }
                    });

                    ((MainDrawerActivity)getActivity()).refreshHeaderInfo();

                    // Set right after posting the render, not after it runs, so a second call made
                    // before the Runnable executes does not post another one.
                    mIsLoaded = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshProfile() {
        // Runs on its own thread because it polls preferences and makes a network call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getActivity() becomes null once the fragment is detached; every preference
                // access below checks for this first.
                if (getActivity() != null) {
                    SharedPreferences settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);

                    String authToken = settings.getString("pref_token", null);
                    // Waits until a token is stored, re-reading the preference every 500 ms; while
                    // the activity is null the old value is kept and the loop keeps sleeping.
                    while (authToken == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (getActivity() != null) {
                            settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
                            authToken = settings.getString("pref_token", null);
                        }
                    }
                    // The JSON string returned here is parsed below and, when valid, stored as the
                    // new cached profile.
                    String jsonString = Utils.getUserProfileJson(authToken, getActivity());

                    if (getActivity() != null) {
                        try {
                            // Any exception while parsing or storing is caught, so a bad response
                            // leaves the previous profile and cache in place.
                            JSONObject json = new JSONObject(jsonString);
                            Profile profile = new Profile(json);
                            // Only a profile that parsed as valid replaces mProfile and the cached
                            // JSON; otherwise the previous copies stay.
                            if (profile.hasValidJson) {
                                mProfile = profile;
                                settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefseditor = settings.edit();
                                // commit writes synchronously, which is acceptable here because
                                // this runs on the worker thread.
                                prefseditor.putString("userprofilejson", jsonString).commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Re-renders only when mIsLoaded is still false, so if the cached copy was
                        // already shown during this resume the fresh data appears on the next
                        // resume.
                        loadContentIfPossible();
                    }
                }
            }
        }).start();
    }

    /**
     * Decides whether Cancel and Apply are shown by comparing the pending names with mProfile.
     * Example: profile first name "Ana", field edited to "Anna", so there is a change and both
     * buttons appear; if the field is then cleared, the pending value falls back to "Ana", nothing
     * differs, and both are hidden. Clearing a field therefore never counts as a change.
     */
    private void updateCancelApplyVisibility() {
        boolean hasChange = false;

        if (mUpdatedFirstName.length() == 0) {
            mUpdatedFirstName = mProfile.givenName;
        }
        if (mUpdatedLastName.length() == 0) {
            mUpdatedLastName = mProfile.familyName;
        }

        if (!mUpdatedFirstName.equals(mProfile.givenName)) {
            hasChange = true;
        }
        if (!mUpdatedLastName.equals(mProfile.familyName)) {
            hasChange = true;
        }

        // The views are looked up again and the listeners rebuilt on every text change that
        // differs, so they always close over the current field views.
        cancelButton = (Button)rootView.findViewById(R.id.profile_cancel);
        applyButton = (Button)rootView.findViewById(R.id.profile_apply);
        final EditText firstName = (EditText) rootView.findViewById(R.id.profile_firstname);
        final EditText lastName = (EditText) rootView.findViewById(R.id.profile_lastname);
        final TextView name = (TextView) rootView.findViewById(R.id.profile_name);

        if (hasChange) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pending values are emptied before setText. The watchers fired by setText
                    // then copy the profile names back, find no change and hide both buttons.
                    mUpdatedFirstName = "";
                    mUpdatedLastName = "";
                    firstName.setText(mProfile.givenName);
                    lastName.setText(mProfile.familyName);
                    name.setText(mProfile.givenName + " " + mProfile.familyName);
                    rootView.requestFocus();
                }
            });
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copying the pending names into mProfile first means the setText callbacks
                    // below see no difference and hide the buttons; mUpdatedFirstName and
                    // mUpdatedLastName keep the new names that updateName sends.
                    mProfile.givenName = mUpdatedFirstName;
                    mProfile.familyName = mUpdatedLastName;
                    firstName.setText(mProfile.givenName);
                    lastName.setText(mProfile.familyName);
                    name.setText(mProfile.givenName + " " + mProfile.familyName);
                    // Set before updateName so a cancelled request can restore the buttons in
                    // onCancel.
                    mIsRunning_nameUpdate = true;
                    updateName();
                    rootView.requestFocus();
                }
            });
            cancelButton.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);
        }
        else {
            cancelButton.setVisibility(View.INVISIBLE);
            applyButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateProfileOnServer(JSONObject updateJson) {
        // A new ProfileRequest per update. sendWithoutAsync sends without a separate async task,
        // so callers invoke this from worker threads.
        new ProfileRequest().postProfile(updateJson);
    }

    /**
     * Adapter that lets HttpUtil and RequestData call back into the fragment. It posts JSON
     * bodies, reports success with a toast, and on cancel rolls back whichever update the
     * mIsRunning_ flags say was in flight.
     */
    private class ProfileRequest implements HttpUtil.Caller, RequestData.Caller {
        /** URL for posting profile updates. */
        public static final String UPDATE_URL = "https://trainup.withgoogle.com/api/users/info/";

        public void postProfile(final JSONObject updateJson) {
            // getRequestData supplies the method, URL, cancel rollback and spinner; only the JSON
            // body is added here.
            RequestData reqData = getRequestData();
            reqData.requestJson = updateJson;
            reqData.addVersion2Header = true;
            HttpUtil.sendWithoutAsync(reqData);
        }

        @Override
        public void successHandler(RequestData reqData) {
            // Both flags are cleared on any success, whichever update was sent.
            mIsRunning_nameUpdate = false;
            mIsRunning_marketingOptinUpdate = false;
            Utils.toastLong(reqData.activity, getString(R.string.profile_updated_successful));

            // Dismiss the spinner.
            if (mProgressWaiter != null && mProgressWaiter.isShowing()) {
                mProgressWaiter.dismiss();
            }
        }

        @Override
        public Activity getActivity() {
            // Gives the request the fragment's host activity, which successHandler uses for its
            // toast.
            return ProfileFragment.this.getActivity();
        }

        private RequestData getRequestData() {
            RequestData reqData = new RequestData(this, "POST", UPDATE_URL) {
                @Override
                public void onCancel() {
                    // Cancel rollback: a failed name update shows Cancel and Apply again so the
                    // user can retry.
                    if (mIsRunning_nameUpdate) {
                        cancelButton.setVisibility(View.VISIBLE);
                        applyButton.setVisibility(View.VISIBLE);
                        mIsRunning_nameUpdate = false;
                    }
                    if (mIsRunning_marketingOptinUpdate) {
                        mIsRunning_marketingOptinUpdate = false;
                        final CheckBox marketingOptIn = (CheckBox) rootView.findViewById(R.id.profile_permissions);
                        // The ignore flag is set before setChecked so the listener this triggers
                        // does not post the reverted value back to the server.
                        mIsIgnore_marketingOptinUpdate = true;
                        marketingOptIn.setChecked(mProfile.optedInToMarketing);
                    }
                }
            };
            reqData.addVersion2Header = true;
            // The shared spinner instance is handed to the request.
            reqData.addSpinner(mProgressWaiter);
            return reqData;
        }
    };

    private void updateName() {
        // Sends only the two name fields to the server, and also writes them into the cached
        // profile JSON.
        final JSONObject updateJson = new JSONObject();

        try {
            updateJson.put("family_name", mUpdatedLastName);
            updateJson.put("given_name", mUpdatedFirstName);

            // save changes locally
            SharedPreferences settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
            String jsonString = settings.getString("userprofilejson", "");
            // Merging into the cached JSON lets the drawer header and the next
            // loadContentIfPossible show the new names before the server answers; a missing cache
            // ends in the caught JSONException before anything is sent.
            JSONObject profileJson = new JSONObject(jsonString);

            profileJson.put("family_name", mUpdatedLastName);
            profileJson.put("given_name", mUpdatedFirstName);

            SharedPreferences.Editor prefseditor = settings.edit();
            prefseditor.putString("userprofilejson", profileJson.toString()).commit();

            // Update UI.
            ((MainDrawerActivity)getActivity()).refreshHeaderInfo();

            if (mProgressWaiter == null) {
                mProgressWaiter = new ProgressWaiter(getActivity());
            }
            // Shown on the UI thread before the worker starts; successHandler dismisses it.
            mProgressWaiter.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The post runs on this worker thread, and refreshProfile then starts its own
                    // thread to fetch the profile again.
                    updateProfileOnServer(updateJson);

                    // @todo: remove refresh, check for success handler before.
                    refreshProfile();
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only marketing_opt_in. Neither the cached JSON nor mProfile.optedInToMarketing is
     * changed here, so onCancel reverts the checkbox to the last loaded value.
     */
    private void updateOptIn(final boolean optedIn) {
        final JSONObject updateJson = new JSONObject();

        try {
            updateJson.put("marketing_opt_in", optedIn);

            if (mProgressWaiter == null) {
                mProgressWaiter = new ProgressWaiter(getActivity());
            }
            mProgressWaiter.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateProfileOnServer(updateJson);

                    // Dismiss the spinner.
                    mProgressWaiter.dismiss();
                }}
            ).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the user's score with cached-response flags and animates the points counter.
     * deliverResponse gets an isFromCache flag but treats cached and fresh scores alike, and
     * deliverError does nothing, so on failure the counter keeps its current text.
     */
    public void setKnowledgePoints(){
        final TextView knowledgePoints = (TextView) rootView.findViewById(R.id.profile_points);
        final GsonRequest<UserScoreModel> userScoreRequest = new GsonRequest<UserScoreModel>("https://trainup.withgoogle.com/api/users/scores/?format=json", UserScoreModel.class,
                Utils.createV3Headers(getContext())) {

            @Override
            protected void deliverResponse(UserScoreModel userScoreModelResponse, boolean isFromCache) {
                if (userScoreModelResponse.details != null) {
                    Utils.setCountUpKnowledgePoints(knowledgePoints, userScoreModelResponse.details.points);
                }
            }

            @Override
            public void deliverError(VolleyError error, UserScoreModel cachedResponse){

            }
        }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true);

        userScoreRequest.sendRequest(getActivity());
        // Added to requestToCancelOnDestroy, the base class list, together with the other requests
        // tied to this fragment's lifetime.
        requestToCancelOnDestroy.add(userScoreRequest);

        knowledgePoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added over android.R.id.content with a back-stack entry, so Back removes it and
                // returns to the profile.
                KnowledgePointsFragment fragment = new KnowledgePointsFragment();
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    /**
     * Fills every view from mProfile and attaches listeners. It runs on the UI thread through the
     * Runnable in loadContentIfPossible, and again on each resume that renders.
     */
    public void initContents() {
        setUserIcon();

        final TextView name = (TextView) rootView.findViewById(R.id.profile_name);
        name.setText(mProfile.givenName + " " + mProfile.familyName);

        final TextView retailerName = (TextView) rootView.findViewById(R.id.profile_retailername);
        retailerName.setText(mProfile.retailerName);

        final EditText firstName = (EditText) rootView.findViewById(R.id.profile_firstname);
        firstName.setText(mProfile.givenName);

        // Attached after setText, so filling the field does not count as an edit.
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke updates the pending first name and recomputes the button
                // visibility.
                mUpdatedFirstName = firstName.getText().toString();
                updateCancelApplyVisibility();
            }
        });

        final EditText lastName = (EditText) rootView.findViewById(R.id.profile_lastname);
        lastName.setText(mProfile.familyName);

        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same handling as the first name, for the last name.
                mUpdatedLastName = lastName.getText().toString();
                updateCancelApplyVisibility();
            }
        });

        final EditText email = (EditText) rootView.findViewById(R.id.profile_email);
        email.setText(mProfile.email);

        final EditText storename = (EditText) rootView.findViewById(R.id.profile_storename);
        storename.setText(mProfile.storeName);
        // The server value "Store not listed", matched ignoring case, is replaced by the localized
        // string resource.
        if(mProfile.storeName.equalsIgnoreCase("Store not listed")) {
            storename.setText(R.string.profile_store_not_listed);
        } else {
            storename.setText(mProfile.storeName);
        }

        final EditText storeAddress = (EditText) rootView.findViewById(R.id.profile_storeaddress);
        if(mProfile.storeAddress.equalsIgnoreCase("Store not listed")) {
            storeAddress.setText(R.string.profile_store_not_listed);
        } else {
            storeAddress.setText(mProfile.storeAddress);
        }

        final View verificationStatus_verified = rootView.findViewById(R.id.profile_verificationstatus_verified);
        final View verificationStatus_active = rootView.findViewById(R.id.profile_verificationstatus_active);
        final View verificationStatus_pending = rootView.findViewById(R.id.profile_verificationstatus_pending);
        final TextView verificationStatus_verifyNowReason = (TextView) rootView.findViewById(R.id.profile_verifynow_reason);
        // Badge choice: "verified" shows the verified badge; "pending" shows the pending badge;
        // "lapsed" shows the verify-now block with the expired reason; any other value shows the
        // same block with the registered reason.
        if(mProfile.verification.equalsIgnoreCase("verified")){
            verificationStatus_verified.setVisibility(View.VISIBLE);
            verificationStatus_active.setVisibility(View.GONE);
            verificationStatus_pending.setVisibility(View.GONE);
        } else if(mProfile.verification.equalsIgnoreCase("pending")) {
            verificationStatus_verified.setVisibility(View.GONE);
            verificationStatus_active.setVisibility(View.GONE);
            verificationStatus_pending.setVisibility(View.VISIBLE);
        } else if (mProfile.verification.equalsIgnoreCase("lapsed")) {
            verificationStatus_verified.setVisibility(View.GONE);
            verificationStatus_active.setVisibility(View.VISIBLE);
            verificationStatus_pending.setVisibility(View.GONE);
            verificationStatus_verifyNowReason.setText(R.string.profile_verification_expired);
        } else {
            verificationStatus_verified.setVisibility(View.GONE);
            verificationStatus_active.setVisibility(View.VISIBLE);
            verificationStatus_pending.setVisibility(View.GONE);
            verificationStatus_verifyNowReason.setText(R.string.profile_registered);
        }

        Button verifyNowButton = (Button)rootView.findViewById(R.id.profile_verifynow);
        verifyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerificationChooserFragment verificationChooser = VerificationChooserFragment.create();
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, verificationChooser)
                        .addToBackStack(null)
                        .commit();
            }
        });

        final EditText verificationDate = (EditText) rootView.findViewById(R.id.profile_verificationdate);
        // Shows only the text before the first "T", which for an ISO-style timestamp is the date
        // part; a value without "T" is shown whole.
        verificationDate.setText(mProfile.verificationDate.split("T")[0]);

        View privacyCard = rootView.findViewById(R.id.profile_privacy);
        privacyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_HELPANDFEEDBACK);
            }
        });

        final CheckBox marketingOptIn = (CheckBox) rootView.findViewById(R.id.profile_permissions);

        // Extend the checkbox touch area to the left.
        final View parent = (View) marketingOptIn.getParent();
        // Posted so it runs after layout, when getHitRect returns the checkbox's real bounds; the
        // touch area is then widened 100 pixels to the left.
        parent.post(new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                marketingOptIn.getHitRect(rect);

                int adjOffset = 100;
                rect.left -= adjOffset;

                parent.setTouchDelegate(new TouchDelegate(rect, marketingOptIn));
            }
        });

        // Skipped while an opt-in update is in flight, so a re-render keeps the box as the user
        // set it.
        if (!mIsRunning_marketingOptinUpdate) {
            marketingOptIn.setChecked(mProfile.optedInToMarketing);
            marketingOptIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A change caused by the cancel rollback only clears the one-shot flag; a user
                    // change posts the new value.
                    if (mIsIgnore_marketingOptinUpdate) {
                        mIsIgnore_marketingOptinUpdate = false;
                    }
                    else {
                        mIsRunning_marketingOptinUpdate = true;
                        updateOptIn(isChecked);
                    }
                }
            });
        }

        TextView signout = (TextView) rootView.findViewById(R.id.profile_signout);
        signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the cache.
                Utils.deleteCache();
                Utils.toastLong(getActivity(), getString(R.string.profile_signed_out));

                // Sign-out clears all TrainingAppPrefs values except the verification-nag flag,
                // which is read first and written back after the clear. It then unregisters push
                // notifications and a background thread ends the process with System.exit(0) after
                // 500 ms.
                SharedPreferences settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);

                // Store the value of the verification popup shown so we don't show the popup again.
                boolean alreadyShownVerificationNagMessage = settings.getBoolean("pref_verificationnagshown", false);

                // Clear out settings so they are fresh for next signin.
                getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().clear().commit();
                // Restores the only value kept across sign-out, read above before the clear.
                settings.edit().putBoolean("pref_verificationnagshown", alreadyShownVerificationNagMessage).commit();

                GCMRegistrationManager.getInstance(getContext()).unRegister();

                // Exit the app after a short delay.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        System.exit(0);
                    }
                }).start();
            }
        });

        Button delete = (Button) rootView.findViewById(R.id.profile_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the delete screen in a new task; overridePendingTransition(0, 0) together
                // with the no-animation flag removes the transition.
                Intent intent = new Intent();
                intent.setClass(getActivity(), DeleteActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        });

        final Switch notificationSwitch = (Switch) rootView.findViewById(R.id.switchNotificationEnable);
        // This switch's state lives in the "GSON_REQUEST_CACHE" file, so the sign-out clear of
        // TrainingAppPrefs leaves it unchanged.
        SharedPreferences settings = getActivity().getSharedPreferences("GSON_REQUEST_CACHE", Context.MODE_PRIVATE);
        boolean isOn = settings.getBoolean(KEY_PUSH_NOTIFICATION_IS_ON, true);
        // Set before the listener is attached, so restoring the saved state neither registers nor
        // unregisters.
        notificationSwitch.setChecked(isOn);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set the preference for push notification.
                SharedPreferences settings = getActivity().getSharedPreferences("GSON_REQUEST_CACHE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(KEY_PUSH_NOTIFICATION_IS_ON, isChecked).commit();

                // Signup/out for push notifications depending on preference.
                if (isChecked) {
                    // The saved preference and the push registration change together: on
                    // registers, off unregisters.
                    GCMRegistrationManager.getInstance(getActivity()).register();
                }
                else {
                    GCMRegistrationManager.getInstance(getActivity()).unRegister();
                }
            }
        });

        Button train = (Button) rootView.findViewById(R.id.profile_train);
        train.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_TRAINING);
            }
        });
    }

    private void setUserIcon() {
        // Runs only when the profile has an icon URL; "s1600" in the URL is replaced with "s400"
        // before the image is loaded into the view.
        if (mProfile.userIcon.length() != 0) {
            final ImageView userIcon = (ImageView) rootView.findViewById(R.id.profile_usericon);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

            String userIconUrlSized = (mProfile.userIcon).replace("s1600","s400");
            Utils.loadImageWithPicasso(getActivity(), userIconUrlSized, userIcon);
        }
    }

    // Update the UI when a new verification request is sent.
    GCMBroadcastReceiver verificationSumittedReceiver = new GCMBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the in-memory model and shows the same badges as the pending branch of
            // initContents, without waiting for a profile refresh.
            mProfile.verification = "pending";
            final View verificationStatus_verified = rootView.findViewById(R.id.profile_verificationstatus_verified);
            final View verificationStatus_active = rootView.findViewById(R.id.profile_verificationstatus_active);
            final View verificationStatus_pending = rootView.findViewById(R.id.profile_verificationstatus_pending);
            verificationStatus_verified.setVisibility(View.GONE);
            verificationStatus_active.setVisibility(View.GONE);
            verificationStatus_pending.setVisibility(View.VISIBLE);
        }
    };
}
