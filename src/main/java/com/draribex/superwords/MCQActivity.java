/*
 * Runs the multiple-choice stage that follows the flashcards: one question per word to learn,
 * first from word to meaning, then, in a reshuffled second set, from meaning to word.
 * showNextQuestion pops from the current mode's stack, switches to reverse when the direct stack
 * is empty and starts WriteActivity when the reverse stack is empty. A wrong click marks the word
 * meaning as having errors, colours the buttons and puts the question back at the bottom of its
 * stack. One set of answer buttons is built at start and relabelled for every question.
 */
package com.draribex.superwords;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draribex.superwords.model.Question;
import com.draribex.superwords.model.WordMeaningExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class MCQActivity extends BaseLearnActivity {

    /**
     * Opened in onCreate, used by the Question variant builders in createTest, closed in
     * onDestroy.
     */
    private DDataSource datasource;

    protected Stack<Question> questions_1;
    protected Stack<Question> questions_2;
    /**
     * Button i shows variant i of the current question, so a question may not have more variants
     * than there are buttons.
     */
    protected List<Button> buttons;
    protected Question current_question;

    TextView answer_text;

    TextView word_text_type;
    TextView translation_text_type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        datasource = new DDataSource(this);
        datasource.open();

        setContentView(R.layout.questions);
        initTopControls();


        answer_text = findViewById(R.id.test1);
        word_text_type = findViewById(R.id.text_type1);
        translation_text_type = findViewById(R.id.text_type2);

        // Buttons exist before either state path runs, because both end in displayQuestion, which
        // labels them.
        createButtons();

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            initState();
        }
    }

    void restoreState(Bundle state) {
        this.mode = state.getInt("form_mode");
        this.questions_1 = (Stack<Question>) state.getSerializable("questions_1");
        this.questions_2 = (Stack<Question>) state.getSerializable("questions_2");
        // The question on screen is saved on its own because it was already popped from its stack.
        this.current_question = (Question) state.getSerializable("current_question");
        this.displayQuestion();
    }

    void initState() {
        this.mode = DIRECT_MODE;
        this.createTest();
        this.showNextQuestion();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("form_mode", this.mode);
        state.putSerializable("questions_1", this.questions_1);
        state.putSerializable("questions_2", this.questions_2);
        state.putSerializable("current_question", this.current_question);
    }

    protected void createButtons() {
        // Read once from settings; createTest builds each question with the same count.
        int count_variants = this.getSettingsService().getCountVariants();
        LinearLayout panel = findViewById(R.id.layout2);
        buttons = new ArrayList<>(count_variants);
        for (int i = 0; i < count_variants; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 5);
            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params are set directly: full width, wrapped
            // height and a 5-pixel bottom margin.
            Button btn = (Button) layoutInflater.inflate(R.layout.questions_button, null);
            this.buttons.add(btn);
            btn.setLayoutParams(params);
            btn.setText(R.string.text);
            // A final copy of i per iteration, so each listener reports its own button index.
            final int ind = i;
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickButton(ind);
                }
            });
            panel.addView(btn);
        }
    }

    protected void clickButton(int ind) {
        String correct_answer = this.current_question.correct_answer;
        String buttonText = this.current_question.variants.get(ind);
        WordMeaningExt word_meaning = this.current_question.word_meaning;
        // The clicked variant is matched against the correct answer by its text.
        if (buttonText.equals(correct_answer)) {
            this.showErrors(false);
            this.showNextQuestion();
        } else {
            this.showErrors(true);
            this.showToast(l(R.string.wrong_answer));
            word_meaning.setErrors(true);
            int i = 0;

            // The clicked button turns red and any button whose text equals the correct answer
            // turns green; the question stays on screen, so the user can click again.
            for (String txt : this.current_question.variants) {
                Button btn = this.buttons.get(i);
                if (i == ind) {
                    btn.setBackgroundResource(R.color.red);
                }
                if (txt.equals(correct_answer)) {
                    btn.setBackgroundResource(R.color.green);
                }
                i++;
            }
            // The question goes back into the stack of the pass it came from, once however many
            // wrong clicks it gets.
            if (this.mode == DIRECT_MODE) {
                if (!this.questions_1.contains(this.current_question)) this.arrayUnShift(this.current_question, this.questions_1);
            } else {
                if (!this.questions_2.contains(this.current_question)) this.arrayUnShift(this.current_question, this.questions_2);
            }
        }
    }

    /**
     * Inserts at index 0, the bottom of a Stack, so the question is popped only after all others.
     * Example: [A, B] with B on top becomes [Q, A, B], and pops give B, A, then Q.
     */
    protected void arrayUnShift(Question question, Stack<Question> questions) {
        int count = questions.size();
        // setSize adds one empty slot at the end; the loop fills it by moving each element up one
        // index, starting from the top.
        questions.setSize(questions.size() + 1);
        for (int i = count; i > 0; i--) {
            questions.set(i, questions.get(i-1));
        }
        questions.set(0, question);
    }

    protected void createTest() {
        this.questions_1 = new Stack<>();
        int count_variants = getSettingsService().getCountVariants();

        // Shuffles a copy, leaving DApplication.words_to_learn in its order.
        ArrayList<WordMeaningExt> out = new ArrayList<>(DApplication.words_to_learn);
        Collections.shuffle(out);
        for (WordMeaningExt c : out) {

            Question question = new Question(c, false, count_variants);
            question.initVariants(datasource, count_variants);

            this.questions_1.push(question);
        }

        // Reshuffled so reverse questions come in a different order from direct ones.
        Collections.shuffle(out);
        this.questions_2 = new Stack<>();
        for (WordMeaningExt c : out) {
            Question question = new Question(c, true, count_variants);
            question.initVariantsReverse(datasource, count_variants);
            this.questions_2.push(question);
        }
    }

    protected void showNextQuestion() {
        if (this.mode == DIRECT_MODE) {
            if (this.questions_1.empty()) {
                this.mode = REVERSE_MODE;
                this.showNextQuestion();
                return;
            }
            this.current_question = this.questions_1.pop();
        } else {
            if (this.questions_2.empty()) {
                this.startActivity(new Intent(this, WriteActivity.class));
                return;
            }
            this.current_question = this.questions_2.pop();
        }
        // Progress receives the questions left on both stacks, including any put back after wrong
        // answers.
        this.showProgress(1, this.questions_1.size() + this.questions_2.size());
        displayQuestion();
    }

    void displayQuestion() {
        if (this.mode == DIRECT_MODE) {
            word_text_type.setText(DApplication.current_dictionary.getSourceTitle());
            translation_text_type.setText(DApplication.instance.getTypeName(this.current_question.word_meaning.getTypeId()));
            int i = 0;
            for (String txt : this.current_question.variants) {
                Button btn = this.buttons.get(i);
                // Each button is reset to gray before relabelling, which clears the red and green
                // left by a wrong answer.
                btn.setBackgroundResource(R.color.gray);
                btn.setText(txt);
                i++;
            }
            // The prompt is the word in direct mode and the meaning in reverse mode.
            answer_text.setText(this.current_question.word_meaning.getWord());
        } else {
            word_text_type.setText(DApplication.instance.getTypeName(this.current_question.word_meaning.getTypeId()));
            translation_text_type.setText(DApplication.current_dictionary.getSourceTitle());

            int i = 0;
            for (String txt : this.current_question.variants) {
                Button btn = this.buttons.get(i);
                btn.setBackgroundResource(R.color.gray);
                btn.setText(txt);
                i++;
            }
            answer_text.setText(this.current_question.word_meaning.getMeaning());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        datasource.close();
    }
}
