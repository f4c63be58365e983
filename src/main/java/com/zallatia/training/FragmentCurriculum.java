/*
 * Shows one curriculum: a header with points, coin counts and per-level boost panels, over an
 * expandable list of courses, classes and tests. Nothing is fetched until onResume sends the
 * curriculum request. Its response starts a second request for the user's scores. Scores are then
 * copied onto the curriculum's classes and tests, classes with no score are dropped, and the
 * merged data feeds both the list adapter and the header. Class, test and review screens replace
 * this fragment on the back stack. Back presses go to handleBack, which leaves the screen unless a
 * single course view is open.
 */
package com.zallatia.training;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.data.curriculumdetails.Clazz;
import com.zallatia.data.curriculumdetails.Course;
import com.zallatia.data.curriculumdetails.CurriculumDetails;
import com.zallatia.data.curriculumdetails.UserScoreSlugModel;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.ImageCache;
import com.zallatia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fragment that needs a MainDrawerActivity host, since onCreate and onDestroy cast getActivity()
 * to it.
 */
public class FragmentCurriculum extends BaseFragment {

    /**
     * Endpoint for the curriculum details, read from the arguments in onCreate.
     */
    private String mCurriculumUrl;
    private View mHeader;
    private CurriculumDetails mCurriculum;
    /**
     * True only while showCourse has swapped the header to a single course; handleBack uses it to
     * choose between going back to the overview and leaving the screen.
     */
    private boolean mIsInCourse = false;
    /**
     * Index of the course shown by showCourse, or -1 when none is shown or the index was out of
     * range.
     */
    private int mLastUsedCourseIndex = -1;
    /**
     * Score response kept for setupUi, which reads its totals; it is set before processJsonFile
     * runs, so setupUi always finds it filled in.
     */
    private UserScoreSlugModel userScoreSlug;
    /**
     * Last dialog opened from the info button, held so onPause can dismiss it when the fragment is
     * removed.
     */
    Dialog dialog = null;
    private Toolbar mToolBar;
    private String mSlug;
    /**
     * API URL of the last class or test opened from a course view, reused by onActivityResult to
     * reopen it as a retake.
     */
    private String mLastUsedClazzDetailUrl = "";

    /**
     * Request codes onActivityResult compares against to tell a class result from a test result.
     */
    private static final int INTENT_REQUEST_CLASS = 1;
    private static final int INTENT_REQUEST_TEST = 2;

    /**
     * Built once in onCreateView and sent again on each onResume.
     */
    GsonRequest<CurriculumDetails> curriculumDetailsGsonRequest;
    CurriculumBoostsExpandableListAdapter curriculumBoostsExpandableListAdapter;

    /**
     * The URL and slug go into the arguments Bundle so they survive the fragment being recreated.
     */
    public static FragmentCurriculum create(String curriculumUrl, String slug) {
        // The URL and slug are read back from this Bundle in onCreate, under the same two keys.
        FragmentCurriculum curriculum = new FragmentCurriculum();
        Bundle args = new Bundle();
        args.putString("CURRICULUMURL", curriculumUrl);
        args.putString("SLUG", slug);
        curriculum.setArguments(args);
        return curriculum;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mCurriculumUrl = getArguments().getString("CURRICULUMURL");
        mSlug = getArguments().getString("SLUG");
        // Applies the user's forced locale before any view is built, so strings load in that
        // language; onConfigurationChanged applies it again.
        Utils.setForcedUserLocale(getActivity());

        ((MainDrawerActivity) getActivity()).setOnBackPressListener(new MainDrawerActivity.OnBackPressListener() {
            // Every back press on the host goes through handleBack while this fragment exists.
            @Override
            public boolean onBackPress() {
                handleBack();
                return true;
            }
        });
	}

    @Override
    public void onDestroy() {
        // Clears the host's back listener so the activity does not call handleBack on a destroyed
        // fragment.
        super.onDestroy();
        ((MainDrawerActivity) getActivity()).setOnBackPressListener(null);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the returned view is added to the container by the fragment
        // framework.
        final View rootView = inflater.inflate(R.layout.curriculum, null);

        // The toolbar's navigation button follows the same back logic as the hardware back key.
        mToolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
        mToolBar.setNavigationIcon(android.support.design.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { handleBack(); }
        });
        mToolBar.setNavigationContentDescription(R.string.navigate_up);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this.getActivity(), "images");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

		// The list holds the courses through the adapter; the curriculum header is added above it
		// as a header view further down.
		ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListViewFragmentCurriculum);

        // Adapter starts empty and is only filled by setData once both requests have returned.
        curriculumBoostsExpandableListAdapter = new CurriculumBoostsExpandableListAdapter(getActivity());
        curriculumBoostsExpandableListAdapter.setOnTakeClassClickListener(new CurriculumBoostsExpandableListAdapter.OnTakeClassClickListener() {
            @Override
            public void onTakeClassClicked(View view, Clazz clazz) {
                // Opens the class in place of this fragment, passing whether it is already
                // completed; adding to the back stack lets back return here.
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, ClazzFragment.create(clazz.apiUrl, mCurriculum.slug, clazz.completed))
                        .addToBackStack(null)
                        .commit();
            }
        });

        curriculumBoostsExpandableListAdapter.setOnTestClickListener(new CurriculumBoostsExpandableListAdapter.OnTestClickListener() {
            @Override
            public void onTestClicked(View view, Course course) {

                // A passed test opens its review; otherwise the test itself opens.
                if (course.test.passed){
                    ReviewFragment fragment = ReviewFragment.create(course.test.slug);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, fragment)
                            .addToBackStack(null)
                            .commit();
                } else {
                    // Any completed but not passed test is opened as a retake.
                    boolean isRetake = false;
                    if (course.test.completed) {
                        isRetake = true;
                    }
                    getFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, TestFragment.create(course.test.apiUrl, course.test.slug, isRetake))
                            .addToBackStack(null)
                            .commit();
                }
            }
        });
        expandableListView.setAdapter(curriculumBoostsExpandableListAdapter);

        //boosts results
		mHeader = inflater.inflate(R.layout.header_fragment_curriculum, null);
        // The header carries the loading bar, points bar, info button and boost panels that later
        // methods look up through mHeader.
        expandableListView.addHeaderView(mHeader);

        // The info button opens the coin explanation dialog; displayBoostsInfo hides it when no
        // level is above 100.
        mHeader.findViewById(R.id.imageButtonInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAboutBoostCoinDialog();
            }
        });

        // Final so both anonymous request classes below can show and hide it.
        final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) mHeader.findViewById(R.id.loadingProgressBar);

        ProgressBar progressBarPoints = (ProgressBar)mHeader.findViewById(R.id.progressBarPoints);
        // On versions before Lollipop the points bar gets plain rectangle drawables: a solid fill
        // for progress and a second solid fill for the track.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            ShapeDrawable pgDrawable = new ShapeDrawable(new RectShape());
            String MyColor = "#ab47bc";
            pgDrawable.getPaint().setColor(Color.parseColor(MyColor));
            // ClipDrawable shows only a left part of the fill, sized by the bar's progress, so the
            // filled width grows with the value.
            ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBarPoints.setProgressDrawable(progress);

            ShapeDrawable bgDrawable = new ShapeDrawable(new RectShape());
            String bgColor = "#e8e8e8";
            bgDrawable.getPaint().setColor(Color.parseColor(bgColor));
            progressBarPoints.setBackgroundDrawable(bgDrawable);
        }

        HashMap<String, String> headers = Utils.createV3Headers(getContext());
        // Created but not sent here; onResume sends it, so the data is reloaded each time the
        // fragment comes back to the foreground.
        curriculumDetailsGsonRequest = new GsonRequest<CurriculumDetails>(mCurriculumUrl, CurriculumDetails.class, headers) {
            @Override
            protected void deliverResponse(final CurriculumDetails curriculumDetailsResponse, boolean isRefreshing) {

                // The score request is only started after the curriculum arrives, because the
                // merge below changes the objects in that response.
                GsonRequest<UserScoreSlugModel> userScoreSlugModelGsonRequest = new GsonRequest<UserScoreSlugModel>("https://trainup.withgoogle.com/api/users/scores/" + mSlug + "/?format=json", UserScoreSlugModel.class, Utils.createV3Headers(FragmentCurriculum.this.getActivity())) {
                    @Override
                    protected void deliverResponse(UserScoreSlugModel userScoreSlugModelResponse, boolean isRefreshing) {

                        userScoreSlug = userScoreSlugModelResponse;

                        // Hides the spinner the score request showed when sent.
                        progressBar.setVisibility(View.INVISIBLE);

                        //combine curriculum and score results
                        for (Course course : curriculumDetailsResponse.courses)
                        {
                            // Removal goes through the iterator because removing from
                            // course.classes inside a for-each loop would throw
                            // ConcurrentModificationException; a class whose slug has no entry in
                            // scores is dropped from the list.
                            for (Iterator<Clazz> clazzIterator = course.classes.iterator(); clazzIterator.hasNext();) {
                                Clazz clazz = clazzIterator.next();
                                //check if score is available otherwise remove the clazz from the list
                                if (!userScoreSlugModelResponse.scores.containsKey(clazz.slug)) {
                                    clazzIterator.remove();
                                    continue;
                                }

                                // Score fields from the server are copied onto the class under the
                                // class's own names, such as pointsAvailable into pointsTotal.
                                UserScoreSlugModel.ScoresValueModel scoreValueModel = userScoreSlugModelResponse.scores.get(clazz.slug);

                                clazz.completed = scoreValueModel.completed;
                                clazz.pointsTotal = scoreValueModel.pointsAvailable;
                                clazz.points = scoreValueModel.pointsEarned;
                                clazz.passed = scoreValueModel.passed;
                                clazz.coinsEarned = scoreValueModel.coinsEarned;
                                clazz.coinsTotal = scoreValueModel.coinsAvailable;
                                clazz.inProgress = scoreValueModel.inProgress;
                            }

                            // A course's test is only updated when it exists and has a score
                            // entry; if not, it keeps the values parsed from the curriculum.
                            if (course.test != null && userScoreSlugModelResponse.scores.get(course.test.slug) != null ) {
                                UserScoreSlugModel.ScoresValueModel scoreValueModel = userScoreSlugModelResponse.scores.get(course.test.slug);
                                course.test.coinsTotal = scoreValueModel.coinsAvailable;
                                course.test.completed = scoreValueModel.completed;
                                course.test.pointsTotal = scoreValueModel.pointsAvailable;
                                course.test.points = scoreValueModel.pointsEarned;
                                course.test.passed = scoreValueModel.passed;
                                course.test.score = scoreValueModel.percentComplete;
                                course.test.inProgress = scoreValueModel.inProgress;
                                course.test.coins = scoreValueModel.coinsEarned;
                            }
                        }

                        // Curriculum totals come from the score summary, with coins counting test
                        // coins only.
                        curriculumDetailsResponse.points = userScoreSlugModelResponse.details.pointsEarned;
                        curriculumDetailsResponse.pointsTotal = userScoreSlugModelResponse.details.pointsAvailable;
                        curriculumDetailsResponse.coins = userScoreSlugModelResponse.details.coins.earned.tests;
                        curriculumDetailsResponse.coinsTotal = userScoreSlugModelResponse.details.coins.available.tests;

                        // Must run after userScoreSlug is assigned, because it calls setupUi,
                        // which reads userScoreSlug.details.
                        processJsonFile(curriculumDetailsResponse);

                        // The adapter gets the same merged object, including the apiUrl suffix
                        // that processJsonFile has just added.
                        curriculumBoostsExpandableListAdapter.setData(curriculumDetailsResponse);

                        displayBoostsInfo(userScoreSlugModelResponse.levels);
                    }

                    @Override
                    public void deliverError(VolleyError error, UserScoreSlugModel cachedResponse) {
                        // On failure the spinner is hidden and the error goes to the base class's
                        // default handling; the list stays as it was.
                        progressBar.setVisibility(View.INVISIBLE);
                        handleDefaultErrors(this, error);
                    }

                    @Override
                    public GsonRequest<UserScoreSlugModel> sendRequest(Context context) {
                        // Every send shows the spinner; the two deliver methods hide it again.
                        progressBar.setVisibility(View.VISIBLE);
                        return super.sendRequest(context);
                    }

                }.sendRequest(FragmentCurriculum.this.getActivity());
                // The nested request is also tracked in requestToCancelOnDestroy, like the outer
                // request below.
                requestToCancelOnDestroy.add(userScoreSlugModelGsonRequest);
            }

            @Override
            public void deliverError(VolleyError error, CurriculumDetails cachedResponse) {
                // Same handling as the score request error: hide the spinner, then use the base
                // class's default error handling.
                progressBar.setVisibility(View.INVISIBLE);
                handleDefaultErrors(this, error);
            }

            @Override
            public GsonRequest<CurriculumDetails> sendRequest(Context context) {
                // Shows the spinner before the request is queued.
                progressBar.setVisibility(View.VISIBLE);
                return super.sendRequest(context);
            }

        };
        // Tracked in requestToCancelOnDestroy, alongside the nested score request.
        requestToCancelOnDestroy.add(curriculumDetailsGsonRequest);
		return rootView;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Only dismisses when the fragment is being removed, so an open dialog survives a plain
        // pause.
        if(isRemoving() && dialog != null) {
            dialog.dismiss();
        }
    }

    private void showAboutBoostCoinDialog()
    {
        // A new dialog is built each time, replacing the reference onPause will dismiss.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_about_boost_coins);
        TextView dialogButton = (TextView) dialog.findViewById(R.id.textOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is reached through the field, which at that point holds the most
                // recently shown dialog.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the locale, so the forced one is applied again.
        Utils.setForcedUserLocale(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the curriculum request again on every resume; each response runs the whole chain
        // again, from the score request through the merge to the UI update.
        curriculumDetailsGsonRequest.sendRequest(getActivity());
    }

    private void handleBack() {
        // Outside a course view back pops the back stack; inside one it resets the course index
        // and rebuilds the overview, which also clears mIsInCourse.
        if (!mIsInCourse)
            getFragmentManager().popBackStack();
        else {
            mLastUsedCourseIndex = -1;
            setupUi();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item is treated as back, whichever item was picked, before the base class
        // handles it.
        handleBack();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the merged curriculum, prepares each course and its URLs, then draws the overview
     * header.
     */
    private void processJsonFile(CurriculumDetails curriculumDetails) {
        mCurriculum = curriculumDetails;

        for (Course course : mCurriculum.courses) {
            course.flatternGson();
            // The course's progress value is cleared after flatternGson runs.
            course.progress = null;

            for (Clazz clazz : course.classes) {
                // Adds a JSON format query to each class URL; for example ".../classes/x/" becomes
                // ".../classes/x/?format=json". The class and test screens opened later get these
                // URLs.
                clazz.apiUrl = clazz.apiUrl + "?format=json";
            }
            if (course.test != null)
                course.test.apiUrl = course.test.apiUrl + "?format=json";
        }

        // Exceptions from setupUi are printed and swallowed, so a layout or data error leaves the
        // header only partly filled.
        try {
            setupUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setMainImage() {
        // An empty hero image string skips the image entirely.
        if (mCurriculum.heroImage.length() != 0) {
            ImageView mainImage = (ImageView) mHeader.findViewById(R.id.curriculum_main_image);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            cacheParams.setMemCacheSizePercent(0.25f);
            // Picks a size token for the image URL: "s800" on phones and "s1200" on tablets. For
            // example a URL containing "s1600" is loaded with "s800" on a phone.
            String resolution = "s800";
            if (Trainup.isTablet())
                resolution = "s1200";
            Utils.loadImageWithPicasso(getActivity(), mCurriculum.heroImage.replace("s1600", resolution), mainImage);
        }
    }

    /**
     * Fills the three header boost panels from the level list; levels above 100 come with
     * boost-style names and turn on the info button.
     */
    private void displayBoostsInfo(ArrayList<UserScoreSlugModel.LevelModel> levels){

        //Essentials, Advanced, Intermediate, Expert

        boolean doesNotHaveBoost = true;

        // The info button stays visible if any single level is above 100; for levels 10, 20 and 30
        // only, it is hidden.
        for(UserScoreSlugModel.LevelModel level : levels){
            if (level.level > 100)
                doesNotHaveBoost = false;
        }

        if (doesNotHaveBoost)
            mHeader.findViewById(R.id.imageButtonInfo).setVisibility(View.GONE);

        // Each level picks a panel by its value; if two levels map to the same panel, the later
        // one's text and counts are written last.
        for(UserScoreSlugModel.LevelModel level : levels){
            // 10 and 110 share the first panel; 10 is labelled with curriculum_basic and 110 with
            // Essentials.
            if (level.level == 10 || level.level == 110){
                View includeRoot = mHeader.findViewById(R.id.essentialsLayout);
                TextView textViewDificulty = (TextView)includeRoot.findViewById(R.id.textViewDificulty);
                if(level.level == 10){
                    textViewDificulty.setText(R.string.curriculum_basic);
                }
                else
                {
                    textViewDificulty.setText(R.string.Essentials);
                }
                styleBoostsLayout(includeRoot, level);
            }
            else if(level.level == 20 || level.level == 120){
                // 20 and 120 share the second panel, labelled with curriculum_intermediate or
                // Advanced.
                View includeRoot = mHeader.findViewById(R.id.advancedLayout);
                TextView textViewDificulty = (TextView)includeRoot.findViewById(R.id.textViewDificulty);
                if(level.level == 20){
                    textViewDificulty.setText(R.string.curriculum_intermediate);
                }
                else
                {
                    textViewDificulty.setText(R.string.Advanced);
                }
                styleBoostsLayout(includeRoot, level);
            }

            else {
                // Every other value lands in the third panel; below 100 (for example 30) it is
                // labelled curriculum_advanced, otherwise (for example 130) Expert.
                View includeRoot = mHeader.findViewById(R.id.expertLayout);
                TextView textViewDificulty = (TextView)includeRoot.findViewById(R.id.textViewDificulty);
                if (level.level < 100){
                    textViewDificulty.setText(R.string.curriculum_advanced);
                }else{
                    textViewDificulty.setText(R.string.Expert);
                }

                styleBoostsLayout(includeRoot, level);
            }

        }
    }

    /**
     * Fills one boost panel with earned and available counts for boost and test coins and colours
     * the earned parts.
     */
    private void styleBoostsLayout(View includeRoot, UserScoreSlugModel.LevelModel level){

        //nothing to show when neither test nor boost coins are available
        if(level.coinsBoostAvailable == 0 && level.coinsTestAvailable == 0)
            return;

        // The panel is made visible only when at least one coin kind is available.
        includeRoot.setVisibility(View.VISIBLE);

        TextView textViewBoostCoinEarned = (TextView)includeRoot.findViewById(R.id.textViewBoostCoinEarned);
        // Appending an empty string turns the int count into text; this avoids setText(int) being
        // taken as a resource id.
        textViewBoostCoinEarned.setText(level.coinsBoostEarned + "");
        TextView textViewBoostCoinTotal = (TextView)includeRoot.findViewById(R.id.textViewBoostCoinTotal);
        textViewBoostCoinTotal.setText(level.coinsBoostAvailable + "");

        TextView textViewTestCoinEared = (TextView)includeRoot.findViewById(R.id.textViewTestCoinEared);
        textViewTestCoinEared.setText(level.coinsTestEarned + "");
        TextView textViewTestCoinTotal = (TextView)includeRoot.findViewById(R.id.textViewTestCoinTotal);
        textViewTestCoinTotal.setText(level.coinsTestAvailable + "");

        ImageView imageViewBoostCoin = (ImageView)includeRoot.findViewById(R.id.imageViewBoostCoin);
        // Earned coins show a coloured coin and yellow count; zero earned shows a gray coin and
        // the layout's default text colour.
        if (level.coinsBoostEarned > 0) {
            textViewBoostCoinEarned.setTextColor(getResources().getColor(R.color.coin_yellow));
            imageViewBoostCoin.setImageResource(R.drawable.coin);
        }
        else {
            imageViewBoostCoin.setImageResource(R.drawable.coin_gray);
        }

        ImageView imageViewTestCoin = (ImageView)includeRoot.findViewById(R.id.imageViewTestCoin);
        if (level.coinsTestEarned > 0) {
            textViewTestCoinEared.setTextColor(getResources().getColor(R.color.coin_yellow));
            imageViewTestCoin.setImageResource(R.drawable.coin);
        }
        else
        {
            imageViewTestCoin.setImageResource(R.drawable.coin_gray);
        }

        // A coin kind with nothing available has its row hidden; for example boost available 0
        // with test available 3 shows only the test row.
        if (level.coinsBoostAvailable == 0)
            includeRoot.findViewById(R.id.linearLayoutBoosts).setVisibility(View.GONE);

        if (level.coinsTestAvailable == 0)
            includeRoot.findViewById(R.id.linearLayoutTests).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the curriculum overview in the header and marks the fragment as no longer inside a
     * course.
     */
    private void setupUi() {
        mIsInCourse = false;
        // Restore title
        mToolBar.setTitle(mCurriculum.title);

        final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) mHeader.findViewById(R.id.loadingProgressBar);
        // Hides the loading bar from the header again, since setupUi also runs from handleBack
        // after data has loaded.
        progressBar.hide();

        // The overview part is shown and the single-course part is hidden; showCourse does the
        // reverse.
        View mainView = mHeader.findViewById(R.id.curriculum_main);
        mainView.setVisibility(View.VISIBLE);
        View coursesView = mHeader.findViewById(R.id.curriculum_courses);
        coursesView.setVisibility(View.INVISIBLE);

        setMainImage();

        TextView pointsTitle = (TextView)mHeader.findViewById(R.id.curriculum_main_pointstitle);
        pointsTitle.setText(getString(R.string.curriculum_my) + mCurriculum.title + getString(R.string.curriculum_knowledge_points));

        TextView points = (TextView)mHeader.findViewById(R.id.curriculum_main_points);
        // The points text is set from the curriculum total first; the count-up helper then takes
        // over with the score summary's earned and available values.
        String pointsString = Utils.NUMBER_FORMATTER.format(mCurriculum.points);
        points.setText(pointsString);
        ProgressBar progressBarPoints = (ProgressBar)mHeader.findViewById(R.id.progressBarPoints);
        Utils.setCountUpKnowledgePoints(points, progressBarPoints, userScoreSlug.details.pointsEarned, userScoreSlug.details.pointsAvailable);

        TextView coinsTitle = (TextView)mHeader.findViewById(R.id.curriculum_main_coinstitle);
        coinsTitle.setText(mCurriculum.title + getString(R.string.curriculum_coints_earned));

    }

    /**
     * Switches the header to a single course, listing its classes and its test; an index at or
     * past the end only resets the course index.
     */
    private void showCourse(int index) {
        if (mCurriculum.courses.size() <= index) {
            mLastUsedCourseIndex = -1;
            return;
        }

        mLastUsedCourseIndex = index;
        mIsInCourse = true;
        View mainView = mHeader.findViewById(R.id.curriculum_main);
        mainView.setVisibility(View.INVISIBLE);
        View coursesView = mHeader.findViewById(R.id.curriculum_courses);
        coursesView.setVisibility(View.VISIBLE);
        LinearLayout coursesContainer = (LinearLayout)mHeader.findViewById(R.id.curriculum_coursescontainer);
        // Rows from any previously shown course are cleared first so rows are not duplicated.
        coursesContainer.removeAllViews();

        Course course = mCurriculum.courses.get(index);

        // The toolbar title gets a difficulty suffix for 10, 20 and 30; any other difficulty shows
        // the bare curriculum title.
        if (course.difficulty == 10)
            mToolBar.setTitle(mCurriculum.title + " - " + getString(R.string.curriculum_basic));
        else if (course.difficulty == 20)
            mToolBar.setTitle(mCurriculum.title + " - " + getString(R.string.curriculum_intermediate));
        else if (course.difficulty == 30)
            mToolBar.setTitle(mCurriculum.title + " - " + getString(R.string.curriculum_advanced));
        else
            mToolBar.setTitle(mCurriculum.title);

        // One row per class remaining after the score merge, each with name, earned and total
        // points, a call-to-action button and a thumbnail.
        for (int i=0; i<course.classes.size(); i++) {
            LayoutInflater inflater = LayoutInflater.from(this.getActivity());
            View clazzLayout = inflater.inflate(R.layout.curriculum_course_clazz, null, false);
            Clazz clazz = course.classes.get(i);
            TextView title = (TextView)clazzLayout.findViewById(R.id.clazz_title);
            title.setText(clazz.name);
            TextView points = (TextView)clazzLayout.findViewById(R.id.clazz_points);
            points.setText(clazz.points + "");
            TextView pointsTotal = (TextView)clazzLayout.findViewById(R.id.clazz_pointstotal);
            pointsTotal.setText(" / " + clazz.pointsTotal);
            final String clazzDetailUrl = clazz.apiUrl;
            final Button ctaButton = (Button)clazzLayout.findViewById(R.id.clazz_cta);
            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isRetake = false;
                    // Retake is decided from the button's label, so it follows the text set below:
                    // only the retake label opens the class as a retake.
                    if (ctaButton.getText().toString().equals(getString(R.string.curriculum_retake_class)))
                        isRetake = true;
                    mLastUsedClazzDetailUrl = clazzDetailUrl;
                    getFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, ClazzFragment.create(clazzDetailUrl, mCurriculum.slug, isRetake))
                            .addToBackStack(null)
                            .commit();
                }
            });

            // In progress is checked before completed, so a completed class that is in progress
            // again shows the resume label.
            if (clazz.inProgress )
                ctaButton.setText(R.string.curriculum_resume_class);
            else if (clazz.completed )
                ctaButton.setText(R.string.curriculum_retake_class);
            else
                ctaButton.setText(R.string.curriculum_begin_class);

            ImageView image = (ImageView)clazzLayout.findViewById(R.id.clazz_image);
            // Thumbnails are requested at the "s400" size by swapping the "s1600" token in the
            // URL.
            Utils.loadImageWithPicasso(getActivity(), clazz.thumbnail.replace("s1600", "s400"), image);

            coursesContainer.addView(clazzLayout);

        }

        // The test row is added after all class rows, so it always appears last.
        if (course.test != null) {
            LayoutInflater inflater = LayoutInflater.from(this.getActivity());
            View testLayout = inflater.inflate(R.layout.curriculum_course_test, null, false);
            coursesContainer.addView(testLayout);
            TextView title = (TextView)testLayout.findViewById(R.id.test_title);
            title.setText(course.test.name);

            String pointsString = Utils.NUMBER_FORMATTER.format(course.test.points);
            String pointsTotalText = Utils.NUMBER_FORMATTER.format(course.test.pointsTotal);

            TextView points = (TextView)testLayout.findViewById(R.id.test_points);
            TextView pointsTotal = (TextView)testLayout.findViewById(R.id.test_pointstotal);
            // The leading space separates the earned points from the label that comes before them
            // in the row.
            points.setText(" " + pointsString);
            pointsTotal.setText(" / " + pointsTotalText);

            TextView score = (TextView)testLayout.findViewById(R.id.test_score);
            score.setText(course.test.score + "%");

            ArrayList<ImageView> coins = new ArrayList<ImageView>();
            coins.add((ImageView)mHeader.findViewById(R.id.test_coin00));
            coins.add((ImageView) mHeader.findViewById(R.id.test_coin01));
            coins.add((ImageView) mHeader.findViewById(R.id.test_coin02));
            coins.add((ImageView) mHeader.findViewById(R.id.test_coin03));
            coins.add((ImageView) mHeader.findViewById(R.id.test_coin04));
            // Shows up to five coin views; for example coinsTotal 3 with coins 1 gives one
            // coloured coin then two gray ones, and coinsTotal 7 still stops at five.
            for (int i=0; i<course.test.coinsTotal && i<coins.size(); i++) {
                coins.get(i).setVisibility(View.VISIBLE);
                if (i<course.test.coins)
                    coins.get(i).setImageResource(R.drawable.coin);
                else
                    coins.get(i).setImageResource(R.drawable.coin_gray);
            }

            // The spoken description sits on the first coin view and states the earned and total
            // counts.
            coins.get(0).setContentDescription(getString(R.string.curriculum_you_have_earned) + course.test.coins + getString(R.string.curriculum_out_of) + course.test.coinsTotal + getString(R.string.curriculum_coins));

            ImageView levelImage = (ImageView)mHeader.findViewById(R.id.test_image);
            // Only "advanced" and "intermediate" change the level image; any other level keeps the
            // layout's image.
            if (course.test.level.equalsIgnoreCase("advanced"))
                levelImage.setImageResource(R.drawable.rocket);
            else if (course.test.level.equalsIgnoreCase("intermediate"))
                levelImage.setImageResource(R.drawable.plane);

            final String clazzDetailUrl = course.test.apiUrl;
            final Button testButton = (Button)testLayout.findViewById(R.id.test_button);
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button button = (Button) v;
                    boolean isRetake = false;
                    if (button.getText().toString().equals(getString(R.string.curriculum_retake_test)))
                        isRetake = true;
                    mLastUsedClazzDetailUrl = clazzDetailUrl;
                    getFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, TestFragment.create(mLastUsedClazzDetailUrl, mCurriculum.slug, isRetake))
                            .addToBackStack(null)
                            .commit();
                }
            });

            // For a passed test the review label is set and the listener above is replaced, so the
            // button opens the review screen instead of the test.
            if (course.test.passed) {
                testButton.setText(R.string.curriculum_review_test);

                final String slug = course.test.slug;
                testButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReviewFragment fragment = ReviewFragment.create(slug);
                        getFragmentManager()
                                .beginTransaction()
                                .add(android.R.id.content, fragment)
                                .addToBackStack(null)
                                .commit();
                    }
                });

            } else {
                // Resume takes priority over retake; a test that is neither in progress nor
                // completed keeps the layout's default button text.
                if(course.test.inProgress)
                    testButton.setText(R.string.curriculum_resume_test);
                else {
                    if (course.test.completed) {
                        testButton.setText(R.string.curriculum_retake_test);
                    }
                }
            }

            // Button colour follows the level string, with every level other than the two named
            // ones getting the blue selector.
            if (course.test.level.equalsIgnoreCase("advanced"))
                testButton.setBackgroundResource(R.drawable.red_selector);
            else if (course.test.level.equalsIgnoreCase("intermediate"))
                testButton.setBackgroundResource(R.drawable.yellow_selector);
            else
                testButton.setBackgroundResource(R.drawable.blue_selector);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A "restart" result reopens the last class or test from mLastUsedClazzDetailUrl as a
        // retake; any other result or a non-OK code does nothing here.
        if (requestCode == INTENT_REQUEST_CLASS) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getDataString();
                if (result.equals("restart")) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, ClazzFragment.create(mLastUsedClazzDetailUrl, mCurriculum.slug, true))
                            .addToBackStack(null)
                            .commit();
                }
            }
        } else if (requestCode == INTENT_REQUEST_TEST) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getDataString();
                if (result.equals("restart")) {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, TestFragment.create(mLastUsedClazzDetailUrl, mCurriculum.slug, true))
                            .addToBackStack(null)
                            .commit();
                }
            }
        }

        // The base class still gets every result after this fragment has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
