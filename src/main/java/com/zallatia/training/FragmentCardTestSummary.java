/*
 * Result card shown after a test. onCreateView only inflates the layout. The caller then calls
 * setContents to fill in the title, info, points, coins and image, and to colour the text area by
 * pass or fail.
 */
package com.zallatia.training;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;

public class FragmentCardTestSummary extends Fragment
{
    public static Fragment newInstance()
    {
        return new FragmentCardTestSummary();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_testsummary, null);

        return root;
    }


    /**
     * Requires the view to exist, because getView() is used without a check. imageId is set for
     * both outcomes, but it is started as an animation only on a pass.
     */
    public void setContents(String titleText, String infoText, String pointsText, String coinsText, int imageId, boolean passed)
    {
        View root = getView();

        TextView title = (TextView) root.findViewById(R.id.quiz_summaryTitle);
        title.setText(titleText);

        TextView info = (TextView) root.findViewById(R.id.quiz_summaryInfo);
        info.setText(infoText);

        TextView points = (TextView) root.findViewById(R.id.quiz_summaryPoints);
        points.setText(pointsText);

        TextView coins = (TextView) root.findViewById(R.id.quiz_summaryCoins);
        coins.setText(coinsText);

        ImageView image = (ImageView)root.findViewById(R.id.quiz_summaryImage);
        image.setImageResource(imageId);
        View summaryTextArea = root.findViewById(R.id.quiz_summaryTextArea);

        // A pass gets one fixed background colour and starts the image's animation, so imageId
        // must then be an animation drawable for the cast. A fail gets the other colour and a
        // still image.
        if (passed)
        {
            summaryTextArea.setBackgroundColor(Color.rgb(0,194,147));
            AnimationDrawable anim = (AnimationDrawable) image.getDrawable();
            if (anim != null) {
                anim.start();
            }
        }
        else
        {
            summaryTextArea.setBackgroundColor(Color.rgb(255,82,78));
        }

    }

}
