/*
 * Groups a curriculum's classes into levels by difficulty and shows each level as a header in an
 * expandable list. Each level's classes are its children, and a level whose course has a test gets
 * one test row after them. setData fills clazzes, courseMap and testApiMap, and every count, type
 * and view method reads those three by group index, so setData must run before the list draws
 * headers. All children share one layout holding a test section and two class sections;
 * getChildView hides all three, shows one, and hands the view to the matching fill method. Button
 * taps go to the listeners from the two setters, which are read when the tap happens.
 */
package com.zallatia.training;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.zallatia.data.curriculumdetails.Clazz;
import com.zallatia.data.curriculumdetails.Course;
import com.zallatia.data.curriculumdetails.CurriculumDetails;
import com.zallatia.data.curriculumdetails.Test;
import com.zallatia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurriculumBoostsExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Group index to that level's classes, in curriculum order. Index i is always group i because
     * lower lists are padded with empty ones, but there can be fewer lists than groups, since
     * courseMap may also hold entries for courses without classes.
     */
    List<List<Clazz>> clazzes = new ArrayList<>();
    /**
     * Maps a group index to the course whose test is shown as that group's last child. setData
     * rebuilds it.
     */
    Map<Integer, Course> testApiMap = new HashMap<>();
    /**
     * Maps a group index to the course whose classes fill that group, or to the course at that
     * list position when no course has classes there. Its size is the group count, and group
     * titles and lock state are read from it by group index.
     */
    Map<Integer, Course> courseMap = new HashMap<>();
    private final LayoutInflater mInflater;
    /**
     * Used for strings, colors and image loading in the cell fill methods.
     */
    private Context mContext;
    /**
     * Null until its setter runs; the click handlers check it at tap time, so it may be set after
     * rows are bound.
     */
    private OnTakeClassClickListener onTakeClassClickListener;
    private OnTestClickListener onTestClickListener;

    /**
     * No data yet: courseMap is empty, so the list shows zero groups until setData runs.
     */
    public CurriculumBoostsExpandableListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        mContext = ctx;
        notifyDataSetChanged();
    }

    /**
     * The row handlers read this field when tapped, so a new listener also serves rows already on
     * screen.
     */
    public void setOnTakeClassClickListener(OnTakeClassClickListener onTakeClassClickListener) {
        this.onTakeClassClickListener = onTakeClassClickListener;
    }

    /**
     * Same rule as the class listener: read at tap time, and taps are ignored while it is null.
     */
    public void setOnTestClickListener(OnTestClickListener onTestClickListener) {
        this.onTestClickListener = onTestClickListener;
    }

    /**
     * Rebuilds the groups from the curriculum. Difficulty 10 or 110 goes to group 0, 20 or 120 to
     * group 1, and 30 or 130 to group 2; any other difficulty is dropped. clazzes, testApiMap and
     * courseMap are all cleared here, so nothing of an earlier curriculum is kept.
     */
    public void setData(CurriculumDetails details) {
        clazzes.clear();
        testApiMap.clear();
        courseMap.clear();
        // Worked example: course A has one class of difficulty 20, B has none, and C has one of
        // difficulty 10. A pads groups 0 and 1 with itself and puts its class in group 1. B's
        // index 1 is taken, so B gets no entry. C's class joins group 0, which now maps to C, and
        // index 2 is free, so group 2 also maps to C with no class list. The result is three
        // groups but two class lists.
        for (int i = 0; i < details.courses.size(); i++) {
            Course course = details.courses.get(i);
            for (Clazz clazz : course.classes) {
                if (clazz.difficulty == 10 || clazz.difficulty == 110) {
                    // Group 0 is the lowest level, so it needs no padding; its list is created on
                    // the first class of difficulty 10 or 110.
                    if (clazzes.isEmpty()) {
                        clazzes.add(new ArrayList<Clazz>());
                    }
                    clazzes.get(0).add(clazz);
                    // Later courses overwrite the entry, so a group's title and lock state come
                    // from the last course that added a class to it; testApiMap likewise keeps the
                    // last course with a test.
                    this.courseMap.put(0, course);
                    if (course.test != null) {
                        this.testApiMap.put(0, course);
                    }
                } else if (clazz.difficulty == 20 || clazz.difficulty == 120) {
                    // Lists are appended one at a time, so an empty list is added for each
                    // lower group that has no class yet, with this course unless one holds it.
                    // The same holds for group 2.
                    while (clazzes.size() < 2) {
                        if (!this.courseMap.containsKey(clazzes.size())) this.courseMap.put(clazzes.size(), course);
                        clazzes.add(new ArrayList<Clazz>());
                    }
                    // The padding loop above guarantees index 1 exists here.
                    clazzes.get(1).add(clazz);
                    this.courseMap.put(1, course);
                    if (course.test != null) {
                        this.testApiMap.put(1, course);
                    }
                } else if (clazz.difficulty == 30 || clazz.difficulty == 130) {
                    while (clazzes.size() < 3) {
                        if (!this.courseMap.containsKey(clazzes.size())) this.courseMap.put(clazzes.size(), course);
                        clazzes.add(new ArrayList<Clazz>());
                    }
                    clazzes.get(2).add(clazz);
                    this.courseMap.put(2, course);
                    if (course.test != null) {
                        this.testApiMap.put(2, course);
                    }
                }
            }
            // A course without classes keeps its list position, so its level still shows.
            if (!this.courseMap.containsKey(i)) this.courseMap.put(i, course);
        }
        // The list is told of the change only after all three maps are rebuilt.
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // Counts courseMap entries, not class lists; in the setData example this gives 3 groups
        // while clazzes holds 2.
        return courseMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One extra child for the test row when the group has a test course, and groups without a
        // class list count only that row. For example, 3 classes plus a test give 4 children.
        int test = (testApiMap.get(groupPosition) == null) ? 0 : 1;
        return test + (groupPosition >= clazzes.size() ? 0 : clazzes.get(groupPosition).size());
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the class list, not the course.
        return clazzes.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The position just after the last class is the test row, which has no Clazz, so it yields
        // null; with 3 classes, child 3 gives null.
        return childPosition == clazzes.get(groupPosition).size() ? null : clazzes.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, unique only within a group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Locked and unlocked headers have their own layouts, so a header is only recycled for a group
     * with the same lock state.
     */
    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // 0 for unlocked and 1 for locked; this must match the layout getGroupView inflates, or a
        // recycled header could carry the wrong layout.
        return courseMap.get(groupPosition).unlocked ? 0 : 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled header was inflated for the same lock state (see getGroupType). Only the
        // listener and title are reapplied below.
        GroupViewHolder groupViewHolder = null;
        if (convertView == null) {
            if (courseMap.get(groupPosition).unlocked) {
                convertView = mInflater.inflate(R.layout.curriculums_category, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.item_fragment_curriculums_lock_course_intermidate, parent, false);
            }
            groupViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // Setting a listener makes the locked header clickable, so it takes taps itself and they
        // do nothing.
        if (!courseMap.get(groupPosition).unlocked) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        // The title depends on position and on the group course's difficulty, where above 100
        // picks the second set of names. For example, group 0 with a course of difficulty 110
        // reads Essentials, and with 10 it reads basic.
        if (groupPosition == 0) {
            if (courseMap.get(0).difficulty > 100) {
                groupViewHolder.title.setText(R.string.Essentials);
            } else {
                groupViewHolder.title.setText(R.string.curriculum_basic);
            }
        }

        if (groupPosition == 1) {
            if (courseMap.get(1).difficulty > 100) {
                groupViewHolder.title.setText(R.string.Advanced);
            } else {
                groupViewHolder.title.setText(R.string.curriculum_intermediate);
            }
        }

        if (groupPosition == 2) {
            if (courseMap.get(2).difficulty > 100) {
                groupViewHolder.title.setText(R.string.Expert);
            } else {
                groupViewHolder.title.setText(R.string.curriculum_advanced);
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A row is inflated only when none is recycled; its holder goes in the tag, where the fill
        // methods read it back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_expandable_list_view_fragment_curriculum, parent, false);
            ChildViewHolder childViewHolder = new ChildViewHolder(convertView);
            convertView.setTag(childViewHolder);
        }
        // A recycled row may still show another kind of cell, so all three sections are hidden
        // before one is shown.
        convertView.findViewById(R.id.newClazzRoot).setVisibility(View.GONE);
        convertView.findViewById(R.id.testRoot).setVisibility(View.GONE);
        convertView.findViewById(R.id.oldClazzRoot).setVisibility(View.GONE);
        // The test row is only ever the last child, and only in a group with a test; every other
        // position indexes the class list directly.
        if (isLastChild && this.testApiMap.containsKey(groupPosition)) {
            convertView.findViewById(R.id.testRoot).setVisibility(View.VISIBLE);
            convertView = this.inflateTestCell(groupPosition, childPosition, convertView, parent);
        } else {
            final Clazz clazz = this.clazzes.get(groupPosition).get(childPosition);
            // Difficulties 10, 20 and 30 fall below 100 and use the old cell; 110, 120 and 130 use
            // the new one.
            if (clazz.difficulty < 100) {
                // Old style.
                convertView.findViewById(R.id.oldClazzRoot).setVisibility(View.VISIBLE);
                convertView = this.inflateOldStyleClazzCell(groupPosition, childPosition, convertView, parent);
            } else {
                // New style.
                convertView.findViewById(R.id.newClazzRoot).setVisibility(View.VISIBLE);
                convertView = this.inflateNewStyleClazzCell(groupPosition, childPosition, convertView, parent);
            }
        }
        return convertView;
    }

    /**
     * Fills the test section from the test of the group's course in testApiMap and wires the test
     * button.
     */
    private View inflateTestCell(final int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder = (ChildViewHolder) convertView.getTag();
        Test test = this.testApiMap.get(groupPosition).test;
        if (test != null) {
            childViewHolder.textViewTestTitle.setText(test.name);

            String pointsString = Utils.NUMBER_FORMATTER.format(test.points);
            String pointsTotalText = Utils.NUMBER_FORMATTER.format(test.pointsTotal);

            // The leading space and the " / " prefix let the two texts sit side by side as points
            // over total.
            childViewHolder.textViewTestPoints.setText(" " + pointsString);
            childViewHolder.textViewTestPointsTotal.setText(" / " + pointsTotalText);
            // The score is shown as given with a percent sign, so 85 becomes "85%".
            childViewHolder.textViewTestScore.setText(test.score + "%");

            // Coins.
            ArrayList<ImageView> coins = new ArrayList<>();
            coins.add(childViewHolder.imageViewTestCoin00);
            coins.add(childViewHolder.imageViewTestCoin01);
            coins.add(childViewHolder.imageViewTestCoin02);
            coins.add(childViewHolder.imageViewTestCoin03);
            coins.add(childViewHolder.imageViewTestCoin04);
            // Set visible coins based on coinsTotal.
            for (int i = 0; i < test.coinsTotal && i < coins.size(); i++) {
                coins.get(i).setVisibility(View.VISIBLE);
                // Earned coins get the coin image, the rest the gray one.
                if (i < test.coins) {
                    coins.get(i).setImageResource(R.drawable.coin);
                } else {
                    coins.get(i).setImageResource(R.drawable.coin_gray);
                }
            }
            // Accessibility
            childViewHolder.imageViewTestCoin00.setContentDescription(mContext.getString(R.string.curriculum_you_have_earned) + test.coins + mContext.getString(R.string.curriculum_out_of) + test.coinsTotal + mContext.getString(R.string.curriculum_coins));

            // Image
            ImageView levelImage = childViewHolder.imageViewTestImage;
            // Compared ignoring case, so "Advanced" and "ADVANCED" both get the rocket image.
            if (test.level.equalsIgnoreCase("advanced")) {
                levelImage.setImageResource(R.drawable.rocket);
            } else if (test.level.equalsIgnoreCase("intermediate")) {
                levelImage.setImageResource(R.drawable.plane);
            }

            // Set test button background based on group position.
            if (groupPosition == 2) {
                childViewHolder.buttonTest.setBackgroundResource(R.drawable.red_selector);
            } else if (groupPosition == 1) {
                childViewHolder.buttonTest.setBackgroundResource(R.drawable.yellow_selector);
            } else {
                childViewHolder.buttonTest.setBackgroundResource(R.drawable.blue_selector);
            }

            // Button.
            if (test.passed) {
                childViewHolder.buttonTest.setText(R.string.curriculum_review_test);
            } else if (test.inProgress) {
                childViewHolder.buttonTest.setText(R.string.curriculum_resume_test);
            } else if (test.completed) {
                childViewHolder.buttonTest.setText(R.string.curriculum_retake_test);
            }

            // The course is looked up when tapped, not when bound, so after setData the tap
            // reports the group's current test course.
            childViewHolder.buttonTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTestClickListener != null) {
                        onTestClickListener.onTestClicked(v, testApiMap.get(groupPosition));
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Fills the new-style class section: name, action text, thumbnail, new marker, points and
     * coins.
     */
    private View inflateNewStyleClazzCell(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder = (ChildViewHolder) convertView.getTag();
        // Class data.
        final Clazz clazz = this.clazzes.get(groupPosition).get(childPosition);
        childViewHolder.textViewClazzName.setText(clazz.name);

        // Button text.
        if (clazz.inProgress) {
            childViewHolder.buttonTakeClass.setText(R.string.curriculum_resume_class);
        } else if (clazz.completed) {
            childViewHolder.buttonTakeClass.setText(R.string.curriculum_retake_class);
        } else {
            childViewHolder.buttonTakeClass.setText(R.string.curriculum_begin_class);
        }
        // The handler holds the class bound here; each bind replaces the handler, so a recycled
        // row reports its current class.
        childViewHolder.buttonTakeClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTakeClassClickListener != null) {
                    onTakeClassClickListener.onTakeClassClicked(v, clazz);
                }
            }
        });

        // Every "s1600" in the thumbnail URL becomes "s400" before loading.
        Utils.loadImageWithPicasso(convertView.getContext(), clazz.thumbnail.replace("s1600", "s400"), childViewHolder.imageViewClazz);
        // Is new image.
        if (clazz.isNew) {
            childViewHolder.viewIsNew.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the row's layout does not
            // shift.
            childViewHolder.viewIsNew.setVisibility(View.INVISIBLE);
        }

        // Score.
        childViewHolder.textViewPointsEarned.setText("" + clazz.points);
        childViewHolder.textViewPointsTotal.setText("" + clazz.pointsTotal);
        // Coins.
        childViewHolder.textViewBoostCoinEarned.setText("" + clazz.coinsEarned);
        childViewHolder.textViewBoostCoinTotal.setText("" + clazz.coinsTotal);
        // Any earned coin turns the count yellow and shows the coin image; zero earned shows gray
        // text and the gray coin.
        if (clazz.coinsEarned > 0) {
            childViewHolder.textViewBoostCoinEarned.setTextColor(mContext.getResources().getColor(R.color.coin_yellow));
            childViewHolder.imageViewCoin.setImageResource(R.drawable.coin);
        } else {
            childViewHolder.textViewBoostCoinEarned.setTextColor(Color.parseColor("#999999"));
            childViewHolder.imageViewCoin.setImageResource(R.drawable.coin_gray);
        }
        return convertView;
    }

    /**
     * Fills the old-style section; unlike the new cell it shows no coins and no new marker.
     */
    private View inflateOldStyleClazzCell(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder = (ChildViewHolder) convertView.getTag();
        final Clazz clazz = this.clazzes.get(groupPosition).get(childPosition);
        childViewHolder.oldClazzTitle.setText(clazz.name);
        childViewHolder.oldClazzPoints.setText("" + clazz.points);
        childViewHolder.oldClazzPointsTotal.setText(" / " + clazz.pointsTotal);
        if (clazz.inProgress) {
            childViewHolder.oldClazzButton.setText(R.string.curriculum_resume_class);
        } else if (clazz.completed) {
            childViewHolder.oldClazzButton.setText(R.string.curriculum_retake_class);
        } else {
            childViewHolder.oldClazzButton.setText(R.string.curriculum_begin_class);
        }
        // Same tap rule as the new cell: the class bound here goes to the listener.
        childViewHolder.oldClazzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTakeClassClickListener != null) {
                    onTakeClassClickListener.onTakeClassClicked(v, clazz);
                }
            }
        });
        Utils.loadImageWithPicasso(mContext, clazz.thumbnail.replace("s1600", "s400"), childViewHolder.oldClazzImageView);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Receives the tapped button and the class its row was bound to.
     */
    public interface OnTakeClassClickListener {
        void onTakeClassClicked(View v, Clazz clazz);
    }

    /**
     * Receives the tapped button and the group's course, whose test field holds the test.
     */
    public interface OnTestClickListener {
        void onTestClicked(View v, Course course);
    }

    /**
     * Both header layouts are read through this one holder, so each needs a TextView with this
     * title id.
     */
    private class GroupViewHolder {
        TextView title;

        public GroupViewHolder(View rootView) {
            title = (TextView) rootView.findViewById(android.support.design.R.id.title);
        }
    }

    /**
     * The child layout holds all three sections, so each of their views is looked up once when the
     * row is inflated and reused on every bind.
     */
    private class ChildViewHolder {
        TextView textViewClazzName;

        TextView textViewBoostCoinEarned;
        TextView textViewBoostCoinTotal;

        TextView textViewPointsEarned;
        TextView textViewPointsTotal;

        ImageView imageViewCoin;

        Button buttonTakeClass;

        ImageView imageViewClazz;

        View viewIsNew;

        // Old style class
        TextView oldClazzTitle;

        TextView oldClazzPoints;

        TextView oldClazzPointsTotal;

        Button oldClazzButton;

        ImageView oldClazzImageView;

        //  Test.
        Button buttonTest;
        TextView textViewTestTitle;
        TextView textViewTestPoints;
        TextView textViewTestPointsTotal;
        TextView textViewTestScore;

        ImageView imageViewTestCoin00;
        ImageView imageViewTestCoin01;
        ImageView imageViewTestCoin02;
        ImageView imageViewTestCoin03;
        ImageView imageViewTestCoin04;

        ImageView imageViewTestImage;

        public ChildViewHolder(View rootView) {
            // New style class cell.
            this.textViewClazzName = (TextView) rootView.findViewById(R.id.textViewClazzName);
            this.textViewBoostCoinEarned = (TextView) rootView.findViewById(R.id.textViewBoostsCoinEarned);
            this.textViewBoostCoinTotal = (TextView) rootView.findViewById(R.id.teextViewBoostsCoinsTotal);
            this.textViewPointsEarned = (TextView) rootView.findViewById(R.id.textViewPointsEarned);
            this.textViewPointsTotal = (TextView) rootView.findViewById(R.id.textViewPointsTotal);
            this.imageViewCoin = (ImageView) rootView.findViewById(R.id.imageViewCoin);
            this.buttonTakeClass = (Button) rootView.findViewById(R.id.buttonTakeClass);
            this.imageViewClazz = (ImageView) rootView.findViewById(R.id.imageViewClazz);
            this.viewIsNew = rootView.findViewById(R.id.viewIsNew);

            // Old style cell.
            this.oldClazzTitle = (TextView) rootView.findViewById(R.id.clazz_title);
            this.oldClazzPoints = (TextView) rootView.findViewById(R.id.clazz_points);
            this.oldClazzPointsTotal = (TextView) rootView.findViewById(R.id.clazz_pointstotal);
            this.oldClazzButton = (Button) rootView.findViewById(R.id.clazz_cta);
            this.oldClazzImageView = (ImageView) rootView.findViewById(R.id.clazz_image);

            // Test.
            this.buttonTest = (Button) rootView.findViewById(R.id.test_button);
            this.textViewTestTitle = (TextView) rootView.findViewById(R.id.test_title);
            this.textViewTestPoints = (TextView) rootView.findViewById(R.id.test_points);
            this.textViewTestPointsTotal = (TextView) rootView.findViewById(R.id.test_pointstotal);
            this.textViewTestScore = (TextView) rootView.findViewById(R.id.test_score);
            this.imageViewTestCoin00 = (ImageView) rootView.findViewById(R.id.test_coin00);
            this.imageViewTestCoin01 = (ImageView) rootView.findViewById(R.id.test_coin01);
            this.imageViewTestCoin02 = (ImageView) rootView.findViewById(R.id.test_coin02);
            this.imageViewTestCoin03 = (ImageView) rootView.findViewById(R.id.test_coin03);
            this.imageViewTestCoin04 = (ImageView) rootView.findViewById(R.id.test_coin04);
            this.imageViewTestImage = (ImageView) rootView.findViewById(R.id.test_image);
        }

    }

}
