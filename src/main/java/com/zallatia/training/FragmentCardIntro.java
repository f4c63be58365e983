/*
 * Shows the introduction card of a class from one CurriculumCardIntro. The constructor stores the
 * card as JSON in the fragment arguments, and onCreateView parses it back on every view creation.
 * The view shows a welcome line with the level position, the total points, and the counts of
 * learning and quiz cards. A header image is loaded only when the card carries a non-empty image
 * URL, and its size is chosen by device type.
 */
package com.zallatia.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.data.curriculumdetails.CurriculumCardIntro;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.ImageCache;
import com.zallatia.utils.Utils;

public class FragmentCardIntro extends Fragment {

    CurriculumCardIntro cardData;

    public static Fragment newInstance(CurriculumCardIntro data) {
        return new FragmentCardIntro(data);
    }

    /**
     * The system recreates a fragment through its public empty constructor, so after recreation
     * the card comes only from the arguments set by the other constructor.
     */
    public FragmentCardIntro()
    {
    }

    /**
     * The card goes into the arguments as JSON so it survives the fragment being recreated.
     */
    public FragmentCardIntro(CurriculumCardIntro data)
    {
        Bundle args = new Bundle();
        args.putString("CARD", new Gson().toJson(data));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_intro, null);
        // The card is parsed again each time the view is built, so any change made to cardData
        // after an earlier parse is replaced by the stored JSON.
        cardData = new Gson().fromJson(getArguments().getString("CARD"), CurriculumCardIntro.class);

        // image must be non-null, because length() is called on it; an empty string skips the
        // whole image block and leaves the image view as the layout defines it.
        if(cardData.image.length() != 0) {
            ImageView mainImage = (ImageView) root.findViewById(R.id.intro_image);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

            String size = "s800";
            if (Trainup.isTablet()) {
                size = "s1200";
            }

            // Only the size token in the URL changes: ".../s1600/a.jpg" becomes ".../s800/a.jpg"
            // on phones or ".../s1200/a.jpg" on tablets. A URL without "s1600" is loaded
            // unchanged.
            String url = cardData.image.replace("s1600", size);
            Utils.loadImageWithPicasso(getActivity(), url, mainImage);


        }

        TextView text00 = (TextView) root.findViewById(R.id.intro_text00);
        // Localized pieces and card values are joined in a fixed order; with levelIndex 2 and
        // levelCount 5 the line reads welcome, heading, class, "2", of, "5", then the closing
        // text.
        text00.setText(getString(R.string.fragmentCardIntro_welcome_to) + cardData.heading + getString(R.string.fragmentCardIntro_class) + cardData.levelIndex + getString(R.string.fragmentCardIntro_of) + cardData.levelCount + getString(R.string.fragmentCardIntro_by_completing_and_passing));

        TextView points = (TextView) root.findViewById(R.id.intro_pointsinfo);
        points.setText(cardData.pointsTotal + getString(R.string.fragmentCardIntro_points));

        TextView text01 = (TextView) root.findViewById(R.id.intro_text01);
        text01.setText(getString(R.string.fragmentCardIntro_this_class_consist) + cardData.infoCount + getString(R.string.fragmentCardIntro_learning_cards_and) + cardData.quizCount + getString(R.string.fragmentCardIntro_quiz_cards));

        return root;
    }
}
