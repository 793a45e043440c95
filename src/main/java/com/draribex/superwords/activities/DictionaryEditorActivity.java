/*
 * Edits a dictionary's title, source and destination languages and texts, and its ordered meaning
 * types, then saves them. The dictionary is loaded from the "dict_id" extra, created new, or taken
 * from a serialized FormState after the activity is recreated. Each meaning type has a row view
 * inflated by MeaningTypeItem.addToLayout into the meanings layout, and the row handlers turn a
 * view's position among the layout's children into an index of both meanings and meaningViews, so
 * those three must stay in step. Text typed in the rows is copied into the items by assignItems
 * before saving, state saving and moving rows.
 */
package com.draribex.superwords.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.R;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.MeaningTypeItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DictionaryEditorActivity extends BaseActivity {

    /**
     * toString returns the name so the spinner adapter shows it, while code is the value written
     * into the dictionary.
     */
    static class LanguageItem {
        String name;
        String code;

        LanguageItem(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    ArrayList<MeaningTypeItem> meanings;
    Spinner sourceSpinner;
    Spinner destinationSpinner;
    EditText sourceEditor;
    EditText destinationEditor;
    EditText titleEditor;
    public ViewGroup layout;
    List<LanguageItem> languagesList;
    /**
     * Row views of the meaning types, indexed like meanings; assignItems and reassignItems walk
     * both in step.
     */
    public ArrayList<View> meaningViews;
    private DDataSource datasource;
    protected Dictionary dictionary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.datasource = new DDataSource(this);
        this.datasource.open();
        // Fresh lists before restoreState or initState, either of which may replace meanings.
        this.meanings = new ArrayList<>();
        this.meaningViews = new ArrayList<>();

        setContentView(R.layout.dictionary_editor);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            initState();
        }

        languagesList = new ArrayList<>();
        int i = 0;

        int selectedDestinationId = 0;
        int selectedSourceId = 0;

        // Builds the spinner list from DUtils.languages pairs of code and name, noting the index
        // whose code matches the dictionary's; a code missing from the table leaves index 0
        // selected.
        for (String[] strings : DUtils.languages) {
            languagesList.add(new LanguageItem(strings[0], strings[1]));

            if (strings[0].equals(dictionary.getLangDestination())) {
                selectedDestinationId = i;
            }
            if (strings[0].equals(dictionary.getLangSource())) {
                selectedSourceId = i;
            }
            i++;
        }

        // Both spinners share one adapter over languagesList, so their selected positions index
        // that list.
        ArrayAdapter<LanguageItem> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, languagesList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner = findViewById(R.id.source_spinner);
        sourceSpinner.setAdapter(spinnerArrayAdapter);
        sourceSpinner.setSelection(selectedSourceId);

        destinationSpinner = findViewById(R.id.destination_spinner);
        destinationSpinner.setAdapter(spinnerArrayAdapter);
        destinationSpinner.setSelection(selectedDestinationId);

        sourceEditor = findViewById(R.id.source_editor);
        sourceEditor.setText(dictionary.getSource());

        destinationEditor = findViewById(R.id.destination_editor);
        destinationEditor.setText(dictionary.getDestination());

        titleEditor = findViewById(R.id.title_editor);
        titleEditor.setText(dictionary.getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_save_menu, menu);

        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_menu_save) {
            saveDictionary();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the dictionary and meaning items from the bundle, rebuilds the rows, then fills them
     * with the saved texts.
     */
    void restoreState(Bundle savedInstanceState) {
        FormState formState = (FormState) savedInstanceState.getSerializable("state");
        if (formState == null) {
            return;
        }

        this.dictionary = formState.dictionary;
        this.meanings = formState.meanings;

        createMeaningsControls();
        reassignItems();
    }

    /**
     * A missing or zero "dict_id" starts a new dictionary that has not been saved yet.
     */
    void initState() {
        final Intent intent = getIntent();
        long dictId = intent.getLongExtra("dict_id", 0);

        if (dictId != 0) {
            dictionary = datasource.getDictionaryById(dictId);
        } else {
            dictionary = new Dictionary();
        }

        this.initMeanings();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the current form into dictionary and meanings first, so the serialized state
        // keeps unsaved edits.
        setDictionary();

        FormState formState = new FormState();
        formState.dictionary = dictionary;
        formState.meanings = meanings;

        outState.putSerializable("state", formState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Overridden without calling the base class, so the saved view state is not applied here;
     * restoreState in onCreate refills the rows from FormState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * this function might generate an exception
     */
    private void setDictionary() {
        dictionary.setTitle(titleEditor.getText().toString());
        // Stores the code of the selected entry, looked up by position in languagesList.
        dictionary.setLangSource(languagesList.get(sourceSpinner.getSelectedItemPosition()).code);
        dictionary.setSource(sourceEditor.getText().toString());

        dictionary.setLangDestination(languagesList.get(destinationSpinner.getSelectedItemPosition()).code);
        dictionary.setDestination(destinationEditor.getText().toString());

        assignItems();
    }

    /**
     * loads meaning types of the dictionary from the database
     */
    protected void initMeanings() {
        // Reads meaning types ordered by their num column; an empty result gets one blank item
        // with id 0 so there is always a row to edit.
        ArrayList<MeaningTypeItem> elements = new ArrayList<>();

        Cursor c = datasource.getDatabase().query("meaning_types",
                new String[]{"_id", "name", "num"},
                "dictionary_id=" + dictionary.getId(), null, null, null, "num");

        c.moveToFirst();
        while (!c.isAfterLast()) {
            MeaningTypeItem meaningTypeItem = new MeaningTypeItem(c.getLong(0),
                    c.getString(1), c.getLong(2));
            elements.add(meaningTypeItem);
            c.moveToNext();
        }
        c.close();

        if (elements.size() == 0) {
            elements.add(new MeaningTypeItem(0, "", 0));
        }

        this.meanings = elements;
        this.createMeaningsControls();
    }

    void createMeaningsControls() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Iterator<MeaningTypeItem> iterator = meanings.iterator();

        // Set before rows are added, because addAfter, deleteItem and the move handlers take
        // indexes from this layout.
        layout = findViewById(R.id.meanings);
        while (iterator.hasNext()) {
            MeaningTypeItem item = iterator.next();
            // -1 is passed for each initial row, while addAfter passes an explicit position.
            item.addToLayout(this, inflater, -1);
        }

    }

    /**
     * Saves twice around saveMeanings: the first save gives a new dictionary the id read later for
     * the intent, the meaning types are then stored, and the second save writes the dictionary
     * again.
     */
    public void saveDictionary() {
        setDictionary(); //assing items

        long dictionaryId = dictionary.getId();
        dictionary.save(datasource);
        dictionary.saveMeanings(datasource, meanings);
        dictionary.save(datasource); //again

        showToast(String.format(l(R.string.Dictionary_was_saved), dictionary.getTitle()));

        // The id read before saving tells edits from new dictionaries: an edit returns to the
        // dictionaries list, while a new one opens its word list under the id it was just given.
        if (dictionaryId != 0) {
            DApplication.showDictionaries(this);
        } else {
            dictionaryId = dictionary.getId();
            Intent intent = new Intent(this, DictionaryActivity.class);
            intent.putExtra("dict_id", dictionaryId);
            startActivity(intent);
        }
    }

    @Override
    protected void showToast(String message) {
        Toast.makeText(getApplicationContext(), message,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        datasource.close();
    }

    /**
     * Inserts a blank item right after the row's index; e.g. after row 1 it becomes item 2, and
     * later items shift down by one.
     */
    public void addAfter(DictionaryEditorActivity activity, View view) {
        int index = layout.indexOfChild(view);
        MeaningTypeItem item = new MeaningTypeItem(0, "", 0);
        meanings.add(index + 1, item);
        item.addToLayout(activity, (LayoutInflater) getSystemService(Context.
                LAYOUT_INFLATER_SERVICE), index + 1);
    }

    /**
     * Removes the row from meanings, meaningViews and the layout while more than one remains; the
     * last row is instead cleared to id 0 and empty text, so one row always stays.
     */
    public void deleteItem(View view) {
        int index = layout.indexOfChild(view);
        MeaningTypeItem item = meanings.get(index);
        if (meanings.size() > 1) {
            meanings.remove(index);
            meaningViews.remove(index);
            layout.removeView(view);
        } else {
            item.id = 0;
            item.value = "";
            setItem(view, item);
        }
    }

    void setItem(View lineView, MeaningTypeItem item) {
        TextView textView = lineView.findViewById(R.id.meaning_editor);
        textView.setText(item.value);
    }

    /**
     * Copies each row's text into the item at the same index; needed before item values are read
     * or reordered.
     */
    void assignItems() {
        int i = 0;
        for (View rowView : meaningViews) {
            TextView textView = rowView.findViewById(R.id.meaning_editor);
            meanings.get(i).value = textView.getText().toString();
            i++;
        }
    }

    void reassignItems() {
        int i = 0;
        for (View rowView : meaningViews) {
            TextView textView = rowView.findViewById(R.id.meaning_editor);
            textView.setText(meanings.get(i).value);
            i++;
        }
    }

    /**
     * Saves the typed texts first, since swapItems rewrites both rows' text from the items.
     */
    public void moveUp(View view) {
        assignItems();
        int index = layout.indexOfChild(view);
        if (index == 0) {
            return;
        }
        swapItems(index, index - 1);
    }

    public void moveDown(View view) {
        assignItems();
        int index = layout.indexOfChild(view);
        if (index == meanings.size() - 1) {
            return;
        }

        swapItems(index, index + 1);
    }

    /**
     * Swaps the items and rewrites the two rows' text; the row views stay in place, so
     * meaningViews needs no change.
     */
    void swapItems(int i, int j) {
        MeaningTypeItem temp = meanings.get(i);
        MeaningTypeItem temp2 = meanings.get(j);
        meanings.set(i, temp2);
        meanings.set(j, temp);

        setItem(meaningViews.get(i), temp2);
        setItem(meaningViews.get(j), temp);
    }

    static class FormState implements Serializable {
        private static final long serialVersionUID = 1L;
        Dictionary dictionary;
        ArrayList<MeaningTypeItem> meanings = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
