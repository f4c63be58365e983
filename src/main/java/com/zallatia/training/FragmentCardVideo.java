/*
 * Rebuilds its CurriculumCardVideo from the JSON that the one-argument constructor put in the
 * arguments. From the card's videoId it loads a thumbnail and wires a tap on that thumbnail to
 * open the video. The HTML copy is rendered below the thumbnail.
 */
package com.zallatia.training;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.data.curriculumdetails.CurriculumCardVideo;
import com.zallatia.productdetails.VideosFragment;
import com.zallatia.utils.Utils;

/**
 * Video card: the video's thumbnail, which opens the video when tapped, above the HTML copy.
 */
public class FragmentCardVideo extends android.support.v4.app.Fragment {

    CurriculumCardVideo cardData;

    public FragmentCardVideo() {
    }

    /**
     * The card goes into the arguments as JSON so it survives the fragment being recreated.
     */
    public FragmentCardVideo(CurriculumCardVideo curriculumCardVideo) {
        Bundle args = new Bundle();
        args.putString("CARD", new Gson().toJson(curriculumCardVideo));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_video, null);
        // The framework restores these same arguments when it recreates the fragment through the
        // no-argument constructor, so the card is read here and not kept from the constructor.
        cardData = new Gson().fromJson(getArguments().getString("CARD"), CurriculumCardVideo.class);

        ImageView image = (ImageView) root.findViewById(R.id.video_image);
        Utils.loadImageWithPicasso(getActivity(), "https://img.youtube.com/vi/" + cardData.videoId + "/maxresdefault.jpg", image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment itself is passed in, so VideosFragment can start the video from
                // this fragment.
                VideosFragment.watchYoutubeVideo(FragmentCardVideo.this, cardData.videoId);
            }
        });

        TextView htmlCopy = (TextView) root.findViewById(R.id.video_htmlcopy);
        // Html.fromHtml turns the card's HTML copy into styled text for the TextView.
        htmlCopy.setText(Html.fromHtml(cardData.htmlCopy));

        return root;
    }
}
