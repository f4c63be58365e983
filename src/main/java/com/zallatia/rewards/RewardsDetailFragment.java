/*
 * Shows one reward in one of three modes chosen by screenType: an info view with an HTML
 * description, a draw date and a terms link; a confirmation view that spends coins; or an owned
 * view with a voucher or lottery code to copy. Confirming posts the purchase. Its success callback
 * refreshes the cached rewards and scores, reloads the profile on a worker thread, and reads the
 * new object_id into mPurchaseId before fetching the user's reward list. That second reply comes
 * back through successHandler, is matched by URL, and is searched for the purchase id. The match
 * is drawn as an owned voucher or lottery ticket, and the list is cached in shared preferences.
 */
package com.zallatia.rewards;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.Profile;
import com.zallatia.data.RedeemedReward;
import com.zallatia.data.RewardVoucher;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.server.dialog.RetryDialog;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.AnimatedBgView;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.TimeoutWatcher;
import com.zallatia.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the HttpUtil caller, so both the purchase POST and the follow-up GET report back to
 * successHandler on this same instance.
 */
public class RewardsDetailFragment extends BaseFragment implements HttpUtil.Caller{
  public static final String REQUEST_ERROR_MSG = "Server error accessing Rewards service. Please try again later.";
  public static RewardsDetailFragment create() {
    return new RewardsDetailFragment();
  }

  /**
   * Copies the arguments straight into fields instead of an arguments Bundle, and onCreateView
   * reads them from there. The storeurl argument goes to mStoreUrl, which the owned views use for
   * their store buttons.
   */
  public static RewardsDetailFragment create(String storeurl, String title, String imageurl, int screentype, int cost, int coincost, String drawDate) {
    RewardsDetailFragment fragment = new RewardsDetailFragment();
    fragment.mStoreUrl = storeurl;
    fragment.fragmentTitle = title;
    fragment.imageUrl = imageurl;
    fragment.screenType = screentype;
    fragment.cost = cost;
    fragment.coinCost = coincost;
    fragment.drawDate = drawDate;

    return fragment;
  }

  public static final String EXTRA_VOUCHERCODE_KEY = "vouchercode";
  public static final String EXTRA_LOTTERYCOUNT_KEY = "lotterycount";
  public static final String EXTRA_VALUESTR_KEY = "valuestr";
  public static final String EXTRA_DRAWDATE_KEY = "drawdate";
  public static final String EXTRA_SCREENTYPE_KEY = "screentype";
  /**
   * The three values for screenType, which selects the branch taken in onCreateView.
   */
  public static final int EXTRA_SCREENTYPE_VALUE_INFO = 0;
  public static final int EXTRA_SCREENTYPE_VALUE_CONFIRMATION = 1;
  public static final int EXTRA_SCREENTYPE_VALUE_OWNED = 2;
  public static final String EXTRA_TERMS_KEY = "terms";
  public static final String EXTRA_SLUG_KEY = "slug";
  public static final String EXTRA_TITLE_KEY = "title";
  public static final String EXTRA_IMAGEURL_KEY = "imageurl";
  public static final String EXTRA_COST_KEY = "cost";
  public static final String EXTRA_COINCOST_KEY = "coincost";
  public static final String EXTRA_STOREURL_KEY = "storeurl";
  public static final String EXTRA_DESCHTML_KEY = "deschtml";

  String mSlug;
  int mCost;
  /**
   * Set from the POST reply's object_id on the worker thread, then read when the GET reply arrives
   * to find the matching voucher or lottery entry.
   */
  private int mPurchaseId;
  View mRootView;
  /**
   * Stays null until confirmPurchase runs. The retry dialog's dismiss and cancel listeners hide it
   * through this field.
   */
  private ContentLoadingProgressBar mContentLoadingProgressBar = null;
  /**
   * Starts empty, so the store buttons are hidden unless create() or the public storeUrl field
   * supplies a link.
   */
  private String mStoreUrl = "";

  public int screenType = EXTRA_SCREENTYPE_VALUE_INFO;
  public String fragmentTitle;
  public String descHTML;
  public String valueString;
  public String imageUrl;
  public int cost;
  public int coinCost;
  public String terms;
  public String drawDate = "";
  /**
   * In owned mode, -1 means the item is a voucher. Any other value makes onCreateView show it as a
   * lottery ticket with this many tickets.
   */
  public int lotteryCount = -1;
  public String voucherCode = "";
  public String slugKey;
  public String storeUrl;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Applies the forced locale before any view or string is loaded. onConfigurationChanged
    // applies it again after each configuration change.
    Utils.setForcedUserLocale(getActivity());
  }


  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    mRootView = inflater.inflate(R.layout.rewards_detail, null);
    // A non-null public storeUrl overrides the value passed to create(), so callers can set either
    // one.
    if (this.storeUrl != null)
      mStoreUrl = this.storeUrl;

    Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getFragmentManager().popBackStack();
      }
    });
    toolbar.setTitle(this.fragmentTitle);
    toolbar.setNavigationContentDescription(R.string.navigate_up);

    ImageView image = (ImageView) mRootView.findViewById(R.id.rewards_detail_image);

    // change image url size
    String resolution = "s800";
    // Picks s800 for phones and s1200 for tablets. Only an "s1600" token in the image URL is
    // replaced, so URLs without it load unchanged.
    if (Trainup.isTablet())
      resolution = "s1200";

    Utils.loadImageWithPicasso(getActivity(), this.imageUrl.replace("s1600", resolution), image);

    if(this.screenType == EXTRA_SCREENTYPE_VALUE_CONFIRMATION){
      // content and texts
      TextView titleText = (TextView) mRootView.findViewById(R.id.rewards_detail_title);
      titleText.setText(getString(R.string.rewards_detail_you_selected_a) + this.fragmentTitle);

      TextView descText = (TextView) mRootView.findViewById(R.id.rewards_detail_desc);

      // When coinCost is non-zero, the total is cost times coinCost. For example, cost 3 and
      // coinCost 50 give 150. With coinCost 0, cost alone is used.
      int calculateCost;
      if(coinCost!=0)
        calculateCost = this.cost * this.coinCost;
      else
        calculateCost = this.cost;

      // Final copy so the click listener below can capture it. It is both shown in the text and
      // posted as the coin amount.
      final int costValue = calculateCost;

      String descMessage;
      // An empty drawDate selects the voucher wording. Any other drawDate selects the lottery
      // wording, where valueString is shown as the ticket count.
      if (this.drawDate.length() < 1)
        descMessage = getString(R.string.rewardsDetail_continuing_will_give) +
          this.valueString +
          getString(R.string.rewardsDetail_voucher_code_for) +
          this.fragmentTitle +
          getString(R.string.rewardsDetail_coin_cost) +
          costValue +
          getString(R.string.rewardsDetail_your_selection_cannot_be_changed);
      else
        descMessage = getString(R.string.rewardsDetail_continuing_will_enter_you) +
          this.fragmentTitle +
          getString(R.string.rewardsDetail_number_of_tickets) +
          this.valueString +
          getString(R.string.rewardsDetail_coin_cost_single_newline) +
          costValue +
          getString(R.string.rewardsDetail_your_selection_cannot_be_changed);

      descText.setText(descMessage);

      Button confirmButton = (Button) mRootView.findViewById(R.id.rewards_detail_confirm);
      confirmButton.setVisibility(View.VISIBLE);
      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          confirmPurchase(mSlug, costValue);
        }});

      // The terms button stays hidden unless terms is a non-empty string. It opens that string as
      // a URI in an external viewer.
      if (terms != null && terms.length() > 0) {
        Button termsButton = (Button) mRootView.findViewById(R.id.rewards_detail_terms);
        termsButton.setVisibility(View.VISIBLE);
        termsButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(terms));
            startActivity(i);
          }
        });
      }
    }else if(this.screenType == EXTRA_SCREENTYPE_VALUE_OWNED){
      //owned
      if(this.lotteryCount!=-1){
        showOwnedLotteryTicket(
          this.fragmentTitle,
          this.lotteryCount,
          this.drawDate,
          this.voucherCode
        );
      }else{
        showOwnedRewardVoucher(
          this.valueString,
          this.voucherCode
        );
      }
    }else{
      //rewards
      // content and texts
      TextView titleText = (TextView) mRootView.findViewById(R.id.rewards_detail_title);
      titleText.setText(this.fragmentTitle);

      // draw date
      if(this.drawDate !=null && this.drawDate.length() > 0) {
        TextView lotteryDate = (TextView) mRootView.findViewById(R.id.rewards_detail_drawingdate);
        lotteryDate.setVisibility(View.VISIBLE);

        // The trailing Z is matched as a literal, so the time is read in the device's default
        // zone. If parsing fails, parsedDate keeps the current time and that date is shown.
        SimpleDateFormat convertFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The display pattern depends on the locale stored in the cached profile; see
        // getLocaleDateFormat.
        SimpleDateFormat formatter = new SimpleDateFormat(getLocaleDateFormat());
        Date parsedDate = new Date();
        try {
          parsedDate = convertFormatter.parse(this.drawDate);
        } catch (ParseException e) {
          e.printStackTrace();
        }

        // Html.fromHtml is needed here so the formatted date shows in bold after the label.
        lotteryDate.setText(Html.fromHtml(getText(R.string.rewardsOwned_drawing_date) + " <b>" + formatter.format(parsedDate) + "</b>"));
      }

      // descriptionText
      TextView descText = (TextView) mRootView.findViewById(R.id.rewards_detail_desc);
      descText.setText(Html.fromHtml(this.descHTML));
      // Lets links inside the description HTML be tapped.
      descText.setMovementMethod(LinkMovementMethod.getInstance());

      if(this.terms.length() > 0) {
        Button termsButton = (Button) mRootView.findViewById(R.id.rewards_detail_terms);
        termsButton.setVisibility(View.VISIBLE);
        termsButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(terms));
            startActivity(i);
          }
        });
      }
    }

    return mRootView;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item, including the home arrow, pops the back stack before the default handling
    // runs.
    getActivity().getSupportFragmentManager().popBackStack();
    return super.onOptionsItemSelected(item);
  }

  /**
   * Hides the confirm content, locks orientation, shows the progress bar and starts the timeout
   * watcher. It then lays a touch blocker over the screen whose listener consumes every event, so
   * no second tap can post again. The blocker is removed only when a voucher or a won lottery
   * ticket is shown.
   */
  private void confirmPurchase(final String slug, final int cost) {
    mRootView.findViewById(R.id.rewards_detail_infoconfirm).setVisibility(View.INVISIBLE);
    Utils.lockOrientation(getActivity());

    ContentLoadingProgressBar loadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
    loadingProgressBar.setVisibility(View.VISIBLE);
    loadingProgressBar.show();
    // Kept in a field so the retry dialog, created later from a worker thread, can hide the same
    // bar.
    mContentLoadingProgressBar = loadingProgressBar;

    TimeoutWatcher watcher = new TimeoutWatcher(getActivity());
    watcher.start();

    View touchBlocker = mRootView.findViewById(R.id.touchBlocker);
    touchBlocker.setVisibility(View.VISIBLE);
    touchBlocker.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) { return true; }
    });

    doPurchasePost(slug, cost);
  }

  // HttpUtil.Caller Implementation
  @Override public void successHandler(RequestData reqData) {
    //Set rewards and scores to refresh on first request
    GsonRequest.populateCache(getContext(),
      "https://trainup.withgoogle.com/api/rewards/?format=json",
      Utils.createDefaultHeaders( getActivity() ));

    GsonRequest.populateCache(getContext(),
      "https://trainup.withgoogle.com/api/users/scores/?format=json",
      Utils.createV3Headers( getActivity() ));

    new SequencedSuccess().run(reqData);
  }

  // == SequencedSuccess Begin ==
  class SequencedSuccess {
    /**
     * Routes by URL. Only the reward-list GET has the raw rewards URL, so any other reply, which
     * here is the purchase POST, counts as the first step.
     */
    void run(RequestData reqData) {
      boolean isSecondRequest = reqData.reqUrl.equals("https://trainup.withgoogle.com/api/users/rewards/raw/?format=json");
      boolean isFirstRequest = ! isSecondRequest;

      if (isFirstRequest) {
        firstRequestSuccessHandler(reqData);
      } else {
        secondRequestSuccessHandler(reqData);
      }
    }

    /**
     * Runs on a new thread because the profile refresh and the follow-up GET are called directly
     * here and block until they finish. UI work from this thread goes through runOnUiThread in the
     * methods it calls.
     */
    private void firstRequestSuccessHandler(final RequestData reqData) {
      new Thread(new Runnable(){
        @Override public void run() {
          Exception ex = getProfileRefreshException();

          if (ex != null) {
            // If the dialog can't be shown, the fragment backs out instead of leaving the blocked
            // screen in place.
            if (RetryDialog.isValidDialogCall(getActivity())) {
              showRetryDialog(ex, reqData);
            } else {
              Log.e( "BAD ERROR", "This shouldn't happen, just going back" );
              Utils.doBackPressed(getActivity());
            }
          }
          else {
            try {
              String reply = reqData.replyContent;
              JSONObject json = new JSONObject(reply);

              // The id of the new purchase. The second step compares it with lotteryId and with
              // the voucher ids in the user's reward list.
              mPurchaseId = json.getInt("object_id");
              // Passes the POST's RequestData along, so the GET carries a link back to the step
              // that created the purchase.
              getPurchase(reqData);
            }
            catch (JSONException e) {
              e.printStackTrace();
              Log.e( " !! Unexpected UI Err", "Error loadding Purchase View" );
            }
          }
        }
      }).start();
    }

    /**
     * The reward list is parsed and searched on whatever thread delivers this callback. The
     * display methods it reaches move to the UI thread themselves.
     */
    private void secondRequestSuccessHandler(final RequestData reqData) {
      try {
        loadRewardReplyContent(mPurchaseId, reqData.replyContent);
      } catch (JSONException e) {
        Utils.logUnexpected(e, "loadRewardReplyContent() Crashed unexpectedly");
      }
    }

  } // === SequencedSuccess End ===

  // Called inside firstRequestSuccessHandler()
  // NOTE: this method should be called within an async thread.
  private Exception getProfileRefreshException() {
    Exception ex = null;

    try {
      forceProfileJsonRefresh();
    }
    catch (JSONException e) {
      ex = e;
    }
    catch (Exception e) {
      ex = e;
    }

    if (ex != null)
      ex.printStackTrace();

    return ex;
  }

  private void showRetryDialog(final Exception ex, final RequestData reqData) {
    // The builder is made on the calling worker thread, but the dialog is shown and wired on the
    // UI thread below.
    final AlertDialog.Builder alertDialogBuilder = RetryDialog.getErrDialogBuilder(getActivity(), ex, null);

    getActivity().runOnUiThread(new Runnable() { public void run() {
      final AlertDialog alertDialog = RetryDialog.show(alertDialogBuilder);

      Button tryAgainBtn = (Button)alertDialog.findViewById(R.id.tryAgainBtn);

      // Clears any listener already attached to the dialog's button before installing this one.
      tryAgainBtn.setOnClickListener(null);
      tryAgainBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          RetryDialog.dismiss(alertDialog);

          // The purchase is already posted, so only expected errors run the steps after it
          // again. For an unexpected error, the button just closes the dialog.
          if (! RetryDialog.RetryMgr.isUnexpectedError(ex))
            successHandler(reqData);
        }
      });

      alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override public void onDismiss(DialogInterface dialog) {
          // Both dismiss and cancel reset RetryDialog's showing flag and hide the progress bar, so
          // a later error can show a new dialog.
          RetryDialog.clearShowingFlag();
          mContentLoadingProgressBar.hide();
        }
      });

      alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          RetryDialog.clearShowingFlag();
          mContentLoadingProgressBar.hide();
        }
      });
    }});
  }

  /**
   * Keeps slug and cost in mSlug and mCost, then posts to the slug's rewards endpoint with the
   * coin amount under "coins". With isBackOnError set and a display message supplied, a failed
   * post reports that message and goes back.
   */
  private void doPurchasePost(final String slug, final int cost) {
    // Slug and cost are kept in fields for the purchase in progress.
    mSlug = slug;
    mCost = cost;

    final String reqUrl = "https://trainup.withgoogle.com/api/rewards/" + slug + "/";
    final boolean hasPostReply = true;

    final Map<String, Object> dataMap = new HashMap<String, Object>() {{
      put("coins", cost);
    }};

    RequestData reqData = new RequestData(this, "POST", reqUrl, dataMap, hasPostReply);
    reqData.addVersion2Header = true;
    reqData.isBackOnError = true;
    reqData.userDisplayErrorMsg = REQUEST_ERROR_MSG;
    HttpUtil.send(reqData);
  }

  /**
   * Called from the worker thread started by firstRequestSuccessHandler, and uses HttpUtil's
   * non-async send. The reply still reaches successHandler, where its URL selects
   * secondRequestSuccessHandler.
   */
  private void getPurchase(final RequestData firstReqData) {
    final String reqUrl = "https://trainup.withgoogle.com/api/users/rewards/raw/?format=json";
    final boolean hasReply = true;
    final Map<String, Object> dataMap = null;
    RequestData reqData = new RequestData(this, "GET", reqUrl, dataMap, hasReply);
    reqData.firstReqData = firstReqData;
    reqData.addVersion2Header = true;
    HttpUtil.sendWithoutAsync(reqData);
  }

  /**
   * Fetches the profile with the saved auth token and stores the raw JSON only if Profile reports
   * it valid. Any failure is thrown to getProfileRefreshException. The stored JSON later drives
   * getLocaleDateFormat.
   */
  private void forceProfileJsonRefresh() throws Exception {
    String authToken = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);
    String jsonString = Utils.getUserProfileJson_noCatches(authToken, getActivity());
    JSONObject profileJsonObj = new JSONObject(jsonString);
    Profile profile = new Profile(profileJsonObj);

    if (profile.hasValidJson)
      getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().putString("userprofilejson", jsonString).commit();
  }

  /**
   * Checks each entry in order. A lottery whose lotteryId equals purchaseId wins before that
   * entry's vouchers are checked. On the first match, the item is shown and the whole reply is
   * cached as the owned rewards list. If nothing matches, the screen and the cache are left
   * unchanged.
   */
  private void loadRewardReplyContent(final int purchaseId, final String reply) throws JSONException {
    JSONArray jsonArray = new JSONArray(reply);
    for (int i = 0; i < jsonArray.length(); i++) {
      RedeemedReward reward = new RedeemedReward(jsonArray.getJSONObject(i));

      if (reward.lotteryId == purchaseId) {
        showOwnedLotteryTicket(reward);
        updateOwnedRewardsCache(reply);
        break;
      }
      else if (reward.vouchers != null) {
        for (int j = 0; j < reward.vouchers.size(); j++) {
          if (reward.vouchers.get(j).id == purchaseId) {
            showOwnedRewardVoucher(reward.vouchers.get(j));
            updateOwnedRewardsCache(reply);
            return;
          }
        }
      }
    }
  }

  private void updateOwnedRewardsCache(final String jsonString) {
    getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).edit().putString("ownedrewards", jsonString).commit();
  }

  /**
   * Moves to the UI thread, hides the progress bar and removes the touch blocker. A non-empty
   * valueString passed in by the caller is shown instead of the value from the server reply.
   */
  private void showOwnedRewardVoucher(final RewardVoucher reward) {
    getActivity().runOnUiThread(new Runnable() { @Override public void run() {
      ContentLoadingProgressBar loadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
      loadingProgressBar.hide();

      mRootView.findViewById(R.id.touchBlocker).setVisibility(View.INVISIBLE);

      if (valueString != null && ! valueString.isEmpty()) {
        showOwnedRewardVoucher(valueString, reward.voucherCode);
      } else {
        showOwnedRewardVoucher(reward.value, reward.voucherCode);
      }
    }});
  }

  /**
   * Swaps the info/confirm container for the voucher panel. It must run on the UI thread because
   * it touches views directly.
   */
  private void showOwnedRewardVoucher(final String value, final String code) {

    View infoConfirmContainer = mRootView.findViewById(R.id.rewards_detail_infoconfirm);
    infoConfirmContainer.setVisibility(View.INVISIBLE);

    mRootView.findViewById(R.id.rewards_detail_voucher).setVisibility(View.VISIBLE);

    TextView voucherValue = (TextView) mRootView.findViewById(R.id.rewards_detail_voucher_title);
    voucherValue.setText(getString(R.string.rewardsDetail_$) + value);

    TextView voucherCode = (TextView) mRootView.findViewById(R.id.rewards_detail_voucher_code);
    voucherCode.setText(code);

    final Button copy = (Button) mRootView.findViewById(R.id.rewards_detail_voucher_copy);
    // Uses a touch listener instead of a click listener and returns true for every event. The
    // press animation and the copy therefore happen on down and up, and the button's own click
    // handling never receives the events.
    copy.setOnTouchListener(new View.OnTouchListener() {
      FrameLayout frameLayout = (FrameLayout) mRootView.findViewById(R.id.frameLayoutRewardsDetailVoucherCopy);
      AnimatedBgView animatedBgView;
      @Override public boolean onTouch(View v, MotionEvent event){
        switch(event.getAction()){
          case MotionEvent.ACTION_DOWN:
            // The ripple view is created once per listener and added behind the button. It is
            // resized to the button on each press, since the button's size may change.
            if(animatedBgView==null){
              animatedBgView = new AnimatedBgView(getActivity());
              animatedBgView.setIncreaseRate(20);
              frameLayout.addView(animatedBgView);
              v.bringToFront();
            }

            animatedBgView.setLayoutParams(new FrameLayout.LayoutParams(copy.getWidth(), copy.getHeight()));
            animatedBgView.setColor(getResources().getColor(R.color.primary_material_light));

            animatedBgView.runExpandAnimation();
            break;
          case MotionEvent.ACTION_UP:
            // The copy happens on ACTION_UP, so a cancelled gesture does not copy anything.
            animatedBgView.clear();

            // clipboard part
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.rewardsDetail_voucher_code), code);
            clipboard.setPrimaryClip(clip);

            Utils.toastLong(getActivity(), getString(R.string.rewardsDetail_copied));
            break;
        }

        return true;
      }
    });

    Button store = (Button) mRootView.findViewById(R.id.rewards_detail_voucher_storelink);
    // Unlike the lottery version, this check does not test mStoreUrl for null. It starts as an
    // empty string, but a null public storeUrl is never copied over it.
    if(mStoreUrl.length() > 0){
      store.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String url = mStoreUrl;
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);
        }
      });
    }else{
      store.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Only a won lottery gets the owned ticket view with its code. Otherwise the user sees a
   * completion toast and the fragment is popped, leaving the progress bar and touch blocker as
   * they were.
   */
  private void showOwnedLotteryTicket(final RedeemedReward lottery) {
    if (lottery.lotteryWon) {
      getActivity().runOnUiThread(new Runnable() { @Override public void run() {
        ContentLoadingProgressBar loadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
        loadingProgressBar.hide();

        mRootView.findViewById(R.id.touchBlocker).setVisibility(View.INVISIBLE);

        // The name and draw date come from the reward's type, while the ticket count and code come
        // from the redeemed entry.
        showOwnedLotteryTicket(lottery.rewardtype.name, lottery.lotteryCount, lottery.rewardtype.drawDate, lottery.lotteryCode);
      }});
    }
    else { // not won
      getActivity().runOnUiThread(new Runnable() { @Override public void run() {
        Utils.toastLong(getActivity(), getString(R.string.rewardsDetail_purchase_complete));
        getActivity().getSupportFragmentManager().popBackStack();
      }});
    }
  }

  /**
   * Used both for a won ticket after purchase and for an already-owned ticket in owned mode. The
   * draw date goes through the same parsing as in the info view, so an unparseable date shows the
   * current date.
   */
  private void showOwnedLotteryTicket(final String name, final int count, final String date, final String lotteryCode) {
    mRootView.findViewById(R.id.rewards_detail_infoconfirm).setVisibility(View.INVISIBLE);
    mRootView.findViewById(R.id.rewards_detail_lottery).setVisibility(View.VISIBLE);

    TextView lotteryTitle = (TextView) mRootView.findViewById(R.id.rewards_detail_lottery_title);
    lotteryTitle.setText(name);

    TextView lotteryCount = (TextView) mRootView.findViewById(R.id.rewards_detail_lottery_ticketcount);
    lotteryCount.setText(count + getString(R.string.rewardsDetail_tickets));

    final TextView lotteryDate = (TextView) mRootView.findViewById(R.id.rewards_detail_lottery_drawingdate);
    lotteryDate.setVisibility(View.VISIBLE);

    SimpleDateFormat convertFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    SimpleDateFormat formatter = new SimpleDateFormat(getLocaleDateFormat());
    Date parsedDate = new Date();
    try {
      parsedDate = convertFormatter.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    lotteryDate.setText(formatter.format(parsedDate));

    // The winner section and its copyable code are always shown here. The not-won case never
    // reaches this method from the purchase flow.
    mRootView.findViewById(R.id.rewards_detail_lottery_winnersection).setVisibility(View.VISIBLE);

    TextView voucherCode = (TextView) mRootView.findViewById(R.id.rewards_detail_lottery_code);
    voucherCode.setText(lotteryCode);

    final Button copy = (Button) mRootView.findViewById(R.id.rewards_detail_lottery_copy);
    copy.setOnTouchListener(new View.OnTouchListener() {
      FrameLayout frameLayout = (FrameLayout) mRootView.findViewById(R.id.frameLayoutRewardsDetailLotteryCopy);
      AnimatedBgView animatedBgView;
      @Override public boolean onTouch(View v, MotionEvent event){
        switch(event.getAction()){
          case MotionEvent.ACTION_DOWN:
            if(animatedBgView==null){
              animatedBgView = new AnimatedBgView(getActivity());
              animatedBgView.setIncreaseRate(20);
              frameLayout.addView(animatedBgView);
              v.bringToFront();
            }

            animatedBgView.setLayoutParams(new FrameLayout.LayoutParams(copy.getWidth(), copy.getHeight()));
            animatedBgView.setColor(getResources().getColor(R.color.primary_material_light));

            animatedBgView.runExpandAnimation();
            break;
          case MotionEvent.ACTION_UP:
            animatedBgView.clear();

            // clipboard part
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.rewardsDetail_lottery_code), lotteryCode);
            clipboard.setPrimaryClip(clip);

            Utils.toastLong(getActivity(), getString(R.string.rewardsDetail_copied));
            break;
        }

        return true;
      }
    });

    Button store = (Button) mRootView.findViewById(R.id.rewards_detail_lottery_storelink);
    // Shows the store link only when a non-empty store URL is set; otherwise the button is hidden,
    // not removed.
    if(mStoreUrl != null && mStoreUrl.length() >= 1){
      store.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String url = mStoreUrl;
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);
        }
      });
    }else{
      store.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Defaults to MM-dd-yyyy and keeps that default when no valid profile is stored, because the
   * JSONException is caught. A valid profile with en_US keeps MM-dd-yyyy. en_AU, en_GB, fr_FR and
   * pt_BR use dd-MM-yyyy, and every other locale uses yyyy-MM-dd. Locale matching ignores case.
   */
  private String getLocaleDateFormat() {
    String dateFormat = "MM-dd-yyyy";

    try {
      String jsonString = getActivity().getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("userprofilejson", "");
      Profile profile = new Profile(new JSONObject(jsonString));

      if (profile.hasValidJson) {
        if (profile.locale.equalsIgnoreCase("en_US")) {
          dateFormat = "MM-dd-yyyy";
        } else if (profile.locale.equalsIgnoreCase("en_AU")
          || profile.locale.equalsIgnoreCase("en_GB")
          || profile.locale.equalsIgnoreCase("fr_FR")
          || profile.locale.equalsIgnoreCase("pt_BR")) {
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

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the forced locale, which a configuration change such as rotation can otherwise
    // reset.
    Utils.setForcedUserLocale(getActivity());
  }
}
