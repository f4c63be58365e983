package com.zallatia.data.productdetails;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Issue 5: the FAQ and demo-idea items (Accordian) as the product screen parses them. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {

    /** Accordion modules become the FAQs or the demo ideas by their section's icon, each item with its heading and HTML description. */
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
    }
}
