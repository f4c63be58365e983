/*
 * Drives the product catalogue from a signed-in home screen. It covers the category list and its
 * new markers, a product's details and every section they open, and sections hidden for a product
 * with less content. It also covers retry after a failed product request, and section screens
 * rebuilt from parcelled arguments. setUp leaves the app on home with nothing above it. openPhone
 * moves through the list to a chosen phone. open waits for a section fragment in the content
 * container and returns its visible texts. html reads the HTML last loaded into a section's
 * WebView.
 */
package com.zallatia.products;

import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.Device;
import com.zallatia.home.HomeFragment;
import com.zallatia.productdetails.AccordianFragment;
import com.zallatia.productdetails.FeaturedAppsFragment;
import com.zallatia.productdetails.ProductDetailsFragment;
import com.zallatia.productdetails.ProductDetailsPreformattedHtmlFragment;
import com.zallatia.productdetails.VideosFragment;
import com.zallatia.training.FragmentCurriculum;
import com.zallatia.trainingApp.MainDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * Both are created afresh in setUp for each test.
     */
    private Device device;
    private MainDrawerActivity main;

    @Before
    public void setUp() throws Exception {
        BackendServer.stop();
        BackendServer.start();
        device = new Device("alex@example.com");
        main = device.startSignedIn(30000);
        // Nothing may cover home in the content container, so later checks of that container only
        // see screens the test opened.
        device.runUntil(() -> shown(android.R.id.content) == null && shown(R.id.frame_container) instanceof HomeFragment, 10000);
    }

    private Fragment shown(int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** Waits for a screen of the given kind on top and returns the texts it shows. */
    private List<String> open(final Class<? extends Fragment> screen) throws Exception {
        // isInstance is false for null, so the wait lasts until a fragment of the given class is
        // on top.
        device.runUntil(() -> screen.isInstance(shown(android.R.id.content)), 10000);
        // A short extra run lets the section fill its views before its texts are read.
        device.run(100);
        return Device.visibleTexts(shown(android.R.id.content).getView());
    }

    /** Drawer 2, then a tap on the Phones category and on one of its products. */
    private void openPhone(int child) throws Exception {
        main.showSection(2);
        device.runUntil(() -> shown(R.id.frame_container) instanceof ProductsFragment
                && ((ExpandableListView) main.findViewById(R.id.productsListView)).getCount() == 2, 10000);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.productsListView);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Phones", "Wearables"), Device.visibleTexts(list));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.productsCategoryNewMarker).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.productsCategoryNewMarker).getVisibility());
        // Clicking group 0 expands the first category, so its products take flat positions 1 and 2
        // directly after it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(getMainLooper()).idle();
        assertTrue(Device.visibleTexts(list).containsAll(Arrays.asList("Phone X", "Phone Lite")));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.newmarker).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.newmarker).getVisibility());
        // Product child n sits at flat position 1 + n: 1 for the first phone, 2 for the second.
        list.performItemClick(list.getChildAt(1 + child), 1 + child, list.getItemIdAtPosition(1 + child));
        device.runUntil(this::detailsShown, 10000);
    }

    /** A product's details have arrived: its facts title is filled in. */
    private boolean detailsShown() {
        // The facts title only gets text once product data is bound, so the fragment check alone
        // is not enough.
        return shown(android.R.id.content) instanceof ProductDetailsFragment
                && ((TextView) main.findViewById(R.id.facts)).getText().length() > 0;
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    private static String html(Fragment fragment) {
        // The shadow WebView keeps the last loadDataWithBaseURL call; if nothing was loaded yet,
        // reading data throws.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void productListAndEverySectionOfAProduct() throws Exception {
        openPhone(0);
        List<String> details = Device.visibleTexts(shown(android.R.id.content).getView());
        assertTrue(details.contains("Phone X"));
        // For this product the details pager's adapter holds 3 pages.
        assertEquals(3, ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());

        // Each section opens above the details and back returns to them, so the next tap finds its
        // button again.
        tap(R.id.specs);
        assertTrue(open(ProductDetailsPreformattedHtmlFragment.class).contains("Specs"));
        assertTrue(html(shown(android.R.id.content)).contains("128 GB storage"));
        main.onBackPressed();
        tap(R.id.overview);
        assertTrue(open(ProductDetailsPreformattedHtmlFragment.class).contains("Overview"));
        assertTrue(html(shown(android.R.id.content)).contains("a battery that lasts"));
        main.onBackPressed();
        tap(R.id.faqs);
        assertTrue(open(AccordianFragment.class).containsAll(Arrays.asList("FAQs", "Is it waterproof?", "Does it come with a charger?")));
        main.onBackPressed();
        tap(R.id.demoideas);
        assertTrue(open(AccordianFragment.class).containsAll(Arrays.asList("Demo Ideas", "Night photo")));
        main.onBackPressed();
        tap(R.id.featuredapps);
        assertTrue(open(FeaturedAppsFragment.class).containsAll(Arrays.asList("Apps to show on the Phone X.", "Photos", "Maps")));
        main.onBackPressed();

        tap(R.id.videos);
        assertTrue(open(VideosFragment.class).containsAll(Arrays.asList("Phone X tour", "Camera tips")));
        ((ListView) main.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.videocard_button).performClick();
        device.run(100);
        // The video button hands a view intent to another app; its data is the video's URI.
        Intent video = device.otherApps.get(device.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube:phonextour01", video.getDataString());
        main.onBackPressed();

        tap(R.id.website);
        device.run(100);
        assertEquals("https://learning.example/products/phone-x", device.otherApps.get(device.otherApps.size() - 1).getDataString());

        tap(R.id.trainup);
        // The curriculum fills its content later, hence the separate wait for its knowledge points
        // text.
        open(FragmentCurriculum.class);
        device.runUntil(() -> Device.visibleTexts(shown(android.R.id.content).getView()).contains("My Phone basics knowledge points"), 10000);
    }

    @Test
    public void productWithoutVideosOrAppsShowsNoSuchSections() throws Exception {
        openPhone(1); // Phone Lite: basics, specs and FAQs only
        assertEquals(View.VISIBLE, main.findViewById(R.id.faqs).getVisibility());
        for (int id : new int[]{R.id.overview, R.id.videos, R.id.demoideas, R.id.featuredapps, R.id.trainup, R.id.website}) {
            // GONE rather than INVISIBLE, so the missing sections take up no space.
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void failedProductRequestShowsRetryAndRetryLoadsIt() throws Exception {
        // The home card's button opens a product that has not been fetched yet.
        BackendServer.stop();
        // Card 0's button opens a product that has not been fetched yet, so with the backend down
        // its request fails.
        main.findViewById(R.id.home_notifications_card0).findViewById(R.id.notifications_listitem_info_button).performClick();
        device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.tryAgainBtn).getRootView();
        assertTrue(Device.visibleTexts(dialog).contains("Oops! No internet connection."));

        BackendServer.start();
        // With the backend back, retrying must load the same product.
        dialog.findViewById(R.id.tryAgainBtn).performClick();
        device.runUntil(this::detailsShown, 10000);
        assertTrue(Device.visibleTexts(shown(android.R.id.content).getView()).contains("Phone X"));
    }

    /** The system makes a product section's screen again from its arguments read back from a Parcel. */
    @Test
    public void productSectionsComeBackFromParcelledArguments() throws Exception {
        openPhone(0);
        int[] sections = {R.id.overview, R.id.videos, R.id.featuredapps};
        String[] content = {"a battery that lasts", "Phone X tour", "Photos"};
        for (int i = 0; i < sections.length; i++) {
            tap(sections[i]);
            device.run(300);
            Fragment shown = shown(android.R.id.content);
            // Writes the arguments into a Parcel and reads them back, as the system does on
            // restore. The screen is then rebuilt with the no-argument constructor, so it can only
            // show its content if the arguments alone carry it.
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(shown.getArguments());
            parcel.setDataPosition(0);
            Fragment again = shown.getClass().newInstance();
            // Reading with the test's class loader lets any custom Parcelable in the bundle be
            // resolved.
            again.setArguments(parcel.readBundle(getClass().getClassLoader()));
            main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, again).addToBackStack(null).commit();
            device.run(300);
            // Section 0, the overview, puts HTML in a WebView, so its text comes from the loaded
            // HTML; the other two are read from visible texts.
            String shownAgain = i == 0 ? html(again) : Device.visibleTexts(again.getView()).toString();
            // The text that was found doubles as the failure message.
            assertTrue(shownAgain, shownAgain.contains(content[i]));
            // Two backs: the first removes the rebuilt copy and the second the original section,
            // returning to the details for the next tap.
            main.onBackPressed();
            main.onBackPressed();
            device.run(300);
        }
    }
}
