/*
 * Runs a multi-screen sign-up flow: a loading screen, then name and terms entry, then job and
 * retailer entry, then a store-picker popup, and finally a welcome dialog. Each network call or
 * profile update runs on a worker thread that reads the bearer token from the "TrainingAppPrefs"
 * shared preferences. Each worker hands control back with runOnUiThread to swap in the next
 * layout. Retailer names loaded at start feed the step-two autocomplete. Store names, addresses
 * and place ids loaded after step two fill two index-aligned lists, which the popup and the final
 * submit both read.
 */
package com.zallatia.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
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

import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.LauncherActivity;
import com.zallatia.utils.BaseAppCompatActivity;
import com.zallatia.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state across steps: fields written by worker threads here are read later on the
 * UI thread, and the step-two fields are read by the final submit.
 */
public class OrigRegistrationActivity extends BaseAppCompatActivity {

    /**
     * Fixed suggestions for the job field; the job title is taken from the field's text, so free
     * text is accepted too.
     */
    private static final String[] JOBS = {"Retail", "Services/Installation/Repair", "Store Manager", "Sales"};
    /**
     * Intent extra key whose value, when present, prefills the email field on step one.
     */
    public static final String SELECTED_EMAIL = "SELECTED_EMAIL";
    /**
     * Starts empty, so the step-two adapter still has an array if the retailer load fails;
     * loadRetailerInfo replaces it as a whole rather than editing it.
     */
    private String[] retailers = new String[0];
    private String mEmail = "";
    /**
     * Index-aligned with placesIds: entry i of both lists describes the same store, and
     * showAutocompleteAddresses appends to both together to keep that pairing.
     */
    private ArrayList<BasicNameValuePair> storeAddressArrayList = new ArrayList<>();
    private ArrayList<String> placesIds = new ArrayList<>();
    /**
     * Set only when step two passes validation; read by the submitRegistration worker.
     */
    private String mRetailer = "";
    /**
     * Written by the step-two next button before validation, so it may be empty when submitted.
     */
    private String mJobTitle = "";

    /**
     * Created in onCreate before any screen is shown; showStep2, submitRegistration and the verify
     * button all send through it.
     */
    private Tracker mTracker;

    /**
     * Sends the page-load event, reads the optional email extra, shows the loading layout, then
     * starts the retailer load; step one appears only when that worker posts back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up analytics tracker
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(Constants.GA_TRACKER_ID);

        mTracker.send(new HitBuilders.EventBuilder().setCategory("register-" + Utils.getCurrentUserLocaleLowerCase(this))
                .setAction("page-load")
                .setLabel("loaded")
                .build());

        // When the extra is absent, mEmail keeps its empty default and step one shows a blank
        // email field.
        Intent data = getIntent();
        if (data != null && data.hasExtra(SELECTED_EMAIL)) {
            mEmail = data.getStringExtra(SELECTED_EMAIL);
        }

        setContentView(R.layout.registration_step0);
        ContentLoadingProgressBar progress = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        progress.show();
        // The retailer load blocks on polling and network I/O, so it runs off the main thread.
        new Thread(new Runnable() {
            public void run() {
                loadRetailerInfo();
            }
        }).start();
    }

    /**
     * Runs on a worker thread. It polls every 500 ms until a token exists, then requests the
     * retailer list and keeps only each element's "name". For example, a body of
     * [{"name":"A"},{"name":"B"}] yields retailers {"A","B"}.
     */
    private void loadRetailerInfo() {
        // Every method here reads the token from this same file.
        SharedPreferences sharedPref = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
        String authToken = sharedPref.getString("pref_token", null);
        // Wait until a token has been stored
        while (authToken == null) {
            try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
            authToken = sharedPref.getString("pref_token", null);
        }
        try {
            String jsonRaw = "";
            // Retry until the server returns a non-empty body; any other status than 200 or 201
            // throws.
            while (jsonRaw.length() < 1) {
                // A fresh connection is opened on each pass, so a retry repeats the whole request
                // with the same token.
                URL url = new URL("https://registration.example/api/retailers/");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
                urlConnection.connect();
                switch (urlConnection.getResponseCode()) {
                    case HttpsURLConnection.HTTP_OK:
                    case HttpsURLConnection.HTTP_CREATED:
                        // Lines are joined without separators; raw line breaks are only whitespace
                        // in JSON, so the text still parses.
                        BufferedReader br =
                                new BufferedReader(
                                        new InputStreamReader(urlConnection.getInputStream()));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        jsonRaw = sb.toString();
                        break;
                    default:
                        // This exception jumps to the IOException handler below, which ends the
                        // loop and skips the parse.
                        throw new IOException("responseCode = " + urlConnection.getResponseCode());
                }
            }
            // An element without "name" throws JSONException, and retailers then keeps its
            // previous value.
            JSONArray jsonArray = new JSONArray(jsonRaw);
            ArrayList<String> retailersArrayList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                retailersArrayList.add(jsonArray.getJSONObject(i).getString("name"));

            }
            // The array is pre-sized so toArray fills it in place instead of allocating another.
            retailers = new String[retailersArrayList.size()];
            retailers = retailersArrayList.toArray(retailers);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Step 1 is shown whether or not the load succeeded. On an exception, retailers keeps its
        // previous value, which is empty on the first load.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStep1();
            }
        });
    }

    /**
     * Shows the email, name and terms screen. Its next button validates the input and then hands
     * the submit to a worker that leads on to showStep2.
     */
    private void showStep1() {
        setContentView(R.layout.registration_step1);
        final EditText emailTextView = (EditText) findViewById(R.id.registration_email);
        emailTextView.setText(mEmail);

        final Button differentEmailButton = (Button) findViewById(R.id.registration_changeemail);
        // Clears every stored preference, pref_token included, and only then closes this screen
        // and restarts the launcher.
        differentEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear stored preferences
                SharedPreferences sharedPref = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
                sharedPref.edit().clear().commit();
                finish();
                Intent i = new Intent();
                i.setClass(OrigRegistrationActivity.this, LauncherActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task, so Back cannot return to this
                // registration screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        TextView agreementText = (TextView) findViewById(R.id.registration_agreementText);
        agreementText.setText(Html.fromHtml(getString(R.string.origRegistration_terms_html)));
        // LinkMovementMethod makes the links in the HTML terms text tappable.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        final Button nextButton = (Button) findViewById(R.id.registration_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            // Checks run in a fixed order: terms box, then first name, then last name, and only
            // the first failing field gets an error. For example, with the terms unchecked and
            // both names empty, only the checkbox shows an error.
            public void onClick(View v) {
                CheckBox termsCheckbox = (CheckBox) findViewById(R.id.registration_agreement);
                if (!termsCheckbox.isChecked()) {
                    termsCheckbox.setError(getString(R.string.origRegistration_required));
                } else {
                    EditText givenNameTextView = (EditText) findViewById(R.id.registration_firstname);
                    EditText familyNameTextView = (EditText) findViewById(R.id.registration_lastname);
                    CheckBox marketingCheckbox = (CheckBox) findViewById(R.id.registration_marketingoptin);
                    // Values are copied into final locals so the worker Runnable below can capture
                    // them.
                    final String givenName = givenNameTextView.getText().toString();
                    final String familyName = familyNameTextView.getText().toString();
                    final boolean marketingOptIn = marketingCheckbox.isChecked();
                    if (givenName.length() < 1) {
                        givenNameTextView.setError(getString(R.string.origRegistration_first_name_required));
                    } else if (familyName.length() < 1) {
                        familyNameTextView.setError(getString(R.string.origRegistration_last_name_required));
                    } else {
                        // Swaps back to the loading layout while the profile update runs.
                        setContentView(R.layout.registration_step0);
                        ContentLoadingProgressBar progress = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
                        progress.show();
                        new Thread(new Runnable() {
                            public void run() {
                                submitUserInfo(givenName, familyName, marketingOptIn);
                                // showStep2 is posted after submitUserInfo returns, whatever the
                                // outcome, since submitUserInfo catches its own JSON errors.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showStep2();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });
    }

    /**
     * Builds the profile JSON from the names and the marketing flag. terms_accepted is always true
     * because this method is reached only after the terms box is checked. It reads the token
     * without waiting, then passes both to Utils.updateProfileOnServer; any result from that call
     * is not checked here.
     */
    private void submitUserInfo(String givenName, String familyName, boolean marketing) {
        JSONObject updateJson = new JSONObject();
        try {
            updateJson.put("family_name", familyName);
            updateJson.put("given_name", givenName);
            updateJson.put("marketing_opt_in", marketing);
            updateJson.put("terms_accepted", true);

            SharedPreferences sharedPref = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
            String authToken = sharedPref.getString("pref_token", null);

            Utils.updateProfileOnServer(authToken, updateJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the "next" event, then shows the job and retailer screen. Both autocomplete fields open
     * their full suggestion list on focus or touch.
     */
    private void showStep2() {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("register-" + Utils.getCurrentUserLocaleLowerCase(this))
                .setAction("next")
                .setLabel("clicked")
                .build());

        setContentView(R.layout.registration_step2);


        final AutoCompleteTextView jobTitle = (AutoCompleteTextView) findViewById(R.id.registration_job);
        ArrayAdapter<String> jobsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, JOBS);
        jobTitle.setAdapter(jobsAdapter);

        jobTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus alone, such as from keyboard navigation, also opens the list without
                    // the user typing a character.
                    jobTitle.showDropDown();
                }
            }
        });

        jobTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opening the dropdown on every touch lists all suggestions even with an empty
                // field. Returning false lets the field still handle the touch for focus and the
                // cursor.
                jobTitle.showDropDown();
                return false;
            }
        });

        final AutoCompleteTextView retailerName = (AutoCompleteTextView) findViewById(R.id.registration_retailer);
        ArrayAdapter<String> retailerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, retailers);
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


        final Button nextButton = (Button) findViewById(R.id.registration_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            // The job title is stored without validation. Retailer is checked before code/city,
            // and only the first empty field gets an error.
            public void onClick(View v) {
                AutoCompleteTextView jobTextView = (AutoCompleteTextView) findViewById(R.id.registration_job);
                mJobTitle = jobTextView.getText().toString();
                AutoCompleteTextView retailerTextView = (AutoCompleteTextView) findViewById(R.id.registration_retailer);
                final String retailerName = retailerTextView.getText().toString();
                AutoCompleteTextView codeCityStateTextView = (AutoCompleteTextView) findViewById(R.id.registration_codecitystate);
                final String codeCityState = codeCityStateTextView.getText().toString();
                if (retailerName.length() < 1) {
                    retailerTextView.setError(getString(R.string.origRegistration_required));
                } else if (codeCityState.length() < 1) {
                    codeCityStateTextView.setError(getString(R.string.origRegistration_required));
                } else {
                    mRetailer = retailerName;
                    // The popup needs both values, since the store lookup filters by retailer and
                    // by location.
                    showPopup(retailerName, codeCityState);
                }
            }
        });
    }

    /**
     * Runs on a worker thread. It waits for a token the same way as the retailer load, builds the
     * lookup URL and fills the two aligned lists from the response.
     */
    private void loadStoreInfo(String retailerName, String codeCityState) {
        SharedPreferences sharedPref = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
        String authToken = sharedPref.getString("pref_token", null);
        while (authToken == null) {
            try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
            authToken = sharedPref.getString("pref_token", null);
        }
        String jsonRaw = "";
        String strUrl = "";
        try {
            // The retailer name is URL-encoded because it is free text from the autocomplete
            // field.
            strUrl = "https://registration.example/api/stores/lookup/?format=json&retailer=" + URLEncoder.encode(retailerName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Numeric input is treated as a postal code, anything else as a city
        try {
            // Example: "12345" parses and is sent unchanged as &code=12345. "02139" also parses,
            // and the original text with its leading zero is sent. "Springfield", or a number too
            // large for an int such as "12345678901", fails to parse and is sent encoded as
            // &city=.
            Integer.parseInt(codeCityState);
            strUrl += "&code=" + codeCityState;
        } catch (Exception e) {
            try {
                strUrl += "&city=" + URLEncoder.encode(codeCityState, "utf-8");

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        try {
            // Same retry rule as the retailer load: only a non-empty 200 or 201 body ends the
            // loop, and an IOException, as for any other status, ends it early.
            while (jsonRaw.length() < 1) {
                URL url = new URL(strUrl);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
                urlConnection.connect();
                switch (urlConnection.getResponseCode()) {
                    case HttpsURLConnection.HTTP_OK:
                    case HttpsURLConnection.HTTP_CREATED:
                        BufferedReader br =
                                new BufferedReader(
                                        new InputStreamReader(urlConnection.getInputStream()));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        jsonRaw = sb.toString();

                        break;
                    default:
                        throw new IOException("responseCode = " + urlConnection.getResponseCode());
                }
            }
            JSONArray jsonArray = new JSONArray(jsonRaw);
            // New lists are assigned only after a body arrives, so a failed request leaves the
            // previous lookup's lists. An element missing "name", "address" or "places_id" stops
            // the loop, keeping the entries read before it.
            storeAddressArrayList = new ArrayList<>();
            placesIds = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);
                // The store name becomes the pair's name and the address its value, matching the
                // two text views in the popup rows.
                storeAddressArrayList.add(new BasicNameValuePair(jobj.getString("name"), jobj.getString("address")));
                placesIds.add(jobj.getString("places_id"));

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
     * Shows the overlay and spinner on top of step two. It loads stores on a worker, then posts
     * showAutocompleteAddresses to the UI thread.
     */
    private void showPopup(final String retailer, final String codeCityState) {
        View popupLayer = findViewById(R.id.registration_popuplayer);
        popupLayer.setVisibility(View.VISIBLE);
        // Swallow touches so the form underneath cannot be used
        popupLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Looks up the loading bar in the step-two layout that is currently shown.
        ContentLoadingProgressBar progress = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        progress.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadStoreInfo(retailer, codeCityState);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAutocompleteAddresses();
                    }
                });
            }
        }).start();
    }

    /**
     * With no stores found, it skips the popup and submits with index -1, which sends places_id
     * "0". Otherwise it lists the stores plus a final "not listed" row.
     */
    private void showAutocompleteAddresses() {
        if (storeAddressArrayList.size() < 1) {
            submitRegistration(-1);
        } else {
            // The "not listed" row gets a blank address and places id "0" at the same index. For
            // example, three stores give four rows, and row 3 maps to "0".
            storeAddressArrayList.add(new BasicNameValuePair(getString(R.string.origRegistration_store_not_listed), " "));
            placesIds.add("0");
            // simple_list_item_2 has two text views, while the plain ArrayAdapter fills only text1
            // from toString, so getView sets both from the pair.
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, storeAddressArrayList) {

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

            findViewById(R.id.registration_popupcontents).setVisibility(View.VISIBLE);
            final ListView listView = (ListView) findViewById(R.id.registration_popuplist);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ArrayAdapter returns the position as the item id, so id indexes placesIds
                    // directly.
                    submitRegistration(id);
                }
            });
            final Button closeButton = (Button) findViewById(R.id.registration_popupclose);
            // Closing hides the popup and overlay and returns to the step-two form; the lists stay
            // until the next lookup replaces them.
            closeButton.setOnClickListener(new View.OnClickListener() {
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
     * Logs the submit event, shows the loading layout, then sends job title, retailer and place id
     * from a worker. An index of -1 or one outside placesIds sends "0".
     */
    private void submitRegistration(final long placesIndex) {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("register-" + Utils.getCurrentUserLocaleLowerCase(this))
                .setAction("submit")
                .setLabel("clicked")
                .build());

        setContentView(R.layout.registration_step0);
        ContentLoadingProgressBar progress = (ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        progress.show();
        new Thread(new Runnable() {
            public void run() {
                JSONObject updateJson = new JSONObject();

                try {
                    updateJson.put("job_title", mJobTitle);
                    updateJson.put("retailer_name", mRetailer);
                    // Example: with placesIds ["a","b","0"], index 1 sends "b", while -1 or 5
                    // sends "0".
                    if ((placesIndex >= 0) && (placesIndex < placesIds.size())) {
                        updateJson.put("places_id", placesIds.get((int) placesIndex));
                    } else {
                        updateJson.put("places_id", "0");
                    }

                    SharedPreferences sharedPref = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
                    String authToken = sharedPref.getString("pref_token", null);

                    Utils.updateProfileOnServer(authToken, updateJson);

                    // The prompt is posted after the profile update call returns; it is skipped
                    // only if building the JSON throws.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showVerificationPrompt();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a dialog with two exits: enter the app, or open the verification chooser on top of
     * this activity.
     */
    public void showVerificationPrompt(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.origRegistration_welcome_to_train));
        alertDialogBuilder.setMessage(getString(R.string.origRegistration_account_created));
        alertDialogBuilder.setNegativeButton(getString(R.string.origRegistration_enter_app),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int whichButton) {
                // finish runs first, and the launcher starts about one second later from a worker,
                // in a new cleared task without animation.
                finish();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent i = new Intent();
                        i.setClass(OrigRegistrationActivity.this, LauncherActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                    }
                }).start();
            }
        });

        alertDialogBuilder.setPositiveButton(getString(R.string.origRegistration_verify_now),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The chooser is added over the content view and pushed onto the back stack, so
                // Back removes it and returns to this activity.
                VerificationChooserFragment verificationChooser = VerificationChooserFragment.create();
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content,verificationChooser)
                        .addToBackStack(null)
                        .commit();

                // This event uses the "home-" category rather than "register-", unlike the other
                // events in this flow.
                mTracker.send(new HitBuilders.EventBuilder().setCategory("home-" + Utils.getCurrentUserLocaleLowerCase(OrigRegistrationActivity.this))
                        .setAction("verify")
                        .setLabel("clicked")
                        .build());
            }
        });

        // With cancel disabled, Back or an outside tap cannot dismiss the dialog, so the user must
        // press one of its buttons.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }
}
