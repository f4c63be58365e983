/*
 * Shows a help screen: an expandable list built from the Accordian items in the fragment
 * arguments, where each heading opens one HTML description, plus a button that opens a feedback
 * dialog. onCreate requests the user profile and the terms text ahead of time. Their responses
 * fill locale and copyHtml, which getChildView reads so that for the fr_CA locale the fifth item
 * shows the terms in a web view. Typed feedback is posted through HttpUtil with this fragment
 * passed as the request's Caller, and successHandler confirms it with a toast.
 */
package com.zallatia.helpfeedback;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.data.Profile;
import com.zallatia.data.productdetails.Accordian;
import com.zallatia.data.termsOfUse.TermsOfUseModel;
import com.zallatia.server.HttpUtil;
import com.zallatia.server.RequestData;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HelpFeedbackFragment extends BaseFragment implements HttpUtil.Caller{


    /**
     * Callers must store a parcelable ArrayList of Accordian items under this key; onCreateView
     * reads the list and the adapter calls size() on it, so it has to be present.
     */
    public static final String ACCORDIANARRAY_KEY ="ACCORDIANARRAY";

    private ArrayList<Accordian> mContents;
    private View mRootView;
    /**
     * Set by the profile response; until it equals "fr_CA", every child row takes the plain-text
     * branch in getChildView.
     */
    String locale="";
    /**
     * Holds the first terms module's copy and is shown in the web view only in the fr_CA case.
     */
    String copyHtml = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GsonRequest<Profile> profileRequest = new  GsonRequest<Profile>("https://service.example/api/users/info/?format=json", Profile.class, Utils.createV3Headers(getContext())) {
            @Override
            protected void deliverResponse(Profile response, boolean isFromCache) {
                locale = response.locale;
            }

            @Override
            public void deliverError(VolleyError error, Profile cachedResponse) {

            }
        };
        profileRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).setShouldOnlyNotifyFromCache(true).sendRequest(getContext());
        // Added to the base fragment's list so this request can be cancelled when the fragment is
        // destroyed.
        requestToCancelOnDestroy.add(profileRequest);

        GsonRequest<TermsOfUseModel> request = new GsonRequest<TermsOfUseModel>("https://service.example/api/termsandconditions/", TermsOfUseModel.class, Utils.createV3Headers(getContext())) {
            @Override
            protected void deliverResponse(TermsOfUseModel response, boolean isFromCache) {
                // Only the first module's copy is kept, so the response needs at least one module.
                copyHtml= response.modules.get(0).copy;
            }

            @Override
            public void deliverError(VolleyError error, TermsOfUseModel cachedResponse) {

            }
        };
        request.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).setShouldOnlyNotifyFromCache(true).sendRequest(getContext());

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter reads mContents directly, so the list must be assigned before setAdapter.
        mContents  = getArguments().getParcelableArrayList(ACCORDIANARRAY_KEY);
        mRootView = inflater.inflate(R.layout.helpandfeedback, null);

        ExpandableListView expListView = (ExpandableListView) mRootView.findViewById(R.id.expandableListView);

        AccordianListAdapter listAdapter = new AccordianListAdapter();

        expListView.setAdapter(listAdapter);

        Button feedbackButton = (Button)mRootView.findViewById(R.id.feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater li = LayoutInflater.from(getActivity());
                View promptsView = li.inflate(R.layout.helpandfeedback_feedbackdialog, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity());
                alertDialogBuilder.setView(promptsView);

                // The field is looked up in the dialog's own inflated layout, not in the
                // fragment's root view.
                final EditText userInput = (EditText) promptsView
                        .findViewById(R.id.feedbackEditText);

                alertDialogBuilder
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.helpfeedback_submit),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // The text is read on the main thread when the button is
                                        // pressed; only the post itself runs on the new thread.
                                        final String feedbackString = userInput.getText().toString();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                postFeedback(feedbackString);
                                            }
                                        }).start();
                                    }
                                })
                        .setNegativeButton(getString(R.string.helpfeedback_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            }
        });

        GsonRequest<Profile> gsonRequest = new GsonRequest<Profile>("https://service.example/api/users/info/?format=json", Profile.class,Utils.createDefaultHeaders(getContext())) {
            @Override
            protected void deliverResponse(Profile responseObject, boolean isFromCache) {

            }

            @Override
            public void deliverError(VolleyError error, Profile cachedResponse) {

            }
        };
        gsonRequest.setShouldCacheResponse(true).setShouldGetCachedResponseFirst(true).setShouldOnlyNotifyFromCache(true).sendRequest(getContext());

        return mRootView;
    }

    /**
     * Builds the one-entry body {"comment": feedback} and sends it as a POST with the version-2
     * header flag set and a progress waiter shown.
     */
    private void postFeedback(String feedback) {
        String reqUrl = "https://service.example/api/comments/feedback/";

        // Double-brace initialisation: an anonymous HashMap subclass whose initializer puts the
        // single entry.
        Map<String,Object> dataMap  = new HashMap<String,Object>() {{
            put("comment",feedback);
        }};
        RequestData reqData = new RequestData(this,"POST",reqUrl,dataMap);
        reqData.showProgressWaiter();
        reqData.addVersion2Header = true;
        HttpUtil.send(reqData);
    }

    @Override
    public void successHandler(RequestData reqData) {
        // With no activity on the request there is nothing to show a toast on, so the handler only
        // logs and returns.
        if(reqData.activity == null) {
            Log.e("UNEXPECTED", "NO ACTIVITY - for HelpFeedbackFragment.successHandler(), cant show RetryDialog");
            return;
        }
        Utils.toastLong(reqData.activity,getString(R.string.helpfeedback_submitted));
    }


    /**
     * Maps mContents onto the expandable list: each Accordian is one group showing its heading,
     * with exactly one child showing its HTML description.
     */
    class AccordianListAdapter extends BaseExpandableListAdapter {


        private LayoutInflater mInflater;

        public AccordianListAdapter(){

        }

        @Override
        public int getGroupCount() {
            return mContents.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mContents.get(groupPosition).heading;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mContents.get(groupPosition).descriptionHtml;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Each group has one child, so 0 is the only child id.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            ViewHolderGroup holder;
            // View holder pattern: a new row is inflated and its holder stored as the tag, while a
            // recycled row reuses its holder and only the text is set again.
            if(convertView ==  null) {
                // mInflater is assigned only here, so getChildView depends on at least one group
                // row having been inflated first.
                mInflater = LayoutInflater.from(getActivity());
                convertView = mInflater.inflate(R.layout.product_details_expandablegroup, parent, false);
                holder = new ViewHolderGroup(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolderGroup) convertView.getTag();
            }

            String groupTitle = (String)getGroup(groupPosition);
            holder.text.setText(groupTitle);


            return convertView;

        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView ==  null) {
                convertView = mInflater.inflate(R.layout.product_details_expandableitem, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            String description=(String)getChild(groupPosition, 0);
            // Html.fromHtml turns the description markup into styled text, and LinkMovementMethod
            // makes its links respond to taps.
            holder.text.setText(Html.fromHtml(description));
            holder.text.setMovementMethod(LinkMovementMethod.getInstance());

            // Only for locale fr_CA and the fifth group (index 4) is the description replaced by
            // the terms copy.
            if("fr_CA".equals(locale)&&groupPosition==4){
                // Show the terms copy in a web view instead of the text
                holder.webView.setVisibility(View.VISIBLE);
                holder.text.setVisibility(View.GONE);
                String htmlData = fixImageSizes(copyHtml);
                String mimeType = "text/html; charset=utf-8";
                String encoding = "UTF-8";
                // With null base and history URLs, the page is rendered from the string alone.
                holder.webView.loadDataWithBaseURL(null,htmlData,mimeType,encoding,null);
            }else{
                holder.webView.setVisibility(View.GONE);
                holder.text.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows cannot be selected as list items; link taps are handled by the text
            // view's movement method instead.
            return false;
        }

        /**
         * Wraps the body in a full page. For example, "<p>Hi</p>" becomes an XML declaration
         * followed by <html><head>…</head><body><p>Hi</p></body></html>. The style caps every img
         * at 100% width with auto height, so images keep their proportions.
         */
        private String fixImageSizes(String bodyHTML){
            String head = "<head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><style>img{max-width: 100%; width:auto; height: auto;}</style></head>";
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+"<html>"+head+"<body>" + bodyHTML + "</body></html>";
        }

        /**
         * Holds the child row's text view and web view, looked up once for each inflated row.
         */
        private  class ViewHolder {
            TextView text;
            WebView webView;
            public ViewHolder(View convertView){
                text=(TextView)convertView.findViewById(R.id.productDetailsExpandableItemTextView);
                webView=(WebView)convertView.findViewById(R.id.webview);

            }
        }

        private  class ViewHolderGroup {
            TextView text;
            public ViewHolderGroup(View convertView){
                text=(TextView)convertView.findViewById(R.id.productDetailsExpandableGroupTextView);
            }
        }
    }




}
