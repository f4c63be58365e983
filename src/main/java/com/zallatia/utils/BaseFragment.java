/*
 * A shared base for the app's fragments. It handles network errors by showing a retry or go-home
 * dialog, and it turns a notification's link fields into a click action on a details button. It
 * also opens product sections and reward details, and handles push broadcasts by sending the user
 * to the notifications section. Every instance registers a push receiver in onCreate. A static
 * marker makes sure only one instance acts on a given push. Requests started here are queued so
 * onDestroy can cancel them, and listeners let a caller run code on the next resume or on destroy.
 */
package com.zallatia.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.accountmanagement.VerificationFragment;
import com.zallatia.curriculums.KnowledgePointsFragment;
import com.zallatia.data.Notification;
import com.zallatia.data.Profile;
import com.zallatia.data.productdetails.Accordian;
import com.zallatia.data.productdetails.App;
import com.zallatia.data.productdetails.PreformattedHtml;
import com.zallatia.data.productdetails.ProductDetails;
import com.zallatia.data.productdetails.Video;
import com.zallatia.data.reward.RewardDetailsResponseModel;
import com.zallatia.notifications.NotificationDetailsFragment;
import com.zallatia.notifications.NotificationsFragment;
import com.zallatia.productdetails.AccordianFragment;
import com.zallatia.productdetails.FeaturedAppsFragment;
import com.zallatia.productdetails.ProductDetailsFragment;
import com.zallatia.productdetails.ProductDetailsPreformattedHtmlFragment;
import com.zallatia.productdetails.VideosFragment;
import com.zallatia.rewards.RewardsDetailFragment;
import com.zallatia.rewards.RewardsFragment;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.training.BaseClazzTestFragment;
import com.zallatia.training.ClazzFragment;
import com.zallatia.training.FragmentCurriculum;
import com.zallatia.training.TestFragment;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.MainDrawerActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must be hosted by MainDrawerActivity, because dialogs, push handling and notification
 * clicks cast the host activity to that type to switch sections.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Captured in onAttach and used by the error dialog, retries and push navigation, so those
     * paths only work after the fragment is attached.
     */
    protected Activity mActivity;
    /**
     * Holds the one error dialog this fragment shows at a time; handleDefaultErrors checks it so a
     * second failure does not stack another dialog.
     */
    protected AlertDialog errorElertDialog;
    /**
     * Every request started by the reward and product-section helpers is added here so onDestroy
     * can cancel it; entries are never removed before then.
     */
    protected ArrayList<GsonRequest> requestToCancelOnDestroy = new ArrayList<>();
    OnDestroyListener onDestroyListener;
    /**
     * Run by onResume after the superclass call; the push receiver uses it to defer navigation
     * until the fragment is resumed.
     */
    public OnResumeListener onResumeListener;

    public interface OnResumeListener {
        void onResume();
    }

    public interface OnDestroyListener {
        void onDestroy();
    }


    /**
     * Replaces any listener already set; only one deferred action is kept, so a later deferral
     * overwrites an earlier one.
     */
    public void setOnResumeListener(OnResumeListener listener) {
        onResumeListener = listener;
    }


    /**
     * Called once from onDestroy, after requests are cancelled and the receiver is unregistered,
     * and then cleared.
     */
    public void setOnDestroyListener(OnDestroyListener listener) {
        onDestroyListener = listener;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() is non-null from onAttach onward, so the cached reference is ready before
        // onCreate registers the receiver.
        mActivity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every BaseFragment instance registers its own receiver here and unregisters it in
        // onDestroy. Every live instance therefore receives each push broadcast, and only the
        // first to navigate handles it. The action string must match the one used by the sender.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushNotificationReceiver,
                new IntentFilter("KEY_LOCAL_BROADCAST_PUSH_NOTIFICATION"));
        super.onCreate(savedInstanceState);
    }

    //This method handles the default error thrown.
    protected void handleDefaultErrors(final GsonRequest retryGsonRequest, final VolleyError error) {
        // A new dialog is built only when none exists or the last one was closed. While one is
        // visible, further errors are dropped, and so are their retry requests.
        if (errorElertDialog == null || !errorElertDialog.isShowing()) {
            AlertDialog.Builder errorElertDialogBuilder = null;

            // A NoConnectionError or TimeoutError offers a retry of the failed request; any other
            // VolleyError offers only a way back to the home section.
            if (error instanceof NoConnectionError) {
                errorElertDialogBuilder = RetryDialog.buildRetryDialog(mActivity, R.drawable.error_no_connection,
                        getString(R.string.network_error_try_again), getString(R.string.network_error_oops), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (errorElertDialog != null) {
                                    errorElertDialog.dismiss();
                                }
                                // Resends the same request object with caching on and cached-first
                                // off. Because the helpers' requests override sendRequest, a retry
                                // also shows their progress bar again.
                                retryGsonRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(false).
                                        sendRequest(mActivity);
                            }
                        });
            } else if (error instanceof TimeoutError) {
                errorElertDialogBuilder = RetryDialog.buildRetryDialog(mActivity, R.drawable.error_timeout,
                        getString(R.string.network_error_try_again), getString(R.string.retryDialogOops), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (errorElertDialog != null) {
                                    errorElertDialog.dismiss();
                                }
                                retryGsonRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(false).
                                        sendRequest(mActivity);
                            }
                        });
            } else {
                // A server or parsing failure cannot be cured by retrying, so the button sends the
                // user to the home section instead.
                errorElertDialogBuilder = RetryDialog.buildRetryDialog(mActivity, R.drawable.error_404, getString(R.string.retryDialogGoBack),
                        getString(R.string.retryDialogSomethingWrong),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (errorElertDialog != null) {
                                    errorElertDialog.dismiss();
                                }
                                ((MainDrawerActivity) mActivity).showSection(Constants.FRAGMENTID_HOME);
                            }
                        });
            }

            // Cancelling the dialog, for example with the back key, also returns to home, so the
            // user is not left on a screen whose data failed to load.
            errorElertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (errorElertDialog != null) {
                        errorElertDialog.dismiss();
                    }
                    ((MainDrawerActivity) mActivity).showSection(Constants.FRAGMENTID_HOME);
                }
            });

            // The field is assigned before show() so the button and cancel listeners above can
            // dismiss this same dialog instance.
            errorElertDialog = errorElertDialogBuilder.create();
            errorElertDialog.show();
        }
    }

    private void fetchAndNavigateToRewardDetailsPage(final String rewardDetailsSlug, final ContentLoadingProgressBar contentLoadingProgressBar) {
        // The slug is placed in the reward endpoint path and the request uses the V3 header set.
        // The anonymous subclass ties the progress bar to the request's life.
        GsonRequest<RewardDetailsResponseModel> rewardDetailsResponseModelGsonRequest = new GsonRequest<RewardDetailsResponseModel>("https://learning.example/api/reward/" +
                rewardDetailsSlug + "/?format=json", RewardDetailsResponseModel.class, Utils.createV3Headers(getActivity()))
                    {
                        @Override
                        protected void deliverResponse(RewardDetailsResponseModel response, boolean isFromCache) {
                            // The spinner is hidden before building the detail screen, so it is
                            // gone even if the fragment transaction below is slow.
                            contentLoadingProgressBar.setVisibility(View.GONE);

                            // RewardsDetailFragment is filled through public fields, not
                            // arguments, and shown in info mode with the slug and the response's
                            // name, image, description, terms, draw date and coin cost.
                            RewardsDetailFragment fragment = RewardsDetailFragment.create();
                            fragment.screenType = RewardsDetailFragment.EXTRA_SCREENTYPE_VALUE_INFO;
                            fragment.slugKey = rewardDetailsSlug;
                            fragment.fragmentTitle = response.name;
                            fragment.imageUrl = response.imageUrl;
                            fragment.descHTML = response.description;
                            fragment.terms = response.terms;
                            fragment.drawDate = response.details.drawDate;
                            fragment.coinCost = response.details.coinCost;
                            // Added over android.R.id.content, the whole window, with a back-stack
                            // entry, so Back removes it and reveals the screen beneath.
                            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                        }

                        @Override
                        public void deliverError(VolleyError error, RewardDetailsResponseModel cachedResponse) {
                            // The spinner is hidden first, then this request is passed to
                            // handleDefaultErrors so its retry button can resend it.
                            contentLoadingProgressBar.setVisibility(View.GONE);
                            handleDefaultErrors(this, error);
                        }

                        // Overriding sendRequest means the first send and any retry both show the
                        // spinner; the response and error paths hide it again.
                        @Override
                        public GsonRequest<RewardDetailsResponseModel>sendRequest(Activity activity)
                        {
                            contentLoadingProgressBar.setVisibility(View.VISIBLE);
                            return  super.sendRequest(activity);
                        }

                    }.sendRequest(getActivity());
        // Recorded so onDestroy cancels the fetch if the fragment dies before the response
        // arrives.
        requestToCancelOnDestroy.add(rewardDetailsResponseModelGsonRequest);
    }

    private void fetchProductDetailsAndNavigateToSection(final String firstSlug, final String secondSlug, final ContentLoadingProgressBar contentLoadingProgressBar) {
        // firstSlug picks the product; secondSlug is matched later against the product's section
        // slugs in the response.
        String productSectionUrl = "https://learning.example/api/products/" + firstSlug + "/?format=json";

        // Unlike the reward request, this one is sent with cache, cached-first and
        // cache-only-notify flags set, and with the default header set rather than V3.
        GsonRequest<ProductDetails> productDetailsGsonRequest = new GsonRequest<ProductDetails>(productSectionUrl,
                ProductDetails.class, Utils.createDefaultHeaders(getActivity())) {

            @Override
            protected void deliverResponse(ProductDetails response, boolean isFromCache) {
                contentLoadingProgressBar.setVisibility(View.GONE);

                //Navigating through the products api and finding the section to navigate to.
                ProductDetails.ProductInfo matchedProductInfo = null;
                // Sections whose slug is null are skipped, and the first slug equal to secondSlug
                // wins, so with duplicate slugs only the earlier section can be reached.
                for (ProductDetails.ProductInfo productInfo : response.productInfos) {
                    if (productInfo.slug != null) {
                        if (productInfo.slug.equals(secondSlug)) {
                            matchedProductInfo = productInfo;
                            break;
                        }
                    }
                }

                // A section slug the product does not have ends the response the same way.
                if (matchedProductInfo == null) return;

                // The section's icon code picks the screen: "info" and "tear" show HTML, "faqs"
                // and "demo" show accordions, "vide" shows videos and "feat" shows featured apps.
                // Any other code shows nothing.
                if (matchedProductInfo.icon.equals("info")) {
                    //This block will show a Info section. It can be either a tearsheet or text article.
                    PreformattedHtml specs = null;
                    for (ProductDetails.Module module : matchedProductInfo.modules) {
                        int listIcon = PreformattedHtml.LISTICON_NULL;
                        // The list style is numbered only when the module's copy text is exactly
                        // "number"; otherwise LISTICON_NULL is passed.
                        if (module.wysiwygMods.copy.equals("number")) {
                            listIcon = PreformattedHtml.LISTICON_NUMBER;
                        }
                        specs = new PreformattedHtml(module.wysiwygMods.heading, module.wysiwygMods.copy, listIcon,
                                module.wysiwygMods.collapsible);
                    }

                    //2 for tearsheet
                    //1 for info.
                    showPreformattedHtml(Constants.SUBTYPE_PRODUCTDETAILS_SPECS, specs, true);

                } else if (matchedProductInfo.icon.equals("faqs")) {
                    //Show Info in the form of FAQ's
                    ArrayList<Accordian> faqs = null;
                    // Each pass overwrites faqs, so when a section has several modules only the
                    // last module's accordion list is shown.
                    for (ProductDetails.Module module : matchedProductInfo.modules) {
                        faqs = module.accordionMod;
                    }
                    //3 for faq
                    showAccordian(Constants.SUBTYPE_PRODUCTDETAILS_FAQS, faqs, true, response.slug, "FAQs");
                } else if (matchedProductInfo.icon.equals("vide")) {
                    //Show videos section
                    ArrayList<Video> videos = null;
                    for (ProductDetails.Module module : matchedProductInfo.modules) {
                        videos = module.videoMods;

                    }
                    showVideos(videos, true);

                } else if (matchedProductInfo.icon.equals("demo")) {
                    //Show demo section in the form of accordian.
                    ArrayList<Accordian> demos = null;
                    for (ProductDetails.Module module : matchedProductInfo.modules) {
                        demos = module.accordionMod;

                    }
                    //5 for demos
                    showAccordian(Constants.SUBTYPE_PRODUCTDETAILS_DEMOIDEAS, demos, true, response.slug, "Demo Ideas");
                } else if (matchedProductInfo.icon.equals("feat")) {
                    //Show featured apps.
                    ArrayList<App> apps = null;
                    String appsIntroHtml = null;

                    // The intro HTML and the app list both come from the same module, and the last
                    // module in the list supplies both.
                    for (ProductDetails.Module module : matchedProductInfo.modules) {
                        apps = module.appMods.apps;
                        appsIntroHtml = module.appMods.intro;
                    }
                    showFeaturedApps(appsIntroHtml, apps, true, response.slug);
                } else if (matchedProductInfo.icon.equals("tear")) {
                    //This block will show a Info section. It can be either a tearsheet or text article.
                    PreformattedHtml overview = null;
                    // Tearsheet sections always use LISTICON_NULL, unlike info sections, and each
                    // module replaces the previous one, so the last module decides the overview.
                    for (ProductDetails.Module module : matchedProductInfo.modules) {
                        int listIcon = PreformattedHtml.LISTICON_NULL;
                        overview = new PreformattedHtml(module.wysiwygMods.heading, module.wysiwygMods.copy, listIcon,
                                module.wysiwygMods.collapsible);
                    }
                    //1 for info.
                    //2 for tearsheet
                    showPreformattedHtml(Constants.SUBTYPE_PRODUCTDETAILS_OVERVIEW, overview, true);
                }
            }

            @Override
            public void deliverError(VolleyError error, ProductDetails cachedResponse) {
                contentLoadingProgressBar.setVisibility(View.GONE);
                handleDefaultErrors(this, error);
            }

            @Override
            public GsonRequest<ProductDetails> sendRequest(Activity activity) {
                contentLoadingProgressBar.setVisibility(View.VISIBLE);
                return super.sendRequest(activity);
            }

        }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).setShouldOnlyNotifyFromCache(true).sendRequest(getActivity());
        // Recorded for cancellation in onDestroy, like the reward request.
        requestToCancelOnDestroy.add(productDetailsGsonRequest);
    }

    /** Marks the chosen answer's row on the result side of a poll. */
    protected void highlightResult(View resultContainer,
            TextView resultPercentage, TextView resultAnswer) {
        // getResources() needs the fragment to be attached, so this must not be called after
        // detach. The chosen row gets a selected background, a light blue percentage and a white
        // answer.
        resultContainer.setBackgroundColor(getResources().getColor(
                R.color.notification_selected_button_background_color));
        resultPercentage.setTextColor(getResources().getColor(
                R.color.notification_title_blue_light));
        resultAnswer.setTextColor(getResources().getColor(
                android.R.color.white));
    }

    /**
     * Sets up the button from the notification. It is hidden unless linkType is present and not
     * "none" and cta text exists. Links are tried in order: internal structure first, then an
     * external URL, then an object with a slug. Only the first one present is used.
     */
    protected void handleDefaultNotificationNavigation(final Notification notification, final Button detailsButton, final ContentLoadingProgressBar contentLoadingProgressBar) {

        //linktype cannot be empty or "none" if cta is to be shown.
        if ((notification.linkType != null) && !(notification.linkType.isEmpty()) && !(notification.linkType.equals("none"))) {
            // Reached only when linkType passed the check above; empty or missing cta text hides
            // the button below, whatever the link holds.
            if ((notification.cta != null) && !(notification.cta.isEmpty())) {
                //set the call to action text from the notifications cta CMS field.
                detailsButton.setText(notification.cta);

                //Determine where to navigate to when the call to action button is clicked.
                // This can be navigating to internal sections of the mobile app or external urls.
                if (notification.link.structure != null) {
                    //link structure is inernal. Determine the section to navigate and take the user there.
                    detailsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (notification.link.structure.equals("home")) {
                                //User is navigating to the Home section. The sdection id for home is 1.
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_HOME);
                            } else if (notification.link.structure.equals("products")) {
                                //User is navigating to the products section. The section id is 2.
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_PRODUCTS);
                            } else if (notification.link.structure.equals("training")) {
                                //User is navigating to the training section. The section id is 3.
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_TRAINING);
                            } else if (notification.link.structure.equals("points")) {
                                //User is navigating to the points section.
                                KnowledgePointsFragment fragment = new KnowledgePointsFragment();
                                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                            } else if (notification.link.structure.equals("rewards")) {
                                //Navigating to the rewards section.
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_REWARDS);
                            } else if (notification.link.structure.equals("myrewards")) {
                                // The static flag is set before the rewards section opens, so it
                                // is already in place when that section is shown.
                                RewardsFragment.shouldShowMyRewardFirst = true;
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_REWARDS);
                            } else if (notification.link.structure.equals("invite")) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("https://learning.example/#/invite"));
                                startActivity(i);
                            } else if (notification.link.structure.equals("profile")) {
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_MYPROFILE);
                            } else if (notification.link.structure.equals("verify")) {
                                // The saved profile JSON is read from the app's private
                                // preferences so the verification state can be checked before
                                // opening any verification screen.
                                SharedPreferences sharePref = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
                                String jsonString = sharePref.getString("userprofilejson", "");

                                // When the profile is pending or verified, the click does nothing.
                                // If the stored JSON cannot be parsed, the stack trace is printed
                                // and control falls through to open a verification screen anyway.
                                try {
                                    final Profile profile = new Profile(new JSONObject(jsonString));
                                    if (profile.verification.equals("pending")) {
                                        return;
                                    } else if (profile.verification.equals("verified")) {
                                        return;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The locale match ignores case. A locale of pt_br opens
                                // VerificationFragment directly; every other locale gets
                                // VerificationChooserFragment.
                                if (Utils.getCurrentUserLocaleLowerCase(getActivity()).equalsIgnoreCase("pt_br")) {
                                    VerificationFragment fragment = VerificationFragment.create();
                                    getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                                } else {
                                    VerificationChooserFragment fragment = VerificationChooserFragment.create();
                                    getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                                }
                            } else if (notification.link.structure.equals("terms")) {
                                String url = getString(R.string.maindrawer_policies);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            } else if (notification.link.structure.equals("help")) {
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_HELPANDFEEDBACK);
                            } else if (notification.link.structure.equals("notifications")) {
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_NOTIFICATIONS);
                            }
                        }
                    });
                } else if (notification.link.external != null) {
                    // An external link is handed to the system as an ACTION_VIEW intent, so
                    // whichever installed app handles the URL opens it.
                    detailsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(notification.link.external));
                            startActivity(i);
                        }
                    });

                } else if ((notification.link.object != null) && (notification.link.slug != null)) {
                    // Needs both object and slug. The object names the kind of destination and the
                    // slug is inserted into that destination's endpoint path.
                    detailsButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (notification.link.object.equals("curriculum")) {
                                //Change the value to change the section.
                                ((MainDrawerActivity) getActivity()).showSection(Constants.FRAGMENTID_TRAINING);

                                // Done after showSection so the curriculum screen is added on top
                                // of the training section, and Back lands there.
                                FragmentCurriculum fragmentCurriculum = FragmentCurriculum.create("https://learning.example/api/curriculum/" +
                                        notification.link.slug + "/?format=json", notification.link.slug);
                                getFragmentManager().beginTransaction().add(android.R.id.content, fragmentCurriculum).addToBackStack(null).commit();

                            } else if (notification.link.object.equals("product")) {

                                // Products use replace rather than add, so the current content in
                                // android.R.id.content is swapped out. The back-stack entry still
                                // lets Back restore it.
                                ProductDetailsFragment fragment = ProductDetailsFragment.create("https://learning.example/api/products/" +
                                        notification.link.slug + "/?format=json", 0);
                                getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();


                            } else if (notification.link.object.equals("rewardtype")) {
                                // Reward details need a network fetch first, so the shared
                                // progress bar is passed on to show while it loads.
                                fetchAndNavigateToRewardDetailsPage(notification.link.slug, contentLoadingProgressBar);
                            } else if (notification.link.object.equals("boost")) {
                                //Clearing the cached notification pages.
                                for (int i = 1; i < 5; i++) {
                                    // Pages 1 through 4 of the notifications list are cleared from
                                    // the request cache, because the loop runs while i is below 5.
                                    String url = "https://learning.example/api/notifications/?page=" + i + "&format=json";
                                    GsonRequest.clearCache(getContext(), url);
                                }

                                //Changing the text on the details button to say "Resume Boost"
                                detailsButton.setText(R.string.ResumeBoost);

                                ClazzFragment clazzFragment = ClazzFragment.create("https://learning.example/api/course/" + notification.link.slug + "/?format=json",
                                        notification.link.slug, false);
                                clazzFragment.shouldShowCrossButtonInsteadOfBackButton = true;
                                // Once the class completes, the list is rebuilt only when this
                                // base fragment is a NotificationsFragment, by replacing
                                // frame_container with a fresh instance.
                                clazzFragment.setOnCompleteListener(new BaseClazzTestFragment.OnCompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        if (BaseFragment.this instanceof NotificationsFragment) {
                                            getFragmentManager().beginTransaction().replace(R.id.frame_container, new NotificationsFragment()).commit();
                                        }
                                    }
                                });
                                getFragmentManager().beginTransaction().add(android.R.id.content, clazzFragment).addToBackStack(null).commit();
                            } else if (notification.link.object.equals("test")) {
                                getFragmentManager().beginTransaction().add(android.R.id.content,
                                        TestFragment.create("https://learning.example/api/course/" + notification.link.slug + "/?format=json", notification.link.slug, false))
                                        .addToBackStack(null).commit();
                            } else if (notification.link.object.equals("class")) {
                                // A class opens the same ClazzFragment as a boost, but without
                                // clearing caches, changing the button text or adding a completion
                                // listener.
                                getFragmentManager().beginTransaction().add(android.R.id.content, ClazzFragment.create("https://learning.example/api/course/" +
                                        notification.link.slug + "/?format=json", notification.link.slug, false)).addToBackStack(null).commit();
                            } else if (notification.link.object.equals("notification")) {
                                NotificationDetailsFragment fragment = NotificationDetailsFragment.create("https://learning.example/api/notification/" + notification.link.slug + "?format=json");
                                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                            } else if (notification.link.object.equals("section")) {
                                //Section would be formatted as ":productslug/:sectionslug" i.e. the productslug, followed by sectionslug.
                                String[] slugs = notification.link.slug.split("/");
                                // For a slug such as "abc/specs", slugs[0] is "abc", the product,
                                // and slugs[1] is "specs", the section matched in the product
                                // response.
                                fetchProductDetailsAndNavigateToSection(slugs[0], slugs[1], contentLoadingProgressBar);
                            } else {
                                // An unknown object type hides the clicked view, which is the
                                // details button, on the first tap.
                                v.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // The link has no structure, no external URL and no complete object-slug pair,
                    // so there is nowhere to go and the button is hidden.
                    detailsButton.setVisibility(View.GONE);
                }
            } else {
                detailsButton.setVisibility(View.GONE);
            }
        } else {
            detailsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every live instance receives the same push broadcast; the first one to navigate marks it
     * here, so the others leave it.
     */
    private static Intent sHandledPush;

    /**
     * One receiver per fragment instance, registered in onCreate and unregistered in onDestroy. It
     * defers navigation until the fragment is resumed.
     */
    private BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Intents are compared by reference, so this relies on every receiver being handed the
            // very same Intent object for one broadcast.
            if (intent == sHandledPush) return;
            // Fragment transactions are made only while resumed. A paused fragment instead queues
            // the navigation for its next onResume.
            if (isResumed()) {
                navigatePushNotification(intent);
            } else {
                // The deferred action clears itself after one run, so a later resume does not
                // navigate to the same push again.
                setOnResumeListener(new OnResumeListener() {
                    @Override
                    public void onResume() {
                        navigatePushNotification(intent);
                        onResumeListener = null;
                    }
                });
                //To bring this activity back on top.
                Intent i = new Intent(context, MainDrawerActivity.class);
                // REORDER_TO_FRONT brings an already running MainDrawerActivity to the top of its
                // task instead of starting a second copy; its fragments then resume and run the
                // deferred navigation.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        }

        private void navigatePushNotification(Intent intent) {
            // Checked again because several paused instances may each have deferred the same
            // intent; the first to resume marks it, and the rest return here.
            if (intent == sHandledPush) return;
            // Marked before parsing, so even if the payload fails to parse, no other instance
            // tries the same intent again.
            sHandledPush = intent;
            // The notification arrives as a JSON string under this extra key and is turned into a
            // Notification with Gson.
            String notificationDataString = intent.getStringExtra("KEY_PUSHNOTIFICATION_DADA_EXTRA");
            Gson gson = new Gson();
            final Notification notification = gson.fromJson(notificationDataString, Notification.class);

            // In both cases the notifications section is shown first. When details is true, the
            // detail screen for the notification's slug is added above it, so Back returns to the
            // list.
            if (notification.details) {
                //If the Details button is to be shown, navigate to the details fragment.
                ((MainDrawerActivity) mActivity).showSection(Constants.FRAGMENTID_NOTIFICATIONS);
                NotificationDetailsFragment fragment =
                        NotificationDetailsFragment.create("https://learning.example/api/notification/" + notification.slug + "?format=json");
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();

            } else {
                ((MainDrawerActivity) mActivity).showSection(Constants.FRAGMENTID_NOTIFICATIONS);
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Runs after the superclass onResume, so the fragment is in the resumed state when
        // deferred push navigation commits its transactions.
        if (onResumeListener != null) {
            onResumeListener.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request the helpers started, so no response callback touches the views or
        // fragment manager of a destroyed fragment.
        for (GsonRequest gsonRequest : requestToCancelOnDestroy) {
            gsonRequest.cancel();
        }
        // Pairs with the registration in onCreate; without it the dead fragment would keep
        // receiving pushes and try to navigate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushNotificationReceiver);
        onResumeListener = null;
        if (onDestroyListener != null) {
            onDestroyListener.onDestroy();
        }

        // Cleared after being called, so the destroy listener runs at most once.
        onDestroyListener = null;
    }



    /**
     * Builds a ProductDetailsPreformattedHtmlFragment titled with the block's heading and passes
     * the block as the "HTML" parcelable argument. The heading is read directly, so
     * preformattedHtml must not be null.
     */
    public void showPreformattedHtml(int subtype, PreformattedHtml preformattedHtml, boolean shouldAddToNavHistory) {

        Bundle args = new Bundle();
        args.putParcelable("HTML", preformattedHtml);


        ProductDetailsPreformattedHtmlFragment fragment = new ProductDetailsPreformattedHtmlFragment();
        fragment.title = preformattedHtml.heading;
        fragment.setArguments(args);

        // Uses the activity's support fragment manager, not this fragment's, so the new screen is
        // added at activity level over android.R.id.content with a back-stack entry.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        fragmentManager.beginTransaction().add(android.R.id.content,
                fragment).addToBackStack(null).commit();

        if (shouldAddToNavHistory) {
            Bundle subcontents = new Bundle();
            ArrayList<PreformattedHtml> preformattedHtmlArrayList = new ArrayList<>();
            preformattedHtmlArrayList.add(preformattedHtml);
            subcontents.putParcelableArrayList("subcontents", preformattedHtmlArrayList);
        }

    }

    /**
     * The accordion list travels as the "ACCORDIANARRAY" argument, and section becomes the screen
     * title, as in "FAQs" or "Demo Ideas".
     */
    public void showAccordian(int subtype, ArrayList<Accordian> accordians, boolean shouldAddToNavHistory, String slug, String section) {

        Bundle args = new Bundle();
        args.putParcelableArrayList("ACCORDIANARRAY", accordians);

        AccordianFragment fragment = new AccordianFragment();
        fragment.title = section;
        fragment.setArguments(args);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        fragmentManager.beginTransaction().add(android.R.id.content,
                fragment).addToBackStack(null).commit();

        if (shouldAddToNavHistory) {
            Bundle subcontents = new Bundle();
            subcontents.putParcelableArrayList("subcontents", accordians);
        }

    }

    /**
     * The list travels as the "VIDEOSARRAY" argument. It is added at activity level over the whole
     * window, so Back pops it.
     */
    public void showVideos(ArrayList<Video> videos, boolean shouldAddToNavHistory) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("VIDEOSARRAY", videos);

        VideosFragment fragment = new VideosFragment();
        fragment.setArguments(args);
        // The title is a fixed string rather than one taken from the product data.
        fragment.title = "Videos";

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        fragmentManager.beginTransaction().add(android.R.id.content,
                fragment).addToBackStack(null).commit();

        if (shouldAddToNavHistory) {
            Bundle subcontents = new Bundle();
            subcontents.putParcelableArrayList("subcontents", videos);
        }

    }

    /**
     * Passes the intro HTML as a string and the app list as a parcelable list, under
     * "FEATUREDAPPSINTRO" and "FEATUREDAPPSARRAY", to a featured-apps screen titled "Featured
     * Apps".
     */
    public void showFeaturedApps(String featuredAppsIntroHtml, ArrayList<App> apps, boolean shouldAddToNavHistory, String slug) {
        Bundle args = new Bundle();
        args.putString("FEATUREDAPPSINTRO", featuredAppsIntroHtml);
        args.putParcelableArrayList("FEATUREDAPPSARRAY", apps);

        FeaturedAppsFragment fragment = new FeaturedAppsFragment();
        fragment.title = "Featured Apps";
        fragment.setArguments(args);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        fragmentManager.beginTransaction().add(android.R.id.content,
                fragment).addToBackStack(null).commit();

        if (shouldAddToNavHistory) {
            Bundle subcontents = new Bundle();
            subcontents.putParcelableArrayList("subcontents", apps);
        }

    }

}
