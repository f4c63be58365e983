/*
 * Shows the end-of-course summary card, where the learner rates the course with stars and can add
 * written feedback. onCreateView only inflates the view, and setContents must be called afterwards
 * to fill in the texts and wire the rating bar, feedback field and submit button. Submitting posts
 * the rating. successHandler, the HttpUtil callback, then either chains a feedback post that
 * reuses the same progress spinner, or dismisses the spinner and thanks the user. onCreate stores
 * the user's locale from a cached profile request and creates the tracker that receives the star
 * and feedback events.
 */
package com.zallatia.training;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zallatia.data.Profile;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Constants;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.ProgressWaiter;
import com.zallatia.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class FragmentCardSummary extends BaseFragment implements HttpUtil.Caller
{
    /**
     * Key of the request property that tells successHandler whether a finished request was the
     * rating post (true) or the feedback post (false).
     */
    public final static String KEY__IS_RATING = "isRating";

    private String detailSlug;

    /**
     * Builds the fragment with the card's detail slug, which becomes the action of both analytics
     * events.
     */
    public static FragmentCardSummary create(String detailSlug)
    {
        FragmentCardSummary f = new FragmentCardSummary();
        f.detailSlug = detailSlug;
        return f;
    }

    /**
     * Set by setContents and sent as the "course" field of both posts; it stays empty until then.
     */
    private String mCourseSlug="";

    private EditText mRatingText;
    String locale = "";
    boolean isBoost = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
        mTracker = analytics.newTracker(Constants.GA_TRACKER_ID);

        // Profile lookup that answers from the cache first and only notifies from the cache. A
        // response stores the user's locale; errors are ignored, which leaves locale empty.
        GsonRequest<Profile> profileRequest = new GsonRequest<Profile>("https://training-server.example/api/users/info/?format=json",Profile.class, Utils.createV3Headers(getContext())) {
            @Override
            protected void deliverResponse(Profile response, boolean isFromCache) {
                locale = response.locale;
            }

            @Override
            public void deliverError(VolleyError error, Profile cachedResponse) {
            }
        }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).setShouldOnlyNotifyFromCache(true).sendRequest(getContext());

        // Registered so the base fragment can cancel it when the fragment is destroyed.
        requestToCancelOnDestroy.add(profileRequest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_summary, null);

        // The boost icon and its description are shown together or hidden together, following
        // isBoost.
        if(isBoost)
        {
            root.findViewById(R.id.imageViewBoostIcon).setVisibility(View.VISIBLE);
            root.findViewById(R.id.textViewBoostDescription).setVisibility(View.VISIBLE);
        }
        else
        {
            root.findViewById(R.id.imageViewBoostIcon).setVisibility(View.GONE);
            root.findViewById(R.id.textViewBoostDescription).setVisibility(View.GONE);
        }

        String descriptionString = getString(R.string.boostSummaryDescription);
        SpannableString ss = new SpannableString(descriptionString);

        // Link span for the question at the end of the description. A tap opens the boost dialog,
        // and the link is drawn without an underline in a fixed colour.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showAboutBoostCoinDialog();
            }

            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setUnderlineText(false); // set to false to remove underline
                ds.setColor(Color.parseColor("#039BE5"));
            }
        };

        // The offsets follow the text shown, whatever the profile's locale. The span ends at
        // length - 1, so the final character stays unclickable. In the English case a 100-character
        // string links characters 82 to 98.
        if(descriptionString.endsWith("Qu’est-ce qu’un Booster?")){
            // French text: the span starts where the question begins. The question is 24
            // characters, so in a 100-character string the span runs from 76 to 99.
            ss.setSpan(clickableSpan, descriptionString.length() - "Qu’est-ce qu’un Booster?".length(), descriptionString.length() - 1 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            ss.setSpan(clickableSpan, descriptionString.length() - 18, descriptionString.length() - 1 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView textView = (TextView) root.findViewById(R.id.textViewBoostDescription);
        textView.setText(ss);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps. A highlight colour
        // of 0, which is transparent, keeps the tapped link from flashing a background.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(0);

        return root;
    }
    @Override
    public void onPause() {
        super.onPause();

        // An open boost dialog is dismissed only when the fragment is being removed, not on every
        // pause, so it does not outlive the summary screen.
        if(isRemoving())
        {
            if(dialog!=null)
                dialog.dismiss();
        }
    }
    Dialog  dialog = null;
    private void showAboutBoostCoinDialog()
    {

        // Each call builds a new dialog and overwrites the field. The OK listener reads the field
        // at click time, so it closes the latest dialog.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_about_boost_coins);

        TextView dialogButton = (TextView)dialog.findViewById(R.id.textOK);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();

    }

    /**
     * Needs the view from onCreateView, because getView() is dereferenced directly. courseSlug is
     * stored here for both posts and both analytics events.
     */
    public void setContents(String titleText, String infoText, String pointsText, String courseSlug)
    {
        mCourseSlug = courseSlug;
        View root = getView();

        TextView title = (TextView) root.findViewById(R.id.quiz_summaryTitle);
        title.setText(titleText);

        TextView info = (TextView) root.findViewById(R.id.quiz_summaryInfo);
        info.setText(infoText);

        TextView points = (TextView) root.findViewById(R.id.quiz_summaryPoints);
        points.setText(pointsText);

        final RatingBar ratingBar = (RatingBar) root.findViewById(R.id.ratingBar);
        // Until the user rates, the rating bar is announced with the zero-stars description.
        ratingBar.setContentDescription(getString(R.string.fragmentCardSummary_zero_out_of));

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                // Fires on every rating change, whether or not it came from the user, since
                // fromUser is not checked.
                sendStarAnalytics();
                // The spoken description uses the rounded rating: 2.5 stars rounds to 3, read as 3
                // followed by the out-of text.
                int roundedRating = Math.round(rating);
                ratingBar.setContentDescription(roundedRating+getString(R.string.fragmentCardSummary_number_out_of));
            }
        });

        mRatingText = (EditText) root.findViewById(R.id.ratingText);

        final ScrollView scrollView = (ScrollView) root.findViewById(R.id.quiz_summaryScrollView);
        // When the feedback field gains focus, the scroll view moves down to the field's bottom
        // edge.
        mRatingText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    scrollToView(scrollView, v);
                }
            }
        });


        setSubmitButton(root, ratingBar);
    }

    private  void setSubmitButton(View root, final RatingBar ratingBar)
    {
        Button submitButton  = (Button) root.findViewById(R.id.ratingSubmit);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cast truncates, so a partial star such as 0.5 becomes 0 and is refused by
                // the check below; zero means nothing was selected.
                final int rating = (int)ratingBar.getRating();

                if( rating<1)
                {
                    Utils.toastLong(getActivity(), getString(R.string.fragmentCardSummary_please_select_a));
                }
                else
                {
                    // postRating runs on a new thread, so the click handler returns at once.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            postRating(rating);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Must run on a thread with a Looper, normally the UI thread, because new Handler() binds to
     * the caller's looper. The scroll is posted rather than run at once, so it happens after the
     * focus change has been handled. It scrolls to view.getBottom(), which is measured in the
     * coordinates of the view's parent.
     */
    public static void scrollToView(final ScrollView scrollView, final View view)
    {
        view.requestFocus();
        final Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    /**
     * Posts the course slug and the whole-star rating. With allowSpinnerToClose false and the
     * progress waiter shown here, the spinner stays up until successHandler either dismisses it or
     * hands it to postFeedback.
     */
    private void postRating(final int rating)
    {
        final String reqUrl="https://training-server.example/api/comments/course/rating/";


        Map<String, Object> dataMap = new HashMap<String,Object>()
        {{
            put("course", mCourseSlug);
            put("rating", rating);
        }};

        RequestData reqData = new RequestData(this, "POST", reqUrl, dataMap);

        reqData.allowSpinnerToClose = false;
        reqData.showProgressWaiter();

        reqData.addVersion2Header = true;
        // Marks the request so that successHandler treats it as the rating step.
        reqData.addCustomProperty(KEY__IS_RATING, true);

        HttpUtil.send(reqData);
    }
    /**
     * Posts the feedback text and attaches the spinner left open by the rating post, so one
     * spinner covers both requests. Its property marks it as the feedback step.
     */
    private void postFeedback(final String feedback, ProgressWaiter spinnerWaitNeedToStay)
    {
        final String reqUrl="https://training-server.example/api/comments/course/feedback/";

        Map<String, Object> dataMap = new HashMap<String,Object>()
        {{
                put("course", mCourseSlug);
                put("comment", feedback);
            }};

        RequestData reqData = new RequestData(this, "POST", reqUrl, dataMap);

        reqData.addSpinner(spinnerWaitNeedToStay);

        reqData.addVersion2Header = true;
        reqData.addCustomProperty(KEY__IS_RATING, false);

        HttpUtil.send(reqData);
    }
    @Override
    public void successHandler(final RequestData reqData)
    {
        // Both postRating and postFeedback set this property; unboxing throws if a request reaches
        // here without it.
        final boolean isRating = (Boolean) reqData.getProperty(FragmentCardSummary.KEY__IS_RATING);

        String successMsg = getString(R.string.fragmentCardSummary_thanks_for_rating);
        // Feedback success only thanks the user for the feedback. Rating success with non-empty
        // feedback text chains the feedback post and returns without a toast, leaving the thanks
        // to the feedback's own success. With empty text, the spinner is closed and the rating
        // thanks is shown.
        if (isRating == false)
            successMsg = getString(R.string.fragmentCardSummary_thanks_for_feedback);
        else
        {
            // The text is read only after the rating has succeeded, so whatever is in the field at
            // that moment is what gets sent.
            final String feedback = mRatingText.getText().toString();
            if (feedback.length() != 0)
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        postFeedback(feedback, reqData.getProgressWaiterSpinner());
                    }
                }).start();
                sendFeedbackAnalytics();
                return;
            }
            else
            {
                reqData.dismissSpinner();
            }
        }

        Utils.toastLong(reqData.activity, successMsg);
    }

    /**
     * Created in onCreate, so the analytics methods need onCreate to have run first.
     */
    protected Tracker mTracker;

    public void sendStarAnalytics()
    {
        // The category is "training_" + course slug + "-" + lowercase locale: course "sales" with
        // locale "fr" gives "training_sales-fr". The label separates star events from feedback
        // events.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("training_"+ mCourseSlug +"-"+Utils.getCurrentUserLocaleLowerCase(getActivity()))
                .setAction(detailSlug)
                .setLabel("rating")
                .build());
    }
    public void sendFeedbackAnalytics()
    {
        // Same category and action as the star event, labelled "feedback". It is sent when the
        // feedback post starts, not when it succeeds.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("training_"+ mCourseSlug +"-"+Utils.getCurrentUserLocaleLowerCase(getActivity()))
                .setAction(detailSlug)
                .setLabel("feedback")
                .build());
    }
}
