/*
 * Shows the user's curriculum categories together with their scores, plus a header with points and
 * coins. Each resume sends the category request, and every category delivery chains a scores
 * request. When scores arrive, handleCurriculumResponse merges the two responses, keeps only
 * published curriculums that have score data, and hands the result to the adapter. The adapter's
 * change notification then builds or refreshes the header and expands every group. Tapping a
 * curriculum opens it in its own fragment, and when that fragment is destroyed the category
 * request is sent again so the scores refresh.
 */
package com.zallatia.curriculums;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.data.Curriculum;
import com.zallatia.data.CurriculumCategory;
import com.zallatia.data.UserScoreModel;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.training.FragmentCurriculum;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CurriculumsFragment extends BaseFragment {

    private CurriculumsExpandableListAdapter listAdapter;
    /**
     * Shown when either request is sent and hidden again when a response is merged or an error
     * arrives.
     */
    ContentLoadingProgressBar loadingProgressBar;
    /**
     * Built once per onCreateView and reused by onResume and by the opened curriculum's destroy
     * listener.
     */
    GsonRequest<CurriculumCategory[]> curriculumCategoryRequest;
    /**
     * Set true on the first data change and never reset in this class.
     */
    private boolean mLoadedOk = false;
    /**
     * Created once by setupHeader. Score responses update it only after it exists.
     */
    private View mHeader;

    /**
     * Last totals taken from a score response. setupHeader displays these, so the header starts at
     * 0 until a score response with details arrives.
     */
    private int coinsEarned = 0;
    private int pointsEarned = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_* attributes are not applied here.
        final View rootView = inflater.inflate(R.layout.curriculums, null);

        loadingProgressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.loadingProgressBar);
        // Initialize vars.
        final ExpandableListView expListView = (ExpandableListView) rootView.findViewById(R.id.curriculumsListView);
        listAdapter = new CurriculumsExpandableListAdapter(getActivity(), null);
        expListView.setAdapter(listAdapter);
        // Runs on every notifyDataSetChanged, that is, after each merged response. setupHeader
        // reuses mHeader, so no duplicate header is added, but every group is expanded again,
        // including any the user collapsed.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                mLoadedOk = true;
                setupHeader(inflater, expListView);
                for(int i=0; i < listAdapter.getGroupCount(); i++) {
                    expListView.expandGroup(i);
                }
            }
        });

        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves group taps to the list's default expand and collapse
                // handling.
                return false;
            }
        });

        // Listview Group expanded listener
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        // Listview Group collasped listener
        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        // Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Indexes by the tapped positions: group 0, child 2 reads
                // mCategories.get(0).curriculums.get(2).
                Curriculum curriculum = (Curriculum)listAdapter.getChild(groupPosition, childPosition);

                // apiUrl already ends in "?format=json" because handleCurriculumResponse appends
                // it when missing.
                final FragmentCurriculum fragmentCurriculum = FragmentCurriculum.create(curriculum.apiUrl, curriculum.slug);
                fragmentCurriculum.setOnDestroyListener(new OnDestroyListener() {
                    public void onDestroy() {
                        // After the opened curriculum closes, the category request is sent again
                        // with the same flags as onResume, so the list reloads its scores. When
                        // the whole screen goes (e.g. it is recreated), this list has gone first.
                        if (getActivity() != null)
                        curriculumCategoryRequest
                                .setShouldCacheResponse(true)
                                .setShouldGetCachedResponseFirst(true)
                                .setShouldOnlyNotifyFromCache(true)
                                .sendRequest(getActivity());
                    }
                });
                // Replaces the whole content area and pushes onto the back stack, so Back returns
                // to this list, whose view is rebuilt through onCreateView.
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragmentCurriculum)
                        .addToBackStack(null)
                        .commit();
                // The analytics event carries the category title and the curriculum slug.
                CurriculumCategory category = (CurriculumCategory) listAdapter.getGroup(groupPosition);
                ((MainDrawerActivity) getActivity()).sendAnalytics("training-" + Utils.getCurrentUserLocaleLowerCase(getContext()), category.title, curriculum.slug);

                return true;
            }
        });


        // Headers are built once and shared by both the category request and every chained scores
        // request.
        final HashMap<String, String> headers = Utils.createV3Headers(getContext());
        curriculumCategoryRequest = new GsonRequest<CurriculumCategory[]>(
                "https://trainup.withgoogle.com/api/curriculum/?format=json", CurriculumCategory[].class, headers) {
            @Override
            protected void deliverResponse(final CurriculumCategory[] curriculumCategoryResponse, boolean isFromCache) {
                // Every category delivery, cached or not, creates a new scores request that
                // captures the categories. The list is only updated once both responses are in
                // hand, and scores are cached and offered from the cache first.
                new GsonRequest<UserScoreModel>(
                        "https://trainup.withgoogle.com/api/users/scores/?format=json", UserScoreModel.class, headers) {
                    @Override
                    protected void deliverResponse(UserScoreModel userScoreModelResponse, boolean isFromCache) {
                        // The merge runs before the header update, so getTotalPointsPossible below
                        // already covers these categories. The data-change observer redraws the
                        // header with the previous totals first, then the lines below overwrite
                        // them.
                        handleCurriculumResponse(curriculumCategoryResponse, userScoreModelResponse);


                        // When details or the header are missing, the header and the stored
                        // pointsEarned and coinsEarned are left unchanged.
                        if((userScoreModelResponse.details != null) && (mHeader != null)) {
                            // Update Knowledge points count.
                            TextView knowledgePoints = (TextView)mHeader.findViewById(R.id.curriculums_header_points);
                            ProgressBar knowledgeProgressBar = (ProgressBar)mHeader.findViewById(R.id.curriculums_header_progress);

                            pointsEarned = userScoreModelResponse.details.points;
                            coinsEarned = userScoreModelResponse.details.coins;

                            Utils.setCountUpKnowledgePoints(knowledgePoints, knowledgeProgressBar, userScoreModelResponse.details.points, listAdapter.getTotalPointsPossible());
                            // Set up coins text
                            TextView coins = (TextView)mHeader.findViewById(R.id.curriculums_header_coins);

                            Utils.setCountUpKnowledgePoints(coins, coinsEarned);

                        }
                    }

                    @Override
                    public void deliverError(VolleyError error, UserScoreModel cachedResponse) {
                        // Hides the spinner, then replays a cached copy as a normal delivery. With
                        // no cached copy, handleDefaultErrors handles the error.
                        loadingProgressBar.setVisibility(View.INVISIBLE);
                        if (cachedResponse != null)
                            deliverResponse(cachedResponse, true);

                        else
                            handleDefaultErrors(this, error);

                    }

                    @Override
                    public GsonRequest<UserScoreModel> sendRequest(Context context) {
                        // Shows the spinner again for the scores request. handleCurriculumResponse
                        // hides it once the merge starts.
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        return super.sendRequest(context);
                    }

                }.setShouldCacheResponse(true)
                        .setShouldGetCachedResponseFirst(true)
                .sendRequest(getActivity());

            }

            @Override
            public void deliverError(VolleyError error, CurriculumCategory[] cachedResponse) {
                // Same fallback as the scores request: a cached category list still drives the
                // chained scores request.
                loadingProgressBar.setVisibility(View.INVISIBLE);
                if (cachedResponse != null)
                    deliverResponse(cachedResponse, true);

                else
                    handleDefaultErrors(this, error);

            }

            @Override
            public GsonRequest<CurriculumCategory[]> sendRequest(Context context) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                return super.sendRequest(context);
            }
        };
        // Registered so that it is cancelled when this fragment is destroyed.
        requestToCancelOnDestroy.add(curriculumCategoryRequest);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is only requested here, including on the first resume, so creating the view alone
        // loads nothing. The same flags are set again on each resume.
        curriculumCategoryRequest
                .setShouldCacheResponse(true)
                .setShouldGetCachedResponseFirst(true)
                .setShouldOnlyNotifyFromCache(true)
                .sendRequest(getActivity());
    }

    private void handleCurriculumResponse(CurriculumCategory[] curriculumCategoryResponse, UserScoreModel userScoreModelResponse) {
        // Preconditions: userScoreModelResponse.scores is non-null, and each kept curriculum has
        // non-null status, apiUrl and thumbnail.
        loadingProgressBar.setVisibility(View.INVISIBLE);

        // Fill HashMap, scoresByCategory builds by slug its curriculum status
        HashMap<String, HashMap<String, UserScoreModel.CurriculumModel>> scoresByCategory = new HashMap<>();
        // The index maps category title to slug to score entry. If a category appears twice in
        // scores, the later entry replaces the earlier map, so only the last entry's curriculums
        // count.
        for (UserScoreModel.ScoreModel scoreModel : userScoreModelResponse.scores) {
            scoresByCategory.put(scoreModel.category, new HashMap<String, UserScoreModel.CurriculumModel>());
            for (UserScoreModel.CurriculumModel curriculumModel : scoreModel.curriculums) {
                scoresByCategory.get(scoreModel.category).put(curriculumModel.slug, curriculumModel);
            }
        }

        ArrayList<CurriculumCategory> curriculumCategories = new ArrayList<>();

        // Parser Curriculum Response and combine with user score data
        for (CurriculumCategory curriculumCategory : curriculumCategoryResponse) {
            Iterator<Curriculum> it = curriculumCategory.curriculums.iterator();
            while (it.hasNext()) {
                Curriculum curriculum = it.next();
                // A curriculum is dropped when its category has no title, it has no slug, or no
                // score entry's category equals the category title.
                if (curriculumCategory.title == null || curriculum.slug == null ||
                        scoresByCategory.get(curriculumCategory.title) == null) {
                    it.remove();
                    continue;
                }
                UserScoreModel.CurriculumModel curriculumModel = scoresByCategory.get(curriculumCategory.title).get(curriculum.slug);

                // Remove curriculum from the list if we do not have score data
                if ( (curriculumModel == null) || !curriculum.status.equals("published")) {
                    it.remove();
                    continue;
                }
                // Populate curriculum from user score data
                curriculum.isNew = curriculumModel.isNew;
                curriculum.completed = curriculumModel.completed;
                curriculum.pointsTotal = curriculumModel.pointsAvailable;
                // Requires curriculumModel.coins and both of its totals to be non-null.
                curriculum.coinsTotal = curriculumModel.coins.available.total;
                curriculum.coinsEarned = curriculumModel.coins.earned.total;
                curriculum.pointsEarned = curriculumModel.pointsEarned;

                // Make sure apiUrl asks for json
                if (!curriculum.apiUrl.endsWith("?format=json"))
                    curriculum.apiUrl = curriculum.apiUrl + "?format=json";


                // Rewrites every "s1600" in the thumbnail URL to "s400", so ".../s1600/a.png"
                // becomes ".../s400/a.png".
                curriculum.thumbnail = curriculum.thumbnail.replace("s1600", "s400");
            }

            curriculumCategories.add(curriculumCategory);
        }

        // The whole list reference is swapped at once. The adapter only sees it after the
        // notifyDataSetChanged call below.
        listAdapter.mCategories = curriculumCategories;
        // Get the total points available for this module
        listAdapter.mTotalPointsPossible = 0;
        for(CurriculumCategory curriculumCategory : listAdapter.mCategories) {
            for(Curriculum curriculum : curriculumCategory.curriculums) {
                listAdapter.mTotalPointsPossible += curriculum.pointsTotal;
            }
        }
        // Dispatch update of data
        listAdapter.notifyDataSetChanged();
    }

    private void setupHeader(LayoutInflater inflater, ExpandableListView expListView) {
        Activity activity = getActivity();
        // Stops here when the fragment is detached, for example when a response arrives after the
        // user has left.
        if (activity == null) return;

        // Add header to list.
        if(mHeader == null) {
            // Inflated and added only once, so repeated data changes reuse the same header view.
            mHeader = inflater.inflate(R.layout.curriculums_header, null);
            expListView.addHeaderView(mHeader);
        }

        // Set up coins text
        TextView coins = (TextView)mHeader.findViewById(R.id.curriculums_header_coins);

        Utils.setCountUpKnowledgePoints(coins, coinsEarned);

        // Setup listener for knowledge points.
        View pointsArea = mHeader.findViewById(R.id.curriculums_header_pointsArea);
        // Click listeners are set again on every call, and each new one replaces the previous one.
        pointsArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            KnowledgePointsFragment fr = new KnowledgePointsFragment();
            // Added on top of the content rather than replacing it, so this list stays underneath
            // and Back returns to it.
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fr)
                    .addToBackStack(null)
                    .commit();
                ((MainDrawerActivity) getActivity()).sendAnalytics("training-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "points_btn", "points");
            }
        });

        // Setup listener for coins.
        View coinsArea = mHeader.findViewById(R.id.curriculums_header_coinsArea);
        coinsArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_REWARDS);
                ((MainDrawerActivity) getActivity()).sendAnalytics("training-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "coins_btn", "coins");
            }
        });

        // Setup knowledge progress bar.
        ProgressBar knowledgeProgressBar = (ProgressBar)mHeader.findViewById(R.id.curriculums_header_progress);

        // Make progress bar color purple in pre-lollipop devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ShapeDrawable pgDrawable = new ShapeDrawable(new RectShape());
            String MyColor = "#ab47bc";
            pgDrawable.getPaint().setColor(Color.parseColor(MyColor));
            ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            knowledgeProgressBar.setProgressDrawable(progress);
            ShapeDrawable bgDrawable = new ShapeDrawable(new RectShape());
            String bgColor = "#e8e8e8";
            bgDrawable.getPaint().setColor(Color.parseColor(bgColor));
            knowledgeProgressBar.setBackgroundDrawable(bgDrawable);
        }

        // Setup knowledge points text view
        TextView knowledgePoints = (TextView)mHeader.findViewById(R.id.curriculums_header_points);
        // Uses the stored pointsEarned, which is 0 until a score response with details has
        // arrived.
        Utils.setCountUpKnowledgePoints(knowledgePoints, knowledgeProgressBar, pointsEarned, listAdapter.getTotalPointsPossible());
    }
}
