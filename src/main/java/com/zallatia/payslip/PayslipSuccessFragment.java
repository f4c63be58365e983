/*
 * Shows the payslip success screen under a toolbar whose up arrow pops the back stack. It reads no
 * arguments and keeps no state.
 */
package com.zallatia.payslip;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.trainup.R;
import com.zallatia.utils.BaseFragment;

/**
 * Tells the user the payslip was uploaded and will be checked. Back returns to the confirm screen.
 */
public class PayslipSuccessFragment extends BaseFragment {

    public static PayslipSuccessFragment create() {
        return new PayslipSuccessFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the root's own layout params are not applied.
        View rootView = inflater.inflate(R.layout.payslip_success, null);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.verify_chooser_tool_bar_title);
        toolbar.setNavigationContentDescription(R.string.navigate_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top back-stack entry, so the activity stays open.
                getFragmentManager().popBackStack();
            }
        });
        return rootView;
    }
}
