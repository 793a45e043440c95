/*
 * Runs a multiple-choice test over DApplication.wordsToLearn in two decks of Question objects,
 * first prompting with the source word and then with the meaning. Answers sit on buttons created
 * from the variants setting. A choice is picked by tapping or by stepping with the volume keys. It
 * is checked by a second tap, the Next button or a double press of a volume key. A correct answer
 * advances after a delay; a wrong one marks the buttons, sets the word's error flag and puts the
 * question back at the bottom of its deck. When both decks are empty, WriteActivity starts or the
 * learning state is saved.
 */
package com.draribex.superwords.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.model.Question;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.tts.WordArticulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * This form asks multiple choice questions to users
 */
public class MCQActivity extends BaseLearnActivity {
    /**
     * Time and key code of the last unpaired volume press; previousCode is -1 when no single press
     * is pending.
     */
    long previousClickTime;

    int previousCode = -1;
    
    static final long DOUBLE_CLICK_TIMEOUT = 400;
    /**
     * Delay in ms between a correct answer being marked and the next question appearing.
     */
    static final long NEXT_TIMEOUT = 800;

    TextView answer_text;
    TextView word_text_type;
    TextView translation_text_type;
    
    WordArticulator wordArticulator;


    protected Question current_question;
    /**
     * questions_1 asks source words (DIRECT_MODE) and questions_2 asks in reverse (REVERSE_MODE).
     * Both are saved across recreation.
     */
    protected Stack<Question> questions_1;
    protected Stack<Question> questions_2;

    /**
     * buttons for multiple choices. As we do not know settings before app is
     * started the buttons are created dynamically.
     */
    protected List<Button> buttons;
    /**
     * Opened in onCreate and closed in onDestroy; createTest passes it to the variant pickers.
     */
    private DDataSource datasource;
    Button nextButton;

    /**
     * createButtons runs before the state is set up, because displayQuestion fills and hides
     * buttons by index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        datasource = new DDataSource(this);
        datasource.open();

        setContentView(R.layout.learn_activity_mcq);

        initTopControls();

        answer_text = (TextView) findViewById(R.id.test1);
        word_text_type = (TextView) findViewById(R.id.text_type1);
        translation_text_type = (TextView) findViewById(R.id.text_type2);
        
        createButtons();

        nextButton = (Button) findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickCheckButton(false);
            }
        });

        wordArticulator = ServiceLocator.getInstance().getWordArticulator(this, DApplication.currentDictionary);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            initState();
        }
    }

    /**
     * selectedButton is not saved, so after recreation the question comes back with nothing
     * selected and Next disabled.
     */
    void restoreState(Bundle savedInstanceState) {
        mode = savedInstanceState.getInt("form_mode");

        questions_1 = (Stack<Question>) savedInstanceState
                .getSerializable("questions_1");
        questions_2 = (Stack<Question>) savedInstanceState
            .getSerializable("questions_2");
        current_question = (Question) savedInstanceState
                .getSerializable("current_question");

        displayQuestion();

    }

    void initState() {
        mode = DIRECT_MODE;

        createTest();
        showNextQuestion();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("form_mode", mode);

        outState.putSerializable("questions_1", questions_1);
        outState.putSerializable("questions_2", questions_2);
        outState.putSerializable("current_question", current_question);
    }

    /**
     * Create dynamic buttons for multiple choice questions.
     * The count depends on app settings.
     */
    protected void createButtons() {
        int count_variants = this.getSettingsService().getCountVariants();

        LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.mcqButtons);
        buttons = new ArrayList<>(count_variants);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < count_variants; i++) {
            // Each row is inflated without a parent and then added to mcqButtons. Every listener
            // captures its own copy of the index, so button i always reports i.
            LinearLayout ll = (LinearLayout) inflater.inflate(
                    R.layout.questions_button, null);
            Button b1 = (Button) ll.findViewById(R.id.mcqbutton);
            buttons.add(b1);

            b1.setText(R.string.text);
            final int buttonId = i;
            b1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickButton(buttonId);
                }
            });
            buttonsLayout.addView(ll);
        }
    }

    /**
     * Index into buttons of the current choice, or -1 for none; displayQuestion resets it for each
     * question.
     */
    private int selectedButton = -1;


    /**
     * Tapping the selected button again checks it, the same as pressing Next.
     */
    protected void clickButton(int buttonId) {
        if (selectedButton == buttonId) {
            clickCheckButton(false);
        } else {
            selectButton(buttonId);
        }
    }

    protected void clickCheckButton(boolean volumeClick) {
        // With no selection, or one already checked (its button is disabled), the check is ignored.
        if (selectedButton == -1 || !buttons.get(selectedButton).isEnabled()) {
            return;
        }

        // Answers are matched by string equality, so any variant whose text equals correct_answer
        // counts as correct.
        String correct_answer = current_question.correct_answer;
        String answer = current_question.variants.get(selectedButton);

        WordMeaningExt word_meaning = current_question.word_meaning;

        // The chosen button is disabled, so any further check returns early at the guard above.
        // The ding plays here only when the check came from the volume keys.
        if (answer.equals(correct_answer)) {
            showErrors(false);
            if(volumeClick){
                playDing();
            }
            Button b = buttons.get(selectedButton);
            b.setBackgroundResource(R.drawable.selector_button_correct);
            b.setEnabled(false);
            nextButton.setEnabled(false);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Not once the screen has been left.
                    if (!isDestroyed()) showNextQuestion();
                }
            }, NEXT_TIMEOUT);

        } else {
            // Only the chosen button is disabled. The correct one is highlighted but stays
            // enabled, so the user can still select and check it, which takes the correct branch
            // and moves on.
            showErrors(true);
            nextButton.setEnabled(false);
            showToast(l(R.string.wrong_answer));
            
            //save question as problem question
            word_meaning.setErrors(true);
            
            wordArticulator.playSound(R.raw.error, 500);
            
            //blocking correct choices and blocking wrong button
            int i = 0;
            // Relies on variant i being shown on button i, as displayQuestion set them.
            for(String v: current_question.variants) {
                Button b = buttons.get(i);
                if(i == selectedButton) {
                    b.setBackgroundResource(R.drawable.selector_button_incorrect);
                    b.setEnabled(false);
                }
                if(v.equals(correct_answer)) {
                    b.setBackgroundResource(R.drawable.selector_button_correct);
                }
                i++;
            }
            
            //putting question back to the deck again
            if(mode == DIRECT_MODE) {
                // The question stays on screen and is also put at index 0 of its deck. Since pop
                // takes from the top, it returns only after every other remaining question of that
                // pass.
                this.arrayUnShift(current_question, questions_1);    
            } else {
                this.arrayUnShift(current_question, questions_2);
            }
        }
    }

    /**
     * inserts question to the beginning of the deck (as opposed to push).
     */
    protected void arrayUnShift(Question current_question, Stack<Question> que) {
        // setSize adds a null slot at the end, and elements are copied up one place from the top
        // down so none is overwritten before it moves. For example, [A, B, C] grows to [A, B, C,
        // null], the loop yields [A, A, B, C], and Q lands at index 0; pops then give C, B, A, Q.
        int len = que.size();
        que.setSize(que.size() + 1);
        for (int i = len; i > 0; i--) {
            que.set(i, que.get(i - 1));
        }
        que.set(0, current_question);
    }

    /**
     * Create a test based on current word list
     */
    protected void createTest() {
        Question question;

        questions_1 = new Stack<>();

        int count_variants = getSettingsService().getCountVariants();

        // Every word gets one question per deck, and the whole shuffled copy is the pool the
        // variants are drawn from. The copy is shuffled again before the second deck so the two
        // passes run in different orders.
        ArrayList<WordMeaningExt> old_words = new ArrayList<>(DApplication.wordsToLearn);

        Collections.shuffle(old_words);

        for (WordMeaningExt w : old_words) {
            question = new Question(w, false, count_variants);
            question.initVariants(datasource, count_variants, old_words);
            questions_1.push(question);
        }

        Collections.shuffle(old_words);
        questions_2 = new Stack<>();

        for (WordMeaningExt w : old_words) {
            question = new Question(w, true, count_variants);
            question.initVariantsReverse(datasource, count_variants, old_words);
            questions_2.push(question);
        }
    }

    /**
     * Show the next question from the current deck.
     */
    protected void showNextQuestion() {

        //move on when the current deck is exhausted
        if(mode == DIRECT_MODE) {
            // When questions_1 runs out, mode switches to REVERSE_MODE and the method calls itself
            // once to draw from questions_2.
            if (questions_1.empty()) {
                mode = REVERSE_MODE;
                playDing();
                showNextQuestion();
                return;
            }
            current_question = questions_1.pop();
        }else{
            // Reached only after questions_1 ran out, so both decks are exhausted here.
            if (questions_2.empty()) {
                goToNextOrComplete();
                return;
            } else {
                current_question = questions_2.pop();
            }
        }

        // Remaining count after the pop over both decks. With 3 words, the first question leaves 2
        // + 3 = 5.
        showProgress(1, questions_1.size() + questions_2.size());
        displayQuestion();
    }

    /**
     * No more questions. Go to the writing test or complete the lesson.
     */
    void goToNextOrComplete() {
        // With write functions on, WriteActivity starts and nothing is saved here. Otherwise
        // saveLearningState runs before goToDictionary.
        boolean haveWriteActivity = getSettingsService().isWriteFunctions();
        if (haveWriteActivity) {
            startActivity(new Intent(this, WriteActivity.class));
            playDing();
        } else {
            wordArticulator.playSound(R.raw.tada);

            //сохраним результат
            saveLearningState();
            goToDictionary();
        }
    }

    void articulateWord() {
        if (mode == DIRECT_MODE) {
            wordArticulator.articulateWord(current_question.word_meaning.getWord(), true);
        } else {
            wordArticulator.articulateWord(current_question.word_meaning.getMeaning(), false);
        }
    }

    /**
     * Next stays disabled until a variant is chosen. Each used button gets its normal background
     * and is re-enabled, which clears the marks left by the previous answer; buttons past the
     * variant count are hidden.
     */
    void displayQuestion() {
        selectedButton = -1;
        nextButton.setEnabled(false);
        articulateWord();
        
        if (mode == DIRECT_MODE) {
            word_text_type.setText(DApplication.currentDictionary.getSourceTitle());
            translation_text_type.setText(DApplication.instance
                .getTypeName(current_question.word_meaning.getTypeId()));

            Iterator<String> itr1 = current_question.variants.iterator();
            answer_text.setText(current_question.word_meaning.getWord());
            int i = 0;
            while (itr1.hasNext()) {
                String s = itr1.next();
                Button b = buttons.get(i);
                b.setBackgroundResource(R.drawable.selector_button_normal);
                b.setEnabled(true);
                b.setText(s);
                b.setVisibility(View.VISIBLE);
                i++;
            }
            hideRestTheButtons(i);    
            
        } else {
            word_text_type.setText(DApplication.instance
                .getTypeName(current_question.word_meaning.getTypeId()));
            translation_text_type.setText(DApplication.currentDictionary.getSourceTitle());

            Iterator<String> itr1 = current_question.variants.iterator();
            answer_text.setText(current_question.word_meaning.getMeaning());
            int i = 0;
            while (itr1.hasNext()) {
                String s = itr1.next();
                Button b = buttons.get(i);
                b.setBackgroundResource(R.drawable.selector_button_normal);
                b.setEnabled(true);
                b.setText(s);
                b.setVisibility(View.VISIBLE);
                i++;
            }
            hideRestTheButtons(i);
        }
    }

    /**
     * Hide a rest of the buttons.
     * 
     * @param count_start
     *            first button to hide
     */
    private void hideRestTheButtons(int count_start) {
        // The upper bound is the variants setting, the same value createButtons used to size
        // buttons.
        int count_variants = this.getSettingsService().getCountVariants();
        for (int i = count_start; i < count_variants; i++) {
            Button b = buttons.get(i);
            b.setVisibility(View.GONE);
        }
    }

    /**
     * Select a button if it is not yet selected and articulate its variant.
     */
    private void selectButton(int buttonId) {
        //don't select an already chosen button
        if (selectedButton == buttonId)
            return;

        //deactivate previous button
        if (selectedButton != -1) {
            buttons.get(selectedButton).setBackgroundResource(
                    R.drawable.selector_button_normal);
        }
        nextButton.setEnabled(true);
        
        buttons.get(buttonId).setBackgroundResource(
                R.drawable.selector_button_selected);
        // The variant is spoken with the opposite flag to the one articulateWord uses for the
        // prompt.
        selectedButton = buttonId;

        //if one of the buttons is selected play it
        wordArticulator.articulateWord(current_question.variants.get(buttonId), (mode != DIRECT_MODE ));
    }

    /**
     * Steps backward and wraps. With no selection it goes to the last variant; from the first it
     * speaks the prompt again and jumps to the last, so with 4 variants 0 goes to 3.
     */
    private void selectPreviousButton() {
        if (selectedButton == -1) {
            selectButton(current_question.variants.size() - 1);
        } else if (selectedButton == 0) {
            articulateWord();
            selectButton(current_question.variants.size() - 1);
        } else {
            selectButton(selectedButton - 1);
        }
    }

    /**
     * Steps forward and wraps. With no selection it goes to 0; from the last variant it speaks the
     * prompt again and returns to 0, so with 4 variants 3 goes to 0.
     */
    private void selectNextButton() {
        if (selectedButton == -1) {
            selectButton(0);
        } else if (selectedButton == current_question.variants.size() - 1) {
            articulateWord();
            selectButton(0);
        } else {
            selectButton(selectedButton + 1);
        }
    }

    /**
     * A single press acts only DOUBLE_CLICK_TIMEOUT ms later, through a posted runnable that
     * checks previousCode still holds its key. A second press of the same key inside the window,
     * say at 0 and 300 ms, sets previousCode to -1, which cancels the pending move, and checks the
     * answer instead. A press of the other key inside the window overwrites previousCode, so only
     * the later press moves the selection.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (useVolumeNavigation() && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            long newClickTime = System.currentTimeMillis();
            if (previousCode == keyCode && (newClickTime - previousClickTime < DOUBLE_CLICK_TIMEOUT)) {
                //double click
                clickCheckButton(true);
                previousCode = -1;
            } else {
                previousCode = KeyEvent.KEYCODE_VOLUME_UP;
                previousClickTime = newClickTime;

                //single click is handled only if no second click follows
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(previousCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            previousCode = -1;
                            selectPreviousButton();
                        }
                    }
                }, DOUBLE_CLICK_TIMEOUT);
            }
            return true;
        }

        if (useVolumeNavigation() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            long newClickTime = System.currentTimeMillis();
            if (previousCode == keyCode && (newClickTime - previousClickTime < DOUBLE_CLICK_TIMEOUT)) {
                clickCheckButton(true);
                previousCode = -1;
            } else {
                previousCode = KeyEvent.KEYCODE_VOLUME_DOWN;
                previousClickTime = newClickTime;

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(previousCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            previousCode = -1;
                            selectNextButton();                            
                        }
                    }
                }, DOUBLE_CLICK_TIMEOUT);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The delayed next-question runnable checks isDestroyed, so it does nothing once this teardown
     * has run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        datasource.close();
        wordArticulator.shutdown();
    }

    private void playDing() {
        wordArticulator.playSound(R.raw.ding);
    }
}
