/*
 * Runs one class test as pages in a ViewPager, building on BaseClazzTestFragment's loading, layout
 * and summary flow. The URL, course slug and retake flag come from the arguments and are passed to
 * loadTrainingContent. processAnswer grades the selected choices of the current quiz card locally
 * and writes the result onto the card before posting it. goToSummaryView fills the summary page:
 * 80% or more is a pass with a level badge and a Done button, and less offers a retake that
 * replaces this fragment with a new retake instance. The summary's Review button opens
 * ReviewFragment.
 */
package com.zallatia.training;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.trainup.R;
import com.zallatia.data.curriculumdetails.CurriculumCardQuiz;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.utils.Utils;

import java.util.ArrayList;

public class TestFragment extends BaseClazzTestFragment {
    String mCourseSlug;
    String mClazzUrl;
    boolean mIsRetake;
    View mRootView;

    /**
     * The arguments go into the Bundle so they survive the fragment being recreated.
     */
    public static TestFragment create(String clazzUrl, String courseSlug, boolean isRetake) {
        TestFragment testFragment = new TestFragment();
        Bundle args = new Bundle();
        args.putString("CLAZZURL", clazzUrl);
        args.putString("COURSESLUG", courseSlug);
        // EXTRA_IS_RETAKE is a key not declared in this class.
        args.putBoolean(EXTRA_IS_RETAKE, isRetake);
        testFragment.setArguments(args);
        return testFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClazzUrl = getArguments().getString("CLAZZURL");
        mCourseSlug = getArguments().getString("COURSESLUG");
        mIsRetake = getArguments().getBoolean(EXTRA_IS_RETAKE);

        Utils.setForcedUserLocale(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.test, null);
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* make sure onClicks before ready do not get to training/home screen */
            }
        });

        loadTrainingContent(mRootView, mClazzUrl, mCourseSlug, mIsRetake);

        return mRootView;
    }

    /**
     * The pager starts on item 0, and moves to one before the first unanswered card when that
     * index is above 0: an index of 3 opens item 2.
     */
    @Override
    protected void setupUi() {
        mViewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);
        mAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(0);

        if (cardIndexOfFirstUnansweredQuestion() > 0) {
            mViewPager.setCurrentItem(cardIndexOfFirstUnansweredQuestion() - 1);
        }

        loadTrainingLayout(mRootView);
    }

    @Override
    protected void processAnswer() {
        // Grades only when at least one of the first five choice flags is set; nothing happens
        // otherwise.
        if (mAnswersSelected[0] || mAnswersSelected[1] || mAnswersSelected[2] || mAnswersSelected[3] || mAnswersSelected[4]) {

            // Pages that are not quiz cards are never graded or posted.
            if (mClazzDetail.cards.get(mViewPager.getCurrentItem()) instanceof CurriculumCardQuiz) {
                mProgressWaiter.show();

                CurriculumCardQuiz card = (CurriculumCardQuiz) mClazzDetail.cards.get(mViewPager.getCurrentItem());
                boolean isCorrect = true;

                ArrayList<Integer> answer = new ArrayList<Integer>();
                // Collects the ids of the selected choices; card.answers is only read at the
                // selected indices.
                for (int i = 0; i < 5; i++) {
                    if (mAnswersSelected[i])
                        answer.add(card.answers.get(i).id);
                }
                // An exact set match is needed. With correct ids {7,9}, selecting {7} fails
                // because 9 is missing, and selecting {7,9,11} fails because 11 is extra.
                for (int i = 0; i < card.correctAnswer.size(); i++) {
                    if (!answer.contains(card.correctAnswer.get(i))) {
                        isCorrect = false;
                    }
                }

                for(int i = 0; i < answer.size(); i++){
                    if(! card.correctAnswer.contains(answer.get(i))) {
                        isCorrect = false;
                    }
                }

                card.stateAnswer = answer;
                card.stateCorrect = isCorrect;

                // Scoring is all or nothing: the full pointsTotal or 0.
                if (isCorrect) {
                    card.statePoints = card.pointsTotal;
                    card.pointsScored = card.pointsTotal;
                } else {
                    card.statePoints = 0;
                    card.pointsScored = 0;
                }

                postAnswer(card, answer);
            }
        }
    }

    private void postAnswer(CurriculumCardQuiz card, ArrayList<Integer> answers) {
        RequestData reqData = getPostAnswerRequestData(card, answers);
        // The card rides on the request under the key "CurriculumCardQuiz", together with the
        // progress waiter shown before grading.
        reqData.addCustomProperty("CurriculumCardQuiz", card);
        reqData.addSpinner(mProgressWaiter);
        HttpUtil.send(reqData);
    }

    @Override
    protected void goToSummaryView() {
        // Prefills the GsonRequest cache with the user's scores, using V3 headers.
        GsonRequest.populateCache(getContext(), "https://training-api.example/api/users/scores/?format=json", Utils.createV3Headers(getContext()));

        View bottomBar = mRootView.findViewById(R.id.clazz_bottombar);
        bottomBar.setBackgroundColor(Color.parseColor("#039BE5"));

        mPrevButton.setVisibility(View.VISIBLE);
        mPrevButton.setText(R.string.test_review);
        mPrevButton.setTextColor(Color.WHITE);
        mPrevButton.setTextSize(14.0f);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this test and adds ReviewFragment over android.R.id.content on its own back
                // stack entry. It uses the inherited mSlug, not mCourseSlug.
                getActivity().getSupportFragmentManager().popBackStack();

                ReviewFragment reviewFragment = ReviewFragment.create(mSlug);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(android.R.id.content, reviewFragment).addToBackStack(null).commit();
            }
        });

        // Reads the results kept by the base class's summary request, so those values must already
        // be set.
        int points = mCurrentPostSummaryHttpTask.earnedPoints;
        int percentage = mCurrentPostSummaryHttpTask.percentage;
        int badge = R.drawable.try_again;
        String pointsText = "" + points;
        String coinsText = "" + mCurrentPostSummaryHttpTask.coinsEarned;
        String title, desc;
        boolean passed = false;

        mNextButton.setTextColor(Color.WHITE);
        mNextButton.setTextSize(14.0f);

        // Check for percentage
        if (percentage >= 80) {
            // On a pass, the course's curriculum is also prefetched into the cache.
            GsonRequest.populateCache(getActivity(),
                    "https://training-api.example/api/curriculum/" + mCourseSlug + "/?format=json",
                    Utils.createV3Headers(getContext()));

            title = getString(R.string.test_good_job);
            desc = getString(R.string.test_you_completed) + mClazzDetail.name + getString(R.string.test_with_a_score) + percentage + "%.";

            mNextButton.setText(getString(R.string.capital_done));
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            passed = true;
            // Compared without regard to case; any level other than advanced or intermediate gets
            // the basic badge.
            if (mClazzDetail.level.equalsIgnoreCase("advanced")) {
                badge = R.drawable.test_advanced_anim;
            } else if (mClazzDetail.level.equalsIgnoreCase("intermediate")) {
                badge = R.drawable.test_intermediate_anim;
            } else {
                badge = R.drawable.test_basic_anim;
            }
        } else {
            title = getString(R.string.test_try_again);
            desc = getString(R.string.test_you_recieved_a_score) + percentage + getString(R.string.test_to_move_on_to_the);

            mNextButton.setText(R.string.test_retake_test);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A retake pops this test and replaces it with a new instance whose isRetake
                    // is true.
                    getFragmentManager().popBackStack();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, TestFragment.create(mClazzUrl, mCourseSlug, true)).addToBackStack(null).commit();
                }
            });
        }

        // The page the adapter currently holds must be the summary card for this cast to succeed.
        FragmentCardTestSummary fragmentCardTestSummary = (FragmentCardTestSummary) mAdapter.currentFragment;
        fragmentCardTestSummary.setContents(title, desc, pointsText, coinsText, badge, passed);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.setForcedUserLocale(getActivity());
    }
}
