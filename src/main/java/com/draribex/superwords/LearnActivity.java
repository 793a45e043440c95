/*
 * Runs a two-pass flashcard review of DApplication.words_to_learn before the multiple-choice
 * stage. Each pass has its own shuffled stack of the same words: the direct pass shows word then
 * meaning, the reverse pass shows meaning then word, and the button pops the next card. When the
 * direct stack is empty the mode switches to reverse; when the reverse stack is empty MCQActivity
 * is started. Mode, both stacks and the current card are saved, so a recreated activity shows the
 * same card again.
 */
package com.draribex.superwords;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draribex.superwords.model.WordMeaningExt;

import java.util.Collections;
import java.util.Stack;

public class LearnActivity extends BaseLearnActivity {

    /**
     * words_1 feeds the direct pass and words_2 the reverse pass; each starts with every word to
     * learn, in its own shuffled order.
     */
    Stack<WordMeaningExt> words_1, words_2;
    WordMeaningExt currentWord;
    TextView word_text;
    TextView translation_text;

    TextView word_text_type;
    TextView translation_text_type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learn_meaning);
        initTopControls();
        word_text = findViewById(R.id.word_text);
        translation_text = findViewById(R.id.translation_text);
        word_text_type = findViewById(R.id.text_type1);
        translation_text_type = findViewById(R.id.text_type2);

        Button but1 = findViewById(R.id.button6);
        but1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayNextWord();
            }
        });

        if (savedInstanceState == null) {
            initData();
        } else {
            restoreData(savedInstanceState);
        }
    }

    void restoreData(Bundle state) {
        this.mode = state.getInt("form_mode");
        this.words_1 = (Stack<WordMeaningExt>) state.getSerializable("words_1");
        this.words_2 = (Stack<WordMeaningExt>) state.getSerializable("words_2");
        this.currentWord = (WordMeaningExt) state.getSerializable("currentWord");
        // Shows the saved card again rather than popping a new one.
        displayWord();
    }

    void initData() {

        this.mode = DIRECT_MODE;
        words_1 = new Stack<>();
        for (WordMeaningExt c : DApplication.words_to_learn) {
            words_1.push(c);
        }
        Collections.shuffle(words_1);

        words_2 = new Stack<>();
        for (WordMeaningExt c : DApplication.words_to_learn) {
            words_2.push(c);
        }
        Collections.shuffle(words_2);

        displayNextWord();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("form_mode", this.mode);
        state.putSerializable("words_1", this.words_1);
        state.putSerializable("words_2", this.words_2);
        state.putSerializable("currentWord", this.currentWord);
    }

    protected void displayNextWord() {
        if (this.mode == DIRECT_MODE) {
            // Switching mode and recursing once moves straight to the reverse stack; with an empty
            // word list both stacks are empty, so MCQActivity starts without any card being shown.
            if (words_1.empty()) {
                this.mode = REVERSE_MODE;
                displayNextWord();
                return;
            }
            currentWord = words_1.pop();
            word_text.setText(currentWord.getWord());
            translation_text.setText(currentWord.getMeaning());
        } else {
            if (words_2.empty()) {
                this.startActivity(new Intent(this, MCQActivity.class));
                return;
            }
            currentWord = words_2.pop();
            word_text.setText(currentWord.getMeaning());
            translation_text.setText(currentWord.getWord());

        }
        // Progress receives the cards still left on both stacks; with 3 words, after the first pop
        // it is 2 + 3 = 5.
        this.showProgress(0, this.words_1.size() + this.words_2.size());
        displayWord();
    }

    void displayWord() {
        // Direct mode labels the top text with the dictionary's source title and the bottom with
        // the word's type name; reverse mode swaps both the labels and the texts.
        if (this.mode == DIRECT_MODE) {
            word_text_type.setText(DApplication.current_dictionary.getSourceTitle());
            translation_text_type.setText(DApplication.instance.getTypeName(this.currentWord.getTypeId()));
            word_text.setText(currentWord.getWord());
            translation_text.setText(currentWord.getMeaning());
        } else {
            word_text_type.setText(DApplication.instance.getTypeName(this.currentWord.getTypeId()));
            translation_text_type.setText(DApplication.current_dictionary.getSourceTitle());
            word_text.setText(currentWord.getMeaning());
            translation_text.setText(currentWord.getWord());

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
