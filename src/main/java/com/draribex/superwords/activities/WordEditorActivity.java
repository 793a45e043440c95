/*
 * Holds one DDataSource open for the whole lifetime of the activity. It loads the word named by
 * the intent, or builds a new one, and loads the dictionary's meaning groups, inflating one
 * WordMeaningsView per group. Saving from the options menu copies the text, the learn flag and
 * each view's items back into the matching group by index. It then writes the word, its meanings
 * and the dictionary, and opens DictionaryActivity. meanings and meaningsViews are parallel lists
 * built together in onCreate, and saveWord depends on their equal length and order.
 */
package com.draribex.superwords.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;

import com.draribex.superwords.DDataSource;
import com.draribex.superwords.R;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.Word;
import com.draribex.superwords.model.WordMeanings;
import com.draribex.superwords.model.WordMeaningsView;

import java.util.ArrayList;

/**
 * Creates or edits a word: its text, its learn flag and its meanings, one group for the
 * dictionary's destination and one for each meaning type.
 */
public class WordEditorActivity extends BaseActivity {

    /**
     * Opened in onCreate and closed in onDestroy; every load and save in between goes through it.
     */
    private DDataSource datasource;
    protected Dictionary dictionary;
    protected Word word;
    ArrayList<WordMeanings> meanings;
    ArrayList<WordMeaningsView> meaningsViews;
    EditText wordEditor;
    CheckBox learnCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.datasource = new DDataSource(this);
        this.datasource.open();

        setContentView(R.layout.word_editor);

        final Intent intent = getIntent();
        // 0 means no word id was passed, which selects the new-word branch.
        long wordId = intent.getLongExtra("word_id", 0);

        // A word id edits that word; otherwise a new word for the given dictionary is made.
        if (wordId != 0) {
            word = datasource.getWordById(wordId);
        } else {
            word = new Word();
            word.setDictionaryId(intent.getLongExtra("dict_id", 0));
            // New words start marked for learning.
            word.setLearn(true);
        }
        // The dictionary comes from the word, so when editing, the word's own dictionary is used
        // rather than any dict_id extra.
        dictionary = datasource.getDictionaryById(word.getDictionaryId());
        setTitle(dictionary.getTitle());

        wordEditor = findViewById(R.id.word_text);
        wordEditor.setText(word.getWord());
        learnCheckBox = findViewById(R.id.learn_check_box);
        learnCheckBox.setChecked(word.getLearn());

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = findViewById(R.id.meanings);
        meanings = datasource.loadMeanings(dictionary, word);
        meaningsViews = new ArrayList<>();
        // View i is created alongside group i; saveWord pairs them by that index.
        for (WordMeanings wordMeanings : meanings) {
            WordMeaningsView view = new WordMeaningsView();
            meaningsViews.add(view);
            wordMeanings.addToLayout(view, layout, inflater);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_save_menu, menu);

        // MenuBuilder lets icons show even for items placed in the overflow menu.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_menu_save) {
            saveWord();
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveWord() {
        // Trimming makes a whitespace-only entry count as empty, so nothing is saved and only the
        // toast appears.
        String text = wordEditor.getText().toString().trim();
        if ("".equals(text)) {
            showToast(l(R.string.Please_enter_word));
            return;
        }
        word.setWord(text);
        word.setLearn(learnCheckBox.isChecked());
        // Each view's edits are copied into its own group before anything is written.
        for (int i = 0; i < meanings.size(); i++) {
            meanings.get(i).assignItems(meaningsViews.get(i));
        }

        word.save(datasource.getDatabase());
        word.saveMeanings(datasource, meanings);
        // Refreshes the dictionary's word and meaning counts.
        dictionary.save(datasource);

        showToast(String.format(l(R.string.Word_was_saved), word.getWord()));

        // This activity is not finished, so it stays on the back stack beneath the dictionary
        // screen.
        Intent intent = new Intent(this, DictionaryActivity.class);
        intent.putExtra("dict_id", dictionary.getId());
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the source opened in onCreate.
        datasource.close();
    }
}
