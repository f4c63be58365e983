/*
 * Loads one training class from the server, merges the user's saved scores into its cards, and
 * shows the cards one per page in a ViewPager, posting each page view and each answer back to the
 * server. Control runs loadTrainingContent (with an optional retake attempt first), then
 * fetchClazzTestData, which chains the class request and the scores request and ends in
 * processJsonFile. processJsonFile runs setupUi on the UI thread and posts an attempt. Paging
 * stops at the first unanswered quiz card, and reaching the page after the last card starts
 * PostSummaryHttpTask. Subclasses supply setupUi, processAnswer and goToSummaryView, and all of
 * them share mClazzDetail, mAdapter.currentFragment, isRetryDialogCallNotifyDataChanged and
 * coinsEarnedOuter.
 */
package com.zallatia.training;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.zallatia.data.CurriculumPostCardIndexBodyModel;
import com.zallatia.data.CurriculumPostSummaryRequestModel;
import com.zallatia.data.CurriculumPostSummaryResponseModel;
import com.zallatia.data.Profile;
import com.zallatia.data.curriculumdetails.ClazzDetail;
import com.zallatia.data.curriculumdetails.CurriculumCard;
import com.zallatia.data.curriculumdetails.CurriculumCardInfo;
import com.zallatia.data.curriculumdetails.CurriculumCardIntro;
import com.zallatia.data.curriculumdetails.CurriculumCardQuiz;
import com.zallatia.data.curriculumdetails.CurriculumCardVideo;
import com.zallatia.data.curriculumdetails.CurriculumPostAttemptBodyModel;
import com.zallatia.data.curriculumdetails.UserScoreCurriculumSlugModel;
import com.zallatia.server.DevOnly;
import com.zallatia.server.HttpAsyncTask;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.ProgressWaiter;
import com.zallatia.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the class and test screens; isClazzFragmentInstance and isTestFragmentInstance
 * tell the two apart by the exact runtime class.
 */
public abstract class BaseClazzTestFragment extends BaseFragment implements HttpUtil.Caller {

    public OnCompleteListener onCompleteListener;
    /**
     * Read in loadTrainingContent, so it must be set before that call to take effect; true shows
     * the cross button instead of the toolbar back arrow.
     */
    public boolean shouldShowCrossButtonInsteadOfBackButton = false;

    public ProgressWaiter getProgressWaiter() {
        return mProgressWaiter;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    public interface OnCompleteListener  {
        void onComplete();
    }

    protected static final int JSON_REQ_CODE = 1;
    protected static final int BGREFRESH_REQ_CODE = 0;
    protected static final int FORCEDANSWERREFRESH_REQ_CODE = 3;
    protected static final int CURRICULUMREFRESH_REQ_CODE = 2;

    public static final String EXTRA_IS_RETAKE = "IS_RETAKE";
    public static final String EXTRA_SOURCESLUG = "SOURCESLUG";

    protected ClazzDetail mClazzDetail;
    protected String mClazzUrl;
    protected ViewPagerAdapter mAdapter;
    protected Button mSubmitButton;
    protected Button mPrevButton;
    protected Button mNextButton;
    protected Tracker mTracker;
    protected String mCourseSlug;
    protected String mSlug;
    protected PostSummaryHttpTask mCurrentPostSummaryHttpTask;
    protected ViewPager mViewPager;
    /**
     * One flag per answer slot, indices 0 to 4, set through setAnswerSelected from quiz card
     * callbacks and cleared by resetAnswerFlags after a successful answer post.
     */
    protected boolean[] mAnswersSelected = new boolean[5];
    protected boolean mLoadedOk = false;
    protected ProgressWaiter mProgressWaiter;
    /**
     * While true, getViewPagerCount stops counting from the first unanswered question and uses the
     * current page plus one. The retry dialog's onShow sets it, and Next, onCancel and onRetry
     * clear it.
     */
    protected boolean isRetryDialogCallNotifyDataChanged = false;

    @Override
    public void onResume() {
        super.onResume();

        // A new waiter is built on every resume so that it is bound to the activity currently
        // hosting the fragment.
        mProgressWaiter = new ProgressWaiter(getActivity());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The forced locale is applied again before the waiter is rebuilt, so the new waiter is
        // created under that locale.
        Utils.setForcedUserLocale(getActivity());

        mProgressWaiter = new ProgressWaiter(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item pops the back stack, not only the home button.
        getFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears all five slots of mAnswersSelected so choices from the previous question do not carry
     * over to the next one.
     */
    protected void resetAnswerFlags() {
        mAnswersSelected[0] = false;
        mAnswersSelected[1] = false;
        mAnswersSelected[2] = false;
        mAnswersSelected[3] = false;
        mAnswersSelected[4] = false;
    }

    protected void loadTrainingContent(View rootView, String clazzUrl, String courseSlug, boolean isRetake) {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // In cross mode the toolbar gets no navigation icon or listener; the cross button becomes
        // visible and is the way out.
        if (shouldShowCrossButtonInsteadOfBackButton) {
            if (shouldShowCrossButtonInsteadOfBackButton)
                rootView.findViewById(R.id.buttonCross).setVisibility(View.VISIBLE);
        } else {
            toolbar.setNavigationIcon(android.support.design.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }

        // The cross click listener is set in both modes, but the button is only made visible in
        // cross mode.
        rootView.findViewById(R.id.buttonCross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        toolbar.setNavigationContentDescription(R.string.navigate_up);

        final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.loadingProgressBar);
        progressBar.show();
        // Marks a fresh load and drops any retry-dialog showing state left from an earlier load
        // before new requests start.
        mLoadedOk = false;
        mClazzUrl = clazzUrl;
        mCourseSlug = courseSlug;
        RetryDialog.clearShowingFlag();


        // the slug is between the last two '/' chars of the clazz url
        mSlug = mClazzUrl.substring(0, mClazzUrl.lastIndexOf("/"));
        // Example: a url "a/b/intro-1/" loses its trailing slash to give "a/b/intro-1", and the
        // text after the last slash gives "intro-1". A url without a trailing slash would give its
        // second-to-last segment instead.
        mSlug = mSlug.substring(mSlug.lastIndexOf("/") + 1);

        // On a retake, a new attempt is posted first and the class data is fetched only after the
        // server accepts it; otherwise the data is fetched at once.
        if (isRetake) {
            GsonRequest<Object> gsonRequest =
                    new GsonRequest<Object>("https://trainup.withgoogle.com/api/attempt/", Object.class, Utils.createV3Headers(getActivity()), new Gson().toJson(new CurriculumPostAttemptBodyModel(mSlug))) {
                @Override
                protected void deliverResponse(Object response, boolean isFromCache) {
                    // The response body is ignored; only the success matters here.
                    fetchClazzTestData(progressBar);
                }

                @Override
                public void deliverError(VolleyError error, Object cachedResponse) {
                    progressBar.hide();
                    handleDefaultErrors(this, error);
                }
            };

            gsonRequest.sendRequest(getActivity());

            // Each request in this class is registered in requestToCancelOnDestroy along with
            // being sent.
            requestToCancelOnDestroy.add(gsonRequest);
        } else {
            fetchClazzTestData(progressBar);
        }

    }

    /**
     * Fetches in two steps: the class detail, then, only when the user has not already completed
     * it, the per-card scores for mSlug. Both results are merged into the ClazzDetail before
     * processJsonFile. The "already completed" case is handled whether the server reports it in a
     * success body or in a 403 error body.
     */
    public void fetchClazzTestData(final ContentLoadingProgressBar progressBar) {
        final HashMap<String, String> headers = Utils.createV3Headers(getContext());
        GsonRequest<ClazzDetail> clazzDetailGsonRequest = new GsonRequest<ClazzDetail>(mClazzUrl, ClazzDetail.class, headers) {

            @Override
            protected void deliverResponse(final ClazzDetail clazzDetailResponse, boolean isFromCache) {
                // The completion message is matched exactly, so any change to the server wording
                // sends this case down the normal path.
                if (clazzDetailResponse.detail != null &&
                        clazzDetailResponse.detail.equals("User has already completed destination")) {
                    getFragmentManager().popBackStack();
                    Toast.makeText(getContext(), R.string.boosterHasAlreadyBeenCompleted, Toast.LENGTH_LONG).show();
                } else {
                    // Uses the same headers map as the class request; this request is sent only
                    // after the class detail has arrived, because its handler writes into that
                    // response.
                    GsonRequest<UserScoreCurriculumSlugModel> userScoreCurriculumSlugModelGsonRequest = new GsonRequest<UserScoreCurriculumSlugModel>("https://trainup.withgoogle.com/api/users/scores/curriculum/" + mSlug + "/?format=json", UserScoreCurriculumSlugModel.class, headers) {

                        @Override
                        protected void deliverResponse(UserScoreCurriculumSlugModel userScoreCurriculumSlugModelResponse, boolean isFromCache) {
                            progressBar.hide();

                            {
                                // The intro point totals and the previous-attempt data go onto the
                                // first card only, which needs cards to be non-empty.
                                CurriculumCard.DetailsModel details = clazzDetailResponse.cards.get(0).details;
                                details.introPoints = userScoreCurriculumSlugModelResponse.details.pointsAvailable;
                                details.pointsDiff = userScoreCurriculumSlugModelResponse.details.pointsDiff;
                                details.pointsPrevious = userScoreCurriculumSlugModelResponse.details.pointsPrevious;
                                details.previousAttempt = userScoreCurriculumSlugModelResponse.details.attempted;
                            }

                            {
                                // Scores are consumed in order for every card that is not info,
                                // intro or video. Example: cards intro, info, radio, video, check
                                // give radio scores[0] and check scores[1].
                                int scoreIndex = 0;
                                for (CurriculumCard card : clazzDetailResponse.cards) {
                                    if (
                                            !card.cardType.equals("info") &&
                                                    !card.cardType.equals("intro") &&
                                                    !card.cardType.equals("video")
                                            ) {
                                        ArrayList<UserScoreCurriculumSlugModel.ScoreModel> scores = userScoreCurriculumSlugModelResponse.scores;
                                        // scores must hold at least one entry per such card, or
                                        // get throws IndexOutOfBoundsException inside this
                                        // callback.
                                        UserScoreCurriculumSlugModel.ScoreModel scoreModel = scores.get(scoreIndex++);
                                        card.details.pointsScored = scoreModel.pointsEarned;
                                        card.details.state = scoreModel.state;
                                    }
                                }

                                clazzDetailResponse.coinsTotal = userScoreCurriculumSlugModelResponse.details.coinsAvailable;
                                clazzDetailResponse.lastCardSeen = userScoreCurriculumSlugModelResponse.details.lastCardSeen;
                                clazzDetailResponse.passed = userScoreCurriculumSlugModelResponse.details.passed;

                            }

                            // Runs only when both requests have succeeded, so processJsonFile
                            // always sees merged scores.
                            processJsonFile(clazzDetailResponse);
                        }

                        @Override
                        public void deliverError(VolleyError error, UserScoreCurriculumSlugModel cachedResponse) {
                            progressBar.hide();
                            handleDefaultErrors(this, error);
                        }
                    };

                    userScoreCurriculumSlugModelGsonRequest.sendRequest(getActivity());

                    requestToCancelOnDestroy.add(userScoreCurriculumSlugModelGsonRequest);
                }
            }

            @Override
            public void deliverError(VolleyError error, ClazzDetail cachedResponse) {
                progressBar.hide();
                // A 403 with a body is parsed into ErrorModel to look for the completion message.
                // A parse failure is printed and then falls through to the default error handling.
                if (error.networkResponse != null &&
                        error.networkResponse.statusCode == 403 &&
                        error.networkResponse.data != null) {
                    try {
                        String dataString = new String(error.networkResponse.data, "utf-8");
                        if ("User has already completed destination".equals(new Gson().fromJson(dataString, ErrorModel.class).detail)) {
                            getFragmentManager().popBackStack();
                            Toast.makeText(getContext(), R.string.boosterHasAlreadyBeenCompleted, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Any error that is not the completion case, including other status codes and a
                // missing response, goes to the default handling.
                handleDefaultErrors(this, error);
            }
        };

        clazzDetailGsonRequest.sendRequest(getActivity());

        requestToCancelOnDestroy.add(clazzDetailGsonRequest);
    }

    protected void processJsonFile(ClazzDetail clazzDetail) {
        try {
            mClazzDetail = clazzDetail;
            mClazzDetail.progress = null;

            // flatten the gson
            final ArrayList<CurriculumCard> tempCards = new ArrayList<>();
            // Each card is replaced by the result of its flatternGson call. The casts to card
            // subclasses in getItem and the point totals work on the list built here.
            for (CurriculumCard card : mClazzDetail.cards) {
                tempCards.add(card.flatternGson());
            }
            mClazzDetail.cards = tempCards;


            // setupUi is posted to the UI thread because this method is entered from a network
            // callback.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    setupUi();
                }
            });

            // The attempt is posted for mClazzDetail.slug under the "course" key. Its result
            // arrives in successHandler, which ignores it because its url is not the answer url.
            postAttempt(mClazzDetail.slug);

            // trigger google analytics
            if (mTracker != null) {
                // Two events are sent when mTracker is set: one with the level and slug, and one
                // marking the start of this slug. Both use the category "training_" + course slug
                // + "-" + lower-case locale.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("training_" + mCourseSlug + "-" + Utils.getCurrentUserLocaleLowerCase(getActivity()))
                        .setAction(mClazzDetail.level)
                        .setLabel(mClazzDetail.slug)
                        .build()
                );

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("training_" + mCourseSlug + "-" + Utils.getCurrentUserLocaleLowerCase(getActivity()))
                        .setAction(mClazzDetail.slug)
                        .setLabel("start")
                        .build()
                );
            }

        } catch (Exception e) {
            // Any exception while processing is printed and swallowed, so setupUi and the attempt
            // may never run and no error is shown.
            e.printStackTrace();
        }
    }

    protected abstract void setupUi();

    /**
     * Sums pointsTotal over quiz cards only; non-quiz cards add nothing, so a class with no
     * quizzes returns 0.
     */
    protected int getTotalPossiblePoints() {
        int totalPoints = 0;
        for (int i = 0; i < mClazzDetail.cards.size(); i++) {
            CurriculumCard card = mClazzDetail.cards.get(i);
            if (isQuizCard(card.cardType)) {
                CurriculumCardQuiz quizCard = (CurriculumCardQuiz) card;
                totalPoints += quizCard.pointsTotal;
            }
        }
        return totalPoints;
    }

    /**
     * Same walk as getTotalPossiblePoints but sums pointsScored, so the earned total covers the
     * same set of cards as the possible total.
     */
    protected int getEarnedPoints() {
        int totalPoints = 0;
        for (int i = 0; i < mClazzDetail.cards.size(); i++) {
            CurriculumCard card = mClazzDetail.cards.get(i);
            if (isQuizCard(card.cardType)) {
                CurriculumCardQuiz quizCard = (CurriculumCardQuiz) card;
                totalPoints += quizCard.pointsScored;
            }
        }
        return totalPoints;
    }

    /**
     * Returns the index in the full card list, not among quiz cards. Example: intro, radio
     * (answered), info, check (stateAnswer null) returns 3. It returns -1 when every quiz has an
     * answer or there are no quizzes.
     */
    protected int cardIndexOfFirstUnansweredQuestion() {
        for (int i = 0; i < mClazzDetail.cards.size(); i++) {
            CurriculumCard card = mClazzDetail.cards.get(i);
            if (isQuizCard(card.cardType)) {
                CurriculumCardQuiz quizCard = (CurriculumCardQuiz) card;
                if (quizCard.stateAnswer == null)
                    return i;
            }
        }

        return -1;
    }

    /**
     * The four quiz types are matched case-sensitively, while getItem checks intro, info and video
     * with equalsIgnoreCase.
     */
    public boolean isQuizCard(String cardType) {
        return cardType.equals("list") || cardType.equals("grid") || cardType.equals("radio") || cardType.equals("check");
    }

    /**
     * index must be 0 to 4, since mAnswersSelected holds five slots.
     */
    public void setAnswerSelected(int index, boolean isSelected) {
        mAnswersSelected[index] = isSelected;
    }

    /**
     * Pages 0 to cards.size()-1 show cards, and page cards.size() shows the end-of-class fragment.
     * getCount defers to getViewPagerCount, so calling notifyDataSetChanged is how more pages
     * become reachable.
     */
    protected class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Overwritten on each getItem call, so it holds whichever fragment getItem built last.
         * successHandler and the summary callback read it.
         */
        public Fragment currentFragment;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            if (index < mClazzDetail.cards.size()) {
                CurriculumCard card = mClazzDetail.cards.get(index);
                if (card.cardType.equalsIgnoreCase("intro")) {
                    Class curInstanceClass = BaseClazzTestFragment.this.getClass();
                    // A difficulty above 200 selects the boost intro for any subclass. Otherwise
                    // ClazzFragment gets the plain intro and TestFragment gets the test intro with
                    // level and coin total.
                    if (mClazzDetail.difficulty > 200) {
                        CurriculumCardIntro introCard = (CurriculumCardIntro) card;
                        currentFragment = FragmentCardBoostIntro.create(mClazzDetail.coins, introCard.levelIndex, introCard.levelIndex);
                    } else if (isClazzFragmentInstance()) {
                        currentFragment = new FragmentCardIntro((CurriculumCardIntro) card);
                    } else if (curInstanceClass.equals(TestFragment.class)) {
                        currentFragment = new FragmentCardTestIntro((CurriculumCardIntro) card, mClazzDetail.level, mClazzDetail.coinsTotal);
                    }
                } else if (card.cardType.equalsIgnoreCase("info")) {
                    currentFragment = new FragmentCardInfo((CurriculumCardInfo) card);
                } else if (card.cardType.equalsIgnoreCase("video")) {
                    currentFragment = new FragmentCardVideo((CurriculumCardVideo) card);
                } else if (isQuizCard(card.cardType)) {
                    // The quiz fragment reports each toggled answer back into mAnswersSelected
                    // through setAnswerSelected.
                    currentFragment = FragmentCardQuiz.create((CurriculumCardQuiz) card, new FragmentCardQuiz.AnswerSelectedListener() {
                        @Override
                        public void answerSelected(int answer, boolean checked) {
                            setAnswerSelected(answer, checked);
                        }
                    });
                } else {
                    // Any card type not matched above gets a placeholder fragment rather than
                    // failing.
                    currentFragment = new FragmentCardPlaceholder(card);
                }
            } else {
                // The end page for difficulty above 200 casts the first card to an intro card for
                // its level index.
                if (mClazzDetail.difficulty > 200) {
                    CurriculumCardIntro introCard = (CurriculumCardIntro) mClazzDetail.cards.get(0);
                    FragmentBoostComplete fragment = FragmentBoostComplete.create(introCard.levelIndex, introCard.levelIndex);
                    currentFragment = fragment;
                    // coinsEarnedOuter stays -1 until the summary response arrives, so coins are
                    // only set on a complete page built after that.
                    if (coinsEarnedOuter != -1)
                        fragment.setCoinsEarned(coinsEarnedOuter);
                } else if (isClazzFragmentInstance()) {
                    FragmentCardSummary summary = FragmentCardSummary.create(mClazzDetail.slug);
                    currentFragment = summary;
                    // Difficulty above 100 but not above 200 marks the class summary as a boost.
                    if (mClazzDetail.difficulty > 100) {
                        summary.isBoost = true;
                    }
                } else {
                    currentFragment = new FragmentCardTestSummary();
                }
            }
            return currentFragment;
        }

        public void callNotifyDataChanged() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return getViewPagerCount();
        }

    }

    /**
     * Example with 6 cards and the first unanswered quiz at index 3: the count is 4, so the user
     * cannot swipe past that quiz. With all answered, the count is 7, which adds the end page.
     */
    public int getViewPagerCount() {
        int currentCount;
        if (isRetryDialogCallNotifyDataChanged) {
            if (DevOnly.isDevOnlyOn())
                cardIndexOfFirstUnansweredQuestion();
            // While the retry dialog is up, the count is held at the current page plus one, so the
            // user cannot move ahead of the unsent answer.
            currentCount = mViewPager.getCurrentItem() + 1;
        } else {
            int indexOfFirstUnansweredQuestion = cardIndexOfFirstUnansweredQuestion();
            if (indexOfFirstUnansweredQuestion != -1)
                currentCount = indexOfFirstUnansweredQuestion + 1;
            else
                currentCount = mClazzDetail.cards.size() + 1;
        }
        return currentCount;
    }

    /**
     * Needs mViewPager, mAdapter and mClazzDetail to be set first, because the listeners and the
     * initial progress read them.
     */
    protected void loadTrainingLayout(View rootView) {
        // hide the spinner
        ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.loadingProgressBar);
        progressBar.hide();

        mSubmitButton = (Button) rootView.findViewById(R.id.clazz_submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processAnswer();
            }
        });

        mNextButton = (Button) rootView.findViewById(R.id.clazz_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next leaves any retry state, moves one page on, and recomputes the page count
                // for the new position.
                isRetryDialogCallNotifyDataChanged = false;
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                mAdapter.callNotifyDataChanged();
            }
        });

        mPrevButton = (Button) rootView.findViewById(R.id.clazz_prev);
        // The Prev button only gets a click listener for ClazzFragment, so in tests it does
        // nothing even when visible.
        if (isClazzFragmentInstance()) {
            mPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                    mAdapter.callNotifyDataChanged();
                }
            });
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int pageNumber) {
                handlePageSelected(pageNumber);
            }
        });

        // set initial visibility of buttons
        int pageNumber = mViewPager.getCurrentItem();
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.clazz_progress);
        // Integer percent of cards passed. Example: page 2 of 8 cards gives 2*100/8 = 25. An empty
        // card list would divide by zero.
        progress.setProgress((pageNumber) * 100 / mClazzDetail.cards.size());

        mPrevButton.setVisibility(View.INVISIBLE);
        mNextButton.setVisibility(View.VISIBLE);

        // Prev stays hidden on the first page and is shown on any later page.
        if (pageNumber == 0) {
            mPrevButton.setVisibility(View.INVISIBLE);
        } else {
            mPrevButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
        }

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(mClazzDetail.name);
    }

    /**
     * Freezes the page count at the current page and lets the adapter recompute right away.
     */
    protected void retryDialogCallNotifyDataChanged() {
        isRetryDialogCallNotifyDataChanged = true;
        mAdapter.callNotifyDataChanged();
    }

    protected abstract void processAnswer();

    /**
     * Builds a POST to the answer url with the body {"card": id, "answer": [selected indices]}.
     * The retry callbacks toggle the frozen-count flag and the progress waiter.
     */
    protected RequestData getPostAnswerRequestData(final CurriculumCardQuiz card, final ArrayList<Integer> selectedAnswers) {
        final int cardId = card.id;
        final JSONArray answersArray = new JSONArray();
        for (int i = 0; i < selectedAnswers.size(); i++) {
            answersArray.put(selectedAnswers.get(i));
        }

        // The double-brace initialiser creates an anonymous HashMap subclass; the final locals are
        // captured for its put calls.
        Map<String, Object> dataMap = new HashMap<String, Object>() {{
            put("card", cardId);
            put("answer", answersArray);
        }};

        String reqUrl = "https://trainup.withgoogle.com/api/answer/";
        // onShow freezes paging while the retry dialog is up. onCancel and onRetry unfreeze it and
        // hide or show the waiter to match.
        RequestData reqData = new RequestData(BaseClazzTestFragment.this, "POST", reqUrl, dataMap) {
            @Override
            public void onShow() {
                retryDialogCallNotifyDataChanged();
            }

            @Override
            public void onCancel() {
                isRetryDialogCallNotifyDataChanged = false;
                mProgressWaiter.hide();
            }

            @Override
            public void onRetry() {
                isRetryDialogCallNotifyDataChanged = false;
                mProgressWaiter.show();
            }
        };
        // This request uses the version 2 header, while postAttempt switches to version 3.
        reqData.addVersion2Header = true;

        return reqData;
    }

    /**
     * Hook that subclasses can override; the default reports the page view to the server.
     */
    protected void handlePageSelected(int pageNumber) {
        postIndex(pageNumber);
    }

    /**
     * The progress bar and buttons update only after the server acknowledges the view, through
     * handlePostCardIndexResponse. On failure they stay as they were.
     */
    protected void postIndex(final int pageNumber) {
        GsonRequest<Object> objectGsonRequest =
                new GsonRequest<Object>("https://trainup.withgoogle.com/api/view/", Object.class, Utils.createV3Headers(getActivity()), new Gson().toJson(new CurriculumPostCardIndexBodyModel(mSlug, pageNumber))) {

                    @Override
                    protected void deliverResponse(Object response, boolean isFromCache) {
                        // The pageNumber captured at send time is used, even if the user has moved
                        // on since.
                        handlePostCardIndexResponse(pageNumber);
                    }

                    @Override
                    public void deliverError(VolleyError error, Object cachedResponse) {
                        handleDefaultErrors(this, error);
                    }
                };

        objectGsonRequest.sendRequest(getActivity());

        requestToCancelOnDestroy.add(objectGsonRequest);
    }

    public void handlePostCardIndexResponse(int pageNumber) {
        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.clazz_progress);
        // Same integer-percent rule as the initial progress. Reaching the end page gives 100.
        progress.setProgress((pageNumber) * 100 / mClazzDetail.cards.size());

        // set visibility of buttons
        mPrevButton.setVisibility(View.INVISIBLE);
        mNextButton.setVisibility(View.VISIBLE);

        // On the first unanswered quiz, only Submit is visible. Every other page hides Submit and
        // shows Next, with Prev hidden.
        if (cardIndexOfFirstUnansweredQuestion() == pageNumber) {
            mSubmitButton.setVisibility(View.VISIBLE);
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
        } else {
            mSubmitButton.setVisibility(View.INVISIBLE);
        }

        // The end page, index cards.size(), starts the summary request each time it is selected
        // and acknowledged.
        if (pageNumber == mClazzDetail.cards.size()) {
            runSummaryRequestTask();
        }
    }

    @Override
    public void successHandler(RequestData reqData) {
        // Only answer posts are handled; the url is compared by string equality with the literal
        // in getPostAnswerRequestData, so the two must stay identical.
        if (reqData.reqUrl.equals("https://trainup.withgoogle.com/api/answer/")) {
            final CurriculumCardQuiz card = (CurriculumCardQuiz) reqData.getProperty("CurriculumCardQuiz");

            // The cast assumes the most recently built adapter fragment is the quiz card that was
            // answered.
            FragmentCardQuiz quizFragment = (FragmentCardQuiz) mAdapter.currentFragment;

            if (quizFragment.isResumed()) {
                quizFragment.refreshCard(card, null);
            }

            // Recomputes getViewPagerCount, so the page after the answered card can become
            // reachable once that card has a stateAnswer.
            mAdapter.callNotifyDataChanged();

            // set visibility of buttons
            mSubmitButton.setVisibility(View.INVISIBLE);
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.VISIBLE);

            // After a successful answer, Next is the only visible button, and the answer slots are
            // cleared for the next quiz.
            resetAnswerFlags();
        }
    }

    /**
     * Posts {"course": slug} to the attempt url through HttpUtil with this fragment as caller,
     * using the version 3 header only.
     */
    protected void postAttempt(final String slug) {
        String reqUrl = "https://trainup.withgoogle.com/api/attempt/";

        Map<String, Object> dataMap = new HashMap<String, Object>() {{
            put("course", slug);
        }};
        RequestData reqData = new RequestData(this, "POST", reqUrl, dataMap) {
            @Override
            public void onShow() {
                retryDialogCallNotifyDataChanged();
            }

            @Override
            public void onCancel() {
                mProgressWaiter.hide();
            }

            @Override
            public void onRetry() {
                mProgressWaiter.show();
            }
        };
        reqData.addVersion2Header = false;
        reqData.addVersion3Header = true;
        HttpUtil.send(reqData);
    }

    /**
     * Exact class equality, so a subclass of ClazzFragment is not treated as a class screen.
     */
    protected boolean isClazzFragmentInstance() {
        return getClass().equals(ClazzFragment.class);
    }

    /**
     * True for every subclass other than exactly ClazzFragment.
     */
    protected boolean isTestFragmentInstance() {
        return !isClazzFragmentInstance();
    }

    /**
     * The summary callback sets it to the server's coinsEarned; -1 means no summary has arrived
     * yet, and getItem reads it for the boost complete page.
     */
    int coinsEarnedOuter = -1;

    /**
     * Each run builds a new task, and retryLogic also runs again through here.
     */
    protected void runSummaryRequestTask() {
        mProgressWaiter.show();
        mCurrentPostSummaryHttpTask = new PostSummaryHttpTask();
        mCurrentPostSummaryHttpTask.execute();
    }

    /**
     * Uses the same category scheme as the start events in processJsonFile, with the label
     * "rating".
     */
    public void sendStarAnalytics() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("training_" + mCourseSlug + "-" + Utils.getCurrentUserLocaleLowerCase(getActivity()))
                .setAction(mClazzDetail.slug)
                .setLabel("rating")
                .build()
        );
    }

    /**
     * Same category and action as sendStarAnalytics, with the label "feedback".
     */
    public void sendFeedbackAnalytics() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("training_" + mCourseSlug + "-" + Utils.getCurrentUserLocaleLowerCase(getActivity()))
                .setAction(mClazzDetail.slug)
                .setLabel("feedback")
                .build()
        );
    }

    protected abstract void goToSummaryView();

    /**
     * Target type for Gson when parsing a 403 error body; only its detail field is read.
     */
    private class ErrorModel {
        public String detail;
    }

    /**
     * Refreshes and stores the user profile in the background, then on the UI thread refreshes
     * cached lists and posts the summary request. The summary numbers go into these fields and
     * coinsEarnedOuter.
     */
    class PostSummaryHttpTask extends HttpAsyncTask {

        int percentage = 0;
        int totalPoints = 0;
        int earnedPoints = 0;
        int coinsEarned = 0;

        @Override
        protected Object doInBackground(Object[] params) {
            // Clears the success flag before each run so that a retry starts clean.
            resetSuccessFlag();

            // get profile from server
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
            String authToken = sharedPrefs.getString("pref_token", null);
            String jsonString = Utils.getUserProfileJson(authToken, getActivity());

            try {
                JSONObject jObject = new JSONObject(jsonString);

                Profile profile = new Profile(jObject);

                // The raw JSON is saved under "userprofilejson" only when Profile reports it
                // valid, so an invalid response leaves the earlier copy in place.
                if (profile.hasValidJson) {
                    // store the json in preferences to be accessible everywhere
                    sharedPrefs = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("userprofilejson", jsonString);
                    editor.commit();
                }
            } catch (JSONException je) {
                // Parse and null failures are printed and ignored, and the summary request in
                // onPostExecute still runs.
                je.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The fragment may have been detached while the background work ran. In that case only
            // the waiter is hidden and no request is sent.
            if (!isRemoving() && !isDetached() && getActivity() != null) {
                mProgressWaiter.show();

                // Four cached responses are refreshed (curriculum list, user scores, this class,
                // and this course) so other screens see results that include this class.
                GsonRequest.populateCache(getActivity(), "https://trainup.withgoogle.com/api/curriculum/?format=json", Utils.createV3Headers(getActivity()));
                GsonRequest.populateCache(getActivity(), "https://trainup.withgoogle.com/api/users/scores/?format=json", Utils.createV3Headers(getContext()));
                GsonRequest.populateCache(getActivity(), mClazzUrl, Utils.createV3Headers(getActivity()));
                GsonRequest.populateCache(getActivity(), "https://trainup.withgoogle.com/api/curriculum/" + mCourseSlug + "/?format=json", Utils.createV3Headers(getActivity()));

                CurriculumPostSummaryRequestModel requestModel = new CurriculumPostSummaryRequestModel(mSlug);
                // Posts the summary for mSlug; its handler fills the score fields and then shows
                // the summary view.
                GsonRequest<CurriculumPostSummaryResponseModel> summaryRequest = new GsonRequest<CurriculumPostSummaryResponseModel>("https://trainup.withgoogle.com/api/summary/", CurriculumPostSummaryResponseModel.class, Utils.createV3Headers(getContext()), new Gson().toJson(requestModel)) {

                    @Override
                    protected void deliverResponse(CurriculumPostSummaryResponseModel response, boolean isFromCache) {
                        mProgressWaiter.hide();

                        // check again because this is a network callback
                        if (!isRemoving() && !isDetached() && getActivity() != null) {
                            // All four summary figures are copied from response.details, which
                            // must be non-null.
                            percentage = response.details.percentScored;
                            totalPoints = response.details.pointsTotal;
                            earnedPoints = response.details.pointsEarned;
                            coinsEarned = response.details.coinsEarned;
                            // Stored on the fragment so that an end page built later by getItem
                            // can show the coins as well.
                            coinsEarnedOuter = coinsEarned;

                            // If the fragment is not resumed, moving to the summary is deferred to
                            // the next onResume through the listener.
                            if (isResumed()) {
                                goToSummaryView();
                                if (mAdapter.currentFragment instanceof FragmentBoostComplete) {
                                    ((FragmentBoostComplete) mAdapter.currentFragment).setCoinsEarned(coinsEarned);
                                }
                            } else {
                                // The deferred path does the same summary move and coin update as
                                // the resumed path, then clears onCompleteListener.
                                setOnResumeListener(new OnResumeListener() {
                                    @Override
                                    public void onResume() {
                                        goToSummaryView();
                                        if (mAdapter.currentFragment instanceof FragmentBoostComplete) {
                                            ((FragmentBoostComplete) mAdapter.currentFragment).setCoinsEarned(coinsEarned);
                                        }
                                        setOnCompleteListener(null);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void deliverError(VolleyError error, CurriculumPostSummaryResponseModel cachedResponse) {
                        // On error the summary view is not shown, and the waiter is left to the
                        // default error handling.
                        handleDefaultErrors(this, error);
                    }
                };

                summaryRequest.sendRequest(getActivity());
            } else {
                mProgressWaiter.hide();
            }

        }

        @Override
        public void retryLogic() {
            // Shows the waiter and starts a new task instance instead of re-running this one.
            mProgressWaiter.show();
            runSummaryRequestTask();
        }
    }
}
