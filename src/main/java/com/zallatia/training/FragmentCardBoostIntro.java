/*
 * Builds a boost intro card showing the coin total and which boost this is out of how many, all
 * read from the fragment's arguments when the view is created.
 */
package com.zallatia.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.trainup.R;

public class FragmentCardBoostIntro extends Fragment {

    /**
     * Zero until onCreateView copies them from the arguments.
     */
    int boostCompleted;
    int boostTotal;
    private int coins = 0;

    /**
     * The values go into the arguments, so a fragment the system recreates keeps its coins and
     * counts.
     */
    public static FragmentCardBoostIntro create(int coins, int boostCompleted, int boostTotal) {
        FragmentCardBoostIntro fragmentCardBoostIntro = new FragmentCardBoostIntro();
        Bundle args = new Bundle();
        args.putInt("COINS", coins);
        args.putInt("BOOSTCOMPLETED", boostCompleted);
        args.putInt("BOOSTTOTAL", boostTotal);
        fragmentCardBoostIntro.setArguments(args);
        return fragmentCardBoostIntro;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_boost_intro, null);
        // getArguments is null unless the fragment came from create, so it must be made that way.
        coins = getArguments().getInt("COINS");
        boostCompleted = getArguments().getInt("BOOSTCOMPLETED");
        boostTotal = getArguments().getInt("BOOSTTOTAL");

        TextView textViewCoinsTotal = (TextView) rootView.findViewById(R.id.textViewCoinsEarned);
        textViewCoinsTotal.setText(coins + "");
        // The completed count and the total fill the string's two placeholders in that order.
        String text = getString(R.string.ThisIsBoosterOf, boostCompleted, boostTotal);
        TextView textViewThisIsBoosterOf = (TextView) rootView.findViewById(R.id.textViewThisIsBoosterOf);
        textViewThisIsBoosterOf.setText(text);

        return rootView;
    }

}
