/*
 * Shows product categories as an expandable list whose children are published products, and opens
 * a product's detail screen when a child is tapped. The adapter's constructor requests the
 * categories. processProductsCategories removes unpublished products, pre-caches each product's
 * detail URL and calls fetchNewProductsList, which requests the slugs of new products. Only
 * updateListWithNewProducts puts the built categories into mCategories and refreshes the view, so
 * the list stays empty until that second request delivers or fails. Both requests' callbacks and
 * dismissProgressLoader share the progress bar field.
 */
package com.zallatia.products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.apps.trainup.R;
import com.zallatia.data.NewProduct;
import com.zallatia.data.Product;
import com.zallatia.data.ProductCategory;
import com.zallatia.productdetails.ProductDetailsFragment;
import com.zallatia.server.volley.GsonRequest;
import com.zallatia.trainingApp.MainDrawerActivity;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ProductsFragment extends BaseFragment {

    /**
     * Shown in onCreateView and shown or hidden by both requests. It is finally hidden once the
     * categories reach the adapter.
     */
    private ContentLoadingProgressBar mLoadingProgressBar;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.products, null);

        mLoadingProgressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.loadingProgressBar);
        mLoadingProgressBar.show();

        ExpandableListView expListView = (ExpandableListView) rootView.findViewById(R.id.productsListView);
        final ProductsExpandableListAdapter listAdapter = new ProductsExpandableListAdapter(getActivity());
        expListView.setAdapter(listAdapter);
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false keeps the default behaviour, so tapping a header expands or
                // collapses it.
                return false;
            }
        });

        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            public void onGroupExpand(int groupPosition) {
            }
        });

        expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            public void onGroupCollapse(int groupPosition) {
            }
        });

        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(
                    ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                Product product = (Product) listAdapter.getChild(groupPosition, childPosition);

                // The detail screen is built from the product's apiUrl, which
                // processProductsCategories has already given the JSON format suffix. The second
                // argument is passed as 0.
                ProductDetailsFragment productDetailsFragment = ProductDetailsFragment.create(product.apiUrl, 0);

                // Replacing the root content and adding the transaction to the back stack lets the
                // back action return to this list.
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, productDetailsFragment)
                        .addToBackStack(null)
                        .commit();

                ProductCategory category = (ProductCategory) listAdapter.getGroup(groupPosition);
                MainDrawerActivity parentActivity = (MainDrawerActivity) getActivity();
                // The first argument is a fixed prefix joined with the user's lowercase locale.
                // The category title and the product slug follow as the other two arguments.
                parentActivity.sendAnalytics("products-" + Utils.getCurrentUserLocaleLowerCase(getContext()), category.title, product.slug);

                // Returning true marks the child click as handled.
                return true;
            }
        });
        return rootView;
    }

    /**
     * If hiding throws, for instance because the bar is still null before onCreateView has run,
     * the exception is printed and swallowed rather than passed on.
     */
    public void dismissProgressLoader() {
        try {
            mLoadingProgressBar.hide();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Owns the data for the expandable list and starts the request chain that fills it. Group
     * positions index mCategories, and child positions index each category's product list.
     */
    class ProductsExpandableListAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater mInflater;
        private Activity mActivity;
        /**
         * Starts empty and is replaced as a whole only in updateListWithNewProducts. Every count
         * and lookup reads it.
         */
        private ArrayList<ProductCategory> mCategories;

        public ProductsExpandableListAdapter(Activity ctx) {
            this.mActivity = ctx;
            this.mInflater = LayoutInflater.from(ctx);

            mCategories = new ArrayList<>();

            // Without an activity no request is sent, so mCategories stays empty and the list
            // shows nothing.
            if (mActivity != null) {
                GsonRequest<ProductCategory[]> productCategoryRequest = new GsonRequest<ProductCategory[]>(
                        "https://trainup.withgoogle.com/api/products/?format=json",
                        ProductCategory[].class,
                        Utils.createDefaultHeaders(mActivity)) {

                    @Override
                    protected void deliverResponse(ProductCategory[] response, boolean isFromCache) {
                        mLoadingProgressBar.setVisibility(View.INVISIBLE);
                        // Every category array delivered here, whether from cache or network, is
                        // processed, and processing in turn starts the new-products request.
                        processProductsCategories(response);
                    }

                    @Override
                    public void deliverError(VolleyError error, ProductCategory[] cachedResponse) {
                        mLoadingProgressBar.setVisibility(View.INVISIBLE);

                        // On failure the cached category array is used if it has at least one
                        // entry. A null or empty cache falls through to the shared default error
                        // handling.
                        ProductCategory[] cachedProductCategories = getCachedResult(mActivity);
                        if (cachedProductCategories != null && !(cachedProductCategories.length == 0)) {
                            processProductsCategories(cachedProductCategories);
                        } else {
                            handleDefaultErrors(this, error);
                        }
                    }

                    @Override
                    public GsonRequest<ProductCategory[]> sendRequest(Context context) {
                        // Shows the bar each time the request is sent, before handing off to the
                        // base implementation.
                        mLoadingProgressBar.setVisibility(View.VISIBLE);
                        return super.sendRequest(context);
                    }
                }.setShouldCacheResponse(true)
                        .setShouldGetCachedResponseFirst(true)
                        .setShouldOnlyNotifyFromCache(true)
                        .sendRequest(mActivity);
                // Registered in the inherited requestToCancelOnDestroy list, as is the
                // new-products request.
                requestToCancelOnDestroy.add(productCategoryRequest);
            }

        }

        /**
         * Changes the given categories in place before passing them on.
         */
        private void processProductsCategories(ProductCategory[] productCategories) {
            for (ProductCategory productCategory : productCategories) {
                Iterator<Product> iterator = productCategory.products.iterator();
                while (iterator.hasNext()) {
                    Product product = iterator.next();

                    // Any product whose status is not exactly "published" is removed through the
                    // iterator. This is the way to drop items during the loop without a
                    // ConcurrentModificationException.
                    if (!product.status.equals("published")) {
                        iterator.remove();
                        continue;
                    }

                    // For example, an apiUrl X becomes X?format=json. The suffixed URL is stored
                    // back for the click handler and also passed to populateCache with the default
                    // headers.
                    product.apiUrl = product.apiUrl + "?format=json";
                    GsonRequest.populateCache(mActivity, product.apiUrl, Utils.createDefaultHeaders(mActivity));
                }
            }

            // The array is copied into a list because fetchNewProductsList and mCategories both
            // take an ArrayList.
            ArrayList<ProductCategory> categoryList = new ArrayList<>();
            for (ProductCategory productCategory : productCategories) {
                categoryList.add(productCategory);
            }

            fetchNewProductsList(categoryList);
        }


        public void fetchNewProductsList(final ArrayList<ProductCategory> productCategories) {

            // The list is updated from either the cached data or, when there is none, the network data
            GsonRequest<NewProduct[]> newProductRequest = new GsonRequest<NewProduct[]>(
                    "https://trainup.withgoogle.com/api/products_new/?format=json",
                    NewProduct[].class,
                    Utils.createDefaultHeaders(mActivity)) {
                // Set when a cached response arrives, so that a later network response does not
                // rebuild the list a second time.
                boolean hasCached = false;

                @Override
                protected void deliverResponse(NewProduct[] response, boolean isFromCache) {
                    mLoadingProgressBar.setVisibility(View.INVISIBLE);

                    // Trace: if the cache delivers and then the network delivers, the list is
                    // updated once, with the cached array. If there is no cache, hasCached stays
                    // false and the network response updates the list.
                    if (isFromCache) {
                        hasCached = true;
                        updateListWithNewProducts(response);
                    } else {
                        if (!hasCached) {
                            updateListWithNewProducts(response);
                        }
                    }
                }

                @Override
                public void deliverError(VolleyError error, NewProduct[] cachedResponse) {
                    mLoadingProgressBar.setVisibility(View.INVISIBLE);
                    // On error the cached array is used even if it is null.
                    // updateListWithNewProducts still puts the categories in place, just without
                    // any new markers.
                    updateListWithNewProducts(getCachedResult(mActivity));
                }

                private void updateListWithNewProducts(NewProduct[] response) {
                    mLoadingProgressBar.hide();

                    // A null or empty response skips only the marking step, not the update of
                    // mCategories below.
                    if (response != null && !(response.length == 0)) {

                        // Putting the slugs in a set turns each product check into a single hash
                        // lookup instead of a scan of the response.
                        HashSet<String> newProductsSet = new HashSet<>();
                        for (NewProduct newProduct : response) {
                            newProductsSet.add(newProduct.slug);
                        }

                        for (ProductCategory productCategory : productCategories) {
                            for (Product product : productCategory.products) {
                                if (newProductsSet.contains(product.slug)) {
                                    product.isNew = true;
                                    // A category is flagged when at least one of its products is
                                    // new. Both flags are only ever set here, never cleared.
                                    productCategory.hasNewContent = true;
                                }
                            }
                        }
                    }

                    // The list is swapped and notifyDataSetChanged is called together, so the view
                    // never reads counts from the old list after the swap.
                    mCategories = productCategories;
                    ProductsExpandableListAdapter.this.notifyDataSetChanged();

                    // Hides the bar a second time, through the helper that catches exceptions.
                    dismissProgressLoader();
                }

                @Override
                public GsonRequest<NewProduct[]> sendRequest(Context context) {
                    mLoadingProgressBar.setVisibility(View.VISIBLE);
                    return super.sendRequest(context);
                }
            }.setShouldCacheResponse(true)
                    .setShouldGetCachedResponseFirst(true)
                    .setShouldOnlyNotifyFromCache(true)
                    .sendRequest(mActivity);

            requestToCancelOnDestroy.add(newProductRequest);
        }


        public int getGroupCount() {
            return mCategories.size();
        }

        public int getChildrenCount(int groupPosition) {
            return mCategories.get(groupPosition).products.size();
        }

        public Object getGroup(int groupPosition) {
            return mCategories.get(groupPosition);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return mCategories.get(groupPosition).products.get(childPosition);
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Only childPosition is used, so the same child ids repeat across groups.
            return childPosition;
        }

        public boolean hasStableIds() {
            return true;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;

            // A recycled view is reused only if its holder has both desc and image. Group rows
            // never set desc, so a group row passed in here is inflated afresh instead.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
                if (viewHolder.desc == null || viewHolder.image == null) {
                    viewHolder = null;
                }
            }

            if (viewHolder == null) {
                convertView = mInflater.inflate(R.layout.products_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.newMarker = convertView.findViewById(R.id.newmarker);
                viewHolder.newMarkerText = (TextView) convertView.findViewById(R.id.newmarkerText);

                // The typeface is loaded from assets only when a new row is inflated, not on every
                // bind.
                Typeface typeface = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Italic.ttf");
                viewHolder.newMarkerText.setTypeface(typeface);

                convertView.setTag(viewHolder);
            }

            // SETUP VIEWS
            Product product = (Product) getChild(groupPosition, childPosition);

            if (product.isNew) {
                // Size the marker to its text width plus 20dp
                Rect bounds = new Rect();
                Paint textPaint = viewHolder.newMarkerText.getPaint();
                textPaint.getTextBounds(viewHolder.newMarkerText.getText().toString(), 0, viewHolder.newMarkerText.getText().toString().length(), bounds);
                int width = bounds.width();

                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // Example: at a density of 2.0, 20dp converts to 40px, so a label 60px wide gives
                // a marker 100px wide.
                float valInPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
                viewHolder.newMarker.getLayoutParams().width = (int) valInPX + width;

                viewHolder.newMarker.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space in the layout, and resetting it here clears a
                // marker left over from a recycled row.
                viewHolder.newMarker.setVisibility(View.INVISIBLE);
            }

            viewHolder.title.setText(product.title);
            viewHolder.desc.setText(product.description);
            // Every occurrence of "s1600" in the thumbnail URL is replaced with "s400" before the
            // image is loaded.
            Utils.loadImageWithPicasso(getActivity(), product.thumbnailImage.replace("s1600", "s400"), viewHolder.image);

            return convertView;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Group rows are inflated once and then rebound through the holder stored as the
            // view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.products_category, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.productsCategoryTextView);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.productsCategoryIcon);
                viewHolder.newMarker = convertView.findViewById(R.id.productsCategoryNewMarker);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ProductCategory productCategory = (ProductCategory) getGroup(groupPosition);
            if (productCategory.hasNewContent) {
                viewHolder.newMarker.setVisibility(View.VISIBLE);
            } else {
                viewHolder.newMarker.setVisibility(View.INVISIBLE);
            }

            viewHolder.title.setText(productCategory.title);
            // Each of the six known icon keys maps to its own drawable. Any other key falls back
            // to the default category drawable.
            if (productCategory.icon.equals("home_entertainment")) {
                viewHolder.image.setImageResource(R.drawable.category_streaming);
            } else if (productCategory.icon.equals("tablets_and_smartphones")) {
                viewHolder.image.setImageResource(R.drawable.category_mobile);
            } else if (productCategory.icon.equals("wearables")) {
                viewHolder.image.setImageResource(R.drawable.category_wearables);
            } else if (productCategory.icon.equals("computing")) {
                viewHolder.image.setImageResource(R.drawable.category_computing);
            } else if (productCategory.icon.equals("apps_and_services")) {
                viewHolder.image.setImageResource(R.drawable.category_apps);
            } else if (productCategory.icon.equals("connected_home")) {
                viewHolder.image.setImageResource(R.drawable.category_connected);
            } else {
                viewHolder.image.setImageResource(R.drawable.category_os);
            }

            return convertView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Used by both kinds of row: child rows fill every field, while group rows fill only
         * title, image and newMarker.
         */
        private class ViewHolder {
            TextView title;
            TextView desc;
            View newMarker;
            TextView newMarkerText;
            ImageView image;
        }

    }

}
