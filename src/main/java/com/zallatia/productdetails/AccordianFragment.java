/*
 * Shows a list of headings that each expand to a single HTML description, read from a parcelable
 * list passed in the fragment's arguments. onCreateView reads that list into mContents, builds a
 * toolbar whose back icon pops the fragment back stack, and attaches the inner adapter, which
 * reads mContents for every group and child. Expanding a group reports the group's position to the
 * hosting activity for analytics. The public title field must be set before the view is created if
 * it is to appear on the toolbar.
 */
package com.zallatia.productdetails;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.productdetails.Accordian;
import com.zallatia.trainingApp.MainDrawerActivity;

import java.util.ArrayList;

public class AccordianFragment extends Fragment {

    /**
     * Filled from the arguments in onCreateView and read by the adapter for every row, so the
     * adapter only works once the view has been created.
     */
    private ArrayList<Accordian> mContents;
    private View mRootView;
    /**
     * Argument key under which callers must put the ArrayList of Accordian items that fills the
     * list.
     */
    public static final String ACCORDIANARRAY_KEY = "ACCORDIANARRAY";
    /**
     * Read only in onCreateView, so a value set afterwards does not reach the toolbar; when null
     * the toolbar keeps its default title.
     */
    public String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        mContents = getArguments().getParcelableArrayList(ACCORDIANARRAY_KEY);

        mRootView = inflater.inflate(
                R.layout.product_details_expandablelist, null);

        final Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation removes this screen by popping the fragment back stack rather
                // than finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setNavigationContentDescription(R.string.navigate_up);
        if (title != null) {
            toolbar.setTitle(title);
        }

        ExpandableListView expListView = (ExpandableListView) mRootView
                .findViewById(R.id.expandableListView);
        AccordianListAdapter listAdapter = new AccordianListAdapter();
        expListView.setAdapter(listAdapter);

        // The cast requires the hosting activity to be a MainDrawerActivity; the expanded group's
        // index, not its heading, is what gets reported.
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                ((MainDrawerActivity)getActivity()).sendAccordianAnalytics(groupPosition);
            }
        });

        return mRootView;
    }

    /**
     * Maps each Accordian item to one group showing its heading, with one child showing its HTML
     * description.
     */
    class AccordianListAdapter extends BaseExpandableListAdapter {


        private LayoutInflater mInflater;

        @Override
        public int getGroupCount() {

            return mContents.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each heading has exactly one child, so getChild and getChildView only ever need
            // childPosition 0.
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
            // Positions double as ids; since hasStableIds returns false, the list does not rely on
            // them across data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Group rows follow the holder pattern: a new row is inflated and tagged with its
            // holder once, and a recycled row reuses the tagged TextView.
            if (convertView == null) {
                mInflater = LayoutInflater.from(getActivity());
                convertView = mInflater.inflate(R.layout.product_details_expandablegroup, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.productDetailsExpandableGroupTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String groupTitle = (String) getGroup(groupPosition);
            holder.text.setText(groupTitle);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // Child rows are always inflated fresh; recycled views are not reused.
            ViewHolder holder;
            mInflater = LayoutInflater.from(getActivity());
            convertView = mInflater.inflate(R.layout.product_details_expandableitem, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.productDetailsExpandableItemTextView);
            convertView.setTag(holder);


            String productText = (String) getChild(groupPosition, 0);
            holder.text = (TextView) convertView.findViewById(R.id.productDetailsExpandableItemTextView);
            // The description is stored as HTML, so it is rendered with Html.fromHtml, and
            // LinkMovementMethod makes the embedded links respond to taps.
            holder.text
                    .setText(Html.fromHtml(productText));
            holder.text.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable as list items.
            return false;
        }

        private class ViewHolder {
            TextView text;
        }
    }


}
