/*
 * Runs a multi-step sign-up flow. A loading layout shows while background tasks fetch the
 * published country locales and the retailer names over HTTPS using the stored bearer token. Step
 * 1 collects name, terms and marketing consent and sends them to the profile. Step 2 collects job,
 * retailer, country and a numeric code or city, then looks up matching stores and lists them in a
 * popup. The chosen store is submitted before the next activity starts. Shared fields carry state
 * between steps and tasks, and HttpAsyncTask subclasses report success or failure to drive retry
 * dialogs.
 */
package com.zallatia.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.zallatia.data.CountryResponseModel;
import com.zallatia.data.Profile;
import com.zallatia.server.HttpAsyncTask;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.trainingApp.MovedTrainingSplash;
import com.zallatia.trainingApp.UnbrandedLauncherActivity;
import com.zallatia.utils.BaseActivity;
import com.zallatia.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each step replaces the whole content view with setContentView, so any view reference found for
 * one step points at a detached view once another layout is set.
 */
public class RegistrationActivity extends BaseActivity {
    /**
     * Set by preRequestCall while a registration is submitted; SubmitRegistrationHttpTask.onCancel
     * hides it.
     */
    ContentLoadingProgressBar progress;
    /**
     * Set for the store lookup and the step 1 profile update; closeProgress2 hides it from any
     * thread.
     */
    ContentLoadingProgressBar progress2;
    /**
     * Retailer names parsed by loadRetailerInfo; they back the step 2 retailer dropdown and are
     * replaced whenever the retailer list is reloaded.
     */
    private String[] retailers;
    /**
     * Display names shown in the country dropdown, index-aligned with languageCodes and countries.
     */
    private String[] languageCodeProperNames;
    /**
     * Full locale strings such as "en_GB" from the countries response, in response order.
     */
    private String[] languageCodes;
    /**
     * Country part of each published locale, taken after the underscore, at the same index as its
     * locale.
     */
    private String[] countries;
    /**
     * Prefilled into the step 1 email field; stays empty when the launching intent has no
     * SELECTED_EMAIL extra.
     */
    private String mEmail = "";
    private Tracker mTracker;
    /**
     * Sent as the lang query for retailers and as language_country on submit; it is overwritten by
     * locale detection, by a country pick in step 2 and again when Next validates the country.
     */
    private String mCountryCode = "en_US";
    public static final String SELECTED_EMAIL = "SELECTED_EMAIL";
    /**
     * Filled from the device locale only when the countries response arrives; until then it is
     * empty and every lookup with it misses.
     */
    private String detectedCountry = ""; // error handles if its unknown
    /**
     * Set when the user picks a country whose locale differs from mCountryCode; while set, a
     * no-argument task reloads only retailers and skips locale detection, and loadRetailerInfo
     * clears it after a successful reload.
     */
    private boolean mRefreshRetailerFlag = false;
    /**
     * Chooses the screen opened after a successful submit; only submitRegistration sets it.
     */
    private boolean trainupIsMoving = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The analytics tracker is created right after super.onCreate so the page-load event is
        // sent before any layout or network work starts.
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(Constants.GA_TRACKER_ID);

        //log activity create event
        mTracker.send(new HitBuilders.EventBuilder().setCategory("register-"+ Utils.getCurrentUserLocaleLowerCase(this)).setAction("page-load").setLabel("loaded").build());



        // The email extra is optional; with no intent or no extra, mEmail keeps its empty default.
        Intent data = getIntent();
        if (data != null && data.hasExtra(SELECTED_EMAIL)) {
            mEmail = data.getStringExtra(SELECTED_EMAIL);
        }

        // Starts the two loads that must finish before step 1 can be shown.
        loadCountriesAndRetailers();

    }

    /**
     * Shows the loading layout and starts the countries and retailer tasks. The local progress
     * variable shadows the field, so the field stays unset after this call.
     */
    private void loadCountriesAndRetailers() {
        setContentView(R.layout.registration_step0);
        ContentLoadingProgressBar progress = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        progress.show();
        runGetCountryAsyncRequest();
        runGetRetailerAsyncRequest();
    }


    /**
     * Makes the overlay layer visible behind the store list.
     */
    private void showPopup(String retailer, String codeCityState) {
        View popupLayer = findViewById(R.id.registration_popuplayer);
        popupLayer.setVisibility(View.VISIBLE);
        // Returning true consumes every touch on the layer, so views of step 2 underneath cannot
        // be tapped while the popup is up.
        popupLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * The task is kept in mGetCountriesHttpTask because doInBackground compares itself to this
     * field to decide whether to load countries or retailers.
     */
    private void runGetCountryAsyncRequest() {
        mGetCountriesHttpTask = new GetRetailerAndStoreHttpTask();
        mGetCountriesHttpTask.execute();

    }

    /**
     * Replaces mGetRetailerHttpTask, which loadRetailerInfo captures to report its outcome; also
     * used for the country-change reload.
     */
    private void runGetRetailerAsyncRequest() {
        mGetRetailerHttpTask = new GetRetailerAndStoreHttpTask();
        mGetRetailerHttpTask.execute();

    }
    /**
     * The two-argument constructor marks the task as a store lookup rather than a start-up load.
     */
    private void runGetStoreAsyncRequest(String retailerName, String codeCityState) {
        progress2 = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        progress2.show();
        mGetStoreHttpTask = new GetRetailerAndStoreHttpTask(retailerName, codeCityState);
        mGetStoreHttpTask.execute();
    }


    /**
     * Runs on a task's worker thread. It waits for a token, picks the locale unless this is a
     * country-change reload, fetches the retailers for that locale, and fills retailers. On a
     * reload it also rebuilds the retailer dropdown on the UI thread. Network and parse errors go
     * to the task's handleException.
     */
    protected void loadRetailerInfo() {
        // Captured at entry so a later assignment to mGetRetailerHttpTask cannot redirect this
        // run's success or failure to another task.
        final HttpAsyncTask localAsyncTask = mGetRetailerHttpTask;

        String authToken = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).getString("pref_token", null);
        // Polls the preferences every 500 ms and blocks this worker thread until some other code
        // has stored pref_token.
        while (authToken == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            authToken = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).getString("pref_token", null);
        }

        String retailersJson = "";
        // only inspects user locale and is used in the registration step1 if retailer refresh false flag.
        if (!mRefreshRetailerFlag) {
            // retrieves user locale if auto inspection is needed and the region is not US.
            // will not overwrite user selected region with auto detected region
            // Gets back language code from the display country
            try {
                // Canada is chosen by device language. A device in French gets "fr_CA"; any other
                // language, for example "en", gets "en_CA".
                if (detectedCountry.equalsIgnoreCase("CA")) {
                   // force to canada french or english based on language.
                    Locale current = getResources().getConfiguration().locale;
                    if (current.getLanguage().equalsIgnoreCase("fr")) {
                        mCountryCode = "fr_CA";  // canadian french
                    }else {
                        mCountryCode = "en_CA";  // canadian english
                    }
                }else{
                    // indexOf gives -1 for a country missing from the published list, and
                    // countries may still be null. Either exception lands in the catch and selects
                    // en_US. With published locales ["en_US", "ja_JP"] and device country "JP",
                    // idx is 1 and mCountryCode becomes "ja_JP".
                    int idx = Arrays.asList(countries).indexOf(detectedCountry);
                    mCountryCode = languageCodes[idx];
                }

            } catch (Exception e) {
                mCountryCode = "en_US";  // error handle cases to default US if device locale not in list.
            }
        }

        // The locale chosen above filters the retailer list on the server.
        String requestUrl = "https://trainup.withgoogle.com/api/retailers/?lang="+mCountryCode;
        try {

            // Any response code that passes validation but is not 200 or 201 leaves retailersJson
            // empty, so the request is sent again with a fresh connection.
            while (retailersJson.length() < 1) {

                HttpsURLConnection urlConnection = HttpUtil.getTimeoutHttpsConnection(requestUrl, this);

                String authCode = "Bearer " + authToken;
                urlConnection.setRequestProperty("Authorization", authCode);
                urlConnection.setRequestProperty(Constants.HEADER_VERSION_2[0], Constants.HEADER_VERSION_2[1]);
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // Called before the switch so codes outside the 2xx range are handled by that
                // helper instead of by the cases below.
                HttpUtil.validateResponseIs200to299(responseCode);

                switch (responseCode) {
                    case 200:
                    case 201:
                        // Lines are joined without separators; JSON parsing does not need the line
                        // breaks.
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        retailersJson = sb.toString();

                        break;

                    default:
                        break;

                }
            }

            // Expects a top-level array of objects that each have a "name"; a missing key or a
            // non-array body throws JSONException, which is reported below.
            JSONArray jsonArray = new JSONArray(retailersJson);
            ArrayList<String> retailersArrayList = new ArrayList<String>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);
                retailersArrayList.add(jobj.getString("name"));

            }

            //need to convert back to array
            retailers = new String[retailersArrayList.size()];
            // toArray fills the presized array, so retailers holds the names in server order.
            retailers = retailersArrayList.toArray(retailers);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // The flag is cleared on this worker thread before the adapter rebuild is posted, so
            // the next no-argument task goes back to the start-up path.
            if (mRefreshRetailerFlag) {
                mRefreshRetailerFlag = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshRetailerAdapter();

                    }
                });

            }
            // Marks the task successful only after parsing, so a failure at any earlier step
            // leaves it unsuccessful for onPostExecute.
            localAsyncTask.setAsSuccessful();

        } catch (SocketTimeoutException e) {
                // Each caught type is passed to the task, which records the failure for the retry
                // dialog shown in onPostExecute.
                localAsyncTask.handleException(e);
        }
            catch (MalformedURLException e) {
                localAsyncTask.handleException(e);
            }
            catch (IOException e) {
                localAsyncTask.handleException(e);
            }
            catch (JSONException e) {
                localAsyncTask.handleException(e);

            }

        }



    /**
     * Runs on the countries task's worker thread but sends a Volley GsonRequest with v3 headers.
     * It waits for the callback, then fills the three parallel country arrays, sets
     * detectedCountry and shows step 1.
     */
    protected void loadAvailableCountries() {
        final HttpAsyncTask localAsyncTask = mGetCountriesHttpTask;

        // Same token wait as in loadRetailerInfo, so the request is never sent without a bearer
        // token.
        String authToken = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).getString("pref_token", null);
        while (authToken == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            authToken = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).getString("pref_token", null);
        }

        String requestUrl = "https://trainup.withgoogle.com/api/countries/";
        // The answer comes on the UI thread; this worker thread waits for it, so the retailer load
        // that follows sees the countries and a failure is reported on this task.
        final CountDownLatch answered = new CountDownLatch(1);
        // A one-element array lets the anonymous callbacks hand the error back to this method
        // through a final variable.
        final VolleyError[] failure = new VolleyError[1];
        // The subclass overrides both delivery callbacks so the parsed model or the error reaches
        // this method.
        new GsonRequest<CountryResponseModel>(requestUrl, CountryResponseModel.class, Utils.createV3Headers(this)) {
            @Override
            protected void deliverResponse(CountryResponseModel response, boolean isFromCache) {
                // The device country is read here, when the response arrives, so the retailer load
                // that runs afterwards can match it against the published list.
                Locale current = getResources().getConfiguration().locale;
                detectedCountry = current.getCountry();
                ArrayList<String> countriesArrayList = new ArrayList<String>();
                ArrayList<String> countriesLanguageCodeList = response.publishedLocales;
                for (int i = 0; i < countriesLanguageCodeList.size(); i++) {
                    // Expects each locale to contain an underscore. For example, "en_GB"
                    // contributes "GB" and "fr_CA" contributes "CA".
                    countriesArrayList.add(countriesLanguageCodeList.get(i).split("_")[1]);
                }
                //needs to convert to array to use with autocomplete
                countries = new String[countriesArrayList.size()];
                countries = countriesArrayList.toArray(countries);
                // countries, languageCodes and languageCodeProperNames share indices. Later
                // lookups find an index in one array and read the same index in another.
                languageCodes = new String[countriesLanguageCodeList.size()];
                languageCodes = countriesLanguageCodeList.toArray(languageCodes);

                // display names for the country dropdown, aligned with languageCodes
                languageCodeProperNames = new String[countriesArrayList.size()];
                // Country codes are tested before locale strings, so both Canada entries fall
                // through to the fr_CA and en_CA checks. For example, "fr_CA" has country "CA",
                // matches no country branch and becomes "Canada (French)". A country with no
                // branch, such as "MX" from "es_MX", shows its code.
                for(int i = 0 ; i < countries.length ; i++){
                    String code = countries[i];
                    String lang = languageCodes[i];
                    if(code.equalsIgnoreCase("US")){
                        languageCodeProperNames[i] = "United States";
                    }else if(code.equalsIgnoreCase("AU")) {
                        languageCodeProperNames[i] = "Australia";
                    }
                    else if(code.equalsIgnoreCase("BR")){
                        languageCodeProperNames[i] = "Brasil";
                    }
                    else if(code.equalsIgnoreCase("GB")){
                        languageCodeProperNames[i] = "United Kingdom";
                    }
                    else if(code.equalsIgnoreCase("JP")){
                        languageCodeProperNames[i] = "日本";
                    }
                    else if(code.equalsIgnoreCase("FR")){
                        languageCodeProperNames[i] = "France";
                    }
                    else if(code.equalsIgnoreCase("KO")){
                        languageCodeProperNames[i] = "대한민국";
                    }
                    else if(code.equalsIgnoreCase("DE")){
                        languageCodeProperNames[i] = "Deutschland";
                    }
                    else if (lang.equalsIgnoreCase("fr_CA")){
                        languageCodeProperNames[i] = "Canada (French)";
                    }
                    else if (lang.equalsIgnoreCase("en_CA")){
                        languageCodeProperNames[i] = "Canada (English)";
                    }
                    else {
                        languageCodeProperNames[i] = countries[i];
                    }

                }

                // Step 1 is posted before the latch is released; both happen in the response
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStep1();
                    }
                });
                // Releases the waiting worker thread; failure[0] stays null on this path, so the
                // task is marked successful.
                answered.countDown();
            }

            @Override
            public void deliverError(VolleyError error, CountryResponseModel cachedResponse) {
                // Records the error for the worker thread, which passes it to the task's
                // handleException after the wait.
                failure[0] = error;
                answered.countDown();
            }

        }.sendRequest(this);

        try {
            // Blocks this worker thread until one of the two callbacks counts down.
            answered.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The outcome is reported on the task captured at entry, the same way as in the retailer
        // and store loads.
        if (failure[0] == null) {
            localAsyncTask.setAsSuccessful();
        } else {
            localAsyncTask.handleException(failure[0]);
        }
    }
     /**
      * Rebuilds step 1 from scratch. It is called after the countries load and again when a retry
      * dialog is dismissed or a start-up task is cancelled. Names typed earlier are restored once
      * mGivenName has been set.
      */
     private void showStep1() {
        setContentView(R.layout.registration_step1);

        EditText emailTextView = (EditText) findViewById(R.id.registration_email);
        emailTextView.setText(mEmail);

        Button differentEmailButton = (Button) findViewById(R.id.registration_changeemail);
        differentEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear all stored account data
                getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).edit().clear().commit();

                // start it back over from the top
                finish();

                Intent i = new Intent();
                i.setClass(RegistrationActivity.this, LauncherActivity.class);
                // NEW_TASK with CLEAR_TASK drops this activity's task, so Back cannot return to
                // the half-finished registration.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
        TextView agreementText = (TextView) findViewById(R.id.registration_agreementText);
        // The terms text is HTML; LinkMovementMethod makes its links tappable.
        agreementText.setText(Html.fromHtml(getString(R.string.registration_terms_html)));
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        mGivenNameTextView = (EditText) findViewById(R.id.registration_firstname);
        mFamilyNameTextView = (EditText) findViewById(R.id.registration_lastname);
        mMarketingCheckbox = (CheckBox) findViewById(R.id.registration_marketingoptin);

        // mGivenName is set on the first Next click that has the terms box checked, so this
        // restore only runs when step 1 is shown again.
        if (mGivenName != null) {
            mGivenNameTextView.setText(mGivenName);
            mFamilyNameTextView.setText(mFamilyName);

            mTermsCheckbox.setChecked(mTermsAccepted);
            mMarketingCheckbox.setChecked(mMarketingOptIn);
        }

        Button nextButton = (Button) findViewById(R.id.registration_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms box is looked up at click time from the current layout.
                mTermsCheckbox = (CheckBox) findViewById(R.id.registration_agreement);
                if (!mTermsCheckbox.isChecked()) {
                    mTermsCheckbox.setError(getString(R.string.required));
                } else {
                    mGivenName = mGivenNameTextView.getText().toString();
                    mFamilyName = mFamilyNameTextView.getText().toString();
                    mTermsAccepted = mTermsCheckbox.isChecked();
                    mMarketingOptIn = mMarketingCheckbox.isChecked();

                    // Checks run in order: terms, then first name, then last name, and only the
                    // first failing field gets an error. For example, "" with "Smith" marks only
                    // the first name.
                    if (mGivenName.length() < 1) {
                        mGivenNameTextView.setError(getString(R.string.origRegistration_first_name_required));
                    } else if (mFamilyName.length() < 1) {
                        mFamilyNameTextView.setError(getString(R.string.origRegistration_last_name_required));
                    } else {
                        // Swaps to the loading layout and does the profile update on a new thread,
                        // because Android does not allow network calls on the main thread.
                        setContentView(R.layout.registration_step0);
                        new Thread(new Runnable() {
                            public void run() {
                                submitUserInfo(mGivenName, mFamilyName, mMarketingOptIn);
                            }
                        }).start();
                    }

                }

            }


            });
     }
    /**
     * Runs on the thread started by the Next click or by Try Again. It builds the profile update
     * with terms_accepted always true and sends it with the stored token. On success it posts step
     * 2; on a JSON or IO error it hides progress2 and posts a retry dialog when RetryDialog allows
     * one.
     */
    private void submitUserInfo(String givenName, String familyName, boolean marketing) {
        JSONObject updateJson = new JSONObject();
        // login step 1
        progress2 = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        progress2.show();

        String authToken = null;
        try {
            updateJson.put("family_name", familyName);
            updateJson.put("given_name", givenName);
            updateJson.put("marketing_opt_in", marketing);
            updateJson.put("terms_accepted", true);

            authToken = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).getString("pref_token", null);
            // Exceptions thrown by this helper reach the two catch blocks below, so step 2 is only
            // posted after it returns normally.
            Utils.updateProfileOnServer__noCatches(this, authToken, updateJson);
            //login step 2
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStep2();
                }
            });
        }catch(JSONException e){
            closeProgress2();
            e.printStackTrace();

            // The dialog is built and shown only when RetryDialog.isValidDialogCall allows it;
            // otherwise only the progress bar is hidden.
            if(RetryDialog.isValidDialogCall(this)) {
                final AlertDialog.Builder alertDialogBuilder = RetryDialog.getErrDialogBuilder(RegistrationActivity.this, e, null);
                final Exception exception = e;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = RetryDialog.show(alertDialogBuilder);
                        // The exception is passed along so Try Again can decide between showing
                        // step 1 again and resubmitting.
                        setRetryListener(alertDialog, exception);
                    }
                });
            }

        }catch(IOException e){
            closeProgress2();
            e.printStackTrace();

            if(RetryDialog.isValidDialogCall(this)) {
                final AlertDialog.Builder alertDialogBuilder = RetryDialog.getErrDialogBuilder(RegistrationActivity.this, e, null);
                final Exception exception = e;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = RetryDialog.show(alertDialogBuilder);
                        setRetryListener(alertDialog, exception);
                    }
                });
            }

        }

    }
    /**
     * Posts the hide to the UI thread so worker threads and onPostExecute can both call it. The
     * null check covers the case where no progress2 bar has been looked up yet.
     */
    private void closeProgress2(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress2 != null) {
                    progress2.hide();
                }
            }
        });
    }


    /**
     * Both dismiss and cancel clear RetryDialog's showing flag and return to step 1, so the user
     * can edit and submit again.
     */
    private void setRetryListener(final AlertDialog alertDialog, final Exception exception) {
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RetryDialog.clearShowingFlag();
                showStep1();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                RetryDialog.clearShowingFlag();
                showStep1();
            }
        });
        /***for TryAgain****/
        Button tryAgainBtn = (Button)alertDialog.findViewById(R.id.tryAgainBtn);
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Try Again keeps the loading layout: the dismiss listener would show step 1 over it.
                alertDialog.setOnDismissListener(null);
                RetryDialog.tryAgainButtonCloseDialog(alertDialog, RegistrationActivity.this);

                // An unexpected error goes back to the form. Any other error repeats the
                // submission on a new thread with the names saved at the last Next click.
                boolean isUnexpectedEx = RetryDialog.RetryMgr.isUnexpectedError(exception);
                if(isUnexpectedEx) {
                    showStep1();
                }
                else{
                    new Thread(new Runnable() {
                        public void run() {
                            submitUserInfo(mGivenName, mFamilyName, mMarketingOptIn);
                        }
                    }).start();
                }



            }
        });

    }

     /**
      * Static, so it is shared across instances of this activity. It ignores further Next clicks
      * until a watched field changes or a lookup task finishes, because onPostExecute resets it.
      */
     private static boolean IS_SHOWSTEP2_NEXT_BTN_CLICKED;
     /**
      * Builds step 2 each time it is shown. It sets up the job dropdown from four string
      * resources, the retailer dropdown from retailers, and a country selector prefilled from the
      * device locale. Next validates the fields and starts the store lookup.
      */
     private void showStep2() {


        String[] JOBS = {
                getString(R.string.registration_job_retail),
                getString(R.string.registration_job_service_installation),
                getString(R.string.registration_job_manager),
                getString(R.string.registration_job_sales)
        };

        //log step2 show
        mTracker.send(new HitBuilders.EventBuilder().setCategory("register-"+Utils.getCurrentUserLocaleLowerCase(this)).setAction("next").setLabel("clicked").build());

        // Called on the UI thread after step 1 succeeds, and again when a submission is cancelled;
        // any text typed earlier in step 2 is lost.
        setContentView(R.layout.registration_step2);

        final AutoCompleteTextView jobTitle = (AutoCompleteTextView) findViewById(R.id.registration_job);
        ArrayAdapter<String> jobsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, JOBS);
        jobTitle.setAdapter(jobsAdapter);

        jobTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    jobTitle.showDropDown();
                }
            }
        });

        // Returning false after opening the dropdown lets the field's normal touch handling, such
        // as focus and cursor placement, still run.
        jobTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                jobTitle.showDropDown();
                return false;
            }
        });

        final AutoCompleteTextView retailerName = (AutoCompleteTextView) findViewById(R.id.registration_retailer);
        // Uses the retailers array filled by the retailer load; refreshRetailerAdapter swaps in a
        // new adapter when the country changes.
        ArrayAdapter<String> retailerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, retailers);
        retailerName.setAdapter(retailerAdapter);

        retailerName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    retailerName.showDropDown();
                }
            }
        });

        retailerName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                retailerName.showDropDown();
                return false;
            }
        });


        // preselect the country detected from the device locale
        String detectedProperName = "United States";
        final AutoCompleteTextView countrySelector = (AutoCompleteTextView) findViewById(R.id.registration_country);

        // A device country missing from the list gives index -1, and so does CA without the two
        // Canada entries. The resulting exception leaves "United States" as the preset text. With
        // countries ["US", "GB"] and device country "GB", the preset becomes "United Kingdom".
        try {
            // For example, a device locale of "fr_CA" presets "Canada (French)" when that entry is
            // published.
            if (detectedCountry.equalsIgnoreCase("CA")) {
                // force to canada french or english based on language.
                    Locale current = getResources().getConfiguration().locale;
                if (current.getLanguage().equalsIgnoreCase("fr")) {
                    int idx = Arrays.asList(languageCodeProperNames).indexOf("Canada (French)");
                    detectedProperName = languageCodeProperNames[idx];
                }else{
                    int idx = Arrays.asList(languageCodeProperNames).indexOf("Canada (English)");
                    detectedProperName = languageCodeProperNames[idx];
                }
            }else {
                int idx = Arrays.asList(countries).indexOf(detectedCountry);
                detectedProperName = languageCodeProperNames[idx];
            }

        } catch (Exception e) {
            //assuming unknown is US.
        }
        countrySelector.setText(detectedProperName);

        // The dropdown lists display names; codes are recovered by index into languageCodes.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, languageCodeProperNames);  //dropdown list needs to be proper names
        countrySelector.setAdapter(countryAdapter);

        //Starts showing un-filtered dropdown list for user to choose from list only
        countrySelector.setThreshold(0);
        countrySelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                countrySelector.showDropDown();
                return false;
            }
        });
        // Get back language code from the selected display name
        countrySelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Gets back language code from the display country; position is in the filtered list
                String selectedCountryCode = languageCodes[Arrays.asList(languageCodeProperNames).indexOf(parent.getItemAtPosition(position))];
                if (!TextUtils.equals(selectedCountryCode, mCountryCode)) {
                    mCountryCode = selectedCountryCode;
                    // The flag makes the new task take the retailer-only path, and that path
                    // rebuilds the dropdown when it finishes.
                    mRefreshRetailerFlag = true;
                    runGetRetailerAsyncRequest();
                }
            }
        });

        Button nextButton = (Button) findViewById(R.id.registration_next);
        // Reset each time the step is built, so the first Next click on a fresh step 2 is always
        // handled.
        IS_SHOWSTEP2_NEXT_BTN_CLICKED = false;
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // ignore repeated clicks until one of the inputs changes
                if(IS_SHOWSTEP2_NEXT_BTN_CLICKED) {
                    return;
                }else{
                    IS_SHOWSTEP2_NEXT_BTN_CLICKED = true;
                }

                // One watcher is shared by the three text fields; any edit after the click resets
                // the guard.
                final TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        IS_SHOWSTEP2_NEXT_BTN_CLICKED = false;
                    }
                };


                AutoCompleteTextView jobTextView = (AutoCompleteTextView) findViewById(R.id.registration_job);
                jobTextView.addTextChangedListener(textWatcher);
                // The job title is optional; an empty value is left out when submitting.
                mJobTitle = jobTextView.getText().toString();

                AutoCompleteTextView retailerTextView = (AutoCompleteTextView) findViewById(R.id.registration_retailer);
                retailerTextView.addTextChangedListener(textWatcher);
                String retailerName = retailerTextView.getText().toString();

                AutoCompleteTextView codeCityStateTextView = (AutoCompleteTextView) findViewById(R.id.registration_codecitystate);
                codeCityStateTextView.addTextChangedListener(textWatcher);
                String codeCityState = codeCityStateTextView.getText().toString();
                codeCityStateTextView.addTextChangedListener(textWatcher);

                AutoCompleteTextView countrySelector = (AutoCompleteTextView) findViewById(R.id.registration_country);

                // Checks run in order: retailer, country empty, country not in the list, then
                // location. The country text must equal a display name exactly; for example,
                // "Deutschland" passes but "germany" is rejected.
                if (retailerName.length() < 1) {
                    retailerTextView.setError(getString(R.string.required));
                }
                else if(countrySelector.getText().toString().length() < 1){
                    countrySelector.setError(getString(R.string.required));
                }
                else if (!Arrays.asList(languageCodeProperNames).contains(countrySelector.getText().toString())){
                    countrySelector.setError(getString(R.string.required));
                }
                else if (codeCityState.length() < 1) {
                    codeCityStateTextView.setError(getString(R.string.required));
                }
                else {
                    mRetailerName = retailerName;
                    // Gets back language code from the display country
                    try {
                        // For example, "United Kingdom" at index 1 gives languageCodes[1].
                        int idx = Arrays.asList(languageCodeProperNames).indexOf(countrySelector.getText().toString()); //this index stays the same, proper name and code are properly aligned.
                        mCountryCode = languageCodes[idx];
                    } catch (Exception e) {
                        mCountryCode = "en_US";  // error handle cases to default US if device locale not in list.
                    }
                    // mRetailerName is stored before the lookup because submitRegistration reads
                    // it later.
                    runGetStoreAsyncRequest(mRetailerName, codeCityState);

                }
            }
        });
    }
    /**
     * Runs on the store task's worker thread. It builds the lookup URL, fetches stores, and fills
     * storeAddressArrayList and placesIds at matching indices. A "location not found" reply sets a
     * flag so onPostExecute shows a toast instead of the retry dialog.
     */
    private void loadStoreInfo(String retailerName, String codeCityState) {

        final HttpAsyncTask localAsyncTask = mGetStoreHttpTask;
        // Cleared at the start so a failed lookup never leaves results from an earlier search in
        // the list.
        storeAddressArrayList = new ArrayList<BasicNameValuePair>();
        String authToken = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).getString("pref_token", null);
        while (authToken == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            authToken = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).getString("pref_token", null);
        }

        String resultsJson = "";
        String requestUrl = "";
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            requestUrl = "https://trainup.withgoogle.com/api/stores/lookup/?format=json&retailer=" + URLEncoder.encode(retailerName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // Input that parses as an int is sent as code and anything else as city. For example,
            // "94043" gives &code=94043, "San Jose" gives &city=San+Jose, and "12345678901"
            // overflows int and is sent as city.
            Integer.parseInt(codeCityState);
            requestUrl += "&code=" + codeCityState;
        }
        catch (Exception e) {
            try {
                requestUrl += "&city=" + URLEncoder.encode(codeCityState, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }

        try {

            // Unlike the retailer loop, any other status that passes validation sets the body to a
            // single space. That ends the loop, and JSONTokener then throws JSONException on the
            // blank input, which fails the task.
            while (resultsJson.length() < 1) {

                HttpsURLConnection urlConnection = HttpUtil.getTimeoutHttpsConnection(requestUrl, this);

                String authCode = "Bearer " + authToken;

                urlConnection.setRequestProperty("Authorization", authCode);
                urlConnection.setRequestProperty(Constants.HEADER_VERSION_2[0], Constants.HEADER_VERSION_2[1]);
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                HttpUtil.validateResponseIs200to299(responseCode);

                switch (responseCode) {
                    case 200:
                    case 201:
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        resultsJson = sb.toString();
                        break;
                    default:
                        resultsJson = " ";
                        break;
                }
            }

            // The top-level JSON type tells the outcomes apart: an object is an error reply and an
            // array is a list of stores.
            Object json = new JSONTokener(resultsJson).nextValue();
            if (json instanceof JSONObject) {//failure response
                Gson gson = new Gson();
                // Only the exact details text below triggers the toast. Any other error object
                // leaves the task unsuccessful without the flag, which leads to the retry dialog.
                Details errorDetails = gson.fromJson(resultsJson, Details.class);
                if (errorDetails != null && errorDetails.details != null) {
                    if (errorDetails.details.equals("Could not find location from input")) {
                        shouldShowLocationNotFoundToastInsteadOfNetowrkError = true;
                        // will handle on PostResult
                    }
                }
            }
            else if(json instanceof JSONArray){
                JSONArray jsonArray = new JSONArray(resultsJson);

                storeAddressArrayList = new ArrayList<>();
                placesIds = new ArrayList<>();

                // Each store's name and address go into one pair and its places_id into placesIds
                // at the same index; a missing key throws JSONException.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    storeAddressArrayList.add(new BasicNameValuePair(jobj.getString("name"), jobj.getString("address")));
                    placesIds.add(jobj.getString("places_id"));
                }
                // Success is set only on the array path, so an error object always counts as a
                // failed lookup.
                localAsyncTask.setAsSuccessful();
            }



        }  catch (SocketTimeoutException e) {
                localAsyncTask.handleException(e);
            }
            catch (MalformedURLException e) {
                localAsyncTask.handleException(e);
            }
            catch (IOException e) {
                localAsyncTask.handleException(e);
            }
            catch (JSONException e) {
                localAsyncTask.handleException(e);
            }

   }

    /**
     * Saved on step 1 Next, restored by showStep1 and resent by the step 1 Try Again.
     */
    private String mFamilyName;

    /**
     * Called on the UI thread after a successful lookup. With no stores it submits straight away
     * with index -1. Otherwise it lists the stores plus a "store not listed" row whose places id
     * is "0", and a tap submits that row's index.
     */
    private void showAutocompleteAddresses() {

        if(storeAddressArrayList.size() < 1) {
            runSubmitRegistrationAsyncRequest(-1);
        }else {

            // append a "store not listed" entry; its places id "0" marks it
            storeAddressArrayList.add(new BasicNameValuePair(getString(R.string.origRegistration_store_not_listed), " "));
            // Kept at the same index as the extra row, so tapping it sends places_id "0".
            placesIds.add("0");

            // simple_list_item_2 gives each row two lines; getView puts the store name on the
            // first and the address on the second.
            ArrayAdapter<BasicNameValuePair> adapter = new ArrayAdapter<BasicNameValuePair>(RegistrationActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, storeAddressArrayList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    TextView text2 = (TextView) view.findViewById(android.R.id.text2);

                    BasicNameValuePair data = storeAddressArrayList.get(position);
                    text1.setText(data.getName());
                    text2.setText(data.getValue());

                    return view;
                }
            };

            // The overlay layer was made visible by showPopup just before this call; this shows
            // the list on top of it.
            findViewById(R.id.registration_popupcontents).setVisibility(View.VISIBLE);

            ListView listView = (ListView) findViewById(R.id.registration_popuplist);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //position input is the listview position. need to convert if sorting is used.
                    runSubmitRegistrationAsyncRequest(id);
                }
            });

            // Closing hides the list and the overlay and leaves step 2 as it was; the Next guard
            // was already reset when the lookup finished.
            Button closeButton = (Button) findViewById(R.id.registration_popupclose);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View popupContents = findViewById(R.id.registration_popupcontents);
                    popupContents.setVisibility(View.INVISIBLE);

                    View popupLayer = findViewById(R.id.registration_popuplayer);
                    popupLayer.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * A new task is created for each attempt; its constructor switches to the loading layout
     * before execute runs.
     */
    private void runSubmitRegistrationAsyncRequest(long placesIndex) {
        mSubmitRegistrationHttpTask = new SubmitRegistrationHttpTask(  placesIndex );
        mSubmitRegistrationHttpTask.execute();
    }

    /**
     * A registration that set trainupIsMoving opens the moved-training splash without keeping this
     * screen in history. Any other registration opens the launcher in a cleared task. Both paths
     * turn off transition animations with overridePendingTransition(0, 0).
     */
    private void onSubmitRegistrationSuccess(){
        if (trainupIsMoving) {
            overridePendingTransition(0, 0);
            Intent intent = new Intent();
            intent.setClass(this, MovedTrainingSplash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            finish();
            overridePendingTransition(0, 0);

            Intent i = new Intent();
            i.setClass(this, UnbrandedLauncherActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
     }

    /**
     * Set by loadStoreInfo on the worker thread; read and cleared in onPostExecute after a failed
     * lookup.
     */
    private boolean shouldShowLocationNotFoundToastInsteadOfNetowrkError = false;

    /**
     * One task class serves three jobs: the start-up countries load, the retailer load (also used
     * for country-change reloads), and the store lookup. The constructor used decides which.
     */
    private class GetRetailerAndStoreHttpTask extends HttpAsyncTask {

        /**
         * True for the no-argument constructor; the store lookup constructor sets it false.
         */
        private boolean mRetryFlag_isForStep1 = true;
        private String retailerName, codeCityState;

        public GetRetailerAndStoreHttpTask(){}

        public GetRetailerAndStoreHttpTask(String retailerName, String codeCityState) {

            mRetryFlag_isForStep1 = false;
            this.retailerName = retailerName;
            this.codeCityState = codeCityState;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // Resets the success flag at the start, so only this run's load decides the outcome
            // seen in onPostExecute.
            resetSuccessFlag();
            Object result = null;


                // A task built without arguments loads the countries if it is the countries task,
                // else the retailers, and only retailers while mRefreshRetailerFlag is set. A task
                // built with a retailer and location looks up stores. retryLogic runs both start
                // tasks again for either of them.
                if (mRetryFlag_isForStep1 && !mRefreshRetailerFlag) {
                    if (this == mGetCountriesHttpTask) {
                        loadAvailableCountries();
                    } else {
                        loadRetailerInfo();
                    }

                }else if(mRefreshRetailerFlag){
                    loadRetailerInfo();
                }
                else {
                    loadStoreInfo(retailerName, codeCityState);
                }


            // Always null; the outcome is carried by the success flag set in the load methods.
            return result;
        }



        @Override
        public void retryLogic(){
            if(mRetryFlag_isForStep1 && !mRefreshRetailerFlag) {
                runGetCountryAsyncRequest();
                runGetRetailerAsyncRequest();

            }else if(mRefreshRetailerFlag)
            {
                runGetRetailerAsyncRequest();
            }
            else {
                // A store retry repeats the lookup with the retailer and location saved in this
                // task.
                runGetStoreAsyncRequest(retailerName, codeCityState);
            }
        }


        @Override
        public void onCancel(){

            RetryDialog.clearShowingFlag();

            // Only the start-up tasks react here, with a toast and step 1; cancelling a store
            // lookup just clears the dialog flag.
            if(mRetryFlag_isForStep1){
                Utils.toastLong(RegistrationActivity.this, getString( R.string.registration_could_not_start) );
                showStep1();
            }
        }

        @Override
        protected void onPostExecute(Object result) {

            // Every finished task, in any role, re-enables the step 2 Next button.
            IS_SHOWSTEP2_NEXT_BTN_CLICKED = false;

            closeProgress2();
            if (isRequestSuccessful() == false) {
                // A location-not-found reply shows a toast instead of the retry dialog, and the
                // flag is cleared either way so it cannot affect the next failure.
                if(shouldShowLocationNotFoundToastInsteadOfNetowrkError){
                    Toast.makeText(getApplicationContext(), R.string.registration_step2_could_not_find_location, Toast.LENGTH_LONG).show();
                }
                else {
                    RetryDialog.showRetryErrorDialog(this, RegistrationActivity.this);
                }
                shouldShowLocationNotFoundToastInsteadOfNetowrkError = false;
            }
            else if(!mRetryFlag_isForStep1) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPopup(retailerName, codeCityState);
                        showAutocompleteAddresses();
                    }
                });
            }
        }
    }

    /**
     * Submits the chosen store and locale, then reloads the profile; placesIndex is kept so a
     * retry resubmits the same choice.
     */
    private class SubmitRegistrationHttpTask extends HttpAsyncTask {
        long placesIndex;
        public SubmitRegistrationHttpTask(long position) {
          placesIndex = position;
          // Runs on the thread that creates the task, swapping to the loading layout before
          // execute is called.
          preRequestCall();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            submitRegistration(placesIndex);
            return null;
        }

        @Override
        public void retryLogic(){
            // Clears the dialog flag and starts a fresh task with the same store index.
            RetryDialog.clearShowingFlag();
            runSubmitRegistrationAsyncRequest(placesIndex);
        }


        @Override
        public void onCancel() {
            RetryDialog.clearShowingFlag();
            if(progress != null && progress.isShown())
                progress.hide();

            showStep2();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The retry dialog is given this task so its Try Again can call retryLogic.
            if (isRequestSuccessful() == false) {
                RetryDialog.showRetryErrorDialog(this, RegistrationActivity.this);
            }else
            {
                onSubmitRegistrationSuccess();
            }

        }


    }

    /**
     * Logs the submit click, switches to the loading layout and keeps its bar in progress so
     * onCancel can hide it.
     */
    private void preRequestCall() {

        //log click
        mTracker.send(new HitBuilders.EventBuilder().setCategory("register-" + Utils.getCurrentUserLocaleLowerCase(this)).setAction("submit").setLabel("clicked").build());

        setContentView(R.layout.registration_step0);
        progress = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        progress.show();

    }

    /**
     * Job text from the last Next click; sent only when not empty.
     */
    private String mJobTitle = "";
    private String mRetailerName = "";
    /**
     * Store name and address pairs for the popup, index-aligned with placesIds;
     * showAutocompleteAddresses appends the "store not listed" row to both.
     */
    private ArrayList<BasicNameValuePair> storeAddressArrayList = new ArrayList<BasicNameValuePair>();
    private ArrayList<String> placesIds = new ArrayList<String>();

    /**
     * Runs on the submit task's worker thread. It sends job title, retailer, locale and places id,
     * then fetches the profile again. If the profile JSON is valid, it caches it and switches the
     * app's locale to the profile's locale. IO and JSON errors fail the task and lead to the retry
     * dialog.
     */
    private void submitRegistration(long placesIndex) {

        final HttpAsyncTask localAsyncTask = mSubmitRegistrationHttpTask;
        JSONObject updateJson = new JSONObject();
        try {
            if (mJobTitle != null && !mJobTitle.isEmpty()) {    // Null is an acceptable value.
                updateJson.put("job_title", mJobTitle);
            }
            updateJson.put("retailer_name", mRetailerName);
            updateJson.put("language_country", mCountryCode);
            // If places_id is 0, the user clicked the "store not listed" button.
            if (placesIndex >= 0 && placesIndex < placesIds.size()){
                updateJson.put("places_id", placesIds.get((int)placesIndex));
            } else { // Treat -1 and anything else as "store not listed."
                updateJson.put("places_id", "0");
            }


            SharedPreferences settings = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
            String authToken = settings.getString("pref_token", null);

            // Network availability is checked before each of the two server calls below.
            HttpUtil.verifyIsNetworkAvailable(RegistrationActivity.this);

            Utils.updateProfileOnServerNoCatches(RegistrationActivity.this, authToken, updateJson, Constants.HEADER_VERSION_3);


            // reload the profile so the app locale matches the locale from the API
            HttpUtil.verifyIsNetworkAvailable(RegistrationActivity.this);

            // The profile is fetched again after the update so the locale used below comes from
            // the server.
            String profileJsonString = Utils.getUserProfileJson_noCatches(authToken, RegistrationActivity.this);
            Profile profile = new Profile(new JSONObject(profileJsonString));
            if (profile.hasValidJson) {
                // Cached under userprofilejson only when the profile parsed as valid.
                getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE).edit().putString("userprofilejson", profileJsonString).commit();

                String languageToLoad = profile.locale;
                Configuration config = new Configuration();

                // For example, "pt_BR" becomes Locale("pt", "BR") and "de" becomes Locale("de");
                // any parts after the second are ignored.
                if (languageToLoad.indexOf('_') != -1) {
                    String[] split = languageToLoad.split("_");
                    config.locale = new Locale(split[0], split[1]);
                } else {
                    config.locale = new Locale(languageToLoad);
                }
                // Applies the locale to the base context's resources, so strings loaded afterwards
                // use the profile's language.
                getBaseContext().getResources().updateConfiguration(config, null);



                // Only en_US profiles, and only while Utils.isBeforeClosingDay returns true, are
                // sent to the moved-training splash.
                if (Utils.isBeforeClosingDay() && profile.locale.equalsIgnoreCase("en_US")) {
                    trainupIsMoving = true;
                }
            }





            // Reached only after the update and the profile fetch both returned without an
            // exception.
            localAsyncTask.setAsSuccessful();
        } catch (IOException e) {
            localAsyncTask.handleException(e);
        } catch (JSONException e) {
            localAsyncTask.handleException(e);
        }

    }

    EditText mGivenNameTextView;

    EditText mFamilyNameTextView;

    /**
     * Assigned when step 1 Next is clicked; showStep1 reads it when restoring earlier input.
     */
    CheckBox mTermsCheckbox;

    CheckBox mMarketingCheckbox;

    private boolean mTermsAccepted;

    private boolean mMarketingOptIn;

    /**
     * The start-up retailer task, also replaced for country-change reloads; loadRetailerInfo
     * reports to the instance captured at its start.
     */
    GetRetailerAndStoreHttpTask mGetRetailerHttpTask;

    GetRetailerAndStoreHttpTask mGetStoreHttpTask;

    /**
     * Compared by identity in doInBackground to route a no-argument task to the countries load.
     */
    GetRetailerAndStoreHttpTask mGetCountriesHttpTask;

    SubmitRegistrationHttpTask mSubmitRegistrationHttpTask;

    private String mGivenName;

    /**
     * Gson maps the JSON key "details" of an error reply into this field.
     */
    public static class Details{


        public String details;
    }

    /**
     * Called on the UI thread after a country-change reload. It gives the retailer field a new
     * adapter over the new retailers array and leaves the field's current text untouched.
     */
    private void refreshRetailerAdapter(){
        final AutoCompleteTextView retailerName = (AutoCompleteTextView) findViewById(R.id.registration_retailer);
        ArrayAdapter<String> retailerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, retailers);
        retailerName.setAdapter(retailerAdapter);

    }


}
