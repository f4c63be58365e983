/*
 * Collects an employee id and store phone number, checks the phone length by locale, and sends
 * both as JSON through a background task that posts to the server, then re-fetches and caches the
 * user profile. The click handler fills mUpdateJson and hides the form before starting the task,
 * and the background work reads that JSON. updateProfileOnServer reports errors to whatever task
 * mCurrentUpdateProfileHttpTask points at, so that field must be set before the task executes. On
 * success the task shows a toast, broadcasts, notifies the listener and pops the back stack; on
 * failure it shows a retry dialog.
 */
package com.zallatia.accountmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zallatia.data.Profile;
import com.zallatia.server.HttpAsyncTask;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.dialog.DialogInputs;
import com.zallatia.server.dialog.DialogUtil;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.trainingApp.Constants;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationFragment extends BaseFragment {

    private Button mBtn_verifyEnter;
    private EditText mEmployeeIdEditText;
    private EditText mStorePhoneEditText;
    /**
     * Request body built on the UI thread by the submit click and read later by the background
     * task; each submit replaces it, and retries resend the same object.
     */
    private JSONObject mUpdateJson;
    private static Map<String, UpdateProfileHttpTask> callerStatusMap =
            new HashMap<String, UpdateProfileHttpTask>();
    private Tracker mTracker;
    private ContentLoadingProgressBar mContentLoadingProgressBar;
    private View mMainContentArea;

    /**
     * Optional; when null, a successful submission only toasts and broadcasts.
     */
    private OnPhoneVerificationSummitedListener onPhoneVerificationSummitedListener;

    public void setOnPhoneVerificationSummitedListener(
            OnPhoneVerificationSummitedListener onPhoneVerificationSummitedListener) {
        this.onPhoneVerificationSummitedListener = onPhoneVerificationSummitedListener;
    }

    public static interface OnPhoneVerificationSummitedListener {
        public void onPhoneVerificationSummited();
    }

    public VerificationFragment() {
    }

    public static VerificationFragment create() {
        VerificationFragment fragment = new VerificationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
        mTracker = analytics.newTracker(Constants.GA_TRACKER_ID);
    }

    View mRootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView =  inflater.inflate(R.layout.verify, null);

        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(android.support.design.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationContentDescription(R.string.navigate_up);
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setNavigationContentDescription(R.string.navigate_up);

        toolbar.setTitle(R.string.activity_label_verification);

        mMainContentArea = mRootView.findViewById(R.id.verify_content);

        mContentLoadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
        // Hidden until a submission starts.
        mContentLoadingProgressBar.hide();

        mEmployeeIdEditText = (EditText) mRootView.findViewById(R.id.verify_employeeid);
        mStorePhoneEditText = (EditText) mRootView.findViewById(R.id.verify_storephone);
        // The formatter may insert separators; the submit check strips only spaces, so any other
        // inserted characters count toward the length limits.
        mStorePhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() );
        String myLocale = Utils.getCurrentUserLocaleLowerCase(getActivity());
        // For pt_br the employee id field is hidden but still sent, as whatever text the hidden
        // field holds.
        if (myLocale.equalsIgnoreCase("pt_br")) {
            mEmployeeIdEditText.setVisibility(View.GONE);
        }

        mBtn_verifyEnter = (Button) mRootView.findViewById(R.id.verify_enter);
        mBtn_verifyEnter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String strip = mStorePhoneEditText.getText().toString().replace(" ", "");
                // Outside en_us the stripped number must be 5 to 20 characters, e.g. "12 34"
                // strips to "1234" (length 4) and is rejected with an error; in en_us only empty
                // input is rejected, silently.
                if (!Utils.getCurrentUserLocaleLowerCase(getActivity()).equalsIgnoreCase("en_us")) {
                    if (strip.length()<5) {
                        mStorePhoneEditText.setError(getString(R.string.verification_code_error));
                        return;
                    }
                    if (strip.length()>20) {
                        mStorePhoneEditText.setError(getString(R.string.verification_code_error_20));
                        return;
                    }
                } else {
                    if (strip.length()<1) {
                        return;
                    }
                }

                try {
                    mUpdateJson = new JSONObject();
                    mUpdateJson.put("employee_id", ""+mEmployeeIdEditText.getText());
                    mUpdateJson.put("verification_phone", ""+mStorePhoneEditText.getText());

                    // The button is disabled and the form hidden while the request runs, so a
                    // second click cannot start a parallel task.
                    Utils.lockOrientation(getActivity());

                    mContentLoadingProgressBar.show();
                    mBtn_verifyEnter.setEnabled(false);
                    mMainContentArea.setVisibility(View.INVISIBLE);

                    runUpdateProfileTask();
                } catch (JSONException e ) {
                    e.printStackTrace();
                }
            }

        });

        return mRootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item, not only home, pops this fragment.
        getActivity().getSupportFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the forced user locale after a configuration change.
        Utils.setForcedUserLocale(getActivity());
    }

    UpdateProfileHttpTask mCurrentUpdateProfileHttpTask;
    /**
     * A new task is created on every run, including retries, because the field must point at the
     * task that updateProfileOnServer reports its result and exceptions to.
     */
    private void runUpdateProfileTask() {
        mCurrentUpdateProfileHttpTask = new UpdateProfileHttpTask();
            mCurrentUpdateProfileHttpTask.execute();
    }

    /**
     * Runs on the background thread. Posts the JSON, then fetches the updated profile with a
     * second request and caches it; returns true only when the post answered 200 and the fetched
     * profile has valid JSON.
     */
    private boolean updateProfileOnServer(JSONObject updateJson) {

        String reqUrl;

        boolean success = false;
        String authToken = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE)
                .getString("pref_token", null);
        // Without a stored token it returns false and reports no exception to the task.
        if (authToken == null) {
            return success;
        }
        try {
            int responseCode;
            String profileJsonString;
            reqUrl = "https://training-portal.example/api/users/info/";
            HttpsURLConnection urlConnection =
                    HttpUtil.getTimeoutHttpsConnection(reqUrl, getActivity());
            HttpUtil.setPostProperties(urlConnection, authToken);
            urlConnection.setRequestProperty(Constants.HEADER_VERSION_2[0],
                    Constants.HEADER_VERSION_2[1]);
            HttpUtil.sendOutputStream(updateJson, urlConnection);
            responseCode = urlConnection.getResponseCode();
            // Only the status code is used; the response body is never read.
            urlConnection.disconnect();
            // Any code other than 200 is turned into an IOException so it reaches the same handler
            // as network errors.
            if (responseCode != 200) {
                String msg = "Did not get 200-299 Success. ";
                msg += " responseCode = " + responseCode;
                throw new IOException(msg);
            }

            profileJsonString = Utils.getUserProfileJson(authToken,getActivity());
            Profile profile = new Profile(new JSONObject(profileJsonString));
            // A malformed profile leaves the previous cached profile in place and the result
            // false.
            if (profile.hasValidJson) {
                // Cache in shared preferences
                getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit()
                        .putString("userprofilejson", profileJsonString).commit();
                success = (responseCode == 200);
                if (success) {
                    mCurrentUpdateProfileHttpTask.setAsSuccessful();
                }
            }
        } catch (SocketTimeoutException ste) {
            mCurrentUpdateProfileHttpTask.handleException(ste);
        } catch (MalformedURLException murle) {
            mCurrentUpdateProfileHttpTask.handleException(murle);
        } catch (IOException ioe) {
            mCurrentUpdateProfileHttpTask.handleException(ioe);
        } catch (JSONException je) {
            mCurrentUpdateProfileHttpTask.handleException(je);
        }
        return success;
    }

    /**
     * Resolves an Activity from either an Activity or a Fragment caller; a Fragment that is
     * detached yields its null activity, and any other type throws.
     */
    static public Activity getActivity(Object callerObj) {
        Activity activity;
        if (callerObj instanceof Activity) {
            activity = (Activity)callerObj;
        } else if (callerObj instanceof Fragment) {
            activity = ((Fragment)callerObj).getActivity();
        } else {
            throw new RuntimeException("Unexpected caller, this shouldn't happen ever!");
        }
        return activity;

    }

    private static void showVerificationSubmitRecvd(Activity activity) {
        DialogInputs dialogInputs = new DialogInputs(activity, R.string.thanks_title, R.string.verification_received_message, R.string.got_it);
        AlertDialog.Builder dialogBuilder = DialogUtil.getAlertDialogBuilder(dialogInputs);
        DialogUtil.showDialog(dialogBuilder);
    }

    /**
     * Returns without showing anything if a retry dialog is already showing or the call is not
     * valid for this activity; the builder is prepared on the calling thread, but the dialog is
     * shown on the UI thread.
     */
    static void showVerificationNetworkErrorDialog(final Object caller, final Exception exception) {
        Activity activity = getActivity(caller);
        if (RetryDialog.isAlreadyShowing(activity)) return;
        if (!RetryDialog.isValidDialogCall(activity)) return;
        String customMessage = null;

        final AlertDialog.Builder dialogBuilder =
                RetryDialog.getErrDialogBuilder(activity, exception, customMessage);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = RetryDialog.show(dialogBuilder);
                setRetryVerificationListener(alertDialog, caller, exception);
            }
        });
    }

    private static void setRetryVerificationListener(AlertDialog alertDialog, final Object caller,
                                                     final Exception exception) {
        Button tryAgainBtn = (Button)alertDialog.findViewById(R.id.tryAgainBtn);

        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Called on the UI thread after a successful request; the message is chosen by whether the
     * task recorded an exception, and the broadcast and listener fire only when it did not.
     */
    private void setDialogCallbackData(UpdateProfileHttpTask updateProfileHttpTask) {
        String msg = null;
        if (updateProfileHttpTask.hasException() == false) {
            msg = getString(R.string.verification_info_submitted);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("KEY_LOCAL_BROADCAST_VERIFICATION_SUBMITTED"));

            if (onPhoneVerificationSummitedListener != null) {
                onPhoneVerificationSummitedListener.onPhoneVerificationSummited();
            }
        } else {
            msg = getString(R.string.verification_server_error);
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Inner (non-static) task, so it uses the fragment's fields and getActivity(); the fragment
     * must still be attached when onPostExecute runs.
     */
    class UpdateProfileHttpTask extends HttpAsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The flag is cleared first so that only this run decides whether the request counts
            // as successful.
            resetSuccessFlag();

            Object retObj = null;
                asyncRunProfileUpdate();

            // Always null; the outcome is carried by the task's success and exception state
            // instead.
            return retObj;
        }

        @Override
        protected void onPostExecute(Object result) {

            // On failure this task is handed to the retry dialog, whose retry calls retryLogic and
            // whose cancel calls onCancel.
            if (!isRequestSuccessful()) {

                RetryDialog.showRetryErrorDialog(this, getActivity());
            } else {

                setDialogCallbackData(this);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        @Override
        public void retryLogic() {
            // Starts a fresh task that resends the current mUpdateJson.
            runUpdateProfileTask();
        }

        @Override
        public void onCancel() {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        /**
         * Each attempt, retries included, sends one analytics event whose category carries the
         * locale, e.g. "verify-phone-en_us".
         */
        private void asyncRunProfileUpdate() {
            // send out Google Analytics Event
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("verify-phone-" + Utils.getCurrentUserLocaleLowerCase(getActivity()))
                    .setAction("submit")
                    .setLabel("clicked")
                    .build());

            boolean isSuccess = updateProfileOnServer(mUpdateJson);
            if (isSuccess) {
                setAsSuccessful();
            }
        }
    }
}
