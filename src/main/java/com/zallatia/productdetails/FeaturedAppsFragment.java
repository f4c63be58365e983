/*
 * Shows an intro text and a grid of featured apps, both read from the fragment's arguments in
 * onCreateView. The toolbar is set up as in the other detail screens, with its back icon popping
 * the back stack. Each grid cell shows an app's icon and name. Tapping a cell flips it between the
 * icon and the app's overlay text, using an animator that drives a FlipListener, and reports the
 * app's name to the hosting activity for analytics.
 */
package com.zallatia.productdetails;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.productdetails.App;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.Utils;

import java.util.ArrayList;

public class FeaturedAppsFragment extends Fragment {


    /**
     * The intro under FEATUREDAPPSINTRO_KEY is an HTML string; the apps under
     * FEATUREDAPPSARRAY_KEY are a parcelable ArrayList of App.
     */
    public static final String FEATUREDAPPSINTRO_KEY = "FEATUREDAPPSINTRO";
    public static final String FEATUREDAPPSARRAY_KEY = "FEATUREDAPPSARRAY";

    private String mIntroDescription;
    private ArrayList<App> mContents;
    private View mRootView;

    public String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mIntroDescription = getArguments().getString(FEATUREDAPPSINTRO_KEY);
        mContents = getArguments().getParcelableArrayList(FEATUREDAPPSARRAY_KEY);

        mRootView = inflater.inflate(
                R.layout.product_details_featuredapps, null);

        TextView introText = (TextView) mRootView
                .findViewById(R.id.featuredapps_intro);



        //Fix the toolbar
        final Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setNavigationContentDescription(R.string.navigate_up);
        if (title != null) {
            toolbar.setTitle(title);
        }

        // The intro is turned from HTML into plain text and trimmed, so its markup and surrounding
        // whitespace are dropped before Linkify scans it for links.
        introText.setText(Html.fromHtml(mIntroDescription).toString().trim());

        Linkify.addLinks(introText, Linkify.ALL);

        GridView gridView = (GridView) mRootView
                .findViewById(R.id.featuredapps_grid);

        AppListAdapter listAdapter = new AppListAdapter();
        gridView.setAdapter(listAdapter);


        return mRootView;
    }


    /**
     * Grid adapter over mContents, which is filled in onCreateView before the adapter is attached.
     */
    class AppListAdapter extends BaseAdapter {


        private LayoutInflater mInflater;

        @Override
        public int getCount() {

            return mContents.size();
        }

        @Override
        public Object getItem(int position) {


            return mContents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, but their child views are looked up again and every text,
            // listener and animator is rebuilt for the current position.
            if(convertView == null)
            {
                convertView  =  ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.product_details_featuredapp_item,null);
            }
            ImageView img = (ImageView)convertView.findViewById(R.id.flip_frontview);
            TextView titleText = (TextView)convertView.findViewById(R.id.app_title);
            TextView description = (TextView)convertView.findViewById(R.id.flip_backview);

            App item = mContents.get(position);

            // Set the image.


            String resolution = "s800";

            if(Trainup.isTablet()){
                resolution = "s1200";
            }


            // Same URL token swap as the carousel: s1600 becomes s800, or s1200 when
            // Trainup.isTablet() returns true.
            Utils.loadImageWithPicasso(getActivity(), item.icon.replace("s1600", resolution), img);

            // The overlay text doubles as the icon's content description and as the back face of
            // the flip.
            img.setContentDescription(item.overlayText);
            titleText.setText(item.name);
            description.setText(item.overlayText);

            final String appTitle = item.name;
            //On view click, this is the flipping magic.
            final ValueAnimator flipAnimator = ValueAnimator.ofFloat(0f, 1f);
            final FlipListener flipper = new FlipListener(img, description);
            flipAnimator.addUpdateListener(flipper);

            // reverse sequence to get back to the original state
            flipAnimator.reverse();

            // Calling end() right after reverse() finishes the reversed run at once, leaving the
            // animator at its start value with no frames played.
            flipAnimator.end();
            View flipArea = convertView.findViewById(R.id.app_flip);
            flipArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    float currentValue = flipAnimator.getAnimatedFraction();

                    // A fraction strictly between 0 and 1 means a flip is still running, so taps
                    // during it are ignored. At 0 or 1 a tap plays backward or forward depending
                    // on the listener's flipped state, and only these accepted taps are reported.
                    if (!(currentValue < 1f && currentValue > 0f)) {
                        if (flipper.isFlipped())
                            flipAnimator.reverse();
                        else
                            flipAnimator.start();

                        ((MainDrawerActivity)getActivity()).sendFeaturedAppAnalytics(appTitle);
                    }


                }
            });



            return convertView;
        }


    }

}
