/*
 * Shows one product's detail screen. create stores the product API URL and the starting carousel
 * card in the fragment arguments, and onCreateView binds the views and sends a cached-first
 * GsonRequest. Each delivered ProductDetails is flattened and passed to processJsonFile, which
 * fills the toolbar title, the carousel and the section rows. Each row is shown only when its
 * field is non-null and, on click, opens a sub-screen and reports an analytics event to the
 * hosting MainDrawerActivity. A load failure with no cached copy goes to handleDefaultErrors,
 * which shows at most one retry or go-back dialog at a time.
 */
package com.zallatia.productdetails;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.data.productdetails.ProductDetails;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.training.FragmentCurriculum;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.SimpleCountDownTimer;
import com.zallatia.utils.Utils;

public class ProductDetailsFragment extends BaseFragment {

    /**
     * Argument keys written by create and read back in onCreateView.
     */
    public static final String CARDINDEX_KEY = "CARDINDEX";
    public final static String PRODUCT_URL_KEY = "PRODUCT";
    private View mRootView;
    private ScrollIndicator mScrollIndicator;
    private View mFactsView;
    private View mSpecsView;
    private View mOverviewView;
    private View mFaqsView;
    private View mVideosView;
    private View mDemosView;
    private View mAppsView;
    private View mCurriculumView;
    private View mWebSiteView;

    /**
     * Replaced on every processJsonFile call, so a later response swaps in a fresh carousel
     * instead of updating the old adapter.
     */
    private BasicInfoCarouselPagerAdapter mBasicInfoCarouselPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Applied only when the carousel has more entries than this value. For example, index 3 needs
     * at least 4 cards; otherwise the pager stays on its first page.
     */
    private int mStartingViewPagerIndex;

    /**
     * Use this instead of the bare constructor. onCreateView reads both values from
     * getArguments(), which is null for a fragment that never had setArguments called, so the read
     * would throw.
     */
    public static ProductDetailsFragment create(String productApiUrl, int cardIndex) {
        ProductDetailsFragment fragment = new ProductDetailsFragment();
        Bundle args = new Bundle();
        args.putString(PRODUCT_URL_KEY, productApiUrl);
        args.putInt(CARDINDEX_KEY, cardIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated with a null parent, so layout parameters that depend on the container are not
        // applied to the root view.
        mRootView = inflater.inflate(R.layout.product_details, null);

        mFactsView = mRootView.findViewById(R.id.facts);
        mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager);
        mSpecsView = mRootView.findViewById(R.id.specs);
        mOverviewView = mRootView.findViewById(R.id.overview);
        mFaqsView = mRootView.findViewById(R.id.faqs);
        mVideosView = mRootView.findViewById(R.id.videos);
        mDemosView = mRootView.findViewById(R.id.demoideas);
        mAppsView = mRootView.findViewById(R.id.featuredapps);
        mCurriculumView = mRootView.findViewById(R.id.trainup);
        mWebSiteView = mRootView.findViewById(R.id.website);
        mScrollIndicator = (ScrollIndicator) mRootView.findViewById(R.id.scrollindicator);

        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow pops the top back-stack entry, which returns to the screen that
                // added this fragment.
                getFragmentManager().popBackStack();
            }
        });

        toolbar.setNavigationContentDescription(R.string.navigate_up);

        // save starting index
        mStartingViewPagerIndex = getArguments().getInt(CARDINDEX_KEY);
        final String productApiUrl = getArguments().getString(PRODUCT_URL_KEY);


        // deliverResponse gets an isFromCache flag, so both a cached and a network response can
        // arrive here. Each delivery reruns processJsonFile, which rebuilds the adapter and
        // listeners, so the later response replaces the earlier content; a cached one never
        // replaces a network one.
        GsonRequest<ProductDetails> productDetailsGsonRequest = new GsonRequest<ProductDetails>(productApiUrl,
            ProductDetails.class, Utils.createDefaultHeaders(getActivity())) {
            // Written by the network branch and read later by the cached branch's timer. Both run
            // on this one request object, so the flag tells the timer whether a newer copy has
            // already been shown.
            boolean isNetworkDelivered;

            @Override
            protected void deliverResponse(final ProductDetails response, boolean isFromCache) {


                // Suppose the cached copy arrives and the timer starts. If the network copy
                // arrives before the timer finishes, the flag is already true in onFinish and the
                // cached copy is dropped. If the network copy arrives after it, the cached content
                // is shown first and then overwritten.
                if (isFromCache) {
                    // wait a moment before processing the cached response; a network response
                    // that came meanwhile is newer and stays
                    new SimpleCountDownTimer(50) {
                        @Override
                        public void onFinish() {
                            if (!isNetworkDelivered)
                                processJsonFile(response.flattenProductDetails());
                        }
                    }.start();
                } else {
                    // Set before processing so that any cached-copy timer still pending sees it
                    // and skips.
                    isNetworkDelivered = true;
                    processJsonFile(response.flattenProductDetails());
                }
            }

            @Override
            public void deliverError(VolleyError error, ProductDetails cachedResponse) {

                // On failure, stale cached data is shown if any exists, and no dialog appears.
                if (cachedResponse != null) {
                    processJsonFile(cachedResponse.flattenProductDetails());
                } else {
                    // The request itself is passed along so that the dialog's retry button can
                    // resend the same request object.
                    handleDefaultErrors(this, error);
                }
            }

        }.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).sendRequest(getActivity());

        requestToCancelOnDestroy.add(productDetailsGsonRequest);
        return mRootView;
    }


    /**
     * Only reached from deliverError when no cached copy exists. The guard keeps repeated errors
     * from stacking a second dialog over one already showing. NoConnectionError and TimeoutError
     * get a retry button; any other error gets a button that leaves for the home section.
     */
    @Override
    protected void handleDefaultErrors(final GsonRequest retryGsonRequest, VolleyError error) {
        if (errorElertDialog == null || !errorElertDialog.isShowing()) {

            AlertDialog.Builder builder;
            if (error instanceof NoConnectionError) {
                builder = RetryDialog.buildRetryDialog(mActivity, R.drawable.error_no_connection,
                    getString(R.string.network_error_try_again), getString(R.string.network_error_oops), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (errorElertDialog != null) {
                                errorElertDialog.dismiss();
                            }

                            // The retry asks the network first, because the cache had nothing for
                            // this request. It keeps caching on so that a successful reply is
                            // stored.
                            retryGsonRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(false).sendRequest(mActivity);
                        }
                    }
                );
            } else if (error instanceof TimeoutError) {
                builder = RetryDialog.buildRetryDialog(mActivity, R.drawable.error_timeout, getString(R.string.network_error_try_again), getString(R.string.retryDialogOops), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (errorElertDialog != null) {
                            errorElertDialog.dismiss();
                        }
                        retryGsonRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(false).sendRequest(mActivity);
                    }
                });
            } else {
                builder = RetryDialog.buildRetryDialog(mActivity, R.drawable.error_404, getString(R.string.retryDialogGoBack), getString(R.string.retryDialogSomethingWrong), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (errorElertDialog != null) {
                            errorElertDialog.dismiss();
                        }
                        // Leaves this screen and then switches the drawer activity to the home
                        // section. The cast assumes the host is a MainDrawerActivity.
                        getActivity().onBackPressed();
                        ((MainDrawerActivity) mActivity).showSection(Constants.FRAGMENTID_HOME);
                    }
                });
            }

            // Cancelling the dialog, for example with the back key, behaves like the go-back
            // button, so the user is not left on a details screen with nothing loaded.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (errorElertDialog != null) {
                        errorElertDialog.dismiss();
                    }
                    getActivity().onBackPressed();
                    ((MainDrawerActivity) mActivity).showSection(Constants.FRAGMENTID_HOME);
                }
            });

            // Kept in the inherited field so that the guard above and the click handlers can find
            // and dismiss this dialog.
            errorElertDialog = builder.create();
            errorElertDialog.show();

        }
    }


    /**
     * Can run twice for one request, cached and then network, and each run rebinds the title,
     * carousel and every section listener. Any exception is caught and printed, so a failure
     * midway leaves the later rows as they were from the previous run.
     */
    private void processJsonFile(final ProductDetails productDetails) {

        try {
            // Built before the activity check, so it is created even when the views below are
            // skipped.
            mBasicInfoCarouselPagerAdapter = new BasicInfoCarouselPagerAdapter(getActivity(), getChildFragmentManager(), productDetails.carousel);

            // A response can arrive after the fragment is detached. Then getActivity() is null and
            // no view is touched.
            if (getActivity() != null) {
                Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
                toolbar.setTitle(productDetails.title);
                ((TextView) mFactsView).setText(getString(R.string.productDetails_top_5) + productDetails.title + getString(R.string.productDetails_facts));

                if (productDetails.carousel != null) {
                    mViewPager.setVisibility(View.VISIBLE);
                    mViewPager.setAdapter(mBasicInfoCarouselPagerAdapter);
                    mBasicInfoCarouselPagerAdapter.notifyDataSetChanged();

                    // Selects the starting card without animation and lights the matching dot, so
                    // the pager and the indicator start in step.
                    if (productDetails.carousel.size() > mStartingViewPagerIndex) {
                        mViewPager.setCurrentItem(mStartingViewPagerIndex, false);
                        mScrollIndicator.setActiveDot(mStartingViewPagerIndex);
                    }
                    // Replaces any listener set by an earlier delivery rather than adding a second
                    // one.
                    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            // Do Nothing
                        }

                        @Override
                        public void onPageSelected(int pageIndex) {
                            // Keeps the indicator in step with swipes. The indicator has five
                            // dots, and a page index past them leaves every dot unselected.
                            mScrollIndicator.setActiveDot(pageIndex);
                            MainDrawerActivity parent = (MainDrawerActivity) getActivity();
                            if (parent != null) {
                                // Each page change is reported to the host activity. This is
                                // skipped when the fragment is detached and getActivity() returns
                                // null.
                                parent.setProductDetailsCardIndex(pageIndex);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            // Do Nothing
                        }
                    });

                } else {
                    mViewPager.setVisibility(View.GONE);
                }

                // The same pattern repeats for every section: a non-null field shows the row and
                // attaches a click handler that captures this productDetails, and a null field
                // hides the row.
                if (productDetails.specs != null) {
                    mSpecsView.setVisibility(View.VISIBLE);
                    mSpecsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each handler sends an analytics label built from the slug and the
                            // lowercase user locale, such as "product_" + slug + "-" + locale.
                            showPreformattedHtml(Constants.SUBTYPE_PRODUCTDETAILS_SPECS, productDetails.specs, true);
                            ((MainDrawerActivity) getActivity()).sendAnalytics("product_" + productDetails.slug + "-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "Basics", "clicked");
                        }
                    });
                } else {
                    mSpecsView.setVisibility(View.GONE);
                }
                if (productDetails.overview != null) {
                    mOverviewView.setVisibility(View.VISIBLE);
                    mOverviewView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showPreformattedHtml(Constants.SUBTYPE_PRODUCTDETAILS_OVERVIEW, productDetails.overview, true);
                            ((MainDrawerActivity) getActivity()).sendAnalytics("product_" + productDetails.slug + "-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "Overview", "clicked");
                        }
                    });
                } else {
                    mOverviewView.setVisibility(View.GONE);
                }
                if (productDetails.faqs != null) {
                    mFaqsView.setVisibility(View.VISIBLE);
                    mFaqsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // FAQs and demo ideas share the accordion screen and differ in subtype
                            // constant and label.
                            showAccordian(Constants.SUBTYPE_PRODUCTDETAILS_FAQS, productDetails.faqs, true, productDetails.slug, "FAQs");
                            ((MainDrawerActivity) getActivity()).sendAnalytics("product_" + productDetails.slug + "-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "FAQs", "clicked");
                        }
                    });
                } else {
                    mFaqsView.setVisibility(View.GONE);
                }

                if (productDetails.videos != null) {
                    mVideosView.setVisibility(View.VISIBLE);
                    mVideosView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showVideos(productDetails.videos, true);
                            ((MainDrawerActivity) getActivity()).sendAnalytics("product_" + productDetails.slug + "-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "Videos", "clicked");
                        }
                    });
                } else {
                    mVideosView.setVisibility(View.GONE);
                }
                if (productDetails.demos != null) {
                    mDemosView.setVisibility(View.VISIBLE);
                    mDemosView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showAccordian(Constants.SUBTYPE_PRODUCTDETAILS_DEMOIDEAS, productDetails.demos, true, productDetails.slug, "Demo Ideas");
                            ((MainDrawerActivity) getActivity()).sendAnalytics("product_" + productDetails.slug + "-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "Demo Ideas", "clicked");
                        }
                    });
                } else {
                    mDemosView.setVisibility(View.GONE);
                }
                if (productDetails.apps != null) {
                    mAppsView.setVisibility(View.VISIBLE);
                    mAppsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Featured apps also get the intro HTML to show above the app list.
                            showFeaturedApps(productDetails.appsIntroHtml, productDetails.apps, true, productDetails.slug);
                            ((MainDrawerActivity) getActivity()).sendAnalytics("product_" + productDetails.slug + "-" + Utils.getCurrentUserLocaleLowerCase(getContext()), "Featured Apps", "clicked");
                        }
                    });
                } else {
                    mAppsView.setVisibility(View.GONE);
                }
                if (productDetails.curriculum != null) {
                    mCurriculumView.setVisibility(View.VISIBLE);
                    mCurriculumView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The curriculum id is used twice: once in the API URL and once as the
                            // second argument. The new fragment is added over android.R.id.content
                            // and placed on the back stack, so pressing back returns here. Its
                            // analytics label, unlike the others, has no locale suffix.
                            FragmentCurriculum fragmentCurriculum = FragmentCurriculum.create("https://curriculum-api.example/api/curriculum/" + productDetails.curriculum + "/?format=json", productDetails.curriculum);
                            getFragmentManager().beginTransaction()
                                    .add(android.R.id.content, fragmentCurriculum)
                                    .addToBackStack(null)
                                    .commit();
                            ((MainDrawerActivity) getActivity()).sendAnalytics("product_" + productDetails.slug, "Train Up", "clicked");

                        }
                    });
                } else {
                    mCurriculumView.setVisibility(View.GONE);
                }
                if (productDetails.linkUrl != null) {
                    mWebSiteView.setVisibility(View.VISIBLE);
                    mWebSiteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An ACTION_VIEW intent lets whichever installed app handles the URI
                            // open the product website.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(productDetails.linkUrl));
                            startActivity(i);
                            ((MainDrawerActivity) getActivity()).sendAnalytics("product_" + productDetails.slug + "-" + Utils.getCurrentUserLocaleLowerCase(getContext()), productDetails.title + " Website", "clicked");
                        }
                    });
                } else {
                    mWebSiteView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
