/*
 * Passes the intent's dictionary id, word id and the word limit from settings to
 * DApplication.setupDictionary before any view is built, then fills two stacks from
 * DApplication.wordsToLearn and shows one card at a time. The Next button and both volume keys go
 * through displayNextWord, which pops a card, updates the progress count and locks input while the
 * word is spoken. It then calls displayWord to set the labels and speak. On recreation the mode,
 * both stacks and the current card come back from the saved Bundle, and that card is shown again.
 */
package com.draribex.superwords.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.tts.WordArticulator;

import java.util.Collections;
import java.util.Stack;

/**
 * Flashcard pass over DApplication.wordsToLearn. Each word is first shown source-first
 * (DIRECT_MODE), then again meaning-first (REVERSE_MODE), and then the multiple-choice test starts.
 */
public class LearnActivity extends BaseLearnActivity {

    TextView word_text;
    TextView translation_text;
    TextView word_text_type;
    TextView translation_text_type;

    WordArticulator wordArticulator;

    /**
     * Card on screen. It stays null when the word list is empty, because both stacks start empty.
     */
    WordMeaningExt currentWord;

    /**
     * words_1 feeds DIRECT_MODE and words_2 feeds REVERSE_MODE. Both hold the same words in
     * separately shuffled orders and are saved across activity recreation.
     */
    Stack<WordMeaningExt> words_1;
    Stack<WordMeaningExt> words_2;

    Button nextButton;
    /**
     * True while the speech lock from setWaitForSpeaking is active. displayNextWord checks it, so
     * volume-key presses are held back too, which disabling nextButton alone would not do.
     */
    boolean waitForSpeaking;

    /**
     * setupDictionary runs before anything else, because initData reads DApplication.wordsToLearn
     * and getWordArticulator reads DApplication.currentDictionary.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupDictionary();

        setContentView(R.layout.learn_activity_learn);

        initTopControls();

        word_text = (TextView) findViewById(R.id.word_text);
        translation_text = (TextView) findViewById(R.id.translation_text);

        word_text_type = (TextView) findViewById(R.id.text_type1);
        translation_text_type = (TextView) findViewById(R.id.text_type2);

        nextButton = (Button) findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayNextWord();
            }
        });

        wordArticulator = ServiceLocator.getInstance().getWordArticulator(this, DApplication.currentDictionary);

        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }
    }

    /**
     * Missing "dictionaryId" or "wordId" extras read as 0. The data source is opened only for the
     * DApplication.setupDictionary call and closed right after it.
     */
    private void setupDictionary() {
        DDataSource dsc = new DDataSource(getApplicationContext());
        dsc.open();

        Intent i = getIntent();

        long dictionaryId = i.getLongExtra("dictionaryId", 0);
        long wordId = i.getLongExtra("wordId", 0);
        int limit = ServiceLocator.getInstance().getSettingsService(getApplicationContext()).getCountWordsToLearn();

        DApplication.setupDictionary(dsc, dictionaryId, wordId, limit);

        dsc.close();
    }

    /**
     * Calls displayWord rather than displayNextWord, so the saved card is shown and spoken again
     * without popping another one.
     */
    void restoreData(Bundle savedInstanceState) {
        mode = savedInstanceState.getInt("form_mode");

        words_1 = (Stack<WordMeaningExt>) savedInstanceState.getSerializable("words_1");
        words_2 = (Stack<WordMeaningExt>) savedInstanceState.getSerializable("words_2");
        currentWord = (WordMeaningExt) savedInstanceState.getSerializable("currentWord");

        displayWord();
    }

    /**
     * Each stack gets every word and is shuffled on its own, so the reverse pass runs in a
     * different order. With an empty list, the first displayNextWord call switches mode, finds
     * words_2 empty too, and starts the test at once.
     */
    void initData() {
        mode = DIRECT_MODE;

        words_1 = new Stack<>();
        for (WordMeaningExt exWord : DApplication.wordsToLearn) {
            words_1.push(exWord);
        }
        Collections.shuffle(words_1);

        words_2 = new Stack<>();
        for (WordMeaningExt exWord : DApplication.wordsToLearn) {
            words_2.push(exWord);
        }
        Collections.shuffle(words_2);

        displayNextWord();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("form_mode", mode);

        outState.putSerializable("words_1", words_1);
        outState.putSerializable("words_2", words_2);

        outState.putSerializable("currentWord", currentWord);
    }

    protected void displayNextWord() {
        if(waitForSpeaking) {
            showToast(R.string.youAreClickingTooFast);
            return;
        }

        if (mode == DIRECT_MODE) {
            // When the first deck runs out, mode switches to REVERSE_MODE and the method calls
            // itself once to draw from words_2. The call cannot loop, because mode has changed.
            if (words_1.empty()) {
                this.mode = REVERSE_MODE;
                playDing();
                displayNextWord();
                return;
            }
            currentWord = words_1.pop();
            word_text.setText(currentWord.getWord());
            translation_text.setText(currentWord.getMeaning());
        } else {
            // Both passes are done. MCQActivity is started, and this activity is not finished
            // here.
            if (words_2.empty()) {
                playDing();
                startActivity(new Intent(this, MCQActivity.class));
                return;
            }

            currentWord = words_2.pop();
            word_text.setText(currentWord.getMeaning());
            translation_text.setText(currentWord.getWord());
        }
        showProgress(0, words_1.size() + words_2.size());

        //pause the access to it during pronouncing of words
        setWaitForSpeaking();
        displayWord();
    }

    /**
     * When articulation is disabled there is no lock. Otherwise a runnable on the main looper
     * clears the flag and re-enables the button after 2000 ms, and clicks in that window only show
     * a toast.
     */
    private void setWaitForSpeaking() {

        if(wordArticulator.articulationIsDisabled()) {
            return;
        }

        nextButton.setEnabled(false);
        waitForSpeaking = true;

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                nextButton.setEnabled(true);
                waitForSpeaking = false;
            }
        }, 2000);
    }

    /**
     * REVERSE_MODE swaps both the texts and their labels. The articulator receives the whole word
     * and whether direct mode is active.
     */
    void displayWord() {
        if (mode == DIRECT_MODE) {
            word_text_type.setText(DApplication.currentDictionary.getSourceTitle());
            translation_text_type.setText(DApplication.instance
                .getTypeName(currentWord.getTypeId()));

            word_text.setText(currentWord.getWord());
            translation_text.setText(currentWord.getMeaning());
        } else {
            word_text_type.setText(DApplication.instance
                .getTypeName(currentWord.getTypeId()));
            translation_text_type.setText(DApplication.currentDictionary.getSourceTitle());

            word_text.setText(currentWord.getMeaning());
            translation_text.setText(currentWord.getWord());
        }

        wordArticulator.articulateWord(currentWord, mode == DIRECT_MODE);
    }

    /**
     * With volume navigation on, either volume key advances and the event is consumed, so the
     * volume does not change. Other keys fall through to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean catched = false;
        if (useVolumeNavigation()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                displayNextWord();
                catched = true;
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                displayNextWord();
                catched = true;
            }
        }
        if (!catched)
            return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public void onDestroy() {
        wordArticulator.shutdown();
        super.onDestroy();
    }

    private void playDing() {
        wordArticulator.playSound(R.raw.ding);
    }
}
