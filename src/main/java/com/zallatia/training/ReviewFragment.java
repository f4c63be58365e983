/*
 * Shows a review of a finished test for one course. On view creation it POSTs the course slug from
 * a worker thread and shows a spinner. The reply arrives in successHandler, which hands it to the
 * UI thread. showUi then parses the "details" object into a header sentence and a list with one
 * row per question. The adapter reads the questions array that showUi stores, so the list is only
 * attached after that array is set.
 */
package com.zallatia.training;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.TimeoutWatcher;
import com.zallatia.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewFragment extends BaseFragment implements HttpUtil.Caller {
    View mRootView;
    public static final String EXTRA_SOURCESLUG = "SOURCESLUG";
    private String mReviewOverview;
    /**
     * Null until showUi parses a reply; the adapter is only created after it is assigned.
     */
    private JSONArray mReviewAnswers;
    private LayoutInflater mInflater;
    private ContentLoadingProgressBar mContentLoadingProgressBar = null;
    private String mCourseSlug;

    /**
     * The slug goes into the arguments Bundle so it survives the fragment being recreated.
     * onCreateView replaces a null slug with "test-1".
     */
    public static ReviewFragment create(String course) {
        ReviewFragment review = new ReviewFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_SOURCESLUG, course);
        review.setArguments(args);
        return review;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slug may be null here; onCreateView swaps in a default before anything reads it.
        mCourseSlug = getArguments().getString(EXTRA_SOURCESLUG);
        Utils.setForcedUserLocale(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with no parent; the fragment manager attaches the returned view to the
        // container.
        mRootView = inflater.inflate(R.layout.review, null);

        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(android.support.design.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationContentDescription(R.string.navigate_up);
        toolbar.setTitle(R.string.activity_label_review);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation pops this fragment, the same as any options item in
                // onOptionsItemSelected.
                getFragmentManager().popBackStack();
            }
        });

        // Must run before loadReviewContent, whose worker thread reads mCourseSlug for the request
        // body.
        if (mCourseSlug == null) {
            mCourseSlug = "test-1";
        }

        mContentLoadingProgressBar = (ContentLoadingProgressBar) mRootView
                .findViewById(R.id.loadingProgressBar);
        // Only showUi hides the spinner, and only after the reply parses without a JSONException.
        mContentLoadingProgressBar.show();

        // Kept because the header and the list rows are inflated in showUi and getView, after this
        // method has returned.
        mInflater = inflater;
        loadReviewContent();

        return mRootView;
    }

    private void loadReviewContent() {
        // The request is sent off the UI thread, so the reply reaches successHandler on a thread
        // that cannot touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String reqUrl = "https://training-api.example/api/review/";
                boolean hasPostReply = true;
                boolean hasVersion2Header = true;

                // Anonymous HashMap subclass filled by an instance initializer; the body is the
                // single entry course to slug.
                Map<String, Object> dataMap = new HashMap<String, Object>() {
                    {
                        put("course", mCourseSlug);
                    }
                };

                // Passing this as the caller routes the reply to successHandler; both boolean
                // flags are true, and addVersion2Header is set again just below.
                RequestData reqData = new RequestData(ReviewFragment.this, "POST", reqUrl,
                        dataMap, hasPostReply, hasVersion2Header);
                reqData.isBackOnError = true;
                reqData.addVersion2Header = true;
                HttpUtil.send(reqData);
            }
        }).start();
    }

    @Override
    public void successHandler(RequestData reqData) {
        // The user may have left the review before its reply arrived: then nothing is shown.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The watcher is started before the hop to the UI thread and stopped as soon as the posted
        // runnable runs.
        final TimeoutWatcher watcher = new TimeoutWatcher(activity);
        watcher.start();
        // Copied into a final local so the anonymous runnable can read it.
        final String reply = reqData.replyContent;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                watcher.stop();
                // Checked again because the fragment can be detached between posting the runnable
                // and its running.
                if (getActivity() != null) {
                    showUi(reply);
                }
            }
        });
    }

    /**
     * Expects {"details": {"number_of_incorrect_answers", "course_name", "questions": [...]}}; any
     * missing key throws, the exception is only printed, and the list stays empty.
     */
    public void showUi(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject detailsObj = jsonObject.getJSONObject("details");

            // Built by concatenation, for example missed-text + "3" + on-text + "Basics" +
            // please-text; the count is read with getString, so a numeric value is turned into
            // text.
            mReviewOverview = getString(R.string.review_you_missed) + detailsObj.getString(
                    "number_of_incorrect_answers")
                    + getString(R.string.review_questions_on) + detailsObj.getString("course_name")
                    + getString(R.string.review_please_review);

            mReviewAnswers = detailsObj.getJSONArray("questions");

            // Populate the ListView
            ListView listView = (ListView) mRootView.findViewById(R.id.reviewListView);
            listView.setAdapter(new ReviewListAdapter());

            // Header showing the review overview
            View headerView = mInflater.inflate(R.layout.review_header, null);
            TextView headerText = (TextView) headerView.findViewById(R.id.review_header);
            headerText.setText(mReviewOverview);
            // The header takes list position 0; adapter positions still start at the first
            // question because ListView wraps the adapter.
            listView.addHeaderView(headerView);
            mContentLoadingProgressBar.hide();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.setForcedUserLocale(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item pops the back stack before the default handling runs.
        getFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }

    // Defines a BaseAdapter to display the list view
    public class ReviewListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mReviewAnswers.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the element at position is not a JSON object.
            JSONObject object = null;
            try {
                object = mReviewAnswers.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the array index.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is always inflated; convertView is not reused
            View view = mInflater.inflate(R.layout.review_item, null);

            TextView review_number = (TextView) view.findViewById(R.id.review_number);
            TextView review_question = (TextView) view.findViewById(R.id.review_question);
            TextView review_status = (TextView) view.findViewById(R.id.review_status);
            TextView review_answer = (TextView) view.findViewById(R.id.review_answer);

            // Each question needs "copy", "correct" and "answers" (elements with "value"); a
            // JSONException leaves the rest of the row as inflated.
            JSONObject questionObject = null;
            try {
                questionObject = mReviewAnswers.getJSONObject(position);
                String question = questionObject.getString("copy");
                String status = "";

                status = getString(R.string.review_your_answer_was);

                boolean isCorrect = questionObject.getBoolean("correct");
                // Right and wrong answers are colored differently; the wrong color is an opaque
                // ARGB int rather than a parsed string.
                if (isCorrect) {
                    status += getString(R.string.review_right);
                    review_answer.setTextColor(Color.parseColor("#00C293"));
                } else {
                    status += getString(R.string.review_wrong);
                    review_answer.setTextColor(0xffff524e);
                }

                JSONArray answersArray = questionObject.getJSONArray("answers");
                String answersString = "";
                // Each answer value is followed by a newline, so ["A","B"] becomes "A\nB\n".
                for (int index = 0; index < answersArray.length(); index++) {
                    answersString += answersArray.getJSONObject(index).getString("value") + "\n";
                }

                // Rows are numbered from 1: position 0 shows "1. ".
                review_number.setText((position + 1) + ". ");
                review_question.setText(question);
                review_status.setText(status);
                review_answer.setText(answersString);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

    }
}
