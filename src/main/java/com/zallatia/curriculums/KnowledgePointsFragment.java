/*
 * Shows the user's knowledge points per curriculum category in a list with a totals header.
 * Creating the view sends a category request, and each delivery of categories sends a score
 * request. The score response filters each category's curriculums down to published ones that have
 * a score entry, copies the score fields onto them and replaces mCategories. It then fills the
 * header, hides the spinner and refreshes the adapter. The spinner, the header view and
 * mCategories are shared by the callbacks, and both requests are registered in
 * requestToCancelOnDestroy.
 */
package com.zallatia.curriculums;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.data.Curriculum;
import com.zallatia.data.CurriculumCategory;
import com.zallatia.data.UserScoreModel;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KnowledgePointsFragment extends BaseFragment {
    Toolbar mToolBar;
    /**
     * List header holding the total points text and progress bar. It is null from onDestroyView
     * until the next onCreateView, which is why the score callback checks it before writing to it.
     */
    View header;
    View mRootView;

    /**
     * Read by the adapter for its count and rows. The score callback swaps in a new list instead
     * of editing this one, and it stays empty until the first score response, so the list shows
     * only the header and footer until then.
     */
    private ArrayList<CurriculumCategory> mCategories = new ArrayList<>();
    private LayoutInflater mInflater;

    private ContentLoadingProgressBar mContentLoadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs here and again in onConfigurationChanged, so the same locale call follows every
        // configuration change.
        Utils.setForcedUserLocale(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        header = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root layout's own layout parameters are not applied.
        mRootView = inflater.inflate(com.google.android.apps.trainup.R.layout.knowledge, null);
        mToolBar = (Toolbar) mRootView.findViewById(R.id.toolbar);

        mToolBar.setTitle(getString(R.string.activity_label_knowledge_points));
        mToolBar.setNavigationIcon(android.support.design.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves this screen by popping the fragment back stack.
                getFragmentManager().popBackStack();
            }
        });
        mToolBar.setNavigationContentDescription(com.google.android.apps.trainup.R.string.navigate_up);

        mContentLoadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
        mInflater = inflater;

        final ListView listView = (ListView) mRootView.findViewById(R.id.knowledge_list);
        // Created before the requests so the nested score callback can call notifyDataSetChanged
        // on this same adapter.
        final KnowledgeListAdapter knowledgeListAdapter = new KnowledgeListAdapter();
        listView.setAdapter(knowledgeListAdapter);

        // header is a field that outlives the view, so onDestroyView clears it and each new view
        // gets its own header and footer.
        if (header == null) {
            header = mInflater.inflate(R.layout.knowledge_header, null);
            listView.addHeaderView(header);

            View footer = mInflater.inflate(R.layout.knowledge_footer, null);
            listView.addFooterView(footer);
        }

        // One header map is built once and passed to both the category and the score request.
        final HashMap<String, String> headers = Utils.createV3Headers(getContext());;
        // Cached first and then refreshed from the network. The overridden sendRequest shows the
        // spinner before sending.
        GsonRequest<CurriculumCategory[]> curriculumCategoryRequest = new GsonRequest<CurriculumCategory[]>(
                "https://learning.example/api/curriculum/?format=json", CurriculumCategory[].class, headers) {
            @Override
            protected void deliverResponse(CurriculumCategory[] curriculumCategoryResponse, boolean isFromCache) {
                //Get the user score models
                GsonRequest<UserScoreModel> userScoreModelGsonRequest = new GsonRequest<UserScoreModel>(
                        "https://learning.example/api/users/scores/?format=json", UserScoreModel.class, headers) {

                    // Scores are keyed first by category title and then by curriculum slug, so a
                    // curriculum is matched only when both its category title and its slug agree
                    // with the score data.
                    @Override
                    protected void deliverResponse(UserScoreModel userScoreModelResponse, boolean isFromCache) {
                        //Map category -> curriculum slug -> score model
                        HashMap<String, HashMap<String, UserScoreModel.CurriculumModel>> scoresByCategory = new HashMap<>();

                        //Put each category in the hash map
                        for (UserScoreModel.ScoreModel scoreModel : userScoreModelResponse.scores) {
                            // A category title that repeats in the scores gets a fresh map each
                            // time, so only the curriculums from its last entry remain.
                            scoresByCategory.put(scoreModel.category, new HashMap<String, UserScoreModel.CurriculumModel>());

                            //For each curriculum model in the category, put them in the map
                            for (UserScoreModel.CurriculumModel curriculumModel : scoreModel.curriculums)
                                scoresByCategory.get(scoreModel.category).put(curriculumModel.slug, curriculumModel);
                        }

                        //Now update the data
                        ArrayList<CurriculumCategory> curriculumCategories = new ArrayList<>();
                        // The category objects from the response are edited in place. A category
                        // whose curriculums are all removed is still kept, with an empty list.
                        for (CurriculumCategory curriculumCategory : curriculumCategoryResponse) {
                            // For example, a category with curriculum a (published, scored), b
                            // (draft) and c (published, no score entry) keeps only a.
                            Iterator<Curriculum> iterator = curriculumCategory.curriculums.iterator();
                            while (iterator.hasNext()) {
                                Curriculum curriculum = iterator.next();

                                //Grab from the map; a category without scores has no model
                                UserScoreModel.CurriculumModel curriculumModel = scoresByCategory.get(curriculumCategory.title) == null ? null :
                                        scoresByCategory.get(curriculumCategory.title).get(curriculum.slug);

                                //if no model or this curriculum status is not published, remove this topic
                                if (!curriculum.status.equals("published") || curriculumModel == null) {
                                    // Removing through the iterator avoids the
                                    // ConcurrentModificationException a for-each removal would
                                    // throw.
                                    iterator.remove();
                                    continue;
                                }

                                // Score fields overwrite the curriculum's values. pointsTotal
                                // comes from pointsAvailable and coinsTotal from the nested
                                // coins.available.total.
                                curriculum.isNew = curriculumModel.isNew;
                                curriculum.completed = curriculumModel.completed;
                                curriculum.pointsTotal = curriculumModel.pointsAvailable;
                                curriculum.coinsTotal = curriculumModel.coins.available.total;
                                curriculum.coinsEarned = curriculumModel.coinsEarned;
                                curriculum.pointsEarned = curriculumModel.pointsEarned;
                            }
                            //Keep the filtered category
                            curriculumCategories.add(curriculumCategory);
                        }

                        // Assigned before the header sum and notifyDataSetChanged, because both
                        // read mCategories.
                        mCategories = curriculumCategories;

                        // Sums over the filtered categories only. For example, curriculums with
                        // pointsTotal 100 and 50 in one category and 200 in another give 350.
                        int totalPointsPossible = 0;
                        for (CurriculumCategory curriculumCategory : mCategories)
                            for (Curriculum curriculum : curriculumCategory.curriculums)
                                totalPointsPossible += curriculum.pointsTotal;

                        // A missing details object skips only the header update, and the list is
                        // still shown below.
                        if (header != null && userScoreModelResponse.details != null) {
                            TextView headerPointsText = (TextView) header.findViewById(R.id.knowledge_header_points);
                            ProgressBar headerProgressBar = (ProgressBar) header.findViewById(R.id.knowledge_header_progressBar);

                            // The header shows the user's overall points from details against the
                            // sum of the filtered curriculums.
                            Utils.setCountUpKnowledgePoints(headerPointsText, headerProgressBar, userScoreModelResponse.details.points, totalPointsPossible);
                        }

                        // showList styles the header bar and hides the spinner before the rows are
                        // rebuilt.
                        showList();
                        knowledgeListAdapter.notifyDataSetChanged();

                    }

                    @Override
                    public void deliverError(VolleyError error, UserScoreModel cachedResponse) {
                        // The spinner is hidden before the error is handed to the shared handler.
                        mContentLoadingProgressBar.setVisibility(View.INVISIBLE);
                        handleDefaultErrors(this, error);
                    }

                    @Override
                    public GsonRequest<UserScoreModel> sendRequest(Context context) {
                        // The spinner is shown on every send of the score request.
                        mContentLoadingProgressBar.setVisibility(View.VISIBLE);
                        return super.sendRequest(context);
                    }
                }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());
                // Each category delivery registers one more score request for cancelling when the
                // fragment is destroyed.
                requestToCancelOnDestroy.add(userScoreModelGsonRequest);
            }

            @Override
            public void deliverError(VolleyError error, CurriculumCategory[] cachedResponse) {
                mContentLoadingProgressBar.setVisibility(View.INVISIBLE);
                handleDefaultErrors(this, error);
            }

            @Override
            public GsonRequest<CurriculumCategory[]> sendRequest(Context context) {
                mContentLoadingProgressBar.setVisibility(View.VISIBLE);
                return super.sendRequest(context);
            }
        }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());
        requestToCancelOnDestroy.add(curriculumCategoryRequest);

        return mRootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item pops the back stack before the superclass handles it.
        getFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Before Lollipop, the header bar gets flat rectangle drawables: a left-anchored horizontal
     * ClipDrawable reveals fill in proportion to progress over a plain background. The method
     * reads the header, so it needs a live view.
     */
    private void showList() {
        ProgressBar headerProgressBar = (ProgressBar) header.findViewById(R.id.knowledge_header_progressBar);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Set progress bar
            ShapeDrawable pgDrawable = new ShapeDrawable(new RectShape());

            String MyColor = "#ab47bc";
            pgDrawable.getPaint().setColor(Color.parseColor(MyColor));
            ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT
                    , ClipDrawable.HORIZONTAL);
            headerProgressBar.setProgressDrawable(progress);

            //Set background bar
            ShapeDrawable bgDrawable = new ShapeDrawable(new RectShape());
            String bgColor = "#e8e8e8";
            bgDrawable.getPaint().setColor(Color.parseColor(bgColor));
            headerProgressBar.setBackgroundDrawable(bgDrawable);
        }

        // The spinner is hidden on success here, while the error callbacks hide it themselves.
        mContentLoadingProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.setForcedUserLocale(getActivity());
    }

    /**
     * One row per category. ListView places the header and footer around these rows, so position
     * here indexes mCategories directly.
     */
    public class KnowledgeListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its ViewHolder as its tag. Only the points text is cached, and
            // the other views are looked up on each bind.
            ViewHolder holder = null;

            if (convertView != null)
                holder = (ViewHolder) convertView.getTag();

            if (holder == null) {
                convertView = mInflater.inflate(R.layout.knowledge_item, null);

                holder = new ViewHolder();
                holder.pointsTextView = (TextView) convertView.findViewById(R.id.knowledge_curriculum_points);
                convertView.setTag(holder);
            }

            CurriculumCategory curriculumCategory = mCategories.get(position);

            // Category totals come from the filtered curriculums. For example, pointsTotal 100 and
            // 50 with pointsEarned 40 and 50 give 90 of 150.
            int points = 0;
            int pointsPossible = 0;
            for (int j = 0; j < curriculumCategory.curriculums.size(); j++) {
                pointsPossible += curriculumCategory.curriculums.get(j).pointsTotal;
                points += curriculumCategory.curriculums.get(j).pointsEarned;
            }

            TextView titleText = (TextView) convertView.findViewById(R.id.knowledge_curriculum_title);
            titleText.setText(curriculumCategory.title);

            TextView pointsPossibleText = (TextView) convertView.findViewById(R.id.knowledge_curriculum_pointsPossible);
            String pointsPossibleString = Utils.NUMBER_FORMATTER.format(pointsPossible);
            pointsPossibleText.setText(pointsPossibleString);

            ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.knowledge_curriculum_progressBar);
            // Same pre-Lollipop styling as the header bar with a different fill color. New
            // drawables are built on every bind.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //Set progress bar
                ShapeDrawable pgDrawable = new ShapeDrawable(new RectShape());

                String MyColor = "#999999";
                pgDrawable.getPaint().setColor(Color.parseColor(MyColor));
                ClipDrawable progressDrawable = new ClipDrawable(pgDrawable, Gravity.LEFT
                        , ClipDrawable.HORIZONTAL);
                progress.setProgressDrawable(progressDrawable);

                //Set background bar
                ShapeDrawable bgDrawable = new ShapeDrawable(new RectShape());
                String bgColor = "#e8e8e8";
                bgDrawable.getPaint().setColor(Color.parseColor(bgColor));
                progress.setBackgroundDrawable(bgDrawable);
            }

            // Shows the earned points and progress for this category against its possible points.
            Utils.setCountUpKnowledgePoints(holder.pointsTextView, progress, points, pointsPossible);
            return convertView;
        }
    }

    private class ViewHolder {
        TextView pointsTextView;
    }
}
