/*
 * Fetches one notification's details from the URL given at creation and shows them: toolbar title,
 * a device-sized image, a locale-formatted date, the HTML body in a WebView built in code and an
 * action button. onCreateView sends the request, and its response callback stores the result in
 * mNotificationDetail before showContent reads it to fill the views. getLocaleDateFormat picks the
 * date pattern from the profile JSON kept in shared preferences. onDestroy detaches and destroys
 * the WebView that showContent created.
 */
package com.zallatia.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zallatia.data.Notification;
import com.zallatia.data.NotificationDetail;
import com.zallatia.data.Profile;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetailsFragment extends BaseFragment {

    /**
     * Created in showContent and kept, with its host frame, so onDestroy can detach and destroy
     * it.
     */
    private WebView mWebView;
    /**
     * Null until the first response arrives; showContent depends on it being set.
     */
    private NotificationDetail mNotificationDetail;
    private FrameLayout mWebViewHost;
    private Tracker mTracker;
    /**
     * Shown while the request runs, hidden once content is shown, and also handed to the
     * navigation handler for the action button.
     */
    private ContentLoadingProgressBar mContentLoadingProgressBar = null;

    /**
     * The URL goes into the arguments Bundle so it survives the fragment being recreated. The
     * request is sent from onCreateView.
     */
    public static NotificationDetailsFragment create(String notificationDetailsApiUrl) {
        NotificationDetailsFragment notificationDetailsFragment = new NotificationDetailsFragment();
        Bundle args = new Bundle();
        args.putString("DETAILSURL", notificationDetailsApiUrl);
        notificationDetailsFragment.setArguments(args);
        return notificationDetailsFragment;
    }

    private String mDetailsApiUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.notifications_detail, null);
        // Relies on create having set the arguments Bundle; the empty-string default above is
        // always replaced here.
        mDetailsApiUrl = getArguments().getString("DETAILSURL");
        Utils.setForcedUserLocale(getActivity());
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
        mTracker = analytics.newTracker(Constants.GA_TRACKER_ID);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(android.support.design.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationContentDescription(R.string.navigate_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation pops this fragment off the back stack instead of finishing the
                // activity.
                getFragmentManager().popBackStack();
            }
        });

        mContentLoadingProgressBar = (ContentLoadingProgressBar)rootView.findViewById(R.id.loadingProgressBar);
        mContentLoadingProgressBar.show();

        // The response callback renders into the rootView captured here, and errors go to the base
        // class's handleDefaultErrors; the cache flags set before sendRequest control when
        // GsonRequest delivers.
        GsonRequest<NotificationDetail> notificationDetailGsonRequest = new GsonRequest<NotificationDetail>(
                mDetailsApiUrl,
                NotificationDetail.class,
                Utils.createV3Headers(getActivity())
        ) {
            @Override
            protected void deliverResponse(NotificationDetail pResponse, boolean isFromCache) {
                mNotificationDetail = pResponse;
                showContent(rootView);

            }

            @Override
            public void deliverError(VolleyError error, NotificationDetail cachedResponse) {
                handleDefaultErrors(this, error);
            }
        }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).setShouldOnlyNotifyFromCache(true).sendRequest(getActivity());
        // Registered in the base class's list so the request is cancelled when the fragment is
        // destroyed.
        requestToCancelOnDestroy.add(notificationDetailGsonRequest);

        return rootView;
    }

    private void showContent(View rootView) {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(mNotificationDetail.headline);
        mContentLoadingProgressBar.hide();
        View detailsScrollView = rootView.findViewById(R.id.notifications_detail_scrollView);
        detailsScrollView.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) rootView.findViewById(R.id.notifications_detail_image);
        // Tablets get s1200 and others s800, so a path segment "/s1600/" becomes "/s800/" on a
        // phone.
        String resolution = "s800";
        if (Trainup.isTablet()){
            resolution = "s1200";
        }
        if (mNotificationDetail.image != null) {
            // swap the default s1600 size in the image URL for the device-specific size
            Utils.loadImageWithPicasso(getActivity(), mNotificationDetail.image.replace("s1600", resolution), image);
        } else {
            image.setVisibility(View.GONE);
        }

        TextView date = (TextView) rootView.findViewById(R.id.notifications_detail_date);

        // The server date is read as e.g. "2016-03-05T14:30:00Z". If parsing fails, parsedDate keeps
        // the current time.
        SimpleDateFormat convertFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        SimpleDateFormat formatter = new SimpleDateFormat(getLocaleDateFormat());

        //convert string to date
        Date parsedDate = new Date();
        try {
            parsedDate = convertFormatter.parse(mNotificationDetail.publishedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        date.setText(formatter.format(parsedDate));

        TextView title = (TextView) rootView.findViewById(R.id.notifications_detail_title);
        title.setText(mNotificationDetail.headline);

        mWebViewHost = (FrameLayout) rootView.findViewById(R.id.notifications_detail_content);
        // The WebView is built in code rather than inflated, so it can be removed from its host
        // and destroyed in onDestroy.
        mWebView = new WebView(getActivity());
        mWebViewHost.addView(mWebView);
        // Text autosizing is only requested on KitKat (API 19) and later; older versions get the
        // normal layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        else{
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        String data = fixImageSizes(mNotificationDetail.fullTextHtml);
        String mimeType = "text/html; charset=utf-8";
        String encoding = "UTF-8";
        // With a null base URL and null history URL, the HTML loads with no base for relative
        // links.
        mWebView.loadDataWithBaseURL(null, data, mimeType, encoding, null);

        Button button = (Button) rootView.findViewById(R.id.notifications_detail_button);
        // The shared navigation handler takes a Notification, so one is assembled from the
        // detail's link, link type and call-to-action to set up the button.
        Notification notification = new Notification();
        notification.link = mNotificationDetail.link;
        notification.linkType = mNotificationDetail.linkType;
        notification.cta = mNotificationDetail.cta;
        handleDefaultNotificationNavigation(notification, button, mContentLoadingProgressBar);

    }

    /**
     * Wraps the body in a full HTML document whose head declares UTF-8 and a style sheet: images
     * inside .slide-type-image are fixed at 35 px, and any other image is capped at the page width
     * with its aspect ratio kept.
     */
    private String fixImageSizes(String pHTMLBodyString) {
        String styles = "<head>" +
                "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
                "<style>.slide-type-image img {width:35px; height:35px}  img{max-width: 100%; width:auto; height: auto;}</style>" +
                "</head>";
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                "<html>" + styles;
        String footer = "</html>";
        return header + "<body>" +pHTMLBodyString + "</body>" + footer;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero animations suppress the pending activity transition while this fragment is on
        // screen.
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().overridePendingTransition(0, 0);
        if (mWebViewHost != null){
            // The WebView is detached from its host before destroy is called on it.
            mWebViewHost.removeAllViews();
        }
        if (mWebView != null) {
            mWebView.destroy();
        }

    }

    private String getLocaleDateFormat() {
        // Pattern by profile locale: en_US gives MM-dd-yyyy, en_AU, en_GB, fr_FR and pt_BR give
        // dd-MM-yyyy, and any other valid locale gives yyyy-MM-dd. With no stored profile, the
        // empty string makes the JSONObject constructor throw, so MM-dd-yyyy is kept; an invalid
        // profile also keeps it.
        String dateFormat = "MM-dd-yyyy";
        try {
            final SharedPreferences trainingAppPreferences = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
            String storedProfileJson = trainingAppPreferences.getString("userprofilejson", "");
            Profile profile = new Profile(new JSONObject(storedProfileJson));
            if (profile.hasValidJson) {
                if (profile.locale.equalsIgnoreCase("en_US")) {
                    dateFormat = "MM-dd-yyyy";
                } else if (profile.locale.equalsIgnoreCase("en_AU")
                        || profile.locale.equalsIgnoreCase("en_GB")
                        || profile.locale.equalsIgnoreCase("fr_FR")
                        || profile.locale.equalsIgnoreCase("pt_BR")
                        ) {
                    dateFormat = "dd-MM-yyyy";
                } else {
                    dateFormat = "yyyy-MM-dd";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dateFormat;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The forced user locale is applied again after each configuration change.
        Utils.setForcedUserLocale(getActivity());

    }
}
