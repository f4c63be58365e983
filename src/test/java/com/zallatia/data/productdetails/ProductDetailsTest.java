package com.zallatia.data.productdetails;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Issue 5: the FAQ and demo-idea items (Accordian) as the product screen parses them. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {

    /** Accordion modules become the FAQs or the demo ideas by their section's icon, and an item survives the parcel the drawer's history keeps. */
    @Test
    public void accordionModulesBecomeFaqsAndDemoIdeas() {
        ProductDetails product = new Gson().fromJson("{product_info: ["
                + "{icon: 'faqs', modules: [{accordion_mod: [{heading: 'Is it waterproof?', description: '<p>It resists splashes.</p>'},"
                + " {heading: 'A charger?', description: '<p>Yes.</p>'}]}]},"
                + "{icon: 'demo', modules: [{accordion_mod: [{heading: 'Night photo', description: '<p>Dim the lights.</p>'}]}]}]}",
                ProductDetails.class).flattenProductDetails();

        assertEquals(2, product.faqs.size());
        assertEquals("Is it waterproof?", product.faqs.get(0).heading);
        assertEquals("<p>It resists splashes.</p>", product.faqs.get(0).descriptionHtml);
        assertEquals("Night photo", product.demos.get(0).heading);
        assertEquals("<p>Dim the lights.</p>", product.demos.get(0).descriptionHtml);

        Parcel parcel = Parcel.obtain();
        product.faqs.get(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Accordian kept = Accordian.CREATOR.createFromParcel(parcel);
        assertEquals("A charger?", kept.heading);
        assertEquals("<p>Yes.</p>", kept.descriptionHtml);
    }
}
