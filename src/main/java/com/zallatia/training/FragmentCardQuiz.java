/*
 * Shows one quiz card and reports each answer pick to a listener as an answer index and a selected
 * flag. refreshCard picks one of four presentations: the reveal panel when the card already has a
 * stateAnswer, otherwise a four-cell grid, a checkbox list, or a list of up to five buttons,
 * chosen by cardType. Each presentation makes its own group visible and hides the other groups and
 * the reveal. List and grid buttons are kept mutually exclusive by setRadioButtonChecked, which
 * reports every other button as deselected before reporting the pick. Checkboxes report each
 * toggle on its own, so several answers can be selected at once.
 */
package com.zallatia.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.apps.trainup.R;
import com.google.gson.Gson;
import com.zallatia.data.curriculumdetails.CurriculumCardQuiz;
import com.zallatia.utils.AnimatedBgView;

import java.util.ArrayList;

public class FragmentCardQuiz extends Fragment {

    /**
     * Set by create or parsed from the arguments in onCreate, then replaced by refreshCard;
     * stateAnswer, stateCorrect, statePoints, hint and affirmation drive the reveal panel.
     */
    CurriculumCardQuiz cardData;

    /**
     * Called from every list, grid and checkbox handler without a null check, so it must be set
     * before any of those views can change state.
     */
    AnswerSelectedListener answerSelectedListener;

    public interface AnswerSelectedListener {
        /**
         * index is the position in cardData.answers: 0 to 4 in the list and checkbox views, 0 to 3
         * in the grid. state is true when that answer becomes selected and false when it is
         * cleared.
         */
        void answerSelected(int index, boolean state);
    }

    /**
     * The fields are set directly on the new instance, so the card stays the one the class or
     * test updates. A copy of the card goes into the arguments for a fragment the system
     * recreates. The listener must be non-null, because every list, grid and checkbox handler
     * calls it without a check.
     */
    public static Fragment create(CurriculumCardQuiz data, AnswerSelectedListener listener) {
        FragmentCardQuiz f = new FragmentCardQuiz();
        f.cardData = data;
        f.answerSelectedListener = listener;
        Bundle args = new Bundle();
        args.putString("CARD", new Gson().toJson(data));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system: the card comes from the arguments, and the answers go to the
        // class or test holding this card.
        if (cardData == null) {
            cardData = new Gson().fromJson(getArguments().getString("CARD"), CurriculumCardQuiz.class);
            answerSelectedListener = new AnswerSelectedListener() {
                @Override
                public void answerSelected(int index, boolean state) {
                    ((BaseClazzTestFragment) getParentFragment()).setAnswerSelected(index, state);
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.curriculum_card_quiz, null);

        final TextView question = (TextView) root.findViewById(R.id.quiz_question);
        // The question is set only here, so a later refreshCard with a different quiz keeps the
        // heading of the first card.
        question.setText(cardData.heading);

        refreshCard(cardData, root);
        return root;
    }

    /**
     * Replaces the card and redraws the answer area for it. root may be null, in which case each
     * show method falls back to getView(), so a null root works only once the view exists.
     */
    public void refreshCard(CurriculumCardQuiz quiz, View root)
    {
        cardData = quiz;

        // stateAnswer is checked first, so an answered card always shows the reveal whatever its
        // cardType. cardType is compared ignoring case and must be non-null on this path; "radio"
        // and any other unmatched value fall through to the list view.
        if( cardData.stateAnswer != null)
            showReveal(root);
        else if(cardData.cardType.equalsIgnoreCase("grid")) // 4 asset grid
            showAnswersGrid(root);
        else if(cardData.cardType.equalsIgnoreCase("check"))
            showAnswersCheckbox(root);
        else
            showAnswersList(root);
    }

    /**
     * Shows the result of an answered card in place of every answer group: green with the points
     * or an affirmation when stateCorrect is true, red with the hint or the points otherwise.
     */
    public void showReveal(View root)
    {
        if(root == null)
            root = this.getView();

        View revealViewGroup = root.findViewById(R.id.quiz_reveal);
        revealViewGroup.setVisibility(View.VISIBLE);
        RadioGroup answerGroup = (RadioGroup) root.findViewById(R.id.quiz_answersListGroup);
        answerGroup.setVisibility(View.INVISIBLE);
        View answerGrid = root.findViewById(R.id.quiz_answersGridGroup);
        answerGrid.setVisibility(View.INVISIBLE);
        View answerCheckboxes = root.findViewById(R.id.quiz_answersCheckboxGroup);
        answerCheckboxes.setVisibility(View.INVISIBLE);

        TextView revealTitle = (TextView) revealViewGroup.findViewById(R.id.quiz_revealtitle);
        TextView revealSubTitle = (TextView) revealViewGroup.findViewById(R.id.quiz_revealsubtitle);
        TextView revealPoints = (TextView) revealViewGroup.findViewById(R.id.quiz_revealpoints);
        AnimatedBgView bgView = (AnimatedBgView) revealViewGroup.findViewById(R.id.animatedBgView);

        // A non-empty affirmation is shown in its own view and hides the points line, so the two
        // never appear together on a correct card.
        if(cardData.stateCorrect)
        {
            revealTitle.setText(R.string.fragmentCardQuiz_correct);
            bgView.setColor(getResources().getColor(R.color.actionbar_green));
            revealSubTitle.setText(R.string.fragmentCardQuiz_you_are_awesome);
            revealPoints.setText("\n" + cardData.statePoints + getString(R.string.fragmentCardQuiz_pts));
            revealPoints.setTextColor(getResources().getColor(R.color.actionbar_green));
            if(cardData.affirmation != null && !cardData.affirmation.isEmpty()) {
                TextView textViewAffirmation = (TextView) revealViewGroup.findViewById(R.id.textViewAffirmation);
                textViewAffirmation.setVisibility(View.VISIBLE);
                textViewAffirmation.setText(cardData.affirmation);
                revealPoints.setVisibility(View.GONE);
            }
        }
        else
        {
            revealTitle.setText(R.string.fragmentCardQuiz_oops);
            bgView.setColor(getResources().getColor(R.color.actionbar_red));

            revealSubTitle.setText(" ");

            // A non-empty hint takes the points line over in body style. Without a hint the line
            // shows the points in red, for example statePoints 0 gives a newline, "0", then the
            // pts string.
            if(cardData.hint != null && cardData.hint.length() > 0)
            {
                revealPoints.setTextAppearance(getActivity(), R.style.Body);
                revealPoints.setText("\n" + cardData.hint + " \n");
            }
            else {
                revealPoints.setText("\n" + cardData.statePoints + getString(R.string.fragmentCardQuiz_pts));
                revealPoints.setTextColor(getResources().getColor(R.color.actionbar_red));
            }
        }

        // Runs for both outcomes, after the background color has been set for this result.
        bgView.runExpandAnimation();
    }

    /**
     * Builds the vertical list of up to five answers, each button labelled with a letter prefix.
     * Slots without an answer are not made visible here.
     */
    public void showAnswersList(View root)
    {
        if(root == null)
            root = this.getView();

        View reveal = root.findViewById(R.id.quiz_reveal);
        reveal.setVisibility(View.INVISIBLE);

        RadioGroup answerGroup = (RadioGroup) root.findViewById(R.id.quiz_answersListGroup);
        answerGroup.setVisibility(View.VISIBLE);
        View answerGrid = root.findViewById(R.id.quiz_answersGridGroup);
        answerGrid.setVisibility(View.INVISIBLE);
        View answerCheckboxes = root.findViewById(R.id.quiz_answersCheckboxGroup);
        answerCheckboxes.setVisibility(View.INVISIBLE);

        // In "radio" mode the buttons keep their own look. Any other list type makes the
        // background and button drawable transparent and shows an animated background behind each
        // row.
        boolean isRadio = cardData.cardType.equalsIgnoreCase("radio") ? true : false;

        // Holds only the buttons actually filled, in answer order, so position i in this list is
        // answer i; setRadioButtonChecked depends on that match.
        final ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();

        // Each block fills one fixed slot from one answer, so only the first five answers can ever
        // appear.
        if(cardData.answers.size() > 0)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(0);

            final RadioButton button0 = (RadioButton) root.findViewById(R.id.quiz_answer0);
            buttons.add(button0);

            // Declared final so the handler below can capture it; it stays null in radio mode, and
            // the handler then skips the animation.
            final AnimatedBgView bgView;

            if(!isRadio)
            {
                bgView = (AnimatedBgView)root.findViewById(R.id.quiz_answer0_bg);
                bgView.setVisibility(View.VISIBLE);
                button0.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                button0.setButtonDrawable(android.R.color.transparent);
            }else
                bgView = null;

            // Only a check starts setRadioButtonChecked. The uncheck that method causes on other
            // buttons only clears their backgrounds here, so one pick produces a single round of
            // reports.
            button0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(bgView != null) {
                        if(isChecked) bgView.runExpandAnimation();
                        else bgView.clear();
                    }
                    if(isChecked) setRadioButtonChecked(0, buttons);
                }
            });
            button0.setVisibility(View.VISIBLE);
            // The letter string comes first, so answer 0 reads as the A prefix followed by its
            // text.
            button0.setText( getString(R.string.fragmentCardQuiz_A) + answer.answer);

        }

        if(cardData.answers.size() > 1)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(1);

            final RadioButton button1 = (RadioButton) root.findViewById(R.id.quiz_answer1);
            buttons.add(button1);
            final AnimatedBgView bgView;

            if(!isRadio)
            {
                bgView = (AnimatedBgView)root.findViewById(R.id.quiz_answer1_bg);
                bgView.setVisibility(View.VISIBLE);
                button1.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                button1.setButtonDrawable(android.R.color.transparent);
            }else
                bgView = null;

            button1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(bgView != null) {
                    if(isChecked) bgView.runExpandAnimation();
                    else bgView.clear();
                }
                if(isChecked) setRadioButtonChecked(1, buttons);
                }
            });
            button1.setVisibility(View.VISIBLE);
            button1.setText(getString(R.string.fragmentCardQuiz_B) + answer.answer);
        }

        if(cardData.answers.size() > 2)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(2);

            final RadioButton button2 = (RadioButton) root.findViewById(R.id.quiz_answer2);
            buttons.add(button2);
            final AnimatedBgView bgView;

            if(!isRadio)
            {
                bgView = (AnimatedBgView)root.findViewById(R.id.quiz_answer2_bg);
                bgView.setVisibility(View.VISIBLE);
                button2.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                button2.setButtonDrawable(android.R.color.transparent);
            }else
                bgView = null;

            button2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(bgView != null) {
                    if(isChecked) bgView.runExpandAnimation();
                    else bgView.clear();
                }

                if(isChecked) setRadioButtonChecked(2, buttons);
                }
            });
            button2.setVisibility(View.VISIBLE);
            button2.setText(getString(R.string.fragmentCardQuiz_C) + answer.answer);
        }

        if(cardData.answers.size() > 3)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(3);

            final RadioButton button3 = (RadioButton) root.findViewById(R.id.quiz_answer3);
            buttons.add(button3);
            final AnimatedBgView bgView;

            if(!isRadio)
            {
                bgView = (AnimatedBgView)root.findViewById(R.id.quiz_answer3_bg);
                bgView.setVisibility(View.VISIBLE);
                button3.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                button3.setButtonDrawable(android.R.color.transparent);
            }else
                bgView = null;

            button3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(bgView != null) {
                    if(isChecked) bgView.runExpandAnimation();
                    else bgView.clear();
                }

                if(isChecked) setRadioButtonChecked(3, buttons);
            }
            });
            button3.setVisibility(View.VISIBLE);
            button3.setText(getString(R.string.fragmentCardQuiz_D) + answer.answer);
        }

        // Fifth and last slot; a sixth answer or any later one is never shown.
        if(cardData.answers.size() > 4)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(4);

            final RadioButton button4 = (RadioButton) root.findViewById(R.id.quiz_answer4);
            buttons.add(button4);

            final AnimatedBgView bgView;

            if(!isRadio)
            {
                bgView = (AnimatedBgView)root.findViewById(R.id.quiz_answer4_bg);
                bgView.setVisibility(View.VISIBLE);
                button4.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                button4.setButtonDrawable(android.R.color.transparent);
            }else
                bgView = null;

            button4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(bgView != null) {
                        if(isChecked) bgView.runExpandAnimation();
                        else bgView.clear();
                    }

                    if(isChecked) setRadioButtonChecked(4, buttons);
                }
            });
            button4.setVisibility(View.VISIBLE);
            button4.setText(getString(R.string.fragmentCardQuiz_E) + answer.answer);
        }
    }

    /**
     * Keeps at most one button checked and tells the listener about every one. With three buttons
     * and checkedId 1, buttons 0 and 2 are unchecked and reported as (0, false) and (2, false),
     * then (1, true) is sent. Buttons that were already unchecked are still reported as false.
     */
    private void setRadioButtonChecked(int checkedId, ArrayList<RadioButton> buttons) {
        for(int i=0; i<buttons.size(); i++)
        {
            RadioButton button = buttons.get(i);

            if(i != checkedId) {
                button.setChecked(false);
                answerSelectedListener.answerSelected(i, false);
            }
        }
        // Sent after the loop, so the listener always sees the deselections before the selection.
        answerSelectedListener.answerSelected(checkedId, true);
    }

    /**
     * Builds a four-cell grid that shows the answer text without letter prefixes, each cell with
     * its animated background made visible. Answers beyond the fourth are ignored, and handlers
     * are set on all four cells even when fewer answers exist.
     */
    public void showAnswersGrid(View root)
    {
        if(root == null)
            root = this.getView();

        View reveal = root.findViewById(R.id.quiz_reveal);
        reveal.setVisibility(View.INVISIBLE);

        RadioGroup answerGroup = (RadioGroup) root.findViewById(R.id.quiz_answersListGroup);
        answerGroup.setVisibility(View.INVISIBLE);
        View answerGrid = root.findViewById(R.id.quiz_answersGridGroup);
        answerGrid.setVisibility(View.VISIBLE);
        View answerCheckboxes = root.findViewById(R.id.quiz_answersCheckboxGroup);
        answerCheckboxes.setVisibility(View.INVISIBLE);

        final RadioButton button0 = (RadioButton) root.findViewById(R.id.quiz_gridAnswer0);
        final RadioButton button1 = (RadioButton) root.findViewById(R.id.quiz_gridAnswer1);
        final RadioButton button2 = (RadioButton) root.findViewById(R.id.quiz_gridAnswer2);
        final RadioButton button3 = (RadioButton) root.findViewById(R.id.quiz_gridAnswer3);

        final AnimatedBgView bgView0 = (AnimatedBgView)root.findViewById(R.id.quiz_gridAnswer0_bg);
        final AnimatedBgView bgView1 = (AnimatedBgView)root.findViewById(R.id.quiz_gridAnswer1_bg);
        final AnimatedBgView bgView2 = (AnimatedBgView)root.findViewById(R.id.quiz_gridAnswer2_bg);
        final AnimatedBgView bgView3 = (AnimatedBgView)root.findViewById(R.id.quiz_gridAnswer3_bg);

        // Only filled cells are added, so a hidden cell is never unchecked or reported by
        // setRadioButtonChecked.
        final ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();

        if(cardData.answers.size() > 0)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(0);

            button0.setVisibility(View.VISIBLE);
            button0.setText(answer.answer);
            bgView0.setVisibility(View.VISIBLE);
            buttons.add(button0);
        }

        if(cardData.answers.size() > 1)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(1);

            button1.setVisibility(View.VISIBLE);
            button1.setText(answer.answer);
            bgView1.setVisibility(View.VISIBLE);
            buttons.add(button1);
        }

        if(cardData.answers.size() > 2)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(2);

            button2.setVisibility(View.VISIBLE);
            button2.setText(answer.answer);
            bgView2.setVisibility(View.VISIBLE);
            buttons.add(button2);
        }

        if(cardData.answers.size() > 3)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(3);

            button3.setVisibility(View.VISIBLE);
            button3.setText(answer.answer);
            bgView3.setVisibility(View.VISIBLE);
            buttons.add(button3);
        }

        // Unlike the list view, every grid cell always has a background: a check expands it and
        // reports the pick, while an uncheck only clears it.
        button0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                bgView0.runExpandAnimation();
                setRadioButtonChecked(0, buttons);
            }
            else
            {
                bgView0.clear();
            }
        }
        });

        button1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                bgView1.runExpandAnimation();
                setRadioButtonChecked(1, buttons);
            }
            else
            {
                bgView1.clear();
            }
        }
        });

        button2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
            bgView2.runExpandAnimation();
            setRadioButtonChecked(2, buttons);
        }
            else
            {
                bgView2.clear();
            }
        }
        });

        button3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                bgView3.runExpandAnimation();
                setRadioButtonChecked(3, buttons);
            }
                else
                {
                bgView3.clear();
            }
            }
        });

    }

    /**
     * Shows up to five independent checkboxes with plain answer text. There is no exclusion step,
     * so any number of answers can be reported as selected at the same time.
     */
    public void showAnswersCheckbox(View root)
    {
        if(root == null)
            root = this.getView();

        View reveal = root.findViewById(R.id.quiz_reveal);
        reveal.setVisibility(View.INVISIBLE);

        RadioGroup answerGroup = (RadioGroup) root.findViewById(R.id.quiz_answersListGroup);
        answerGroup.setVisibility(View.INVISIBLE);
        View answerGrid = root.findViewById(R.id.quiz_answersGridGroup);
        answerGrid.setVisibility(View.INVISIBLE);
        View answerCheckboxes = root.findViewById(R.id.quiz_answersCheckboxGroup);
        answerCheckboxes.setVisibility(View.VISIBLE);

        final CheckBox checkbox0 = (CheckBox) root.findViewById(R.id.quiz_checkbox0);
        final CheckBox checkbox1 = (CheckBox) root.findViewById(R.id.quiz_checkbox1);
        final CheckBox checkbox2 = (CheckBox) root.findViewById(R.id.quiz_checkbox2);
        final CheckBox checkbox3 = (CheckBox) root.findViewById(R.id.quiz_checkbox3);
        final CheckBox checkbox4 = (CheckBox) root.findViewById(R.id.quiz_checkbox4);

        if(cardData.answers.size() > 0)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(0);

            checkbox0.setVisibility(View.VISIBLE);
            checkbox0.setText(answer.answer);
        }

        if(cardData.answers.size() > 1)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(1);

            checkbox1.setVisibility(View.VISIBLE);
            checkbox1.setText(answer.answer);
        }

        if(cardData.answers.size() > 2)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(2);

            checkbox2.setVisibility(View.VISIBLE);
            checkbox2.setText(answer.answer);
        }

        if(cardData.answers.size() > 3)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(3);

            checkbox3.setVisibility(View.VISIBLE);
            checkbox3.setText(answer.answer);
        }

        if(cardData.answers.size() > 4)
        {
            CurriculumCardQuiz.Answer answer = cardData.answers.get(4);

            checkbox4.setVisibility(View.VISIBLE);
            checkbox4.setText(answer.answer);
        }

        // Each toggle goes straight to the listener with its own state, both when checked and when
        // unchecked.
        checkbox0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                answerSelectedListener.answerSelected(0, isChecked);
            }
        });

        checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                answerSelectedListener.answerSelected(1, isChecked);
            }
        });

        checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                answerSelectedListener.answerSelected(2, isChecked);
            }
        });

        checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                answerSelectedListener.answerSelected(3, isChecked);
            }
        });

        checkbox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                answerSelectedListener.answerSelected(4, isChecked);
            }
        });

    }

}
