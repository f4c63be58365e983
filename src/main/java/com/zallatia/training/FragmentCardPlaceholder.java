package com.zallatia.training;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.curriculumdetails.CurriculumCard;

/**
 * Page for a card whose type has no page of its own: it shows only the card's heading.
 */
public class FragmentCardPlaceholder extends android.support.v4.app.Fragment {

    CurriculumCard cardData;

    public FragmentCardPlaceholder(CurriculumCard curriculumCard) {
        cardData = curriculumCard;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_placeholder, null);
        ((TextView) root.findViewById(R.id.placeholder_heading)).setText(cardData.heading);
        return root;
    }
}
