/*
 * Builds the home screen: a greeting, three section buttons, coin and point counters, and up to
 * three notification cards, some of them polls the user can answer in place. The profile is read
 * first from cached JSON in preferences. A background thread then waits for an auth token, fetches
 * a fresh profile, stores it and calls loadContentIfPossible again, and mIsLoaded keeps the screen
 * from being built twice for one view. Scores and homepage notifications arrive through
 * GsonRequests added to requestToCancelOnDestroy. A failed profile fetch or poll post opens a
 * retry dialog whose button repeats the same work, and rootView is shared with worker threads and
 * is null between onDestroyView and the next onCreateView.
 */
package com.zallatia.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.data.Notification;
import com.zallatia.data.NotificationObjectModel;
import com.zallatia.data.Profile;
import com.zallatia.data.UserScoreModel;
import com.zallatia.gcm.GCMRegistrationManager;
import com.zallatia.notifications.NotificationDetailsFragment;
import com.zallatia.productdetails.FlipListener;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.trainingApp.MovedTrainingSplash;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.ImageCache;
import com.zallatia.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

	/**
	 * Set once content has been shown from a valid profile in the current view. It stops later
	 * profile loads from reinitialising the screen; onDestroyView clears it for the next view.
	 */
	private boolean mIsLoaded = false;
	/**
	 * Written by loadContentIfPossible on the UI thread and by the refresh worker thread;
	 * setUserIcon and getGreetingMessage read it, so initContents may only run once a valid
	 * profile has been stored here.
	 */
	private Profile mProfile;
	/**
	 * Notifications in card order: entry i backs the card home_notifications_cardi, and poll click
	 * handlers, answerPoll and postPollResponse all look a notification up by that index.
	 */
	private ArrayList<Notification> mNotifications;

	/**
	 * Set in onCreateView and nulled in onDestroyView; loadContentIfPossible and setUserIcon check
	 * it, so work that arrives from other threads or after a delay does nothing while no view
	 * exists.
	 */
	private View rootView;

    /**
     * Spinner shown until content loads; it is hidden by loadContentIfPossible and also as soon as
     * the homepage request is sent, and it is passed on to handleDefaultNotificationNavigation.
     */
    ContentLoadingProgressBar progressBar;

    // At onCreate, get push token code
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register for push notifications only while the notification toggle has never been stored
        boolean hasNotificationVal = getActivity().getSharedPreferences("GSON_REQUEST_CACHE", Context.MODE_PRIVATE).contains("KEY_PUSH_NOTIFICATION_IS_ON");
		// contains() only checks that the key is present, not its value, so once the toggle is
		// stored either on or off, later creations skip registration.
		if(!hasNotificationVal) {
            GCMRegistrationManager.getInstance(getActivity()).register();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself;
		// the placeholder icon stays until setUserIcon loads the profile picture.
		rootView = inflater.inflate(R.layout.home, container, false);
		((ImageView) rootView.findViewById(R.id.home_usericon)).setImageResource(R.drawable.usericon_placeholder);

        progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.loadingProgressBar);

        // The score request does not depend on the profile, so it starts on every view creation,
        // before any profile is known.
        loadKnowledgePointsAndCoins();

		// Cached profile first, so a returning user sees content at once; refreshProfile then
		// fetches a fresh copy, and its later loadContentIfPossible call does nothing if this one
		// already loaded.
		loadContentIfPossible();
		refreshProfile();

        ((MainDrawerActivity)getActivity()).checkForNotifications();

		// Checks if we have any notifications received from the push service in the background.
		String notificationDataString = getActivity().getIntent().getStringExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA");
		if (notificationDataString != null) {
			Gson gson = new Gson();
			// A notification with details opens its details fragment over the activity content,
			// added to the back stack so Back returns here; any other kind switches the drawer to
			// the notifications section.
			Notification notification = gson.fromJson(notificationDataString, Notification.class);
			if (notification.details) {
				NotificationDetailsFragment fragment = NotificationDetailsFragment.create("https://service.example/api/notification/" + notification.slug + "?format=json");
				getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
			} else {
				((MainDrawerActivity) mActivity).showSection(Constants.FRAGMENTID_NOTIFICATIONS);
			}
			// Clearing the extra on the activity's intent stops the same push from being handled
			// again when the view is recreated while the activity keeps that intent.
			getActivity().getIntent().putExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA", (String)null);
		}

		return rootView;
	}

	/**
	 * Runs from both the UI thread and the refreshProfile thread, so view work is posted with
	 * runOnUiThread. With no cached profile, the empty string makes JSONObject throw, the
	 * exception is logged, and the spinner stays. Once a valid profile has loaded into the current
	 * view, later calls do nothing, as do calls with no view.
	 */
	private void loadContentIfPossible() {
		if (!mIsLoaded && rootView != null) {
			try {
				SharedPreferences settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
				String jsonProfile = settings.getString("userprofilejson", "");
				mProfile = new Profile(new JSONObject(jsonProfile));
				if (mProfile.hasValidJson) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((ContentLoadingProgressBar) rootView.findViewById(R.id.loadingProgressBar)).setVisibility(View.INVISIBLE);
							rootView.findViewById(R.id.home_mainscrollview).setVisibility(View.VISIBLE);
							initContents();
						}
					});
					((MainDrawerActivity)getActivity()).refreshHeaderInfo();
					// Set on the calling thread right after posting, before initContents has
					// actually run, so a second call arriving in between still returns early
					// instead of posting a second build.
					mIsLoaded = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * The cached scores are asked for first and the network copy after; each delivery animates the
     * coin and point counters through Utils.setCountUpKnowledgePoints. A response without details,
     * or any error, leaves the counters as they are.
     */
    public void loadKnowledgePointsAndCoins() {
        GsonRequest<UserScoreModel> gsonRequest = new GsonRequest<UserScoreModel>("https://service.example/api/users/scores/?format=json", UserScoreModel.class, Utils.createV3Headers(getContext())) {
            @Override
            protected void deliverResponse(UserScoreModel response, boolean isFromCache) {
                if (response.details != null) {
                    TextView counterText = (TextView) rootView.findViewById(R.id.home_coins);
                    Utils.setCountUpKnowledgePoints(counterText, response.details.coins);

                    counterText = (TextView) rootView.findViewById(R.id.home_points);
                    Utils.setCountUpKnowledgePoints(counterText, response.details.points);
                }
            }

            @Override
            public void deliverError(VolleyError error, UserScoreModel response) {
            }
        }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());
        // Registered so the request can be cancelled together with the fragment.
        requestToCancelOnDestroy.add(gsonRequest);
    }

    public void refreshProfile() {
		// A new thread is used because the profile fetch below does blocking network I/O and the
		// token wait sleeps.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Activity may have gone
				if (getActivity() != null) {
					SharedPreferences settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
					String authToken = settings.getString("pref_token", null);
					// Polls preferences every 500 ms until a token is stored; the token is read
					// again only while an activity is attached.
					while (authToken == null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (getActivity() != null) {
							authToken = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
						}
					}				
					try {
						// Blocking fetch; an IOException, JSONException or NullPointerException
						// from here on is passed to the retry dialog instead of ending the thread.
						String jsonString = Utils.getUserProfileJson_noCatches(authToken, getActivity());
						// Activity may have gone
						if (getActivity() != null) {
							mProfile = new Profile(new JSONObject(jsonString));
							if (mProfile.hasValidJson) {
								SharedPreferences currentSettings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
								// commit() writes synchronously, which is acceptable on this
								// worker thread and makes sure the cached JSON is in place before
								// loadContentIfPossible reads it below.
								currentSettings.edit().putString("userprofilejson", jsonString).commit();
								
								// Before the closing day, en_US users are sent to the moved-training screen
								if (Utils.isBeforeClosingDay() && mProfile.locale.equalsIgnoreCase("en_US")) {
									Intent in = new Intent();
									in.setClass(getActivity(), MovedTrainingSplash.class);
									// NEW_TASK with CLEAR_TASK replaces the whole task with the
									// splash screen, NO_HISTORY keeps the splash off the back
									// stack once left, and finish ends the current activity.
									in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									getActivity().startActivity(in);
									getActivity().finish();
								}

							}
							// Runs even when the fetched profile was invalid;
							// loadContentIfPossible reads the cache, which is only overwritten by
							// valid JSON, so it then falls back to the last stored copy.
							loadContentIfPossible();
						}
					} catch (IOException | JSONException | NullPointerException e) {
						new GetUserProfileRetryDialog().runDialog(e);
					}
				}
			}
		}).start();
	}

	/**
	 * Shows the shared RetryDialog after a failed profile fetch. runDialog is called on the worker
	 * thread, so the builder is made there and the dialog itself is shown through runOnUiThread.
	 */
	class GetUserProfileRetryDialog {
		private void runDialog(final Exception e) {
			e.printStackTrace();
			
			// A detached fragment only logs; otherwise RetryDialog.isValidDialogCall decides
			// whether a dialog may be shown now.
			if (isDetached()) {
				Log.e("UNEXPECTED", "NO ACTIVITY - HomeFragment, cant show RetryDialog");
			}
			else  if (RetryDialog.isValidDialogCall(getActivity())) 
			{
				
				final String customMessage = null; 
				final boolean isCheckForUnexpectedOn = false;
				final AlertDialog.Builder alertDialogBuilder = RetryDialog.getErrDialogBuilder(getActivity(), e, customMessage, isCheckForUnexpectedOn);
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						final AlertDialog alertDialog = RetryDialog.show(alertDialogBuilder);

						//if user dismisses the dialog, make sure we clear the showing flag
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								RetryDialog.clearShowingFlag();
							}
						});
						alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								RetryDialog.clearShowingFlag();
							}
						});

						// The button lookup happens after show() because an AlertDialog creates
						// its content views only when it is first shown.
						setRetryListener(alertDialog, e);
					}
				});
				
			}
		}			
		
		/**
		 * The try-again button closes the dialog and, unless RetryMgr classes the exception as
		 * unexpected, calls refreshProfile to start a new fetch thread; for unexpected errors it
		 * only closes.
		 */
		private void setRetryListener(final AlertDialog alertDialog, final Exception exception) { 
			final Button tryAgainBtn = (Button) alertDialog.findViewById(R.id.tryAgainBtn);
			tryAgainBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					RetryDialog.tryAgainButtonCloseDialog(alertDialog, getActivity());
					if (RetryDialog.RetryMgr.isUnexpectedError(exception)) {} 
					else {	refreshProfile();	}
				}
			});			
		}
	}
	
	/**
	 * Runs on the UI thread from the block posted in loadContentIfPossible, after mProfile is
	 * valid. The three section buttons follow one pattern: bold font, a ripple over their image on
	 * API 21 and up, and a click that switches the drawer section and sends an analytics event
	 * labelled home- plus the user's locale.
	 */
	public void initContents() {
		setUserIcon();

		Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Bold.ttf");
		TextView textView = (TextView) rootView.findViewById(R.id.home_welcomemessage);
		textView.setText(getGreetingMessage());

		TextView imageTextView = (TextView) rootView.findViewById(R.id.home_products);
		imageTextView.setTypeface(type);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.home_products);
			// The first state set matches pressed and gets the light ripple color; the empty set
			// matches every other state and gets the dark one; the bitmap is the ripple's content
			// and there is no mask.
			RippleDrawable rippleImage = new RippleDrawable(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}}, new int[]{getResources().getColor(android.support.design.R.color.ripple_material_light), getResources().getColor(android.support.design.R.color.ripple_material_dark)}), new BitmapDrawable(getResources(), bm), null);
			imageTextView.setBackground(rippleImage);
		}
		imageTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainDrawerActivity)getActivity()).showSection(Constants.FRAGMENTID_PRODUCTS);
				((MainDrawerActivity)getActivity()).sendAnalytics("home-"+ Utils.getCurrentUserLocaleLowerCase(getContext()), "product_btn", "products");
			}
		});

		TextView trainingView = (TextView) rootView.findViewById(R.id.home_training);
		trainingView.setTypeface(type);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.home_training);
			RippleDrawable rippleImage = new RippleDrawable(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}}, new int[]{getResources().getColor(android.support.design.R.color.ripple_material_light), getResources().getColor(android.support.design.R.color.ripple_material_dark)}), new BitmapDrawable(getResources(), bm), null);
			trainingView.setBackground(rippleImage);
		}
		trainingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainDrawerActivity)getActivity()).showSection(Constants.FRAGMENTID_TRAINING);
				((MainDrawerActivity)getActivity()).sendAnalytics("home-"+ Utils.getCurrentUserLocaleLowerCase(getContext()), "training_btn", "training");
			}
		});

		TextView rewardsView = (TextView) rootView.findViewById(R.id.home_rewards);
		rewardsView.setTypeface(type);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.home_rewards);
			RippleDrawable rippleImage = new RippleDrawable(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}}, new int[]{getResources().getColor(android.support.design.R.color.ripple_material_light), getResources().getColor(android.support.design.R.color.ripple_material_dark)}), new BitmapDrawable(getResources(), bm), null);
			rewardsView.setBackground(rippleImage);
		}
		rewardsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainDrawerActivity)getActivity()).showSection(Constants.FRAGMENTID_REWARDS);
				((MainDrawerActivity)getActivity()).sendAnalytics("home-"+ Utils.getCurrentUserLocaleLowerCase(getContext()), "rewards_btn", "rewards");
			}
		});
		
		showNotifications();

		// setUserIcon is repeated after 500 ms on the welcome view's handler; any exception from
		// posting is ignored.
		try {
			textView.postDelayed(new Runnable() {
				@Override
				public void run() {
					setUserIcon();
				}
			}, 500);
		} catch (Exception e) {
			// do nothing
		}
	}

    private void showNotifications() {
        // A new list per call, so card indexes restart at 0 for this request's results.
        mNotifications = new ArrayList<Notification>();
        GsonRequest<NotificationObjectModel> gsonRequest = new GsonRequest<NotificationObjectModel>("https://service.example/api/homepage/?format=json", NotificationObjectModel.class, Utils.createV3Headers(getActivity())) {
            @Override
            protected void deliverResponse(NotificationObjectModel response, boolean isFromCache) {

                int[] notificationCardIds = new int[] { R.id.home_notifications_card0, R.id.home_notifications_card1, R.id.home_notifications_card2 };

                // Number of cards is the smaller of 3 and the list size: 5 notifications give
                // cards 0 to 2, 2 give only cards 0 and 1, and the unused card keeps its layout
                // visibility.
                int countToShow = 3;
                if (response.notifications.size() < 3) {
                    countToShow = response.notifications.size();
                }

                for (int i = 0; i < countToShow; i++) {
                    // The flattened notification must be in the list before showNotificationCard,
                    // which reads it back at index i.
                    mNotifications.add(response.notifications.get(i).flatternGson());
                    showNotificationCard(rootView.findViewById(notificationCardIds[i]), i);
                }
            }

            @Override
            public void deliverError(VolleyError error, NotificationObjectModel response) {

                // show default error.
                handleDefaultErrors(this, error);
            }

            @Override
            public GsonRequest<NotificationObjectModel> sendRequest(Context context) {
                // Hides the spinner when the request is sent, not when it completes, so a slow or
                // failing response does not leave it spinning.
                progressBar.setVisibility(View.INVISIBLE);

                return super.sendRequest(context);
            }

        }.setShouldCacheResponse(true).setShouldOnlyNotifyFromCache(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());

        requestToCancelOnDestroy.add(gsonRequest);
    }

	/**
	 * Subtype poll shows the poll container, and every other subtype shows the info container with
	 * image, title, date, content and a navigation button. A poll with a nonzero chosenAnswer was
	 * answered before and goes straight to its results, without animation or a new post.
	 */
	private void showNotificationCard(View notificationCard, final int notificationIndex) {

		notificationCard.setVisibility(View.VISIBLE);
		final Notification notification = mNotifications.get(notificationIndex);
		if (notification.subtype.equals("poll")) {
			final View pollContainer = notificationCard.findViewById(R.id.notifications_listitem_poll);
			pollContainer.setVisibility(View.VISIBLE);

			if (notification.chosenAnswer != 0) {
				answerPoll(pollContainer, notificationIndex, notification.chosenAnswer, true);
			}
			else {

				TextView title = (TextView) pollContainer.findViewById(R.id.notifications_listitem_poll_title);
				title.setText(notification.title);

				TextView date = (TextView) pollContainer.findViewById(R.id.notifications_listitem_poll_date);
				// The quoted Z is matched as a literal character; on a ParseException parsedDate
				// keeps the current time, so the card shows today's date.
				SimpleDateFormat converter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				// Output pattern depends on the cached profile locale, for example dd-MM-yyyy for
				// an en_GB profile.
				SimpleDateFormat formatter = new SimpleDateFormat(getLocaleDateFormat());
				Date parsedDate = new Date();
				try {
					parsedDate = converter.parse(notification.publishedDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				date.setText(formatter.format(parsedDate));

				if(notification.isBoost){
					TextView textViewBoostCoinsWillEarned = (TextView)pollContainer.findViewById(R.id.textViewBoostCoinsWillEarned);
					textViewBoostCoinsWillEarned.setVisibility(View.VISIBLE);
					String text = getString(R.string.completeThisBoostPollToEarnCoins);
					textViewBoostCoinsWillEarned.setText(text);
				}

				TextView content = (TextView) pollContainer.findViewById(R.id.notifications_listitem_poll_content);
				content.setText(notification.content);

				int[] pollButtonIds = new int[] {R.id.notifications_listitem_poll_button0, R.id.notifications_listitem_poll_button1, R.id.notifications_listitem_poll_button2, R.id.notifications_listitem_poll_button3, R.id.notifications_listitem_poll_button4};
				// All five buttons are shown, so answerTexts needs at least five entries. Button i
				// submits answer i + 1 because answers are numbered from 1 and 0 means unanswered,
				// as the check above uses; button 2 sends answer 3.
				for (int i = 0; i < 5; i++) {
					// A final copy of the loop index is needed for the anonymous listener to
					// capture.
					final int cachedI = i;
					Button button = (Button) pollContainer.findViewById(pollButtonIds[i]);
					button.setVisibility(View.VISIBLE);
					button.setText(notification.answerTexts.get(i));
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							answerPoll(pollContainer, notificationIndex, cachedI + 1, false);
						}
					});
				}
			}
		}
		else {
			View infoContainer = notificationCard.findViewById(R.id.notifications_listitem_info);
			infoContainer.setVisibility(View.VISIBLE);
			ImageView image = (ImageView) notificationCard.findViewById(R.id.notifications_listitem_info_image);
			// An empty image string hides the ImageView instead of loading anything.
			if (notification.image.length() < 1) {
				image.setVisibility(View.GONE);
			}
			else {
				// The s1600 size in the image URL is replaced with s1200 on tablets and s800
				// otherwise; a URL without s1600 is loaded unchanged.
				String resolution = "s800";
				if (Trainup.isTablet()) {
					resolution = "s1200";
				}
				Utils.loadImageWithPicasso(getActivity(), notification.image.replace("s1600", resolution), image);
			}

			TextView title = (TextView) infoContainer.findViewById(R.id.notifications_listitem_info_title);
			title.setText(notification.title);

			TextView date = (TextView) infoContainer.findViewById(R.id.notifications_listitem_info_date);
			SimpleDateFormat converter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			SimpleDateFormat formatter = new SimpleDateFormat(getLocaleDateFormat());			
			Date parsedDate = new Date();
			try {
				parsedDate = converter.parse(notification.publishedDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			date.setText(formatter.format(parsedDate));

			TextView content = (TextView) infoContainer.findViewById(R.id.notifications_listitem_info_content);
			content.setText(notification.content);

			Button button = (Button) infoContainer.findViewById(R.id.notifications_listitem_info_button);
			handleDefaultNotificationNavigation(notification, button, progressBar);
		}
	}

	/**
	 * Records the answer with selectAnswer, fills the back of the card with each answer's share
	 * and highlights the chosen one. With skipAnimation the back is shown at once; otherwise the
	 * card flips and the answer is posted on a new thread.
	 */
	private void answerPoll(View pollContainer, int notificationIndex, int answerId, boolean skipAnimation) {
		Notification notification = mNotifications.get(notificationIndex);
		notification.selectAnswer(answerId);
		View frontView = pollContainer.findViewById(R.id.flip_frontview);
		View backView = pollContainer.findViewById(R.id.flip_backview);

		// Boost polls show the coin amount and the question and hide the result title and count
		// views; those views still get text below but stay hidden.
		if(notification.isBoost){
			backView.findViewById(R.id.layoutCoins).setVisibility(View.VISIBLE);
			backView.findViewById(R.id.viewLine).setVisibility(View.GONE);

			TextView textViewCoins = (TextView)backView.findViewById(R.id.textViewCoins);
			textViewCoins.setText(""+notification.coins);

			TextView textViewBoostQuestion = (TextView)backView.findViewById(R.id.textViewBoostQuestion);
			textViewBoostQuestion.setText(notification.content);

			backView.findViewById(R.id.notifications_listitem_result_title).setVisibility(View.GONE);
			backView.findViewById(R.id.notifications_listitem_result_count).setVisibility(View.GONE);
		}

		TextView resultTitle = (TextView) backView.findViewById(R.id.notifications_listitem_result_title);
		resultTitle.setText(getString(R.string.notification_results_for) + notification.title);

		TextView resultCount = (TextView) backView.findViewById(R.id.notifications_listitem_result_count);
		String resultCountMessage = getString(R.string.notification_based_on) + notification.resultResponsesCount + getString(R.string.notification_results);
		// The s is appended only when there are more than one response, so exactly one response
		// keeps the singular wording.
		if (notification.resultResponsesCount > 1) {
			resultCountMessage += "s";
		}
		resultCount.setText(resultCountMessage);

		int[] containersViewIDs = new int[] {R.id.notifications_listitem_result_response0, R.id.notifications_listitem_result_response1, R.id.notifications_listitem_result_response2, R.id.notifications_listitem_result_response3, R.id.notifications_listitem_result_response4};
		int[] percentageTextViewIDs = new int[] {R.id.notifications_listitem_result_response0_percentage, R.id.notifications_listitem_result_response1_percentage, R.id.notifications_listitem_result_response2_percentage, R.id.notifications_listitem_result_response3_percentage, R.id.notifications_listitem_result_response4_percentage};
		int[] answerTextViewIds = new int[] {R.id.notifications_listitem_result_response0_answer, R.id.notifications_listitem_result_response1_answer, R.id.notifications_listitem_result_response2_answer, R.id.notifications_listitem_result_response3_answer, R.id.notifications_listitem_result_response4_answer};
		for (int i = 0; i < 5; i++) {
			View resultContainer = backView.findViewById(containersViewIDs[i]);
			resultContainer.setVisibility(View.VISIBLE);

			TextView resultPercentage = (TextView) resultContainer.findViewById(percentageTextViewIDs[i]);
			// Integer division truncates: 1 of 3 responses gives 100 / 3 = 33, so three answers
			// with one response each show 33 + 33 + 33 = 99 percent in total.
			int percent = (notification.resultCounts.get(i) * 100) / (notification.resultResponsesCount);
			resultPercentage.setText(String.valueOf(percent)+ "%");

			TextView resultAnswer = (TextView) resultContainer.findViewById(answerTextViewIds[i]);
			resultAnswer.setText(notification.answerTexts.get(i));

			// answerId counts from 1 and i from 0, so answer 1 highlights container 0.
			if (answerId == i + 1) {
				highlightResult(resultContainer, resultPercentage, resultAnswer);
			}
		}

		if (skipAnimation) {
			frontView.setVisibility(View.INVISIBLE);
			backView.setVisibility(View.VISIBLE);
		}
		else {

			ValueAnimator flipAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			FlipListener flipper = new FlipListener(frontView, backView);

			flipAnimator.addUpdateListener(flipper);
			
			flipAnimator.reverse();
			flipAnimator.end();
			flipAnimator.start();
			
			// The post needs its own thread because postPollResponse does blocking network I/O;
			// answers restored from chosenAnswer take the other branch and are not posted again.
			new Thread(new Runnable() {
				@Override
				public void run() {
					postPollResponse(notificationIndex, answerId);
				}
			}).start();
		}
	}

	/**
	 * Sends a JSON body with poll_id and answer, with the version 3 header and a bearer token when
	 * one is stored. A status outside 200 to 299 is passed to HttpUtil.validateResponseIs200to299.
	 * After success the token is read again and notifications are refreshed through Utils, called
	 * first with 0 and then with 1.
	 */
	private void postPollResponse(final int notificationIndex, final int answerId) {
		Notification notification = mNotifications.get(notificationIndex);

		String reqUrl = "https://service.example/api/notifications/poll/answer/";
		try {
			HttpsURLConnection urlConnection = HttpUtil.getTimeoutHttpsConnection(reqUrl, getActivity());
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty(Constants.HEADER_VERSION_3[0], Constants.HEADER_VERSION_3[1]);
			SharedPreferences settings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
			String token = settings.getString("pref_token", null);
			if (token != null) {
				urlConnection.setRequestProperty("Authorization", "Bearer " + token);
			}
			urlConnection.setRequestMethod("POST");

			JSONObject answerJson = new JSONObject();
			answerJson.put("poll_id", notification.id);
			answerJson.put("answer", answerId);

			OutputStream os = urlConnection.getOutputStream();
			os.write(answerJson.toString().getBytes());
			os.flush();

			os.close();

			// getResponseCode completes the exchange and reads the status; the connection is
			// closed before the status is checked.
			int responseCode = urlConnection.getResponseCode();
			urlConnection.disconnect();
			
			HttpUtil.validateResponseIs200to299(responseCode);

			final SharedPreferences currentSettings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
			String authToken = currentSettings.getString("pref_token", null);
			Utils.refreshNotifications_noCatches(getActivity(), authToken, 0);
			Utils.refreshNotifications_noCatches(getActivity(), authToken, 1);
		} catch (IOException | JSONException e) {
			// Only IOException and JSONException reach the dialog, which is given the same index
			// and answer so a retry posts the same vote.
			new PostPollResponseRetryDialog(notificationIndex, answerId).runDialog(e);
		}
	}
	
	/**
	 * Keeps the card index and answer so the try-again button can post the same answer on a new
	 * thread. As in the profile dialog, the builder is made on the calling worker thread and the
	 * dialog is shown on the UI thread.
	 */
	class PostPollResponseRetryDialog {
		int notificationIndex;
		int answerId;
		
		public PostPollResponseRetryDialog(int notificationIndex, int answerId) {
			this.notificationIndex = notificationIndex;
			this.answerId = answerId;
		}		
		
		private void runDialog(final Exception e) {
			e.printStackTrace();
			
			if (RetryDialog.isValidDialogCall(getActivity())) 
			{
				final AlertDialog.Builder alertDialogBuilder = getErrDialogBuilder(e);
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						final AlertDialog alertDialog = RetryDialog.show(alertDialogBuilder);
						setRetryListener(alertDialog, e);
					}
				});

			}
		}
		
		/**
		 * Same builder options as the profile dialog: no custom message and the unexpected-error
		 * check off.
		 */
		private AlertDialog.Builder getErrDialogBuilder(Exception exception) {
			final boolean isCheckForUnexpectedOn = false;
			final String customMessage = null; 
			return RetryDialog.getErrDialogBuilder(getActivity(), exception, customMessage, isCheckForUnexpectedOn);
		}
		
		private void setRetryListener(final AlertDialog alertDialog, final Exception exception) { 
			final Button tryAgainBtn = (Button) alertDialog.findViewById(R.id.tryAgainBtn);
			tryAgainBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					RetryDialog.tryAgainButtonCloseDialog(alertDialog, getActivity());
					if (RetryDialog.RetryMgr.isUnexpectedError(exception)) {} 
					else {
						// Timeout and No-Network errors post the answer again
						new Thread(new Runnable() {
							@Override
							public void run() {
								postPollResponse(notificationIndex, answerId);
							}
						}).start();
					}
				}
			});			
		}				
	}



	@Override
	public void onDestroyView() {
		// Nulling rootView stops worker threads and delayed calls from touching the destroyed
		// layout, and clearing mIsLoaded lets the next onCreateView build the content again.
		super.onDestroyView();
		rootView = null;
		mIsLoaded = false;
	}

	/**
	 * Needs mProfile to be set. An empty icon URL or a missing view leaves the placeholder and
	 * adds no click handler; otherwise the icon is loaded with Picasso and a click opens the
	 * profile section and sends an analytics event.
	 */
	private void setUserIcon() {
		if (mProfile.userIcon.length() != 0 && rootView != null) {
			ImageView iconImage = (ImageView) rootView.findViewById(R.id.home_usericon);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int height = metrics.heightPixels;
			int width = metrics.widthPixels;
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
			cacheParams.setMemCacheSizePercent(0.25f);
			Utils.loadImageWithPicasso(getActivity(), mProfile.userIcon, iconImage);

			iconImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainDrawerActivity)getActivity()).showSection(Constants.FRAGMENTID_MYPROFILE);
					((MainDrawerActivity)getActivity()).sendAnalytics("home-"+ Utils.getCurrentUserLocaleLowerCase(getContext()), "profile_btn", "profile");
				}
			});
		}
	}

	/**
	 * Chooses the greeting by the stored runcount: values 0 to 7 each have their own phrase around
	 * the given name, and any other value, including 8 and up, uses the default. A runcount of 3,
	 * for example, gives the given name followed by home_what_are_we_working_on. The count is only
	 * read here.
	 */
	private String getGreetingMessage() {
		String message = null;
		
		final SharedPreferences currentSettings = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);		
		int count = currentSettings.getInt("runcount", 0);
			
		switch (count) {
			case 0:
				message = getString(R.string.home_hi) + mProfile.givenName + getString(R.string.home_welcome_to_google);
				break;
			case 1:
				message = getString(R.string.home_welcome_back) + mProfile.givenName + getString(R.string.home_lets_get_started);
				break;
			case 2:
				message = getString(R.string.home_nice_to_see_again) + mProfile.givenName + getString(R.string.period);
				break;
			case 3:
				message = mProfile.givenName + getString(R.string.home_what_are_we_working_on);
				break;
			case 4:
				message = getString(R.string.home_lets_do_this) + mProfile.givenName + getString(R.string.period);
				break;
			case 5:
				message = getString(R.string.home_hi) + mProfile.givenName + getString(R.string.home_ready_to_dig);
				break;
			case 6:
				message = getString(R.string.home_hello) + mProfile.givenName + getString(R.string.home_ready_when_you_are);
				break;
			case 7:
				message = getString(R.string.home_alright) + mProfile.givenName + getString(R.string.home_lets_work_magic);
				break;
			default:
				message = getString(R.string.home_your_kind_of_a_big_deal) + mProfile.givenName + getString(R.string.period);
				break;
		}
		return message;
	}

	/**
	 * Reads the cached profile on every call. en_US gives MM-dd-yyyy; en_AU, en_GB, fr_FR and
	 * pt_BR give dd-MM-yyyy; any other locale gives yyyy-MM-dd. A missing cache or invalid profile
	 * keeps MM-dd-yyyy. Case is ignored, so EN_gb also puts the day first.
	 */
	private String getLocaleDateFormat(){
		String dateFormat = "MM-dd-yyyy";

		try {
			String jsonProfile = getContext().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("userprofilejson", "");
			Profile profile = new Profile(new JSONObject(jsonProfile));
			if (profile.hasValidJson) {
				if(profile.locale.equalsIgnoreCase("en_US"))
					dateFormat = "MM-dd-yyyy";
				else if(profile.locale.equalsIgnoreCase("en_AU") ||
						profile.locale.equalsIgnoreCase("en_GB") ||
						profile.locale.equalsIgnoreCase("fr_FR") ||
						profile.locale.equalsIgnoreCase("pt_BR"))
					dateFormat = "dd-MM-yyyy";
				else
					dateFormat = "yyyy-MM-dd";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dateFormat;
	}
}
