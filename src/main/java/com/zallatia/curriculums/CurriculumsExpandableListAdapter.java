/*
 * Feeds an ExpandableListView with curriculum categories as groups and their curriculums as
 * children, read from the public mCategories list that the owning fragment replaces before calling
 * notifyDataSetChanged. Group rows show only a title, while child rows show a title, a thumbnail,
 * an optional status badge, earned and total points, and earned and total coins. Both row kinds
 * keep their looked-up views in a ViewHolder stored as the row's tag. Child rows also remember the
 * last thumbnail URL, so a recycled row bound to the same curriculum does not request its image
 * again. mTotalPointsPossible is filled by the caller and read back through its getter.
 */
package com.zallatia.curriculums;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.squareup.picasso.Picasso;
import com.zallatia.data.Curriculum;
import com.zallatia.data.CurriculumCategory;
import com.zallatia.utils.Utils;

import java.util.ArrayList;

public class CurriculumsExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Replaced wholesale by the fragment. Each index is a group position and each category's
     * curriculums list holds that group's children, so every position method indexes straight into
     * it.
     */
    public ArrayList<CurriculumCategory> mCategories;
    /**
     * Sum of pointsTotal over all curriculums shown, written by the fragment after it rebuilds
     * mCategories. It stays 0 until then.
     */
    public int mTotalPointsPossible = 0;

    public int getTotalPointsPossible() { return mTotalPointsPossible; }


    private static final int BGJSON_REQ_CODE = 0;
    private static final int JSON_REQ_CODE = 1;
    private static final int IMAGE_REQ_CODE = 2;

    private Context mContext;
    private final LayoutInflater mInflater;

    /**
     * One holder class serves both row kinds. Group rows fill only title, so the child path treats
     * a holder without an image view as unusable and inflates a new child row. imageUrl records
     * the thumbnail last requested for the row.
     */
    private class ViewHolder {
        public TextView title;
        public ImageView image;
        public TextView pointsEarned;
        public TextView pointsTotal;
        public ImageView coin;
        public TextView coinsEarned;
        public TextView boostsCoinsTotal;
        public View newMarker;
        public TextView newMarkerText;
        public String imageUrl;
    }

    public CurriculumsExpandableListAdapter(Context ctx, ContentLoadingProgressBar loadingProgressBar)
    {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);

        // Starts empty so both count methods return 0 before the first response arrives.
        mCategories = new ArrayList<>();
    }

    @Override
    public int getGroupCount()
    {
        return mCategories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return mCategories.get(groupPosition).curriculums.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // A position past the end is treated as bad server data: a long toast is shown, the
        // hosting Activity is finished, and null is returned instead of a category.
        if (groupPosition >= mCategories.size()) {
            Activity activity = (Activity) mContext;
            Utils.toastLong(activity, mContext.getString(R.string.CurriculumsExpandableList_server_error));
            activity.finish();
            return null;
        } else {
            return mCategories.get(groupPosition);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return (mCategories.get(groupPosition)).curriculums.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are plain positions. Child ids repeat across groups, so child 0 of group 0 and child
        // 0 of group 1 both report 0.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // A recycled view is rebound only if its tag holds a holder with an image view, meaning it
        // was built by this method. Anything else is replaced by a fresh inflation.
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            if(holder.image == null)
                holder = null;
        }

        if (holder == null)
        {
            convertView = mInflater.inflate(R.layout.curriculums_item, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(android.support.design.R.id.title);
            holder.image = (ImageView) convertView.findViewById(android.support.design.R.id.image);
            holder.pointsEarned = (TextView) convertView.findViewById(R.id.earnedPoints);
            holder.pointsTotal = (TextView) convertView.findViewById(R.id.totalPoints);
            holder.coin = (ImageView) convertView.findViewById(R.id.coin00);
            holder.newMarker = convertView.findViewById(R.id.newmarker);
            holder.newMarkerText = (TextView) convertView.findViewById(R.id.newmarkerText);
            holder.coinsEarned = (TextView) convertView.findViewById(R.id.coinsEarned);
            // The italic font is loaded from assets each time a child row is inflated, not on
            // every rebind.
            Typeface type = Typeface.createFromAsset(mContext.getAssets(),"fonts/Roboto-Italic.ttf");
            holder.newMarkerText.setTypeface(type);

            holder.boostsCoinsTotal = (TextView) convertView.findViewById(R.id.boostsCoinsTotal);

            convertView.setTag(holder);
        }

        Curriculum curriculum = (Curriculum)getChild(groupPosition, childPosition);

        // Badge precedence is status "ready", then "draft", then isNew. With none of these the
        // badge is INVISIBLE, so it keeps its space in the row.
        if(curriculum.status.equals("ready")) {
            holder.newMarkerText.setText(R.string.curriculumsExpandableListREADY);
            Rect bounds = new Rect();
            Paint textPaint = holder.newMarkerText.getPaint();
            textPaint.getTextBounds(holder.newMarkerText.getText().toString(),0,holder.newMarkerText.getText().toString().length(),bounds);
            int width = bounds.width();
            // Badge width is the measured label width plus 20dp converted to pixels. For example,
            // a label measuring 60px on a density-2.0 screen gives 60 + 40 = 100px.
            float widthAdjustment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());
            // The width is written into the existing LayoutParams on every bind, so a recycled
            // badge is resized to fit its new label.
            holder.newMarker.getLayoutParams().width = (int)widthAdjustment + width;
            holder.newMarker.setVisibility(View.VISIBLE);
        }

        else if(curriculum.status.equals("draft")) {
            holder.newMarkerText.setText(R.string.curriculumsExpandableListDRAFT);
            Rect bounds = new Rect();
            Paint textPaint = holder.newMarkerText.getPaint();
            textPaint.getTextBounds(holder.newMarkerText.getText().toString(),0,holder.newMarkerText.getText().toString().length(),bounds);
            int width = bounds.width();
            float widthAdjustment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());
            holder.newMarker.getLayoutParams().width = (int)widthAdjustment + width;
            holder.newMarker.setVisibility(View.VISIBLE);
        }

        else if (curriculum.isNew) {
            holder.newMarkerText.setText(R.string.curriculumsExpandableListNew);
            Rect bounds = new Rect();
            Paint textPaint = holder.newMarkerText.getPaint();
            textPaint.getTextBounds(holder.newMarkerText.getText().toString(),0,holder.newMarkerText.getText().toString().length(),bounds);
            int width = bounds.width();
            float widthAdjustment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());
            holder.newMarker.getLayoutParams().width = (int)widthAdjustment + width;
            holder.newMarker.setVisibility(View.VISIBLE);
        }
        else
            holder.newMarker.setVisibility(View.INVISIBLE);

        String points = Utils.NUMBER_FORMATTER.format(curriculum.pointsEarned);
        String pointsTotal = Utils.NUMBER_FORMATTER.format(curriculum.pointsTotal);

        holder.title.setText(curriculum.title);

        holder.pointsEarned.setText(points);

        String pointsSuffix = " " + mContext.getString(R.string.pts);
        // The check mark is added only when earned equals total. With 120 of 120 the total view
        // shows " / 120 ", the pts string, a space and the check-mark string.
        if(curriculum.pointsEarned == curriculum.pointsTotal)
            pointsSuffix+= " " + mContext.getString(R.string.check_mark);

        holder.pointsTotal.setText(" / " + pointsTotal + pointsSuffix);

        // Zero or negative earned coins show the gray coin and a literal "0". A positive count
        // shows the yellow coin and the number.
        if(curriculum.coinsEarned > 0) {
            holder.coin.setImageResource(R.drawable.coin);
            holder.coinsEarned.setTextColor(ContextCompat.getColor(mContext, R.color.coin_yellow));
            holder.coinsEarned.setText(curriculum.coinsEarned + "");
        }

        else {
            holder.coin.setImageResource(R.drawable.coin_gray);
            holder.coinsEarned.setText("0");
            holder.coinsEarned.setTextColor(ContextCompat.getColor(mContext, R.color.coin_grey_color));
        }

        holder.boostsCoinsTotal.setText(curriculum.coinsTotal + "");
        // The description joins string resources with the raw counts and adds no spaces of its
        // own, so any spacing has to come from the resources.
        holder.coin.setContentDescription(mContext.getString(R.string.curriculum_you_have_earned) + curriculum.coinsEarned + mContext.getString(R.string.curriculum_out_of) + curriculum.coinsTotal + mContext.getString(R.string.curriculum_coins));

        // Only load the thumbnail when the holder shows no image or a different one. Without a
        // thumbnail, a recycled row drops the image it showed.
        if(curriculum.thumbnail != null && curriculum.thumbnail.length() > 0)
        {
            if((holder.imageUrl == null) || !holder.imageUrl.equals(curriculum.thumbnail))
            {
                // Image wasn't set or curriculum needs a new image
                holder.imageUrl = curriculum.thumbnail;
                // The URL is stored before loading starts, so rebinding the same curriculum skips
                // the request even while that load is still running.
                Utils.loadImageWithPicasso(mContext, curriculum.thumbnail, holder.image);
            }
        }
        else
        {
            holder.imageUrl = null;
            // Cancelling first stops a pending load for the row's earlier curriculum from filling
            // the image after it has been cleared.
            Picasso.with(mContext).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            // Group rows look up only the title, so the holder's other fields stay null.
            // getChildView relies on this to reject group views.
            convertView = mInflater.inflate(R.layout.curriculums_category, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(android.support.design.R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CurriculumCategory curriculumCategory = (CurriculumCategory) getGroup(groupPosition);
        holder.title.setText(curriculumCategory.title);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every curriculum row is clickable, which lets the fragment's child click listener open
        // it.
        return true;
    }

}
