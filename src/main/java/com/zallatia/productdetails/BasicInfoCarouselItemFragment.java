/*
 * Shows one carousel card: an image loaded through Picasso, a title, and an HTML description with
 * linkified text. The card is handed in through setCard before the view is created and written to
 * the instance state under "card", so a recreated fragment, whose field starts out empty, reads it
 * back from the saved bundle.
 */
package com.zallatia.productdetails;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.productdetails.CarouselCard;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.ImageCache;
import com.zallatia.utils.Utils;

public class BasicInfoCarouselItemFragment extends Fragment {

    private CarouselCard mCard;

    /**
     * Must be called before onCreateView runs; the pager adapter calls it right after constructing
     * the fragment.
     */
    public void setCard(CarouselCard card) {
        mCard = card;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("card", mCard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Context context = getActivity();

        //Try to recreate the Card.
        if (mCard == null) {
            // When the system recreates the fragment, setCard was never called on the new
            // instance, so the card comes from the bundle written by onSaveInstanceState.
            mCard = savedInstanceState.getParcelable("card");
        }

        // Without a parent container there is nowhere to attach the card, so no view is returned.
        if (container == null) {
            return null;
        }

        System.gc();

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.product_details_basicinfocard, container, false);

        // Set the image.
        ImageView image = (ImageView) rootView
                .findViewById(R.id.product_details_basicinfoimage);

        container.getHeight();
        container.getWidth();

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "images");
        cacheParams.setMemCacheSizePercent(0.25f);

        // The image URL's "s1600" token is swapped for a smaller one: a URL containing s1600 gets
        // s800 on phones and s1200 on tablets, while a URL without the token is loaded unchanged.
        String resolution = "s800";

        if(Trainup.isTablet()){
            resolution = "s1200";
        }


        Utils.loadImageWithPicasso(getActivity(), mCard.image.replace("s1600", resolution), image);

        // Set the title.
        TextView title = (TextView) rootView
                .findViewById(R.id.product_details_basicinfotitle);
        title.setText(mCard.title);

        // Set the description.
        TextView desc = (TextView) rootView
                .findViewById(R.id.product_details_basicinfodesc);
        desc.setText(Html.fromHtml(mCard.descHtml));

        // Linkify runs after the HTML is set, so it scans the rendered text for web addresses,
        // email addresses, phone numbers and map addresses.
        Linkify.addLinks(desc, Linkify.ALL);


        return rootView;
    }


}
