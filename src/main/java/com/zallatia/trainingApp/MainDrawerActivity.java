/*
 * Runs the app's main screen: a side drawer whose clicks go through setFragment, which colors the
 * toolbar, swaps the section fragment in frame_container and empties a hand-kept back stack of
 * product pages. Product details and their sub-pages (specs, overview, FAQs, videos, demo ideas,
 * featured apps) are shown on top of the section and recorded as BackstackEntry items. navigateUp
 * and resetNavigationDrawer read those entries to step back or to re-show the top page after the
 * activity is recreated. The section id, back stack and card index are written in
 * onSaveInstanceState and read in onCreate before the drawer is built, so that order matters. The
 * profile JSON kept in shared preferences feeds the drawer header, the one-time verification
 * prompt and the locale used in analytics event names.
 */
package com.zallatia.trainingApp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.zallatia.accountmanagement.VerificationChooserFragment;
import com.zallatia.curriculums.CurriculumsFragment;
import com.zallatia.data.NotificationObjectModel;
import com.zallatia.data.Profile;
import com.zallatia.data.productdetails.Accordian;
import com.zallatia.data.productdetails.App;
import com.zallatia.data.productdetails.PreformattedHtml;
import com.zallatia.data.productdetails.Video;
import com.zallatia.helpfeedback.HelpFeedbackFragment;
import com.zallatia.home.HomeFragment;
import com.zallatia.notifications.NotificationsFragment;
import com.zallatia.productdetails.AccordianFragment;
import com.zallatia.productdetails.FeaturedAppsFragment;
import com.zallatia.productdetails.ProductDetailsFragment;
import com.zallatia.productdetails.ProductDetailsPreformattedHtmlFragment;
import com.zallatia.productdetails.VideosFragment;
import com.zallatia.products.ProductsFragment;
import com.zallatia.profile.ProfileFragment;
import com.zallatia.rewards.RewardsFragment;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.utils.BaseAppCompatActivity;
import com.zallatia.utils.ImageCache;
import com.zallatia.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class supplies requestToCancelOnDestroy, which checkForNotifications adds its request
 * to.
 */
public class MainDrawerActivity extends BaseAppCompatActivity {

    /**
     * Overwritten by every onCreate, so it points at the most recently created instance;
     * getCurrentFragmentIdentifier returns UNSET_FRAGMENT_ID while it is still null.
     */
    private static MainDrawerActivity staticReference; // lets showProductDetailsFragment() be reached from a static scope
    /**
     * Static, so it is shared by all instances: set true in onCreate and false in onDestroy.
     */
    public static boolean isThisActivityRunning = false;
    /**
     * onActivityResult matches this code and treats the returned data string as a product API URL.
     */
    public static final int INTENT_REQUEST_CODE_NOTIFICATIONS = 1;
    /**
     * Returned by getCurrentFragmentIdentifier when no instance has been created yet.
     */
    public static int UNSET_FRAGMENT_ID = -1;
    /**
     * Replaced by setFragment with the resolved color each time it changes the toolbar color.
     */
    private int mPreviousActionBarColor = R.color.actionbar_red;
    /**
     * Kept so navigateUp can rebuild the drawer from the same saved state that onCreate used.
     */
    private Bundle mSavedInstanceState;
    /**
     * Filled in onCreate and passed to HelpFeedbackFragment under the ACCORDIANARRAY key when that
     * section is opened.
     */
    private ArrayList<Accordian> mHelpAndFeedbackAccordians;
    /**
     * The drawer most recently built by resetNavigationDrawer; navigateUp can build it again.
     */
    private Drawer mDrawer = null;
    /**
     * Holds the first drawer built, and changeActionbarBackground always tints the status bar
     * through it, even after later rebuilds.
     */
    private Drawer mOriginalDrawer = null;
    private LinearLayout mHeader = null;
    /**
     * A drawer section id such as home or rewards; it is saved and restored with the instance
     * state.
     */
    private int mCurrentFragmentIdentifier = Constants.FRAGMENTID_HOME;
    /**
     * Each entry describes a product-details page or sub-page; the last entry is the page on
     * screen. setFragment replaces it with an empty list, so a section change drops all product
     * history.
     */
    private ArrayList<BackstackEntry> mBackStack = new ArrayList<>();
    /**
     * True while a product page is shown; navigateUp then pops the back stack instead of letting
     * the toolbar open the drawer or the back key leave.
     */
    private boolean mHomeIsUp = false;
    /**
     * Card index used when a product-details page is re-shown by navigateUp or after recreation.
     */
    private int mProductDetailsCardIndex = 0;
    /**
     * URL of the last product-details page; sub-page entries record it so they belong to the right
     * product.
     */
    private String mProductApiUrl = "";
    /**
     * Path of the current section, used as the prefix of side-navigation and notification event
     * categories.
     */
    private String mCurrentPageForSidenavTracker = "/";

    /**
     * Slug of the last featured-apps page, read by sendFeaturedAppAnalytics.
     */
    private String mLastShownFeaturedAppsSlugForTracker = "";
    /**
     * Slug and section of the last accordion page, read by sendAccordianAnalytics and reused when
     * an accordion entry is re-shown.
     */
    private String mLastShownAccordianSlugForTracker = "";
    private String mLastShownAccordianSectionForTracker = "";

    private Tracker mTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The flag and static reference are set before anything else so static callers see this
        // instance as soon as possible.
        isThisActivityRunning = true;
        staticReference = this;

        //set up the help and feedback accordians
        mHelpAndFeedbackAccordians = new ArrayList<>();
        // Six help entries in fixed order: overview, training, rewards, account, terms,
        // open-source licenses.
        mHelpAndFeedbackAccordians.add(new Accordian(getString(R.string.accordian_overview), getString(R.string.accordian_overview_content)));
        mHelpAndFeedbackAccordians.add(new Accordian(getString(R.string.accordian_how_training), getString(R.string.accordian_training_content)));
        mHelpAndFeedbackAccordians.add(new Accordian(getString(R.string.accordian_rewards), getString(R.string.accordian_rewards_content)));
        mHelpAndFeedbackAccordians.add(new Accordian(getString(R.string.accordian_your_account), getString(R.string.accordian_your_account_content)));
        mHelpAndFeedbackAccordians.add(new Accordian(getString(R.string.accordian_terms), getString(R.string.accordian_terms_content)));
        mHelpAndFeedbackAccordians.add(new Accordian(getString(R.string.accordian_open_source), getString(R.string.accodian_license_content)));


        // enable analytics tracking
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // One tracker per activity, used by every analytics method below.
        mTracker = analytics.newTracker(Constants.GA_TRACKER_ID);

        //track how many times this app has been run
        int runCount = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getInt("runcount", -1); //increment current runcount and store the updated value.
        // With no stored value the default -1 becomes 0, so the first launch stores 0 and the
        // second stores 1; the stored value counts earlier launches.
        runCount++;
        // commit() writes synchronously, so the new count is on disk before the layout is built.
        getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().putInt("runcount", runCount).commit();

        //build our content view
        setContentView(R.layout.main);
        // Starts empty; a saved list below replaces it when the activity is being recreated.
        mBackStack = new ArrayList<>();


        if (savedInstanceState != null) {

            mCurrentFragmentIdentifier = savedInstanceState.getInt("mCurrentFragmentIdentifier", Constants.FRAGMENTID_HOME);
            // Bundle returns null when the key is absent, and resetNavigationDrawer checks for
            // null before reading the list.
            mBackStack = savedInstanceState.getParcelableArrayList("mBackStack");
            mProductDetailsCardIndex = savedInstanceState.getInt("mProductDetailsCardIndex", 0);

        }
        // Kept in a field because navigateUp later passes it to resetNavigationDrawer again.
        mSavedInstanceState = savedInstanceState;
        // Must come after the restore above, because it selects mCurrentFragmentIdentifier and
        // re-shows the top entry of mBackStack.
        resetNavigationDrawer(mSavedInstanceState);

        // Runs once per onCreate, but the prompt itself is shown at most once, as controlled by a
        // preference.
        showVerificationPrompt();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Only the flag is cleared; staticReference keeps pointing at this instance until the next
        // onCreate replaces it.
        isThisActivityRunning = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == INTENT_REQUEST_CODE_NOTIFICATIONS && resultCode == RESULT_OK) {
            // The returned data string is used as a product URL and recorded in the back stack, so
            // the up button returns from it.
            showProductDetailsFragment(data.getDataString(), 0, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the toolbar and drawer, re-selects the current section, and re-shows the top
     * back-stack entry; onCreate and navigateUp both call it.
     */
    private void resetNavigationDrawer(Bundle savedInstanceState) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow starts hidden; the drawer toggle supplies the menu icon until a product
        // page sets mHomeIsUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setElevation(0);

        // Item identifiers equal the Constants section ids, so setSelectionByIdentifier, the click
        // listener and setFragment all use the same numbers.
        mDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(R.layout.header)
                .withActionBarDrawerToggle(true)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.drawer_item_home).withIdentifier(Constants.FRAGMENTID_HOME).withCheckable(true),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_products).withIdentifier(Constants.FRAGMENTID_PRODUCTS).withCheckable(true),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_training).withIdentifier(Constants.FRAGMENTID_TRAINING).withCheckable(true),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_myprofile).withIdentifier(Constants.FRAGMENTID_MYPROFILE).withCheckable(true),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_rewards).withIdentifier(Constants.FRAGMENTID_REWARDS).withCheckable(true),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_helpfeedback).withIdentifier(Constants.FRAGMENTID_HELPANDFEEDBACK).withCheckable(true),
                        new SectionDrawerItem().withName(R.string.drawer_item_googlecopyright),
                        new PrimaryDrawerItem().withName(R.string.drawer_item_privacyterms).withIdentifier(7).withCheckable(false)
                ) // add the items we want to use with our Drawer
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {

                        if (drawerItem != null) {

                            // Tracked before setFragment runs, so the event category still names
                            // the page being left; setFragment then updates
                            // mCurrentPageForSidenavTracker.
                            trackSideNavClick(drawerItem.getIdentifier());
                            // Identifier 7 marks the privacy-and-terms item, which opens a browser
                            // and leaves the current fragment and back stack untouched.
                            if (drawerItem.getIdentifier() == 7) {

                                //load privacy and terms in a browser
                                String url = getString(R.string.maindrawer_policies);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);

                            } else {

                                //tell Action Bar to display correct text
                                if (drawerItem instanceof Nameable) {
                                    getSupportActionBar().setTitle(((Nameable) drawerItem).getNameRes());
                                }

                                //swap out the fragment if item is clicked, and set the action bar color
                                setFragment(drawerItem.getIdentifier(), null);
                            }
                        }
                        // Returning false leaves the drawer library's own click handling in
                        // effect.
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();

        // Only the first build is kept here; later rebuilds by navigateUp leave it unchanged.
        if (mOriginalDrawer == null) {
            mOriginalDrawer = mDrawer;
        }

        //selecting an item can reset mBackStack through the click listener, so keep the current one to put back afterwards
        ArrayList<BackstackEntry> savedBackStack = mBackStack;

        // This fires the click listener, which runs setFragment for the current section: the
        // section fragment is rebuilt and mBackStack is replaced with an empty list.
        mDrawer.setSelectionByIdentifier(mCurrentFragmentIdentifier);

        //restore the backstack
        mBackStack = savedBackStack;

        //see if we need to re-show a previous page from our BackStack
        if (mBackStack != null && mBackStack.size() > 0) {

            // Only the top entry is re-shown; the entries below it stay for navigateUp to step
            // through.
            BackstackEntry entry = mBackStack.get(mBackStack.size() - 1);
            // Only product-details entries can be re-shown, and every entry written in this class
            // uses that id.
            if (entry.fragmentId == Constants.FRAGMENTID_PRODUCTDETAILS) {

                String targetUrl = entry.mainString;
                Bundle subcontents = entry.subcontents;
                switch (entry.subtype) {
                    case Constants.SUBTYPE_PRODUCTDETAILS_SPECS:
                        if (subcontents != null) {
                            // showPreformattedHtml stores the single item as a one-element list,
                            // so index 0 is the page. Passing false keeps the re-show from pushing
                            // a duplicate entry.
                            showPreformattedHtml(Constants.SUBTYPE_PRODUCTDETAILS_SPECS, subcontents.<PreformattedHtml>getParcelableArrayList("subcontents").get(0), false);
                        }
                        break;
                    case Constants.SUBTYPE_PRODUCTDETAILS_OVERVIEW:
                        if (subcontents != null) {
                            showPreformattedHtml(Constants.SUBTYPE_PRODUCTDETAILS_OVERVIEW, subcontents.<PreformattedHtml>getParcelableArrayList("subcontents").get(0), false);
                        }
                        break;
                    case Constants.SUBTYPE_PRODUCTDETAILS_FAQS:
                        if (subcontents != null) {
                            ArrayList<Accordian> accordians = subcontents.getParcelableArrayList("subcontents");
                            // The tracker slug and section come from this instance's fields, not
                            // from the entry.
                            showAccordian(Constants.SUBTYPE_PRODUCTDETAILS_FAQS, accordians, false, mLastShownAccordianSlugForTracker, mLastShownAccordianSectionForTracker);
                        }
                        break;
                    case Constants.SUBTYPE_PRODUCTDETAILS_VIDEOS:
                        if (subcontents != null) {
                            ArrayList<Video> videos = subcontents.getParcelableArrayList("subcontents");
                            showVideos(videos, false);
                        }
                        break;
                    case Constants.SUBTYPE_PRODUCTDETAILS_DEMOIDEAS:
                        if (subcontents != null) {
                            ArrayList<Accordian> accordians = subcontents.getParcelableArrayList("subcontents");
                            showAccordian(Constants.SUBTYPE_PRODUCTDETAILS_DEMOIDEAS, accordians, false, mLastShownAccordianSlugForTracker, mLastShownAccordianSectionForTracker);
                        }
                        break;
                    case Constants.SUBTYPE_PRODUCTDETAILS_FEATUREDAPPS:
                        if (subcontents != null) {
                            ArrayList<App> apps = subcontents.getParcelableArrayList("subcontents");
                            // showFeaturedApps stores the intro HTML in the entry's notes, so it
                            // is passed back as the first argument here.
                            showFeaturedApps(entry.notes, apps, false, mLastShownFeaturedAppsSlugForTracker);
                        }
                        break;
                    case Constants.SUBTYPE_PRODUCTDETAILS_TRAINUP:
                        //nothing to re-show, don't fall into the default case
                        break;
                    // Covers the SUBTYPE_PRODUCTDETAILS_HOME entries written by
                    // showProductDetailsFragment; an empty URL re-shows nothing.
                    default:
                        if (targetUrl.length() > 0)
                            showProductDetailsFragment(targetUrl, mProductDetailsCardIndex, false);
                        break;
                }

            }
        }

        // Attached after the build: while a product page is shown the navigation icon goes up one
        // page, otherwise it opens the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!navigateUp()) {
                    mDrawer.openDrawer();
                }
            }
        });

        // Rebinds the header views of the freshly built drawer.
        refreshHeaderInfo();

    }

    /**
     * Pops the top back-stack entry and shows what lies beneath it; returns true whenever
     * mHomeIsUp was set, even if nothing new was shown. Example: a stack of [product A, videos]
     * becomes [product A] and product A is re-shown; a stack of [product A] becomes empty and the
     * section is reloaded.
     */
    private boolean navigateUp() {

        boolean navigated = false;

        if (mHomeIsUp) {

            // The top entry is taken to be the page on screen, so it is removed first.
            mBackStack.remove(mBackStack.size() - 1);
            BackstackEntry entry = null;
            if (mBackStack.size() > 0) {
                entry = mBackStack.get(mBackStack.size()-1);
            }

            if (entry != null) {
                if (entry.fragmentId == Constants.FRAGMENTID_PRODUCTDETAILS) {
                    // Re-shown without recording, so the entry that is still on the stack is not
                    // added twice; the old fragments are removed first.
                    showProductDetailsFragment(entry.mainString, mProductDetailsCardIndex, false);
                }

            } else {
                // The id is unchanged, so setFragment removes all current fragments before adding
                // the section again; it also clears mHomeIsUp. The drawer is then rebuilt from the
                // saved state.
                setFragment(mCurrentFragmentIdentifier, null);
                resetNavigationDrawer(mSavedInstanceState);
            }
            navigated = true;
        }

        return navigated;
    }

    public void changeActionbarBackground(int previousColor, int newColor) {

        // The toolbar gets the exact color; only the status bar gets the darker shade computed
        // below.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(newColor));

        //non-hardcoded level of color-toning.  To change how much the color is toned, change the *0.6 value towards a higher or lower value

        //get main color to calculate DARKER shade of it
        float[]hsv = new float[3];
        Color.colorToHSV(newColor, hsv);
        // Only the HSV value channel is scaled; hue and saturation stay. A color with value 1.0
        // gives 0.6, and 0.5 gives 0.3.
        hsv[2] = (float) (hsv[2] * 0.6); // switch brightness
        int tintedColor = Color.HSVToColor(hsv);

        // Goes through the first drawer built, which is kept in mOriginalDrawer.
        mOriginalDrawer.setStatusBarColor(tintedColor);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        //add the values which need to be saved from the savedInstance to the bundle
        if (mDrawer != null) {

            // The drawer adds its own state first; the three keys that follow match the reads in
            // onCreate.
            outState = mDrawer.saveInstanceState(outState);
            outState.putInt("mCurrentFragmentIdentifier", mCurrentFragmentIdentifier);
            outState.putParcelableArrayList("mBackStack", mBackStack);
            outState.putInt("mProductDetailsCardIndex", mProductDetailsCardIndex);
        }

        // Runs even when there is no drawer, in which case no state from this class is saved.
        super.onSaveInstanceState(outState);
    }

    /**
     * A fragment returns true from onBackPress when it handled the back key itself.
     */
    public interface OnBackPressListener {
        boolean onBackPress();
    }

    /**
     * Only one listener is held; each set call replaces the previous one.
     */
    OnBackPressListener onBackPressListener;

    public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
        this.onBackPressListener = onBackPressListener;
    }

    /**
     * Order of handling: the registered fragment first, then up-navigation through mBackStack,
     * then closing an open drawer, and only then the default back action.
     */
    @Override
    public void onBackPressed() {

        //pass the onBackPressed to our fragment for processing if it has registered this to us
        boolean processedNavigation = false;
        if (onBackPressListener != null) {
            if (onBackPressListener.onBackPress()) {
                processedNavigation = true;
            }
        }

        if (!processedNavigation) {
            if (!navigateUp()) {
                if (mDrawer != null && mDrawer.isDrawerOpen()) {
                    mDrawer.closeDrawer();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the locale, so the user's forced locale is applied
        // again.
        Utils.setForcedUserLocale(this);
    }

    /**
     * position is a section id from Constants, not a drawer row. The color and fragment are chosen
     * from it, the back stack is emptied and the up arrow is hidden.
     */
    private void setFragment(int position, String searchQuery) {

        // Updated before the click is tracked next time, so the next side-navigation event names
        // this section as the source page.
        updateCurrentPageForTracking(position);

        // Any id not matched below keeps red.
        int newColor = getResources().getColor(R.color.actionbar_red);
        switch (position) {
            case Constants.FRAGMENTID_HOME:
                newColor = getResources().getColor(R.color.actionbar_red);
                break;
            case Constants.FRAGMENTID_PRODUCTS:
                newColor = getResources().getColor(R.color.actionbar_blue);
                break;
            case Constants.FRAGMENTID_TRAINING:
                newColor = getResources().getColor(R.color.actionbar_green);
                break;
            case Constants.FRAGMENTID_MYPROFILE:
                newColor = getResources().getColor(R.color.actionbar_blue_light);
                break;
            case Constants.FRAGMENTID_REWARDS:
                newColor = getResources().getColor(R.color.actionbar_purple);
                break;
            case Constants.FRAGMENTID_HELPANDFEEDBACK:
                newColor = getResources().getColor(R.color.actionbar_blue_light);
                break;
            case Constants.FRAGMENTID_NOTIFICATIONS:
                newColor = getResources().getColor(R.color.actionbar_blue_light);
                break;
        }
        changeActionbarBackground(mPreviousActionBarColor, newColor);
        mPreviousActionBarColor = newColor;

        FragmentManager fragmentManager = getSupportFragmentManager();

        //re-selecting the current section: clear out what is shown before showing it again
        if (mCurrentFragmentIdentifier == position) {

            // Manually purge the old fragments
            List<Fragment> oldFragments = fragmentManager.getFragments();
            if (oldFragments != null) {
                FragmentTransaction cleanupTransaction = fragmentManager.beginTransaction();
                for (int i = 0; i < oldFragments.size(); i++) {
                    if (oldFragments.get(i) != null) {
                        cleanupTransaction.remove(oldFragments.get(i));
                    }
                }
                cleanupTransaction.commit();
            }
        }

        Bundle args = new Bundle();
        // Any section change discards the product navigation history.
        mBackStack = new ArrayList<>();

        mCurrentFragmentIdentifier = position;

        // Ids with no case below show the products list.
        Fragment fragment = new ProductsFragment();
        switch (mCurrentFragmentIdentifier) {
            case Constants.FRAGMENTID_HOME:
                fragment = new HomeFragment();
                break;
            case Constants.FRAGMENTID_PRODUCTS:
                fragment = new ProductsFragment();
                break;
            case Constants.FRAGMENTID_TRAINING:
                fragment = new CurriculumsFragment();
                break;
            case Constants.FRAGMENTID_MYPROFILE:
                fragment = new ProfileFragment();
                break;
            case Constants.FRAGMENTID_REWARDS:
                fragment = new RewardsFragment();
                break;
            case Constants.FRAGMENTID_HELPANDFEEDBACK:
                // Help and feedback is the only section given arguments: the six accordions built
                // in onCreate.
                args.putParcelableArrayList("ACCORDIANARRAY", mHelpAndFeedbackAccordians);
                fragment = new HelpFeedbackFragment();
                break;
            case Constants.FRAGMENTID_NOTIFICATIONS:
                fragment = new NotificationsFragment();
                break;
        }
        fragment.setArguments(args);

        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

        // Section pages are top level, so the toolbar goes back to opening the drawer.
        mHomeIsUp = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(mHomeIsUp);
    }

    /**
     * Goes through showSection, which also requests a token refresh.
     */
    public void reshowSection() {
        showSection(mCurrentFragmentIdentifier);
    }

    public static int getCurrentFragmentIdentifier() {
        return (staticReference == null) ? UNSET_FRAGMENT_ID : staticReference.mCurrentFragmentIdentifier;
    }

    /**
     * Notifications has no drawer item, so it is shown directly; other ids go through drawer
     * selection, which fires the click listener and so setFragment. The id is stored first, so
     * setFragment sees the same id and removes the old fragments.
     */
    public void showSection(int sectionId) {

        this.mCurrentFragmentIdentifier = sectionId;
        if (this.mCurrentFragmentIdentifier == Constants.FRAGMENTID_NOTIFICATIONS) {

            getSupportActionBar().setTitle(R.string.maindrawer_inbox);
            setFragment(Constants.FRAGMENTID_NOTIFICATIONS, null);
            // The category is "notification_overlay_" followed by the page path, a dash and the
            // lowercase user locale, for example with path "/products".
            sendAnalytics("notification_overlay_" + mCurrentPageForSidenavTracker + "-" + Utils.getCurrentUserLocaleLowerCase(this), "see_all", "clicked");

        } else {

            mDrawer.setSelectionByIdentifier(mCurrentFragmentIdentifier);
        }

        //get an updated profile
        Utils.requestTokenRefresh(this);
    }

    /**
     * The page is added on top of the current fragment rather than replacing it. The slug is
     * stored for sendFeaturedAppAnalytics, and the recorded entry keeps the intro HTML in its
     * notes for resetNavigationDrawer.
     */
    public void showFeaturedApps(String featuredAppsIntroHtml, ArrayList<App> apps, boolean shouldAddToNavHistory, String slug) {

        mLastShownFeaturedAppsSlugForTracker = slug;

        Bundle args = new Bundle();
        args.putString("FEATUREDAPPSINTRO", featuredAppsIntroHtml);
        args.putParcelableArrayList("FEATUREDAPPSARRAY", apps);

        Fragment fragment = new FeaturedAppsFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.frame_container, fragment).commit();

        mHomeIsUp = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(mHomeIsUp);

        if (shouldAddToNavHistory) {
            Bundle subcontents = new Bundle();
            subcontents.putParcelableArrayList("subcontents", apps);
            mBackStack.add(new BackstackEntry(Constants.FRAGMENTID_PRODUCTDETAILS, mProductApiUrl, Constants.SUBTYPE_PRODUCTDETAILS_FEATUREDAPPS, subcontents, featuredAppsIntroHtml));
        }

    }

    /**
     * Hack where we can call showProductDetailsFragment() from a static scope
     */
    public static void reshowProductDetailsFragment(String productApiUrl, int cardIndex, boolean shouldAddToNavHistory) {
        // Throws a NullPointerException if no instance has been created, because staticReference
        // is then null.
        staticReference.showProductDetailsFragment(productApiUrl, cardIndex, shouldAddToNavHistory);
    }

    /**
     * When not recording, every current fragment, including sub-pages stacked with add(), is
     * removed before the replace; when recording, a SUBTYPE_PRODUCTDETAILS_HOME entry with no
     * subcontents is pushed instead.
     */
    public void showProductDetailsFragment(String productApiUrl, int cardIndex, boolean shouldAddToNavHistory) {

        this.mProductApiUrl = productApiUrl;

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!shouldAddToNavHistory) {
            // Manually purge the old fragments
            List<Fragment> oldFragments = fragmentManager.getFragments();
            if (oldFragments != null) {
                FragmentTransaction cleanupTransaction = fragmentManager.beginTransaction();
                for (int i = 0; i < oldFragments.size(); i++) {
                    if (oldFragments.get(i) != null) {
                        cleanupTransaction.remove(oldFragments.get(i));
                    }
                }
                cleanupTransaction.commit();
            }
        } else {
            mBackStack.add(new BackstackEntry(Constants.FRAGMENTID_PRODUCTDETAILS, productApiUrl, Constants.SUBTYPE_PRODUCTDETAILS_HOME, null));
        }

        Bundle args = new Bundle();
        args.putString("PRODUCT", productApiUrl);
        args.putInt("CARDINDEX", cardIndex);

        Fragment fragment = new ProductDetailsFragment();
        fragment.setArguments(args);

        //replace old with new
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();

        mHomeIsUp = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(mHomeIsUp);
    }

    /**
     * Recorded entries tag the page with the given subtype and the current product URL so
     * resetNavigationDrawer can choose the right re-show.
     */
    public void showPreformattedHtml(int subtype, PreformattedHtml preformattedHtml, boolean shouldAddToNavHistory) {

        Bundle args = new Bundle();
        args.putParcelable("HTML", preformattedHtml);

        Fragment fragment = new ProductDetailsPreformattedHtmlFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.frame_container, fragment).commit();

        mHomeIsUp = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(mHomeIsUp);

        if (shouldAddToNavHistory) {
            Bundle subcontents = new Bundle();
            ArrayList<PreformattedHtml> preformattedHtmlArrayList = new ArrayList<>();
            // Wrapped in a one-element list so every subtype stores its content under the same
            // "subcontents" list key.
            preformattedHtmlArrayList.add(preformattedHtml);
            subcontents.putParcelableArrayList("subcontents", preformattedHtmlArrayList);
            mBackStack.add(new BackstackEntry(Constants.FRAGMENTID_PRODUCTDETAILS, mProductApiUrl, subtype, subcontents));
        }
    }

    /**
     * Slug and section are kept in fields for sendAccordianAnalytics; the subtype separates FAQs
     * from demo ideas when the entry is re-shown.
     */
    public void showAccordian(int subtype, ArrayList<Accordian> accordians, boolean shouldAddToNavHistory, String slug, String section) {

        mLastShownAccordianSlugForTracker = slug;
        mLastShownAccordianSectionForTracker = section;

        Bundle args = new Bundle();
        args.putParcelableArrayList("ACCORDIANARRAY", accordians);

        Fragment fragment = new AccordianFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.frame_container, fragment).commit();

        mHomeIsUp = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(mHomeIsUp);

        if (shouldAddToNavHistory) {
            Bundle subcontents = new Bundle();
            subcontents.putParcelableArrayList("subcontents", accordians);
            mBackStack.add(new BackstackEntry(Constants.FRAGMENTID_PRODUCTDETAILS, mProductApiUrl, subtype, subcontents));
        }

    }

    /**
     * Added on top of the product page like the other sub-pages; the entry uses
     * SUBTYPE_PRODUCTDETAILS_VIDEOS.
     */
    public void showVideos(ArrayList<Video> videosArray, boolean shouldAddToNavHistory) {

        Bundle args = new Bundle();
        args.putParcelableArrayList("VIDEOSARRAY", videosArray);

        Fragment fragment = new VideosFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(R.id.frame_container, fragment).commit();

        mHomeIsUp = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(mHomeIsUp);

        if (shouldAddToNavHistory) {
            Bundle subcontents = new Bundle();
            subcontents.putParcelableArrayList("subcontents", videosArray);
            mBackStack.add(new BackstackEntry(Constants.FRAGMENTID_PRODUCTDETAILS, mProductApiUrl, Constants.SUBTYPE_PRODUCTDETAILS_VIDEOS, subcontents));
        }

    }

    /**
     * Convenience method for debugging: shows the notifications section.
     */
    public void debug() {

        showSection(Constants.FRAGMENTID_NOTIFICATIONS);

    }

    /**
     * The value is saved with the instance state and used whenever a product-details page is
     * re-shown.
     */
    public void setProductDetailsCardIndex(int cardIndex) {
        this.mProductDetailsCardIndex = cardIndex;
    }

    /**
     * Binds the current drawer's header: the notifications button, the profile icon and the name
     * and email text. It does nothing when no drawer exists.
     */
    public void refreshHeaderInfo() {

        if (mDrawer != null) {
            // Read again on each call because resetNavigationDrawer can build a new drawer and
            // header.
            mHeader = (LinearLayout)mDrawer.getHeader();

            ImageButton notificationsIcon = (ImageButton)mHeader.findViewById(R.id.header_notificationicon);
            notificationsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSection(Constants.FRAGMENTID_NOTIFICATIONS);
                    // checkForNotifications finds the marker through mHeader, so that field must
                    // be set here first.
                    mHeader.findViewById(R.id.header_newmarker).setVisibility(View.INVISIBLE);  //just hide it to give sense of responsivness, will be properly set when checkForNotifications() returns

                    if (mDrawer != null && mDrawer.isDrawerOpen()) {
                        mDrawer.closeDrawer();
                    }
                }
            });

            try {
                //load and split out the objects from the profileJson
                final Profile profile = new Profile(new JSONObject(getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("userprofilejson", "")));

                // Without an icon URL, no image or click listener is set on the icon.
                if (profile.userIcon.length() > 0) {

                    ImageView userIcon = (ImageView)mHeader.findViewById(R.id.header_usericon);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int height = displayMetrics.heightPixels;
                    int width = displayMetrics.widthPixels;

                    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "images");
                    cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
                    Utils.loadImageWithPicasso(this, profile.userIcon.replace("s1600", "s400"), userIcon);

                    userIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSection(Constants.FRAGMENTID_MYPROFILE);
                            if (mDrawer != null && mDrawer.isDrawerOpen()) {
                                mDrawer.closeDrawer();
                            }
                        }
                    });

                }

                // runOnUiThread runs the block at once when already on the UI thread, and
                // otherwise posts it there.
                this.runOnUiThread(new Runnable() {
                    public void run() {

                        TextView name = (TextView)mHeader.findViewById(R.id.header_name);
                        name.setText(profile.givenName + " " + profile.familyName);
                        name.setVisibility(View.VISIBLE);

                        TextView email = (TextView)mHeader.findViewById(R.id.header_email);
                        email.setText( "" + profile.email);
                        email.setVisibility(View.VISIBLE);

                        // While notifications is the current section it is shown again through
                        // showSection, which rebuilds the fragment and requests a token refresh.
                        if (mCurrentFragmentIdentifier == Constants.FRAGMENTID_NOTIFICATIONS) {
                            showSection(Constants.FRAGMENTID_NOTIFICATIONS);
                        }

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //keep the latest intent so onResume can act on it
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        //if this has been launched from an intent with a specific instruction, execute that now
        Intent i = getIntent();
        Bundle b = i.getExtras();
        // Launchers can name a section through the "fragment" extra.
        if (b != null && b.containsKey("fragment")) {

            // The extra must be stored as an int; the cast fails on any other type. It is removed
            // once acted on, so later resumes keep the section the user moved to.
            int fragment = (int) b.get("fragment");
            i.removeExtra("fragment");
            // No reload when the activity is already on that section.
            if (fragment != mCurrentFragmentIdentifier) {
                showSection(fragment);
            }
        }

        //a forced restart was requested, so close this Activity
        if (getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getBoolean("restartforced", false)) {
            // The flag is cleared before finishing so that the next launch does not close at once.
            getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().putBoolean("restartforced", false).commit();
            // finishAndRemoveTask needs API 21; older versions only finish the activity.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else {

            //get an updated profile
            Utils.requestTokenRefresh(this);
        }
    }

    /**
     * Asks for page 1 of notifications; a response marked new shows the header marker and
     * refreshes cached pages 1 to 4. mHeader must already be set by refreshHeaderInfo, because
     * deliverResponse reads it.
     */
    public void checkForNotifications() {

        GsonRequest<NotificationObjectModel> notificationObjectModelGsonRequest = new GsonRequest<NotificationObjectModel>("https://learning-portal.example/api/notifications/?page=1&format=json", NotificationObjectModel.class, Utils.createV3Headers(this)) {

            @Override
            protected void deliverResponse(NotificationObjectModel response, boolean isFromCache) {

                //see if there is a notification the app hasn't shown yet and if so, show notification icon
                final View hasNewNotificationsMarker = mHeader.findViewById(R.id.header_newmarker);
                if (response.isNew) {
                    hasNewNotificationsMarker.setVisibility(View.VISIBLE);

                    //update local cache to ensure it holds the first 4 pages of items
                    for (int i = 1; i < 5; i++) {
                        String url = "https://learning-portal.example/api/notifications/?page=" + i + "&format=json";
                        GsonRequest.clearCache(MainDrawerActivity.this, url);
                        GsonRequest.populateCache(MainDrawerActivity.this, url, Utils.createV3Headers(MainDrawerActivity.this) );
                    }

                } else {
                    // A response that is not new hides the marker shown earlier.
                    hasNewNotificationsMarker.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void deliverError(VolleyError error, NotificationObjectModel cachedResponse) {
            }

        }.sendRequest(this);

        // Registered with the base class's list of requests to cancel on destroy.
        requestToCancelOnDestroy.add(notificationObjectModelGsonRequest);
    }

    /**
     * Each call sends one event hit through the tracker built in onCreate.
     */
    public void sendAnalytics(String category, String action, String label) {

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void sendAccordianAnalytics(int accordianIndex) {
        // Example: slug "x" and section "faqs" with index 2 give category "product_x_faqs-" plus
        // the locale, action "accordian" and label "2".
        sendAnalytics("product_" + mLastShownAccordianSlugForTracker + "_" + mLastShownAccordianSectionForTracker + "-" + Utils.getCurrentUserLocaleLowerCase(this), "accordian", "" + accordianIndex);
    }

    public void sendFeaturedAppAnalytics(String appTitle) {
        // The category joins the last featured-apps slug, "featured-apps-" and the locale; the app
        // title is the label.
        sendAnalytics("product_" + mLastShownFeaturedAppsSlugForTracker + "_" + "featured-apps-" + Utils.getCurrentUserLocaleLowerCase(this), "apps", appTitle);
    }

    /**
     * Notifications and any other id leave the previous path in place.
     */
    private void updateCurrentPageForTracking(int fragmentId) {

        switch (fragmentId) {
            case Constants.FRAGMENTID_HOME:
                mCurrentPageForSidenavTracker = "/";
                break;
            case Constants.FRAGMENTID_PRODUCTS:
                mCurrentPageForSidenavTracker = "/products";
                break;
            case Constants.FRAGMENTID_TRAINING:
                mCurrentPageForSidenavTracker = "/training";
                break;
            case Constants.FRAGMENTID_MYPROFILE:
                mCurrentPageForSidenavTracker = "/profile";
                break;
            case Constants.FRAGMENTID_REWARDS:
                mCurrentPageForSidenavTracker = "/rewards";
                break;
            case Constants.FRAGMENTID_HELPANDFEEDBACK:
                mCurrentPageForSidenavTracker = "/help_feedback";
                break;
        }
    }

    /**
     * Sends the side navigation click event for the given drawer item.
     *
     * action="home_btn", label="#/"
     * action="products_btn", label="#/products"
     * action="training_btn", label="#/training"
     * action="my profile_btn", label="#/profile"
     * action="rewards_btn", label="#/rewards"
     * action="help and feedback_btn", label="#/help_feedback"
     * category=mCurrentPageForSidenavTracker + "_sidenav-" + getCurrentLocale()
     */
    private void trackSideNavClick(int fragmentId) {

        // Ids outside the six cases, such as the privacy item 7, still send an event but with
        // empty action and label.
        String action = "";
        String label = "";
        switch (fragmentId) {
            case Constants.FRAGMENTID_HOME:
                action = "home_btn";
                label = "#/";
                break;
            case Constants.FRAGMENTID_PRODUCTS:
                action = "products_btn";
                label = "#/products";
                break;
            case Constants.FRAGMENTID_TRAINING:
                action = "training_btn";
                label = "#/training";
                break;
            case Constants.FRAGMENTID_MYPROFILE:
                action = "my profile_btn";
                label = "#/profile";
                break;
            case Constants.FRAGMENTID_REWARDS:
                action = "rewards_btn";
                label = "#/rewards";
                break;
            case Constants.FRAGMENTID_HELPANDFEEDBACK:
                action = "help and feedback_btn";
                label = "#/help_feedback";
                break;
        }

        // The category uses the page being left, because this runs before setFragment updates the
        // path.
        sendAnalytics(mCurrentPageForSidenavTracker + "_sidenav-" + getCurrentLocale(), action, label);
    }

    /**
     * Shows a dialog when the stored profile's verification status is none of "verified",
     * "pending" or "lapsed", and only if the preference shows it has never appeared.
     */
    public void showVerificationPrompt() {
        try {

            //check if this user still needs to verify, and if so, prompt them with a dialog which can open the VerificationChooserFragment
            SharedPreferences sharedPreferences = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE);
            // An empty or malformed stored profile throws JSONException, so no prompt is shown.
            Profile profile = new Profile(new JSONObject(sharedPreferences.getString("userprofilejson", "")));
            if (!profile.verification.equalsIgnoreCase("verified") && !profile.verification.equalsIgnoreCase("pending") && !profile.verification.equalsIgnoreCase("lapsed")) {

                boolean alreadyShownVerificationNagMessage = sharedPreferences.getBoolean("pref_verificationnagshown", false);  //set to true once shown, so the prompt appears only once
                if (!alreadyShownVerificationNagMessage) {

                    // Stored before the dialog is created, so it is marked as shown even if the
                    // user only dismisses it.
                    sharedPreferences.edit().putBoolean("pref_verificationnagshown", true).commit();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(getString(R.string.maindrawer_hey_there));
                    alertDialogBuilder.setMessage(getString(R.string.maindrawer_you_can_start_training));
                    // The negative button only dismisses the dialog.
                    alertDialogBuilder.setNegativeButton(getString(R.string.maindrawer_enter_app), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alertDialogBuilder.setPositiveButton(getString(R.string.maindrawer_verify_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Added over the whole window content with addToBackStack, so the
                            // platform back stack, not mBackStack, removes it again.
                            VerificationChooserFragment verificationChooserFragment = VerificationChooserFragment.create();
                            MainDrawerActivity.this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(android.R.id.content, verificationChooserFragment)
                                    .addToBackStack(null)
                                    .commit();

                            //send googleAnalytics
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("home-" + getCurrentLocale())
                                    .setAction("verify")
                                    .setLabel("clicked")
                                    .build());


                        }
                    });
                    alertDialogBuilder.setCancelable(true);
                    final AlertDialog dialog = alertDialogBuilder.create();
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                    // Dims the screen behind the dialog to 80 percent.
                    layoutParams.dimAmount = 0.8f;
                    dialog.getWindow().setAttributes(layoutParams);

                    dialog.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the device language and country joined by an underscore, for example "en_us" for the
     * en_US locale, unless a valid stored profile supplies its own locale; the result is always
     * lowercase.
     */
    private String getCurrentLocale() {
        Locale current = getResources().getConfiguration().locale;
        String locale = current.getLanguage() + "_" + current.getCountry();
        try {
            // With no stored profile the empty string throws JSONException, which keeps the device
            // locale.
            String jsonString = getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("userprofilejson", "");
            Profile profile = new Profile(new JSONObject(jsonString));
            if (profile.hasValidJson) {
                locale = profile.locale;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locale.toLowerCase();
    }

}
