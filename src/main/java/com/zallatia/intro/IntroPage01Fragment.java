/*
 * Shows the second of five intro slides by inflating the shared intro_page layout and putting the
 * intro_page01 string into its text view.
 */
package com.zallatia.intro;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.trainup.R;

/**
 * Static intro slide 2 of 5.
 */
public class IntroPage01Fragment extends Fragment {

    public static IntroPage01Fragment newInstance(Context context) {
        return new IntroPage01Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.intro_page, container, false);
        ((TextView) rootView.findViewById(R.id.intro_page_text)).setText(R.string.intro_page01);
        return rootView;
    }
}
