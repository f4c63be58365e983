/*
 * Shows one curriculum info card: an optional header image loaded at a size picked for phone or
 * tablet, then the card's HTML copy in a WebView. The card travels as JSON in the arguments and is
 * parsed back in onCreateView. For that reason it must come in through newInstance or the card
 * constructor.
 */
package com.zallatia.training;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.data.curriculumdetails.CurriculumCardInfo;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.ImageCache;
import com.zallatia.utils.Utils;

public class FragmentCardInfo extends android.support.v4.app.Fragment {

    CurriculumCardInfo cardData;

    public static Fragment newInstance(CurriculumCardInfo curriculumCardInfo) {
        return new FragmentCardInfo(curriculumCardInfo);
    }

    /**
     * The system recreates fragments through this constructor; the arguments set earlier are
     * restored, so the card is still found.
     */
    public FragmentCardInfo() {
    }

    /**
     * The card goes into the arguments as JSON so it survives the fragment being recreated.
     */
    public FragmentCardInfo(CurriculumCardInfo curriculumCardInfo) {
        Bundle args = new Bundle();
        args.putString("CARD", new Gson().toJson(curriculumCardInfo));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_info, null);
        // Parsed again on each view creation from the JSON the card constructor stored.
        cardData = new Gson().fromJson(getArguments().getString("CARD"), CurriculumCardInfo.class);

        // Image.
        ImageView mainImage = (ImageView) root.findViewById(R.id.info_headerimage);
        // A null or empty header URL hides the image view, so the copy starts at the top.
        if (cardData.headerImage != null && cardData.headerImage.length() != 0) {
            mainImage.setVisibility(ImageView.VISIBLE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
            // The s1600 token in the URL becomes s800, or s1200 when Trainup reports a tablet.
            String resolution = "s800";
            if (Trainup.isTablet()) {
                resolution = "s1200";
            }

            Utils.loadImageWithPicasso(getActivity(), cardData.headerImage.replace("s1600", resolution), mainImage);
        } else {
            mainImage.setVisibility(ImageView.GONE);
        }
        WebView htmlCopy = (WebView) root.findViewById(R.id.info_htmlcopy);
        // Auto size text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            htmlCopy.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            htmlCopy.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        // Html copy.

        String htmlData = fixImageSizes(cardData.htmlCopy.replace("=s1600", "=s400"));
        String mimeType = "text/html; charset=utf-8";
        String encoding = "UTF-8";
        // The page is handed over as UTF-8 HTML, matching the charset in the wrapper's meta tag.
        htmlCopy.loadDataWithBaseURL(null, htmlData, mimeType, encoding, null);

        return root;
    }


    /**
     * Wraps the copy in a full UTF-8 page. Its style draws images inside .slide-type-image at 35
     * by 35 pixels and shrinks any other image to the view's width, keeping its proportions.
     */
    private String fixImageSizes(String bodyHTML) {
        String head = "<head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><style>.slide-type-image img {width:35px; height:35px}  img{max-width: 100%; width:auto; height: auto;}</style></head>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html>" + head + "<body>" + bodyHTML + "</body></html>";
    }
}
