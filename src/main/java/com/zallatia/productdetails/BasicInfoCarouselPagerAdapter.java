/*
 * Feeds the basic-info carousel, turning each CarouselCard in the given list into its own
 * BasicInfoCarouselItemFragment page, with the page count following the list's size.
 */
package com.zallatia.productdetails;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zallatia.data.productdetails.CarouselCard;

import java.util.ArrayList;

public class BasicInfoCarouselPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<CarouselCard> mCards;

    public BasicInfoCarouselPagerAdapter(FragmentActivity context, FragmentManager fm, ArrayList<CarouselCard> cards) {
        super(fm);
        mCards = cards;
    }


    @Override
    public int getCount() {
        return mCards.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The card is passed through setCard rather than fragment arguments, so the item fragment
        // saves it itself for recreation.
        BasicInfoCarouselItemFragment item = new BasicInfoCarouselItemFragment();
        item.setCard(mCards.get(position));
        return item;
    }
}
