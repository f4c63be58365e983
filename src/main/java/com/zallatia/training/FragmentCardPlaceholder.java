package com.zallatia.training;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.data.curriculumdetails.CurriculumCard;

/**
 * Page for a card whose type has no page of its own: it shows only the card's heading.
 */
public class FragmentCardPlaceholder extends android.support.v4.app.Fragment {

    CurriculumCard cardData;

    public FragmentCardPlaceholder() {
    }

    /**
     * The card goes into the arguments as JSON so it survives the fragment being recreated.
     */
    public FragmentCardPlaceholder(CurriculumCard curriculumCard) {
        Bundle args = new Bundle();
        args.putString("CARD", new Gson().toJson(curriculumCard));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_placeholder, null);
        cardData = new Gson().fromJson(getArguments().getString("CARD"), CurriculumCard.class);
        ((TextView) root.findViewById(R.id.placeholder_heading)).setText(cardData.heading);
        return root;
    }
}
