/*
 * Shows a list of videos passed in through the fragment arguments, under a toolbar whose back
 * arrow pops the fragment back stack. onCreateView reads the videos into mContents, builds the
 * toolbar and attaches VideoListAdapter. The adapter reads mContents for every row. Each row shows
 * a thumbnail, title and description, and its button calls watchYoutubeVideo with that row's video
 * id.
 */
package com.zallatia.productdetails;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.productdetails.Video;
import com.zallatia.utils.Utils;

import java.util.ArrayList;

public class VideosFragment extends Fragment {
    /**
     * Callers must store the video list in the arguments under this key before the view is
     * created, because onCreateView reads it without a null check.
     */
    public static final String VIDEOSARRAY_KEY = "VIDEOSARRAY";
    /**
     * Set by the caller before the view is built; if it is still null, the toolbar keeps its
     * default title.
     */
    public String title;
    private ArrayList<Video> mContents;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Filled here, not in the constructor, so that every view creation rereads the current
        // arguments.
        mContents = getArguments().getParcelableArrayList(VIDEOSARRAY_KEY);

        mRootView = inflater.inflate(R.layout.product_details_videos, null);

        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only pops the back stack, so this screen must have been added
                // with addToBackStack for the arrow to return anywhere.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setNavigationContentDescription(R.string.navigate_up);

        if (title != null) {
            toolbar.setTitle(title);
        }

        ListView listView = (ListView) mRootView.findViewById(R.id.listView);
        VideoListAdapter listAdapter = new VideoListAdapter();
        listView.setAdapter(listAdapter);

        return mRootView;
    }

    public static void watchYoutubeVideo(Fragment fragment, String id) {
        try {
            // The app-specific scheme is tried first. If no activity can handle it, startActivity
            // throws ActivityNotFoundException and the same id is opened as a web watch page
            // instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + id));
            fragment.startActivity(intent);
        }
    }

    class VideoListAdapter extends BaseAdapter {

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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows skip inflation, but every view below is rebound on each call, so no
            // data from an earlier position is left behind.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.product_details_video_item, null);
            }

            final ImageView image = (ImageView) convertView.findViewById(R.id.videocard_image);
            final TextView title = (TextView) convertView.findViewById(R.id.videocard_title);
            final TextView desc = (TextView) convertView.findViewById(R.id.videocard_description);
            final Video item = mContents.get(position);

            final String videoId = item.videoId;
            // The thumbnail URL comes only from the video id, so the same id always yields the
            // same thumbnail address.
            String videoThumbnailUrl = "https://img.youtube.com/vi/" + videoId + "/maxresdefault.jpg";
            Utils.loadImageWithPicasso(getActivity(), videoThumbnailUrl, image);

            title.setText(item.title);
            desc.setText(Html.fromHtml(item.descriptionHtml));
            // The description is converted from HTML first, then links, emails and phone numbers
            // in the text are made tappable.
            Linkify.addLinks(desc, Linkify.ALL);


            ImageButton button = (ImageButton) convertView.findViewById(R.id.videocard_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // videoId is captured as final, so each button opens the video of the row it
                    // was bound with.
                    watchYoutubeVideo(VideosFragment.this, videoId);
                }
            });


            return convertView;
        }

    }


}
