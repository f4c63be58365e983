/*
 * Offers a choice between phone verification and payslip verification, each opened by adding a
 * fragment over android.R.id.content on the back stack. For the pt_br locale the payslip option is
 * hidden, and onCreate skips the chooser altogether by popping its entry and adding
 * VerificationFragment directly. A cached profile request can swap the header icon for a phone
 * icon when the profile's locale is en_US.
 */
package com.zallatia.accountmanagement;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.data.Profile;
import com.zallatia.payslip.PayslipGuideInterstitialFragment;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;

public class VerificationChooserFragment extends BaseFragment {

    View mRootView;

    public static VerificationChooserFragment create() {
        VerificationChooserFragment verificationChooserFragment = new VerificationChooserFragment();
        return verificationChooserFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setForcedUserLocale(getActivity());

        String localeUserSelected = Utils.getCurrentUserLocaleLowerCase(getActivity());
        // Compared ignoring case; only pt_br takes the direct route to phone verification.
        if (localeUserSelected.equalsIgnoreCase("pt_br")
                ) {
            // The chooser's own entry is popped first, so phone verification takes its place.
            getFragmentManager().popBackStack();

            // This directly added VerificationFragment gets no submitted listener, unlike the one
            // added from the phone option.
            VerificationFragment phoneVerifyFragment = VerificationFragment.create();
            getFragmentManager().beginTransaction().add(android.R.id.content, phoneVerifyFragment).addToBackStack(null).commit();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the XML root are not applied.
        mRootView = inflater.inflate(R.layout.activity_verification_chooser, null);

        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(android.support.design.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationContentDescription(R.string.navigate_up);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up pops one entry, returning to whatever lay below the chooser.
                getFragmentManager().popBackStack();
            }
        });

        toolbar.setTitle(R.string.verify_chooser_tool_bar_title);

        final View byPaySlipSeparator = mRootView.findViewById(R.id.by_payslip_separator);
        final LinearLayout byPayslipLinearLayout = (LinearLayout) mRootView.findViewById(R.id.by_payslip);
        TextView verificationSubTitleTextView = (TextView) mRootView.findViewById(R.id.verification_chooser_subtitle);

        mRootView.findViewById(R.id.idPhoneVerification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerificationFragment phoneVerifyFragment = VerificationFragment.create();
                // The listener pops one back stack entry when the phone fragment reports a
                // submission.
                phoneVerifyFragment.setOnPhoneVerificationSummitedListener(new VerificationFragment.OnPhoneVerificationSummitedListener() {
                    @Override
                    public void onPhoneVerificationSummited() {
                        getFragmentManager().popBackStack();
                    }

                });
                getFragmentManager().beginTransaction().add(android.R.id.content, phoneVerifyFragment).addToBackStack(null).commit();
            }
        });

        mRootView.findViewById(R.id.by_payslip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().add(android.R.id.content, PayslipGuideInterstitialFragment.create()).addToBackStack(null).commit();
            }
        });

        String localeUserSelected = Utils.getCurrentUserLocaleLowerCase(getActivity());
        // Same locale test as onCreate: in pt_br only phone verification is shown, under a
        // different subtitle.
        if (localeUserSelected.equalsIgnoreCase("pt_br")
                ) {
            byPaySlipSeparator.setVisibility(View.GONE);
            byPayslipLinearLayout.setVisibility(View.GONE);

            verificationSubTitleTextView.setText(getString(R.string.verify_chooser_choose_an_option));

        } else {
            byPaySlipSeparator.setVisibility(View.VISIBLE);
            byPayslipLinearLayout.setVisibility(View.VISIBLE);
        }

        final GsonRequest<Profile> profileRequest = new GsonRequest<Profile>("https://learning-portal.example/api/users/info/?format=json",
                Profile.class
                , Utils.createV3Headers(getContext())) {
            @Override
            protected void deliverResponse(Profile response, boolean fromCache) {
                // Only the exact string en_US, case included, switches the header to the phone
                // icon.
                if ( "en_US".equals(response.locale) ){
                    ImageView mainImageView = (ImageView)mRootView.findViewById(android.support.design.R.id.icon);
                    mainImageView.setImageResource(R.drawable.ic_phone);
                }
            }

            @Override
            public void deliverError(VolleyError error, Profile response) {
            }
        }.setShouldCacheResponse(true)
                .setShouldGetCachedResponseFirst(true)
                .setShouldOnlyNotifyFromCache(true)
                .sendRequest(getContext());

        // Added to the inherited requestToCancelOnDestroy list.
        requestToCancelOnDestroy.add(profileRequest);

        return mRootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the forced user locale on every configuration change this fragment receives.
        Utils.setForcedUserLocale(getActivity());
    }
}
