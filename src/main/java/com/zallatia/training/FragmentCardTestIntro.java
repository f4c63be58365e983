/*
 * Intro card shown before a test: it picks an animated picture by difficulty and shows the test
 * heading with the points and coins on offer. Its inputs travel in the arguments bundle, with the
 * card serialized to JSON by Gson, and are read back in onCreateView.
 */
package com.zallatia.training;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.data.curriculumdetails.CurriculumCardIntro;

public class FragmentCardTestIntro extends Fragment
{
    CurriculumCardIntro cardData;
    String difficulty;
    int coinsTotal;


    public static Fragment newInstance(CurriculumCardIntro cardData, String difficulty, int coinsTotal)
    {
        return new FragmentCardTestIntro(cardData,difficulty, coinsTotal);
    }

    /**
     * The framework uses this no-argument constructor when it recreates the fragment; the data
     * then comes back from the saved arguments.
     */
    public FragmentCardTestIntro ()
    {
    }

    /**
     * Card data, difficulty and coin total go into the arguments so they survive the fragment
     * being recreated.
     */
    public FragmentCardTestIntro (CurriculumCardIntro cardData, String difficulty, int coinsTotal)
    {
        Bundle args = new Bundle();
        args.putString("CARD", new Gson().toJson(cardData));
        args.putString("DIFFICULTY", difficulty);
        args.putInt("COINSTOTAL", coinsTotal);
        setArguments(args);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_testintro, null);
        // The arguments must hold all three keys; a missing difficulty makes equalsIgnoreCase
        // below throw.
        cardData = new Gson().fromJson(getArguments().getString("CARD"), CurriculumCardIntro.class);
        difficulty = getArguments().getString("DIFFICULTY");
        coinsTotal = getArguments().getInt("COINSTOTAL");

        ImageView introImage = (ImageView)root.findViewById(R.id.intro_image);
        // Matching ignores case: "intermediate" and "advanced" pick their own animations, and any
        // other value falls back to the basic one.
        if (difficulty.equalsIgnoreCase("intermediate"))
        {
            introImage.setImageResource(R.drawable.test_intermediate_anim);
        }
        else
        if(difficulty.equalsIgnoreCase("advanced"))
        {
            introImage.setImageResource(R.drawable.test_advanced_anim);
        }
        else
            introImage.setImageResource(R.drawable.test_basic_anim);

        // Each of the three drawables must be an AnimationDrawable for this cast to work; the null
        // check only covers an image with no drawable.
        AnimationDrawable anim = (AnimationDrawable) introImage.getDrawable();
        if (anim != null) {
            anim.start();
        }

        TextView text00 = (TextView) root.findViewById(R.id.intro_text00);
        // The heading is placed between two translated fragments of text.
        text00.setText(getString(R.string.fragmentCardTestIntro_welcome_to) + cardData.heading + getString(R.string.fragmentCardTestIntro_by_completing));

        TextView points = (TextView) root.findViewById(R.id.intro_pointsinfo);
        // Concatenating with "" turns the numbers into text, so setText gets a string and not a
        // resource id.
        points.setText("" + cardData.pointsTotal);
        TextView coins = (TextView) root.findViewById(R.id.intro_coinsinfo);
        coins.setText(""+coinsTotal);

        return root;
    }
}
