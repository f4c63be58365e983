/*
 * Runs one training class as a pager of cards, with quiz submission, prev, next and submit
 * buttons, a progress bar and a closing summary page. create stores the class URL, course slug and
 * retake flag as arguments, and onCreate reads them back. onCreateView inflates the layout and
 * starts loading the content; setupUi binds the pager and needs mClazzDetail already loaded.
 * handlePostCardIndexResponse sets up the buttons for each page and freezes the pager on an
 * unanswered quiz until postAnswer's response unfreezes it. goToSummaryView marks the summary as
 * reached, so onDestroy then fires the completion listener.
 */
package com.zallatia.training;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.zallatia.data.CurriculumPostAnswerResponseModel;
import com.zallatia.data.curriculumdetails.CurriculumCard;
import com.zallatia.data.curriculumdetails.CurriculumCardQuiz;
import com.zallatia.data.curriculumdetails.CurriculumPostAnswerBodyModel;
import com.zallatia.server.RequestData;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Constants;
import com.zallatia.utils.Utils;

import java.util.ArrayList;

public class ClazzFragment extends BaseClazzTestFragment {

    String mClazzUrl;
    String mCourseSlug;
    boolean mIsRetake;
    private boolean isSummary = false;
    View mRootView;
    protected FreezableViewPager mFreezableViewPager;

    /**
     * The values go into the arguments Bundle rather than fields, so they survive fragment
     * recreation; the keys must match the ones onCreate reads.
     */
    public static ClazzFragment create(String clazzUrl, String courseSlug, boolean isRetake) {
        ClazzFragment clazzFragment = new ClazzFragment();
        Bundle args = new Bundle();
        args.putString("CLAZZURL", clazzUrl);
        args.putString("COURSESLUG", courseSlug);
        args.putBoolean(EXTRA_IS_RETAKE, isRetake);
        clazzFragment.setArguments(args);
        return clazzFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // These reads only work when the fragment was built through create, since the keys are the
        // ones it writes.
        mClazzUrl = getArguments().getString("CLAZZURL");
        mCourseSlug = getArguments().getString("COURSESLUG");
        mIsRetake = getArguments().getBoolean(EXTRA_IS_RETAKE);

        Utils.setForcedUserLocale(getActivity());

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
        mTracker = analytics.newTracker(Constants.GA_TRACKER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.clazz, null);

        // Giving the root a click listener makes it clickable, so taps are consumed here and do
        // not reach views beneath this fragment, such as a class it was stacked over on retake.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // noop
            }
        });

        loadTrainingContent(mRootView, mClazzUrl, mCourseSlug, mIsRetake);

        return mRootView;
    }

    @Override
    protected void setupUi() {
        mFreezableViewPager = (FreezableViewPager) mRootView.findViewById(R.id.viewPager);
        mViewPager = mFreezableViewPager;
        mAdapter = new BaseClazzTestFragment.ViewPagerAdapter(getChildFragmentManager());
        mFreezableViewPager.setAdapter(mAdapter);
        mFreezableViewPager.setCurrentItem(0);
        // lastCardSeen is one-based, so 3 resumes at pager item 2, and 0 leaves the pager on the
        // first card.
        if (mClazzDetail.lastCardSeen > 0) {
            mFreezableViewPager.setCurrentItem(mClazzDetail.lastCardSeen - 1);
        }

        loadTrainingLayout(mRootView);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The completion listener fires only if the summary was reached; leaving partway through
        // does not notify it.
        if (isSummary) {
            if(onCompleteListener != null) {
                onCompleteListener.onComplete();
            }
        }
    }

    @Override
    protected void processAnswer() {
        try {
            // Exactly five answer slots are checked; with none selected nothing is sent.
            if (mAnswersSelected[0]
                    || mAnswersSelected[1]
                    || mAnswersSelected[2]
                    || mAnswersSelected[3]
                    || mAnswersSelected[4]) {
                CurriculumCard card = mClazzDetail.cards.get(mFreezableViewPager.getCurrentItem());
                // Only quiz cards are submitted; any other card type at the current position is
                // ignored.
                if (card instanceof CurriculumCardQuiz) {
                    mProgressWaiter.show();
                    ArrayList<Integer> selectedAnswers = new ArrayList<Integer>();
                    boolean isCorrect = true;

                    // Slot i maps to answers.get(i). If a card has fewer answers than a selected
                    // slot index, the resulting exception is caught below and only logged.
                    for (int i = 0; i < 5; i++) {
                      if (mAnswersSelected[i]) {
                         selectedAnswers.add(((CurriculumCardQuiz) card).answers.get(i).id);
                      }
                    }
                    // check if correct
                    for (int i = 0; i < ((CurriculumCardQuiz)card).correctAnswer.size(); i++) {
                        if (!selectedAnswers.contains(((CurriculumCardQuiz)card).correctAnswer.get(i))) {
                            isCorrect = false;
                        }
                    }

                    postAnswer((CurriculumCardQuiz) card, selectedAnswers, isCorrect);

                }
            }
        }
        catch(Exception e){
            // Any failure while collecting answers is logged and nothing is posted.
            Utils.logUnexpected(e, null);
        }
    }

    private void postAnswer(final CurriculumCardQuiz card, final ArrayList<Integer> selectedAnswers, final boolean isCorrect) {

        // The body carries the card id plus the selected answer ids, serialized to a JSON string
        // with Gson.
        CurriculumPostAnswerBodyModel curriculumPostAnswerBodyModel = new CurriculumPostAnswerBodyModel();
        curriculumPostAnswerBodyModel.card = card.id;
        for (int i = 0; i < selectedAnswers.size(); i++) {
            curriculumPostAnswerBodyModel.answer.add(selectedAnswers.get(i));
        }
        String body = new Gson().toJson(curriculumPostAnswerBodyModel);


        mProgressWaiter.show();
        GsonRequest<CurriculumPostAnswerResponseModel> curriculumPostAnswerResponseModelGsonRequest =
                new GsonRequest<CurriculumPostAnswerResponseModel>("https://service.example/api/answer/", CurriculumPostAnswerResponseModel.class, Utils.createV3Headers(this.getActivity()), body) {
                    @Override
                    protected void deliverResponse(CurriculumPostAnswerResponseModel response, boolean isFromCache) {
                        ClazzFragment.this.mProgressWaiter.dismiss();

                        // The stored result comes from the server's success flag, not from the
                        // local check in processAnswer.
                        boolean isCorrect = response.success;

                        card.stateAnswer = selectedAnswers;
                        ((CurriculumCardQuiz)ClazzFragment.this.mClazzDetail.cards.get(ClazzFragment.this.mFreezableViewPager.getCurrentItem())).stateCorrect = isCorrect;

                        // Scoring is all or nothing. With pointsTotal 10, a correct answer stores
                        // 10 in both fields and a wrong one stores 0.
                        if (isCorrect) {
                            card.statePoints = card.pointsTotal;
                            card.pointsScored = card.pointsTotal;
                        } else {
                            card.statePoints = 0;
                            card.pointsScored = 0;
                        }

                        ClazzFragment.this.resetAnswerFlags();

                        // The cast assumes the adapter's current page is a quiz fragment, and the
                        // card is redrawn only while that fragment is resumed.
                        FragmentCardQuiz quizFragment = (FragmentCardQuiz) ClazzFragment.this.mAdapter.currentFragment;
                        if (quizFragment.isResumed()) {
                            quizFragment.refreshCard(card, null);
                        }
                        if (ClazzFragment.this.mProgressWaiter != null && ClazzFragment.this.mProgressWaiter.isShowing()) {
                            ClazzFragment.this.mProgressWaiter.dismiss();
                        }

                        // After an answer is accepted, submit is hidden, navigation returns and
                        // the pager is unfrozen so the user can move on.
                        ClazzFragment.this.mAdapter.callNotifyDataChanged();
                        ClazzFragment.this.mSubmitButton.setVisibility(View.INVISIBLE);
                        ClazzFragment.this.mPrevButton.setVisibility(View.VISIBLE);
                        ClazzFragment.this.mNextButton.setVisibility(View.VISIBLE);
                        ClazzFragment.this.mFreezableViewPager.setFrozen(false);
                    }

                    @Override
                    public void deliverError(VolleyError error, CurriculumPostAnswerResponseModel cachedResponse) {
                        // This request is passed along so a retry dialog can resend the same
                        // object.
                        ClazzFragment.this.handleDefaultErrors(this, error);
                        ClazzFragment.this.mProgressWaiter.dismiss();
                    }
                }.sendRequest(getActivity());
        // Registering the request in the cancel-on-destroy list ties its lifetime to this
        // fragment.
        requestToCancelOnDestroy.add(curriculumPostAnswerResponseModelGsonRequest);
    }

    @Override
    protected void handleDefaultErrors(final GsonRequest retryGsonRequest, VolleyError error) {
        // Only one error dialog is shown at a time; an error that arrives while one is showing
        // gets no dialog of its own.
        if(errorElertDialog == null || !errorElertDialog.isShowing()) {

            AlertDialog.Builder builder = null;
            // Connection and timeout errors offer a retry with their own image and message; every
            // other error only offers to dismiss.
            if (error instanceof NoConnectionError) {
                builder = RetryDialog.buildRetryDialog(getActivity(), R.drawable.error_no_connection, getString(R.string.network_error_try_again), getString(R.string.network_error_oops), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (errorElertDialog != null) {
                            errorElertDialog.dismiss();
                        }
                        // The retry reconfigures the same request through its cache setters and
                        // resends it from the current activity.
                        retryGsonRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(false).setShouldOnlyNotifyFromCache(true).sendRequest(getActivity());
                    }
                });
            } else if (error instanceof TimeoutError) {
                builder = RetryDialog.buildRetryDialog(getActivity(), R.drawable.error_timeout, getString(R.string.network_error_try_again), getString(R.string.retryDialogOops), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (errorElertDialog != null) {
                            errorElertDialog.dismiss();
                        }
                        retryGsonRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(false).setShouldOnlyNotifyFromCache(true).sendRequest(getActivity());
                    }
                });
            } else {
                builder = RetryDialog.buildRetryDialog(getActivity(), R.drawable.error_404, getString(R.string.retryDialogGoBack), getString(R.string.retryDialogSomethingWrong), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (errorElertDialog != null) {
                            errorElertDialog.dismiss();
                        }
                    }
                });
            }

            // Cancelling by back press or an outside tap also dismisses the dialog.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (errorElertDialog != null) {
                        errorElertDialog.dismiss();
                    }
                }
            });
            // The dialog is kept in the field so the check above sees it while it is showing.
            errorElertDialog = builder.create();
            errorElertDialog.show();
        }
    }

    @Override
    public void handlePostCardIndexResponse(int pageNumber) {
        ProgressBar progress = (ProgressBar) mRootView.findViewById(R.id.clazz_progress);
        // Integer percentage: page 3 of 8 cards gives 300 / 8 = 37, and a page index equal to the
        // card count gives 100.
        progress.setProgress( (pageNumber * 100 )/mClazzDetail.cards.size());

        // PREV
        if (pageNumber == 0) {
            // Only prev is hidden on the first page; next keeps whatever visibility it already
            // had.
            mPrevButton.setVisibility(View.INVISIBLE);
        }
        else {
            mPrevButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
        }

        // On the first unanswered question only submit is shown and the pager is frozen, so the
        // user must answer before moving on; deliverResponse undoes this.
        if (cardIndexOfFirstUnansweredQuestion() == pageNumber) {
            mSubmitButton.setVisibility(View.VISIBLE);
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
            mFreezableViewPager.setFrozen(true);
        }
        else
        {
            mSubmitButton.setVisibility(View.INVISIBLE);
        }

        // An index equal to the card count lies past the last card and starts the summary request;
        // any other page dismisses a spinner that is still showing.
        if (pageNumber == mClazzDetail.cards.size()) {
            runSummaryRequestTask();
        }
        else if (mProgressWaiter != null && mProgressWaiter.isShowing()) {
            mProgressWaiter.dismiss();
        }
    }

    @Override
    public void successHandler(RequestData reqData) {
        String reqUrl = reqData.reqUrl;
        if (reqUrl.equals("https://service.example/api/answer/")) {

        }
    }

    @Override
    protected void goToSummaryView() {
        // Setting this flag is what makes onDestroy notify the completion listener.
        isSummary = true;

        // The pager is frozen so the user cannot swipe back from the summary.
        mFreezableViewPager.setFrozen(true);

        View bottombar = mRootView.findViewById(R.id.clazz_bottombar);
        bottombar.setBackgroundColor(Color.parseColor("#039BE5"));

        // Classes with difficulty above 200 label the button "got it" instead of "done".
        if (mClazzDetail.difficulty > 200) {
            mNextButton.setText(R.string.GOTIT);
        } else {
            mNextButton.setText(R.string.capital_done);
        }
        mNextButton.setTextColor(Color.WHITE);
        mNextButton.setTextSize(14);
        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        mPrevButton.setText(R.string.clazz_retake_class);
        mPrevButton.setTextColor(Color.WHITE);
        mPrevButton.setTextSize(14);
        mPrevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retake pops this class, then adds a new instance with isRetake true over the
                // content view, on the back stack.
                getFragmentManager().popBackStack();
                getFragmentManager()
                        .beginTransaction()
                        .add(android.R.id.content,
                                ClazzFragment.create(mClazzUrl, mCourseSlug, true))
                        .addToBackStack(null).commit();
            }
        });

        String titleText;
        String infoText;

        int totalPoints = getTotalPossiblePoints();
        int earnedPoints = getEarnedPoints();

        // A full score, such as 30 of 30, shows the "aced" text and hides retake; anything less
        // shows "earned 20/30 points" and keeps retake available.
        if (totalPoints == earnedPoints) {
            titleText = getString(R.string.clazz_you_did_it);
            infoText = getString(R.string.clazz_aced) + earnedPoints + getString(R.string.class_points);
            mPrevButton.setVisibility(View.INVISIBLE);
        }
        else {
            titleText = getString(R.string.class_complete);
            infoText = getString(R.string.class_earned) + earnedPoints + "/" + totalPoints + getString(R.string.class_points);
        }

        // The summary text is filled in only when the adapter's current page is the summary
        // fragment.
        if (mAdapter.currentFragment instanceof FragmentCardSummary) {

            ((FragmentCardSummary) mAdapter.currentFragment).setContents(titleText, infoText, earnedPoints + " ", mSlug);
        }
        // The analytics category joins the course slug and the user's lowercase locale, and the
        // action is the class slug, with the label "end" marking completion.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("training_" + mCourseSlug + "-" + Utils.getCurrentUserLocaleLowerCase(getActivity()))
                .setAction(mClazzDetail.slug)
                .setLabel("end")
                .build());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The forced locale is applied again after a configuration change, so the screen keeps the
        // user's chosen language.
        Utils.setForcedUserLocale(getActivity());
    }
}
