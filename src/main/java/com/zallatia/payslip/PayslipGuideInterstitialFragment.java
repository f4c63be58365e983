/*
 * Shows guidance before a payslip photo is taken: a privacy text with links, an example-image
 * dialog, and a button that opens the photo or gallery chooser on top of this screen. While the
 * fragment exists, it listens on the local broadcast bus for the push-notification action and
 * closes the example dialog when one arrives. The receiver is registered in onCreate and removed
 * in onDestroy, so it spans the fragment's whole life, not just the life of its view.
 */
package com.zallatia.payslip;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.utils.BaseFragment;

public class PayslipGuideInterstitialFragment extends BaseFragment {
    View mRootView;

    public static PayslipGuideInterstitialFragment create(){
        PayslipGuideInterstitialFragment fragment = new PayslipGuideInterstitialFragment();
        return fragment ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(paySlipPushNotificationReceiver, new IntentFilter("KEY_LOCAL_BROADCAST_PUSH_NOTIFICATION"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paySlipPushNotificationReceiver);
    }


    /**
     * Closes only the dialog from the last showViewExampleDialog call; with none shown yet, the
     * broadcast has no effect.
     */
    private BroadcastReceiver paySlipPushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(dialog!=null)dialog.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.activity_payslip_guide_interstitial, null);
        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.verify_chooser_tool_bar_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getFragmentManager().popBackStack();
            }
        });

        // The chooser is added over the full content area with a back-stack entry, so Back returns
        // here.
        mRootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, PayslipPhotoOrGalleryChooserFragment.create())
                        .addToBackStack(null)
                        .commit();

            }
        });

        // The button and the image area both open the same example dialog.
        mRootView.findViewById(R.id.buttonViewExample).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showViewExampleDialog();
            }
        });

        mRootView.findViewById(R.id.imageLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showViewExampleDialog();
            }
        });
        toolbar.setTitle(R.string.verify_chooser_tool_bar_title);

        // Html.fromHtml turns the anchor tags of the string resource into URLSpans; they are
        // restyled before LinkMovementMethod is set, which makes them respond to taps.
        String value = getString(R.string.payslip_guide_you_are_responsible);
        TextView tv = (TextView) mRootView.findViewById(R.id.txtPrivacy);
        tv.setText(Html.fromHtml(value));
        stripUnderlines(tv);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return mRootView;
    }

    Dialog dialog = null;
    /**
     * Each call builds a new dialog and stores it in the field that the broadcast receiver
     * dismisses.
     */
    private void showViewExampleDialog(){


        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_payslip_hint_popup);
        TextView dialogButton = (TextView) dialog.findViewById(R.id.textOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            dialog.dismiss();
            }
        });
        dialog.show();


    }


    /**
     * Replaces each URLSpan with a URLSpanNoUnderline that carries the same URL over the same
     * start and end.
     */
    private void stripUnderlines(TextView textView) {

        // Works on a copy of the text that allows span changes, and sets the copy back on the view
        // at the end.
        SpannableString s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // The old span is removed before the new one is set, so each link range ends up with
            // exactly one URL span.
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

}
