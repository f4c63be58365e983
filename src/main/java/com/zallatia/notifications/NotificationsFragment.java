/*
 * Loads the user's notifications page by page, shows them as a list of poll and info rows, and
 * sends poll answers back to the server. onCreateView starts loadNotifications at page 1. Each
 * delivered page is appended to mNotifications and triggers the next request until a response has
 * no next link. showUi then reports every loaded notification as seen and attaches
 * NotificationsListAdapter, which reads mNotifications by position. Tapping a poll button calls
 * answerPoll, which fills and flips the row and posts the answer on a background thread;
 * refreshNotifications empties the shared list and reruns the same page chain.
 */
package com.zallatia.notifications;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.data.Notification;
import com.zallatia.data.NotificationObjectModel;
import com.zallatia.data.Profile;
import com.zallatia.data.notification.NotificationSeenRequestModel;
import com.zallatia.data.notification.NotificationSeenResponseModel;
import com.zallatia.productdetails.FlipListener;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends BaseFragment {

	/**
	 * Kept so the cache-clearing thread in postPollResponse can read preferences and call Utils
	 * without going through getActivity().
	 */
	Context applicationContext;
	private LayoutInflater mInflater;
	/**
	 * The one list shared by the paging callbacks, the adapter and the poll methods; adapter
	 * positions and the notificationIndex arguments of answerPoll and postPollResponse all index
	 * into it.
	 */
	private ArrayList<Notification> mNotifications;
	private View mRootView;
	private ContentLoadingProgressBar mContentLoadingProgressBar = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		applicationContext = getContext().getApplicationContext();
		mNotifications = new ArrayList<Notification>();

		mRootView = inflater.inflate(R.layout.notifications, null);
		mContentLoadingProgressBar = (ContentLoadingProgressBar) mRootView
				.findViewById(R.id.loadingProgressBar);
		// The spinner stays visible through every page request and is hidden only in showUi, after
		// the last page has arrived.
		mContentLoadingProgressBar.show();

		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Page numbers start at 1, and each later page is requested from the callback of the
		// previous one.
		loadNotifications(1);

		return mRootView;
	}

	/**
	 * Requests run one after another, not in parallel: if pages 1 and 2 carry a next link and page
	 * 3 does not, the calls go 1, 2, 3, items are appended in that order, and showUi runs once.
	 */
	private void loadNotifications(final int index) {
			GsonRequest<NotificationObjectModel> notificationObjectModelGsonRequest = new GsonRequest<NotificationObjectModel>(
					"https://trainup.withgoogle.com/api/notifications/?page="
							+ index + "&format=json",
					NotificationObjectModel.class, Utils.createV3Headers(getActivity())) {

				@Override
				protected void deliverResponse(NotificationObjectModel response, boolean isFromCache) {
					for (Notification notification: response.results) {
						mNotifications.add(notification.flatternGson());
					}
					// A null or empty next value ends the chain; any non-empty value requests
					// index + 1, whatever URL it holds.
					if (response.next != null && response.next.length() >= 1) {
						loadNotifications(index + 1);
					} else {
						showUi();
					}
				}

				@Override
				public void deliverError(VolleyError error, NotificationObjectModel cachedResponse) {
					// When a cached response exists, the error is dropped and nothing is shown for
					// it; only a failure with no cached copy goes to the inherited error handling.
					if (cachedResponse == null) {
						handleDefaultErrors(this, error);
					}
				}
			}.setShouldCacheResponse(true).setShouldOnlyNotifyFromCache(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());
			// Kept in the inherited requestToCancelOnDestroy list together with the seen request
			// from showUi.
			requestToCancelOnDestroy.add(notificationObjectModelGsonRequest);

	}

	/**
	 * Clearing first matters because the paging callbacks only append; without it, a refresh would
	 * list every notification twice.
	 */
	public void refreshNotifications() {
		mNotifications.clear();
		mContentLoadingProgressBar.show();
		loadNotifications(1);
	}

	private void showUi() {
		//first mark the loaded notifications as seen on the backend
        ArrayList<NotificationSeenRequestModel> notificationSeenRequestModels = new ArrayList<>();
        for (Notification notification:mNotifications) {
            // One entry per loaded notification, keyed by subtype and slug, so duplicate
            // notifications produce duplicate entries.
            notificationSeenRequestModels.add(new NotificationSeenRequestModel(notification.subtype, notification.slug));
        }

        // Both callbacks are empty, so the result of the seen report never changes what is
        // displayed, and the list is built right after sending without waiting for a reply.
        GsonRequest<NotificationSeenResponseModel> gsonRequest = new GsonRequest<NotificationSeenResponseModel>("https://trainup.withgoogle.com/api/notifications/seen/",
				NotificationSeenResponseModel.class, Utils.createDefaultHeaders(getActivity()), new Gson().toJson(notificationSeenRequestModels)) {

			@Override
			protected void deliverResponse(NotificationSeenResponseModel response, boolean isFromCache) {
			}

			@Override
			public void deliverError(VolleyError error, NotificationSeenResponseModel cachedResponse) {

			}
		}.sendRequest(getActivity());
        requestToCancelOnDestroy.add(gsonRequest);

		mContentLoadingProgressBar.hide();

		ListView listView = (ListView) mRootView
				.findViewById(R.id.notificationsListView);
		// A new adapter is created on every showUi call, including each refresh.
		NotificationsListAdapter listAdapter = new NotificationsListAdapter();
		listView.setAdapter(listAdapter);
	}

	/**
	 * Serves both a fresh tap (skipAnimation false) and the redraw of a poll that already has a
	 * chosenAnswer (true). answerId is 1-based: the third button passes 3, and result row index 2
	 * is highlighted because 3 == 2 + 1.
	 */
	private void answerPoll(final View pollContainer, final int notificationIndex, final int answerId,
			boolean skipAnimation) {
		Notification notification = mNotifications.get(notificationIndex);
		notification.selectAnswer(answerId);

		View frontView = pollContainer
				.findViewById(R.id.flip_frontview);
		View backView = pollContainer
				.findViewById(R.id.flip_backview);

		TextView resultTitle = (TextView) backView
				.findViewById(R.id.notifications_listitem_result_title);
		resultTitle.setText(getString(R.string.notification_results_for)
				+ notification.title);

		TextView resultCount = (TextView) backView
				.findViewById(R.id.notifications_listitem_result_count);

		// Boost polls show the coin count and the boost question on the back side and hide the
		// result title and response count.
		if (notification.isBoost) {
			backView.findViewById(R.id.layoutCoins).setVisibility(View.VISIBLE);
			backView.findViewById(R.id.viewLine).setVisibility(View.GONE);

			TextView textViewCoins = (TextView) backView.findViewById(R.id.textViewCoins);
			textViewCoins.setText(""+notification.coins);

			TextView textViewBoostQuestion = (TextView) backView.findViewById(R.id.textViewBoostQuestion);
			textViewBoostQuestion.setText(notification.content);

			backView.findViewById(R.id.notifications_listitem_result_title).setVisibility(View.GONE);
			backView.findViewById(R.id.notifications_listitem_result_count).setVisibility(View.GONE);
		}

		// The plural suffix is appended only when the count is greater than 1, so counts of 0 and
		// 1 keep the singular wording.
		String resultCountMessage = getString(R.string.notification_based_on)
				+ notification.resultResponsesCount
				+ getString(R.string.notification_results);
		if (notification.resultResponsesCount > 1) {
			resultCountMessage += getString(R.string.notification_s);
		}
		resultCount.setText(resultCountMessage);

		// The three arrays run in parallel with five slots each, so resultCounts and answerTexts
		// may hold at most five entries; index i uses the i-th id of every array.
		int[] idResultContainer = { R.id.notifications_listitem_result_response0,
				R.id.notifications_listitem_result_response1,
				R.id.notifications_listitem_result_response2,
				R.id.notifications_listitem_result_response3,
				R.id.notifications_listitem_result_response4 };
		int[] idResultPercentage = {
				R.id.notifications_listitem_result_response0_percentage,
				R.id.notifications_listitem_result_response1_percentage,
				R.id.notifications_listitem_result_response2_percentage,
				R.id.notifications_listitem_result_response3_percentage,
				R.id.notifications_listitem_result_response4_percentage };
		int[] idResultAnswer = {
				R.id.notifications_listitem_result_response0_answer,
				R.id.notifications_listitem_result_response1_answer,
				R.id.notifications_listitem_result_response2_answer,
				R.id.notifications_listitem_result_response3_answer,
				R.id.notifications_listitem_result_response4_answer };

		for (int i = 0; i < notification.resultCounts.size(); i++) {
			View resultContainer = backView.findViewById(idResultContainer[i]);
			resultContainer.setVisibility(View.VISIBLE);
			final TextView resultPercentage = (TextView) resultContainer
					.findViewById(idResultPercentage[i]);
			// Integer arithmetic multiplies before dividing and truncates: with counts 1, 1, 1 of
			// 3 responses, each row shows 33%, summing to 99. A resultResponsesCount of zero would
			// throw ArithmeticException here.
			int percent = notification.resultCounts.get(i)
					* 100
					/ notification.resultResponsesCount;
			resultPercentage.setText(percent + "%");
			TextView resultAnswer = (TextView) resultContainer
					.findViewById(idResultAnswer[i]);
			resultAnswer.setText(notification.answerTexts.get(i));

			if (answerId == i + 1) {
				highlightResult(resultContainer, resultPercentage, resultAnswer);
			}
		}

		// A redrawn answered poll goes straight to its back side, with no animation and no network
		// post.
		if (skipAnimation) {
			frontView.setVisibility(View.INVISIBLE);
			backView.setVisibility(View.VISIBLE);
		} else {

			ValueAnimator flipAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			// FlipListener gets every animated value between 0 and 1 and uses it to move between
			// the front and back views it holds.
			FlipListener flipper = new FlipListener(frontView, backView);
			flipAnimator.addUpdateListener(flipper);
			flipAnimator.reverse();
			flipAnimator.end();
			flipAnimator.start();

			// The network post runs only on the animated path, which is reached from a button tap;
			// an already answered poll redrawn with skipAnimation is not posted again.
			// HttpsURLConnection blocks, and Android does not allow network calls on the main
			// thread, so the post runs on its own thread.
			new Thread(new Runnable() {
				public void run() {
					postPollResponse(notificationIndex, answerId);
				}
			}).start();
		}
	}

	/**
	 * Runs on the worker thread started by answerPoll and sends a JSON body with poll_id set to
	 * the notification's id and answer set to the 1-based answerId.
	 */
	private void postPollResponse(int notificationIndex, int answerId) {
		Notification notification = mNotifications.get(notificationIndex);
		try {

			URL url = new URL(
					"https://trainup.withgoogle.com/api/notifications/poll/answer/");
			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();

			urlConnection.setDoOutput(true);

			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty(Constants.HEADER_VERSION_3[0], Constants.HEADER_VERSION_3[1]);

			// Reads the stored token; when none is stored, the request is sent without an
			// Authorization header.
			String token = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
			if (token != null) {
				urlConnection.setRequestProperty("Authorization", "Bearer " + token);
			}
			urlConnection.setRequestMethod("POST");
			JSONObject answerJson = new JSONObject();
			answerJson.put("poll_id", notification.id);
			answerJson.put("answer", answerId);
			OutputStream os = urlConnection.getOutputStream();
			os.write((answerJson.toString()).getBytes());
			os.flush();
			os.close();
			// getResponseCode makes the connection finish the exchange and read the status; the
			// code itself is discarded and the response body is never read.
			urlConnection.getResponseCode();
			urlConnection.disconnect();

			// delete all cache & refresh
			new Thread(new Runnable() {
				public void run() {
					for (int i = 1; i < 5; i++) {
						String url = "https://trainup.withgoogle.com/api/notifications/?page=" + i
								+ "&format=json";
						GsonRequest.clearCache(applicationContext, url);
					}
					// fetch again
					String authToken = applicationContext
							.getSharedPreferences("TrainingAppPrefs",
									Context.MODE_PRIVATE).getString("pref_token", null);
					Utils.refreshNotifications(applicationContext, authToken,
							0);
					Utils.refreshNotifications(applicationContext, authToken,
							1);
				}
			}).start();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one row per entry of mNotifications, using the position as the item id.
	 */
	public class NotificationsListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mNotifications.size();
		}

		@Override
		public Object getItem(int position) {
			return mNotifications.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// always inflate a fresh row so no visibility state is carried over
			final View v = mInflater.inflate(
					R.layout.notifications_listitem, null);

			Notification notification = (Notification) getItem(position);
			// Only the subtype "poll" gets the poll layout; every other subtype is shown as an
			// info row.
			if (notification.subtype.equals("poll")) {
				final View pollContainer = v
						.findViewById(R.id.notifications_listitem_poll);
				pollContainer.setVisibility(View.VISIBLE);

				// A chosenAnswer of 0 means unanswered, which works because answers are numbered
				// from 1.
				if (notification.chosenAnswer != 0) {
					answerPoll(pollContainer, position,
							notification.chosenAnswer, true /* skip animation */);
				} else {

					TextView title = (TextView) pollContainer
							.findViewById(R.id.notifications_listitem_poll_title);
					title.setText(notification.title);
					TextView date = (TextView) pollContainer
							.findViewById(R.id.notifications_listitem_poll_date);
					SimpleDateFormat convertFormatter = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss.sss'Z'");
					SimpleDateFormat formatter = new SimpleDateFormat(
							getLocaleDateFormat());
					// If parsing fails, the default of the current time stays in place, so the row
					// shows today's date.
					Date parsedDate = new Date();
					try {
						parsedDate = convertFormatter.parse(notification.publishedDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					date.setText(formatter.format(parsedDate));

					if (notification.isBoost) {
						TextView textViewBoostCoinsWillEarned = (TextView) pollContainer.findViewById(R.id.textViewBoostCoinsWillEarned);
						textViewBoostCoinsWillEarned.setVisibility(View.VISIBLE);
						String text = getString(R.string.completeThisBoostPollToEarnCoins);
						textViewBoostCoinsWillEarned.setText(text);
					}

					TextView content = (TextView) pollContainer
							.findViewById(R.id.notifications_listitem_poll_content);
					content.setText(notification.content);
					int[] idPollButton = { R.id.notifications_listitem_poll_button0,
							R.id.notifications_listitem_poll_button1,
							R.id.notifications_listitem_poll_button2,
							R.id.notifications_listitem_poll_button3,
							R.id.notifications_listitem_poll_button4 };
					// One button per answer text, in order; buttons beyond the number of answers
					// keep the visibility they have in the layout.
					for (int i = 0; i < notification.answerTexts.size(); i++) {
						final int finalI = i;
						Button button = (Button) pollContainer
								.findViewById(idPollButton[i]);
						button.setVisibility(View.VISIBLE);
						button.setText(notification.answerTexts.get(i));
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// finalI + 1 turns the 0-based button index into the 1-based
								// answer id that answerPoll and postPollResponse expect.
								answerPoll(pollContainer, position, finalI + 1,
										false /* do not skip animation */);
							}
						});
					}
				}
			} else {
				View infoContainer = v
						.findViewById(R.id.notifications_listitem_info);
				infoContainer.setVisibility(View.VISIBLE);

				ImageView image = (ImageView) v
						.findViewById(R.id.notifications_listitem_info_image);
				// An empty image string hides the image view.
				if (notification.image.length() < 1) {
					image.setVisibility(View.GONE);
				} else {
					// The size token in the image URL is replaced, so a URL ending in s1600 is
					// loaded as s800, or as s1200 on tablets; a URL without s1600 is used as is.
					String resolution = "s800";
					if (Trainup.isTablet()) {
						resolution = "s1200";
					}

					Utils.loadImageWithPicasso(
							getActivity(),
							notification.image.replace("s1600", resolution),
							image);
				}
				TextView title = (TextView) infoContainer
						.findViewById(R.id.notifications_listitem_info_title);
				title.setText(notification.title);

				TextView date = (TextView) infoContainer
						.findViewById(R.id.notifications_listitem_info_date);
				SimpleDateFormat convertFormatter = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.sss'Z'");
				SimpleDateFormat formatter = new SimpleDateFormat(
						getLocaleDateFormat());
				Date parsedDate = new Date();
				try {
					parsedDate = convertFormatter.parse(notification.publishedDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				date.setText(formatter.format(parsedDate));

				TextView content = (TextView) infoContainer
						.findViewById(R.id.notifications_listitem_info_content);
				content.setText(notification.content);

				Log.v("NOTIFICATION",notification.title+" : "+notification.linking);

				Button button = (Button) infoContainer
						.findViewById(R.id.notifications_listitem_info_button);
				// The inherited handler gets the button and the spinner and decides where a tap on
				// the info row leads.
				handleDefaultNotificationNavigation(notification, button,mContentLoadingProgressBar);
			}
			return v;
		}
	}

	/**
	 * Starts from the device language and country, for example "en" and "US" giving "en_US". A
	 * stored profile whose hasValidJson is set overrides this. The result is lower-cased, so
	 * "en_US" becomes "en_us".
	 */
	private String getCurrentLocale() {
		String locale = getResources().getConfiguration().locale
				.getLanguage()
				+ "_"
				+ getResources().getConfiguration().locale.getCountry();
		try {
			// An empty stored string makes new JSONObject throw JSONException, which is caught, so
			// the device locale is kept.
			String jsonString = getContext()
					.getSharedPreferences("TrainingAppPrefs",
							Context.MODE_PRIVATE).getString("userprofilejson",
							"");
			Profile profile = new Profile(new JSONObject(jsonString));
			if (profile.hasValidJson) {
				locale = profile.locale;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return locale.toLowerCase();
	}

	/**
	 * Falls back to month-first when no profile is stored or the stored JSON fails to parse.
	 */
	private String getLocaleDateFormat() {
		String dateFormat = "MM-dd-yyyy";
		try {
			String jsonString = getContext()
					.getSharedPreferences("TrainingAppPrefs",
							Context.MODE_PRIVATE).getString("userprofilejson",
							"");
			Profile profile = new Profile(new JSONObject(jsonString));
			if (profile.hasValidJson) {
				// With a valid profile, "fr_FR" gives dd-MM-yyyy, "en_US" gives MM-dd-yyyy, and
				// any locale not listed, such as "de_DE", gives yyyy-MM-dd. Matching ignores case.
				if (profile.locale.equalsIgnoreCase("en_US")) {
					dateFormat = "MM-dd-yyyy";
				} else if (profile.locale.equalsIgnoreCase("en_AU")
						|| profile.locale.equalsIgnoreCase("en_GB")
						|| profile.locale.equalsIgnoreCase("fr_FR")
						|| profile.locale.equalsIgnoreCase("pt_BR")) {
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
