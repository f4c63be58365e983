/*
 * Shows the end-of-boost summary, with completed and total counts read from the fragment's
 * arguments, and lets the host set the coins earned at any point in the lifecycle. The fragment
 * must come from create so the arguments exist when onCreateView reads them.
 */
package com.zallatia.training;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.utils.BaseFragment;

public class FragmentBoostComplete extends BaseFragment {

    /**
     * Zero until onCreateView copies them from the arguments.
     */
    int boostCompleted;
    int boostTotal;

    /**
     * The values go into the arguments, so a fragment the system recreates keeps its counts.
     */
    public static FragmentBoostComplete create(int boostCompleted, int boostTotal) {
        FragmentBoostComplete f = new FragmentBoostComplete();
        Bundle args = new Bundle();
        args.putInt("BOOSTCOMPLETED", boostCompleted);
        args.putInt("BOOSTTOTAL", boostTotal);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.summary_boost_complete, null);
        // getArguments is null for a fragment not made through create, so this line needs create.
        boostCompleted = getArguments().getInt("BOOSTCOMPLETED");
        boostTotal = getArguments().getInt("BOOSTTOTAL");
        TextView textViewCompletedThisBoost1 = (TextView) root.findViewById(R.id.textViewCompletedThisBoost1);
        // The completed count and the total fill the string's two placeholders in that order.
        String text = getString(R.string.youCompletedThisBoost1, boostCompleted, boostTotal);
        textViewCompletedThisBoost1.setText(text);

        return root;
    }

    public void setCoinsEarned(final int coinsEarned) {
        // Before resume the view may not be ready, so the update waits for the next resume. The
        // listener then removes itself so later resumes do not set the text again.
        if (!isResumed()) {
            setOnResumeListener(new OnResumeListener() {
                @Override
                public void onResume() {
                    TextView textViewCoinsEarned = (TextView) getView().findViewById(R.id.textViewCoinsEarned);
                    textViewCoinsEarned.setText("" + coinsEarned);
                    setOnResumeListener(null);
                }
            });
        } else {
            TextView textViewCoinsEarned = (TextView) getView().findViewById(R.id.textViewCoinsEarned);
            textViewCoinsEarned.setText("" + coinsEarned);
        }
    }


}
