/*
 * Walks the user through removing their account. Ticking the confirmation checkbox arms a red
 * remove button. Its click clears cached request data, unregisters push messaging, shows a
 * progress bar and runs doDelete on a new thread. doDelete sends a DELETE with the stored bearer
 * token, then returns to the UI thread through showFinalScreen on success or showDeleteFailed on
 * failure. mStartedDeletionProcess is shared between the worker and the lifecycle methods: while
 * it is true, leaving the activity sets a restart flag and ends the process.
 */
package com.zallatia.accountmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.apps.trainup.R;
import com.zallatia.gcm.GCMRegistrationManager;
import com.zallatia.trainingApp.Constants;
import com.zallatia.utils.BaseAppCompatActivity;
import com.zallatia.utils.TimeoutWatcher;
import com.zallatia.utils.Utils;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DeleteActivity extends BaseAppCompatActivity {
    TimeoutWatcher watcher;
    /**
     * True from the remove click until a failure resets it, and set again when the final screen
     * shows; onPause and onDestroy read it to decide whether to end the process.
     */
    private boolean mStartedDeletionProcess = false;
    private View mScreen0 = null;
    private View mScreen1 = null;
    private ContentLoadingProgressBar mContentLoadingProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setForcedUserLocale(DeleteActivity.this);
        setContentView(R.layout.delete);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mScreen0 = findViewById(R.id.delete_screen0);
        mScreen1 = findViewById(R.id.delete_screen1);
        mContentLoadingProgressBar = (android.support.v4.widget.ContentLoadingProgressBar) findViewById(R.id.loadingProgressBar);
        // Hidden at start and shown only while the delete request is running.
        mContentLoadingProgressBar.hide();

        final CheckBox yesBox = (CheckBox) findViewById(R.id.delete_yesbox);
        yesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box is the only way the remove button gets a click handler, and
                // unchecking removes it again, so the request cannot start without this
                // confirmation.
                if (isChecked == true)
                    activateRemoveServiceButton();
                else
                    deactivateRemoveServiceButton();
            }
        });

        // Enlarge the checkbox's touch area.
        final View parent = (View) yesBox.getParent();
        // Posted so it runs after layout, because before that getHitRect would report an empty
        // rectangle. The hit rect is in the parent's coordinates, which is what a TouchDelegate
        // set on the parent expects. Example: a 48 by 48 pixel box grows to 248 by 448 pixels.
        parent.post(new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                yesBox.getHitRect(rect);
                rect.left -= 100;
                rect.top -= 200;
                rect.bottom += 200;
                rect.right += 100;
                parent.setTouchDelegate(new TouchDelegate(rect, yesBox));
            }
        });

        Button cancelButton = (Button) findViewById(R.id.delete_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();

        // Once deletion has started, pausing goes straight through the onDestroy logic, so leaving
        // the screen ends the process instead of returning to the app.
        if (mStartedDeletionProcess)
            onDestroy();

        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0, 0);

        // The flag is written with commit, which is synchronous, because System.exit follows at
        // once and an asynchronous apply could be lost.
        if (mStartedDeletionProcess) {
            // Force the app to restart once the account has been removed.
            SharedPreferences preferences = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
            preferences.edit().putBoolean("restartforced", true).commit();

            System.exit(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, simply closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }


    private void activateRemoveServiceButton() {
        Button removeserviceButton = (Button) findViewById(R.id.delete_removeservice);

        removeserviceButton.setTextColor(Color.WHITE);
        removeserviceButton.setBackgroundResource(R.drawable.red_selector);

        // A new watcher is made each time the box is checked; whichever one the field holds when
        // the request runs is the one started by the worker and stopped by the result handlers.
        watcher = new TimeoutWatcher(DeleteActivity.this);

        final Activity activity = DeleteActivity.this;
        removeserviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Orientation is locked so a rotation cannot recreate the activity while the
                // worker thread still posts back to this instance.
                Utils.lockOrientation(activity);

                mStartedDeletionProcess = true;

                // Up navigation and the title are removed so the toolbar offers no way out while
                // the request runs.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                setTitle("");

                // Both screens are hidden, leaving only the progress bar visible until a result
                // arrives.
                mScreen0.setVisibility(View.INVISIBLE);
                mScreen1.setVisibility(View.INVISIBLE);

                SharedPreferences preferences = getSharedPreferences("GSON_REQUEST_CACHE", MODE_PRIVATE);
                preferences.edit().remove("KEY_PUSH_NOTIFICATION_IS_ON").commit();

                preferences = getSharedPreferences("GSON_REQUEST_CACHE", MODE_PRIVATE);
                preferences.edit().clear().commit();

                GCMRegistrationManager.getInstance(DeleteActivity.this).unRegister();

                mContentLoadingProgressBar.show();

                // The network call must not run on the main thread, so doDelete gets its own
                // thread and posts its results back to the UI thread itself.
                new Thread(new Runnable() {
                    public void run() {
                        watcher.start();

                        doDelete();
                    }

                }).start();

            }
        });
    }

    private void showFinalScreen() {
        // Kept true here so that closing the final screen, through the X button or otherwise,
        // triggers the restart in onPause and onDestroy.
        mStartedDeletionProcess = true;

        mContentLoadingProgressBar.hide();
        watcher.stop();

        // Only the second screen is shown; the first has stayed hidden since the remove click.
        mScreen1.setVisibility(View.VISIBLE);
        ImageButton xButton = (ImageButton) findViewById(R.id.delete_x);
        xButton.setVisibility(View.VISIBLE);

        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void deactivateRemoveServiceButton() {
        Button removeserviceButton = (Button) findViewById(R.id.delete_removeservice);

        // Grey text on white marks the button as inactive; clearing the listener is what actually
        // disables it.
        removeserviceButton.setTextColor(Color.parseColor("#b8b8b8"));
        removeserviceButton.setBackgroundColor(Color.WHITE);
        removeserviceButton.setOnClickListener(null);
    }

    /**
     * Runs on the worker thread. Local preferences and cache are cleared only after the server
     * accepts the delete. A missing token or a failed request resets the flag and brings back the
     * confirmation screen with an error.
     */
    private void doDelete() {
        SharedPreferences preferences = getSharedPreferences("TrainingAppPrefs", MODE_PRIVATE);
        String token = preferences.getString("pref_token", null);
        // Without a stored token there is nothing to authenticate with, so no request is made.
        if (token == null) {
            showDeleteFailed();
            return;
        } else {
            try {
                URL url = new URL("https://learning-portal.example/api/users/delete/");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);
                // HEADER_VERSION_2 is a two-element array: header name at index 0, value at index
                // 1.
                urlConnection.setRequestProperty(Constants.HEADER_VERSION_2[0], Constants.HEADER_VERSION_2[1]);

                urlConnection.setRequestMethod("DELETE");
                urlConnection.connect();

                final int status = urlConnection.getResponseCode();
                // 200 and 204 both count as success. Any other status, for example 401 or 500, is
                // treated as failure, and no local data is cleared.
                if (status != 200 && status != 204) {
                    showDeleteFailed();
                    return;
                }
            } catch (Exception ex) {
                // Any exception from building the URL, opening the connection or reading the
                // status ends here.
                ex.printStackTrace();
                showDeleteFailed();
                return;
            }

            // Clearing these preferences also removes pref_token, so no later request has a token.
            SharedPreferences.Editor editor = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit();
            editor.clear().commit();
            Utils.deleteCache();

            // The final screen touches views, so it must run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFinalScreen();
                }
            });
        }
    }

    private void showDeleteFailed() {
        // Reset before posting, so leaving the screen after a failure no longer ends the process.
        mStartedDeletionProcess = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContentLoadingProgressBar.hide();
                watcher.stop();
                // Only the confirmation screen returns. The checkbox keeps its state, so the
                // remove button can be pressed again at once.
                mScreen0.setVisibility(View.VISIBLE);
                Toast.makeText(DeleteActivity.this, R.string.retryDialogSomethingWrong, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the forced user locale whenever a configuration change reaches this activity.
        Utils.setForcedUserLocale(DeleteActivity.this);
    }


}
