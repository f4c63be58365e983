/*
 * Holds the app's fixed values: backend endpoint URLs, API-version headers, fragment and subtype
 * ids, analytics page paths, the shared-preferences file name and its keys, broadcast and bundle
 * keys, and the OAuth scope. Every endpoint constant is built by concatenation onto URL_BASE when
 * the class is initialised, so pointing URL_BASE at another of the URL__ hosts retargets all of
 * them.
 */
package com.zallatia.trainingApp;

/**
 * Class for storing constants used throughout the application
 */
public class Constants {

    /**
     * Candidate backend hosts. Of these, the derived URLs below use only the one assigned to
     * URL_BASE.
     */
    public static final String URL__DJANGO18 = "https://django18.backend.example";
    public static final String URL__DEV_DOT = "https://dev.backend.example";
    public static final String URL__PROD = "https://api.backend.example";
    public static final String URL__STAGING = "https://staging.backend.example";
    public static final String URL__TEST_DEV_DOT = "https://testing.backend.example";
    public static final String URL__GWEB = "https://legacy.backend.example";
    public static final String URL_BASE = URL__PROD;
    public static final String URL_COURSE_BASE = URL_BASE + "/api/course/";
    public static final String URL_CURRICULUM = URL_BASE + "/api/curriculum/?format=json";
    public static final String URL_CURRICULUM_BASE = URL_BASE + "/api/curriculum/";
    /**
     * A suffix with a leading slash, so it fits after a path with no trailing slash; it also opens
     * the query string with "?".
     */
    public static final String URL_FORMAT_JSON = "/?format=json";
    public static final String URL_INVITE = URL_BASE + "/#/invite";
    public static final String URL_NEW_PRODUCTS = URL_BASE + "/api/products_new/?format=json";
    public static final String URL_NOTIFICATIONS = URL_BASE + "/api/notifications/?page=1&format=json";
    public static final String URL_NOTIFICATIONS_BASE = URL_BASE + "/api/notification/";
    /**
     * Starts with "&" because it continues a query already opened with "?". For example,
     * URL_NOTIFICATIONS_START + "1" + URL_NOTIFICATIONS_END gives exactly URL_NOTIFICATIONS.
     */
    public static final String URL_NOTIFICATIONS_END = "&format=json";
    public static final String URL_NOTIFICATIONS_SEEN = URL_BASE + "/api/notifications/seen/";
    public static final String URL_NOTIFICATIONS_START = URL_BASE + "/api/notifications/?page=";
    public static final String URL_HOMEPAGE_NOTIFICATIONS = URL_BASE + "/api/homepage/?format=json";
    public static final String URL_PAYSLIP_UPLOADER_DATA = URL_BASE + "/api/users/payslip/data/";
    public static final String URL_PAYSLIP_UPLOADER_FORM = URL_BASE + "/api/users/payslip/form/";
    public static final String URL_POLL_RESPONSE = URL_BASE + "/api/notifications/poll/answer/";
    public static final String URL_PRODUCTS = URL_BASE + "/api/products/?format=json";
    public static final String URL_PRODUCTS_BASE = URL_BASE + "/api/products/";
    public static final String URL_REWARDS = URL_BASE + "/api/rewards/?format=json";
    public static final String URL_REWARD_BASE = URL_BASE + "/api/reward/";
    public static final String URL_OWNED_REWARDS = URL_BASE + "/api/users/rewards/raw/?format=json";
    public static final String URL_TRAINING_SCORES = URL_BASE + "/api/users/scores/?format=json";
    public static final String URL_TRAINING_SCORES_BASE = URL_BASE + "/api/users/scores/";
    public static final String URL_TRAINING_SCORES_CURRICULUM_BASE = URL_BASE + "/api/users/scores/curriculum/";
    public static final String URL_LOG_EXCEPTIONS = URL_BASE + "/api/log/";
    public static final String URL_COUNTRIES = URL_BASE + "/api/countries/";
    public static final String URL_RETAILERS = URL_BASE + "/api/retailers/";
    public static final String URL_STORE_LOOKUP = URL_BASE + "/api/stores/lookup/?format=json";
    public static final String URL_USERINFO = URL_BASE + "/api/users/info/?format=json";
    public static final String URL_USERS_LOGIN = URL_BASE + "/api/users/login/";
    // Training related URLs
    public static final String POST_URL_TRAINING_ANSWER = URL_BASE + "/api/answer/";
    public static final String POST_URL_TRAINING_ATTEMPT = URL_BASE + "/api/attempt/";
    public static final String POST_URL_TRAINING_CARDINDEX = URL_BASE + "/api/view/";
    public static final String POST_URL_TRAINING_REVIEW = URL_BASE + "/api/review/";
    public static final String POST_URL_TRAINING_SUMMARY = URL_BASE + "/api/summary/";

    // HTTP header values
    public static final String[] HEADER_VERSION_2 = new String[]{"API-Version", "2"};
    public static final String[] HEADER_VERSION_3 = new String[]{"API-Version", "3"};

    // URLs for POST operations
    public static final String PATCH_URL_PROFILE = URL_BASE + "/api/users/info/";
    public static final String POST_URL_REWARDS = URL_BASE + "/api/rewards/";
    public static final String POST_URL_REWARDS_HIDE = URL_BASE + "/api/users/reward/hide/";
    public static final String POST_URL_FEEDBACK = URL_BASE + "/api/comments/feedback/";
    public static final String POST_URL_TRAINING_FEEDBACK = URL_BASE + "/api/comments/course/feedback/";
    public static final String POST_URL_TRAINING_RATING = URL_BASE + "/api/comments/course/rating/";

    // URL for getting terms of use
    public static final String TERMS_OF_USE_URL = URL_BASE + "/api/termsandconditions/";

    // URL for user data deletion
    public static final String DELETE_URL_DELETEUSER = URL_BASE + "/api/users/delete/";

    // Fragments, subfragments,  etc
    public static final int SUBTYPE_NONE = -1;
    public static final int FRAGMENTID_HOME = 1;
    public static final int FRAGMENTID_PRODUCTS = 2;
    public static final int FRAGMENTID_TRAINING = 3;
    public static final int FRAGMENTID_MYPROFILE = 4;
    public static final int FRAGMENTID_REWARDS = 5;
    public static final int FRAGMENTID_HELPANDFEEDBACK = 6;

    // Google Analytics
    public static String GA_TRACKER_ID = "UA-00000000-1";
    public static String GA_TRACKER_ID_ALT = "UA-00000000-2";
    // GA pages list
    public static final String GA_SIDENAVPAGE_HOME = "/";
    public static final String GA_SIDENAVPAGE_PRODUCTS = "/products";
    public static final String GA_SIDENAVPAGE_TRAINING = "/training";
    public static final String GA_SIDENAVPAGE_REWARDS = "/rewards";
    public static final String GA_SIDENAVPAGE_HELPFEEDBACK = "/help_feedback";
    public static final String GA_SIDENAVPAGE_PROFILE = "/profile";
    public static final String GA_SIDENAVPAGE_NOTIFICATIONS = "/notifications";

    // Status values
    public static final boolean STATUS__SUCCESS = true;
    public static final boolean STATUS__FAILURE = false;

    public static final int FRAGMENTID_NOTIFICATIONS = 99;
    public static final int FRAGMENTID_PRODUCTDETAILS = 100;

    /**
     * Product-detail subtypes run from 0 to 7, apart from SUBTYPE_NONE (-1).
     */
    public static final int SUBTYPE_PRODUCTDETAILS_HOME = 0;
    public static final int SUBTYPE_PRODUCTDETAILS_SPECS = 1;
    public static final int SUBTYPE_PRODUCTDETAILS_OVERVIEW = 2;
    public static final int SUBTYPE_PRODUCTDETAILS_FAQS = 3;
    public static final int SUBTYPE_PRODUCTDETAILS_VIDEOS = 4;
    public static final int SUBTYPE_PRODUCTDETAILS_DEMOIDEAS = 5;
    public static final int SUBTYPE_PRODUCTDETAILS_FEATUREDAPPS = 6;
    public static final int SUBTYPE_PRODUCTDETAILS_TRAINUP = 7;

    /**
     * A fixed absolute path, written out rather than obtained from a Context at run time.
     */
    public static final String CACHE_ROOT = "/data/data/com.google.android.apps.trainup/files/trainupdata/";

    // Preferences keys
    public static final String PREFS = "TrainingAppPrefs";
    public static final String PREFS_EMAIL = "email";
    public static final String PREFS_GOOGLEUSERID = "googleuserid";
    public static final String PREFS_USERPROFILEJSON = "userprofilejson";
    public static final String PREFS_NOTIFICATIONSPAGE = "notificationspage_";
    public static final String PREFS_OWNEDREWARDS = "ownedrewards";
    public static final String PREFS_INTROSHOWN = "introshown";
    public static final String PREFS_RUNCOUNT = "runcount";
    /**
     * InitialAuthTokenActivity sets this to true right after clearing the whole preferences file
     * on a cancelled result.
     */
    public static final String PREFS_RESTARTFORCED = "restartforced";

    // Push notification keys
    public static final String KEY_LOCAL_BROADCAST_PUSH_NOTIFICATION = "KEY_LOCAL_BROADCAST_PUSH_NOTIFICATION";
    public static final String KEY_PUSHNOTIFICATION_DADA_EXTRA = "KEY_PUSHNOTIFICATION_DADA_EXTRA";
    // Bundle keys
    public static final String PROFILE_KEY = "PROFILE";
    public static final String KEY_ACTIVITY_SLUG = "KEY_ACTIVITY_SLUG";
    public static final String KEY_NOTOFICATION_CLICK_COUNT = "KEY_NOTOFICATION_CLICK_COUNT";
    public static final String KEY_NOTOFICATION_RECEIVE_COUNT = "KEY_NOTOFICATION_RECEIVE_COUNT";
    public static final String KEY_LOCAL_BROADCAST_VERIFICATION_SUBMITTED = "KEY_LOCAL_BROADCAST_VERIFICATION_SUBMITTED";
    //  Token and verification related
    public static final String PREF_TOKEN = "pref_token";
    public static final String PREF_VERIFICATIONNAGSHOWN = "pref_verificationnagshown";

    // Constants class is not to be instantiated
    private Constants() {
    }

    /**
     * The "oauth2:" prefix followed by space-separated scope URLs is the scope form GoogleAuthUtil
     * token requests take. Both auth classes pass this to GetAuthTokenTask.
     */
    public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/plus.me";
}
