/*
 * Shows a PreformattedHtml body in a WebView under a toolbar with a back arrow. onCreateView reads
 * the parcel from the arguments and rewrites its image-size token to suit the device.
 * fixImageSizes then wraps the body in a full HTML document that shrinks images to fit the screen,
 * and the result is loaded from a string.
 */
package com.zallatia.productdetails;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.productdetails.PreformattedHtml;
import com.zallatia.trainingApp.Trainup;

public class ProductDetailsPreformattedHtmlFragment extends Fragment {

    public static final String PREFORMATTED_HTML_KEY = "HTML";
    private View mRootView;
    private WebView mWebView;
    /**
     * Read only once, in onCreateView. It must be set before the view is created, and setting it
     * later leaves the toolbar unchanged.
     */
    public String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.product_details_html, null);
        mWebView = (WebView) mRootView.findViewById(R.id.webview);

        // Text autosizing is used only from KitKat on. Older releases get the normal layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // for kitkat and above, use the text autosizing option
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }


        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setNavigationContentDescription(R.string.navigate_up);

        if (title != null) {
            toolbar.setTitle(title);
        }

        // The arguments must hold a PreformattedHtml under this key. Without one, the copyHtml
        // read below throws.
        final PreformattedHtml preformattedHtml = getArguments().getParcelable(PREFORMATTED_HTML_KEY);
        // Only the exact token "=s1600" is rewritten. For example, "photo=s1600" becomes
        // "photo=s800" on a phone and "photo=s1200" on a tablet, and any other size token is left
        // alone.
        String res = "=s800";
        if (Trainup.isTablet()) {
            // just request s1200 for tablets
            res = "=s1200";
        }
        String sourceHTML = preformattedHtml.copyHtml.replace("=s1600", res);
        sourceHTML = fixImageSizes(sourceHTML);
        final String mimeType = "text/html; charset=utf-8";
        final String encoding = "UTF-8";
        // A null base URL means relative links in the body have nothing to resolve against.
        mWebView.loadDataWithBaseURL(null, sourceHTML, mimeType, encoding, null);

        return mRootView;
    }

    /**
     * Wraps the body with an XML declaration and a head declaring UTF-8. The head's CSS caps every
     * image at the page width and keeps its aspect ratio with automatic width and height.
     */
    private String fixImageSizes(String bodyHTML) {
        String head = "<head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><style>img{max-width: 100%; width:auto; height: auto;}</style></head>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<html>" + head + "<body>" + bodyHTML + "</body></html>";
    }

}
