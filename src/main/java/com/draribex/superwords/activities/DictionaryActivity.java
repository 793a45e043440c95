/*
 * Shows the words of one dictionary as a list, loaded from the database by the id passed in the
 * "dict_id" extra. Each row draws the word in black or grey and its meanings grouped by meaning
 * type, coloured by test state. One data source is opened in onCreate and closed in onDestroy. All
 * loaded words sit in allValues, and the search view narrows them into filteredValues, which both
 * the adapter and the context-menu handlers index by position. Buttons, menu items and the volume
 * keys start learning, speech practice or the word editor by intent, and deleting a word asks for
 * confirmation and then reloads the whole list.
 */
package com.draribex.superwords.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.language.LanguageNormalizer;
import com.draribex.superwords.model.Dictionary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DictionaryActivity extends BaseListActivity {

    /**
     * Extra keys under which showLearnActivity passes the word id and dictionary id; this activity
     * itself reads its own dictionary id from "dict_id" instead.
     */
    final public static String INTENT_DICTIONARY_ID = "dictionaryId";
    final public static String INTENT_WORD_ID = "wordId";
    /**
     * Every word of the dictionary as loaded by initWordsList; filteredValues is either this same
     * list object (no filter) or a new sublist, and row positions from the adapter and context
     * menu refer to filteredValues.
     */
    protected ArrayList<WordItem> allValues;
    protected ArrayList<WordItem> filteredValues;
    protected Dictionary dictionary;
    MenuItem searchItem;
    MenuItem speakItem;
    /**
     * Set in initWordsList; filterListOfWords installs a fresh adapter instead of updating this
     * one, so this field may not be the adapter the list currently shows.
     */
    WordsAdapter adapter;
    long dictionaryId;
    private DDataSource dataSource;
    int countWordsToLearn; //minimum
    /**
     * Extra meaning types of the dictionary, loaded in onCreate; their names extend the header and
     * their ids select the meaning groups shown in each row after the group with key 0.
     */
    protected List<TypeRecord> meaningTypes;

    /**
     * Held in a field so the OK listener created in showWordDetails can hide it.
     */
    Dialog dialog;

    public DictionaryActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initWordsList runs, because initButtonsVisibility compares the word count
        // against it.
        countWordsToLearn = settingsService.getCountWordsToLearn();
        setContentView(R.layout.dictionary);

        final Intent intent = getIntent();
        // Reads "dict_id", not INTENT_DICTIONARY_ID; a missing extra yields 0.
        dictionaryId = intent.getLongExtra("dict_id", 0);
        dataSource = new DDataSource(this);
        // Opened here and closed in onDestroy; every later data access in this activity goes
        // through this connection.
        dataSource.open();
        dictionary = dataSource.getDictionaryById(dictionaryId);
        // Stored in application-wide static state, which showTalkActivity also sets before
        // starting speech practice.
        DApplication.currentDictionary = dictionary;
        DApplication.instance.setTranslationTypes(dataSource.getTranslationTypes(dictionary.getId()));

        setTitle(dictionary.getTitle());

        TextView textView = findViewById(R.id.text_source_language);
        textView.setText(dictionary.getSourceTitle());

        textView = findViewById(R.id.text_destination_language);

        // Header for the target column: destination title followed by each meaning type name, e.g.
        // "English" with types "noun" and "verb" gives "English/noun/verb".
        StringBuilder title = new StringBuilder(dictionary.getDestinationTitle());
        meaningTypes = dataSource.getMeaningTypes(dictionary.getId());

        for (TypeRecord meaningType : meaningTypes) {
            title.append("/").append(meaningType.name);
        }
        textView.setText(title.toString());

        // Words are loaded after meaningTypes, which the adapter's getView reads for every row.
        initWordsList();

        Button button = findViewById(R.id.button1);
        initButtonsVisibility();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means learn the whole dictionary rather than a single word.
                showLearnActivity(-1);
            }
        });

        // button2 adds a word; whether it is shown is decided by initButtonsVisibility.
        button = getButton(R.id.button2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createWord();
            }
        });

        ListView listView = this.getListView();
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Long-pressing a row opens the menu inflated in onCreateContextMenu; its handlers map the
        // pressed position into filteredValues.
        registerForContextMenu(listView);
        listView.setOnCreateContextMenuListener(this);
    }


    /**
     * Rebuilds filteredValues from allValues using WordItem.contains and installs a new adapter
     * over it; an empty query restores the full list by sharing the allValues object itself. For
     * example, with words "cat" and "dog" and query "a", only "cat" is kept unless a meaning of
     * "dog" contains "a". Buttons are re-evaluated because an empty result shows the add-word
     * button.
     */
    protected void filterListOfWords(String text) {

        if (!"".equals(text)) {
            // A new list, so filtering never changes allValues.
            filteredValues = new ArrayList<>();

            for (WordItem wordItem : allValues) {
                if (wordItem.contains(text)) {
                    filteredValues.add(wordItem);
                }
            }
        } else {
            filteredValues = allValues;
        }

        this.setListAdapter(new WordsAdapter(DictionaryActivity.this, R.layout.word_item, filteredValues));

        initButtonsVisibility();
    }

    /**
     * Reloads every word from the database and clears any filter; called on create and after each
     * confirmed deletion.
     */
    private void initWordsList() {
        allValues = dataSource.getAllWords(dictionaryId);
        filteredValues = allValues;

        this.adapter = new WordsAdapter(DictionaryActivity.this, R.layout.word_item, filteredValues);
        this.setListAdapter(adapter);

        initButtonsVisibility();
    }

    /**
     * The no-words text depends only on allValues, so it stays hidden when a search merely has no
     * matches. The add button shows when the dictionary has fewer words than countWordsToLearn or
     * the current filter matched nothing; e.g. with a minimum of 10, a 7-word dictionary always
     * shows it, and a 20-word one only for a search with no hits.
     */
    private void initButtonsVisibility() {

        TextView noResults = findViewById(R.id.noWordsText);
        if (allValues.isEmpty()) {
            noResults.setVisibility(View.VISIBLE);
        } else {
            noResults.setVisibility(View.GONE);
        }

        Button button2 = getButton(R.id.button2);
        if (allValues.size() < countWordsToLearn || filteredValues.isEmpty()) {
            button2.setVisibility(View.VISIBLE);
        } else {
            button2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dictionary_context_menu, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the search listeners are attached again on every
        // call.
        searchItem = menu.findItem(R.id.options_menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // allow to speak
        if (settingsService.isVoiceFunctions()) {
            speakItem = menu.findItem(R.id.options_menu_speak_ui);
            speakItem.setVisible(true);
        }

        // allow to listen
        if (settingsService.isVoiceRecognitionFunctions()) {
            MenuItem learn = menu.findItem(R.id.options_menu_learn_speak);
            learn.setVisible(true);
        }

        if (null != searchView) {
            // Expands the search field at once instead of showing only its icon.
            searchView.setIconified(false);
            searchView.setImeOptions(EditorInfo.IME_ACTION_GO);
            searchView.setOnQueryTextListener(new QueryTextListener());

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus clears the filter and shows every word again.
                    if (!hasFocus) {
                        filterListOfWords("");
                    }
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dictionary_options_menu, menu);

        // Lets icons show beside the text of overflow menu entries; MenuBuilder is the support
        // library's concrete menu class.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.options_menu_create_word) {
            createWord();
        } else if (itemId == R.id.options_menu_learn) {
            showLearnActivity(-1);
        } else if (itemId == R.id.options_menu_learn_speak) {
            showTalkActivity();
        }

        // After any option is chosen, an expanded search is collapsed and the list is reset to
        // every word.
        if (null != searchItem) {
            if (searchItem.isActionViewExpanded()) {
                searchItem.collapseActionView();
                filterListOfWords("");
            }
        }

        if (null != speakItem) {
            if (speakItem.isActionViewExpanded()) {
                speakItem.collapseActionView();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // info.position is a row of the shown list, which is backed by filteredValues, so it must
        // index that list and not allValues.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        long wordId = this.filteredValues.get(info.position).id;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.context_menu_learn) {
            showLearnActivity(info.position);
        } else if (itemId == R.id.context_menu_edit) {
            showEdit(info.position);
        } else if (itemId == R.id.context_menu_delete) {
            deleteWord(wordId);
        }
        return true;
    }

    /**
     * Only the OK button deletes; afterwards the list is reloaded from the database, so both lists
     * drop the word and any filter is cleared.
     */
    public void deleteWord(final long wordId) {
        AlertDialog alertDialog = new AlertDialog.Builder(DictionaryActivity.this).create();
        alertDialog.setTitle(R.string.Delete_word);
        alertDialog.setMessage(l(R.string.Are_you_sure));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, l(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, l(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DictionaryActivity.this.deleteWordConfirmed(wordId);
                        DictionaryActivity.this.initWordsList();
                    }

                });
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.show();
    }

    /**
     * Deletes the word row, then saves the dictionary object through the same data source.
     */
    protected void deleteWordConfirmed(long wordId) {
        dataSource.deleteWord(wordId);
        dictionary.save(dataSource);
    }

    @Override
    protected void showToast(String message) {
        Toast.makeText(getApplicationContext(), message,
                Toast.LENGTH_SHORT).show();
    }

    void createWord() {
        Intent intent = new Intent(this, WordEditorActivity.class);
        intent.putExtra("dict_id", dictionary.getId());
        startActivity(intent);
    }

    private void startLearning() {
        showLearnActivity(-1);
    }

    /**
     * Back opens the dictionaries list as a new activity and consumes the key; when volume
     * navigation is on, either volume key starts learning the whole dictionary.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, DictionariesActivity.class);
            startActivity(intent);
            return true;
        }
        if (useVolumeNavigation()) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
                startLearning();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a non-cancelable dialog showing a loading message and an arrow icon; its OK button
     * only hides it.
     */
    void showWordDetails(long id) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.word_info);
        dialog.setTitle(R.string.Word);
        dialog.setCancelable(false);

        TextView textDisplay = dialog.findViewById(R.id.TextView01);
        textDisplay.setText(R.string.data_loading_from_server);
        ImageView image = dialog.findViewById(R.id.ImageView01);
        image.setImageResource(android.R.drawable.arrow_down_float);
        // show it
        dialog.show();

        Button ok = dialog.findViewById(R.id.button1);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
            }
        });

    }

    /**
     * Shows the learning activity for the word at the given index, or for the whole dictionary
     *
     * @param index index
     */
    void showLearnActivity(int index) {
        // 0 stands for no single word, so index -1 sends the whole dictionary; any other index is
        // a position in filteredValues.
        long wordId = 0;
        if (index != -1) {
            wordId = filteredValues.get(index).id;
        }

        Intent intent = new Intent(this, LearnActivity.class);
        intent.putExtra(INTENT_WORD_ID, wordId);
        intent.putExtra(INTENT_DICTIONARY_ID, dictionaryId);

        startActivity(intent);
    }

    void showTalkActivity() {
        Intent intent = new Intent(this, SpeechActivity.class);
        // Selects words for the test with the configured count and resets the shared correct and
        // error counters before speech practice starts.
        DApplication.wordsToLearn = dataSource.getWordsForTest(settingsService.getCountWordsToLearn(),
                dictionary.getId(), 0L);
        DApplication.currentDictionary = dictionary;
        DApplication.countCorrect = 0;
        DApplication.countErrors = 0;
        startActivity(intent);
    }

    /**
     * The editor gets the word id under "word_id", while createWord passes "dict_id" to add a new
     * word.
     */
    void showEdit(int i) {
        long wordId = filteredValues.get(i).id;
        Intent intent = new Intent(this, WordEditorActivity.class);
        intent.putExtra("word_id", wordId);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataSource.close();
    }

    /**
     * One list row: a word with its meanings grouped by meaning type id, where key 0 holds the
     * main meanings shown first in the row.
     */
    public static class WordItem {
        public long id = 0;
        public boolean learn = false;
        public boolean outdated = false;
        public String word;
        public String sourceLanguage = "";
        public String targetLanguage = "";
        public HashMap<Long, List<MeaningItem>> meanings = null;

        /**
         * Case-insensitive match after language normalisation: the query is normalised with the
         * source language to test the word, then with the target language to test each meaning.
         * Null meaning groups are skipped, and the first match returns true.
         */
        boolean contains(String text) {
            LanguageNormalizer normalizer = ServiceLocator.getInstance().getLanguageNormalizer();
            String textLowerCase = text.toLowerCase(Locale.getDefault());

            if (normalizer.normalize(word.toLowerCase(Locale.getDefault()), sourceLanguage).contains(normalizer.normalize(textLowerCase, sourceLanguage))) {
                return true;
            }

            if (meanings == null) {
                return false;
            }

            for (long meaningsKey : meanings.keySet()) {
                List<MeaningItem> meaningItems = meanings.get(meaningsKey);
                if (meaningItems == null) {
                    continue;
                }
                for (MeaningItem meaningItem : meaningItems) {
                    // The meaning is lower-cased after normalising, while the query was
                    // lower-cased before, so both sides are compared in lower case.
                    if (normalizer.normalize(meaningItem.meaning, targetLanguage).toLowerCase(Locale.getDefault()).contains(normalizer.normalize(textLowerCase, targetLanguage))) {
                        return true;
                    }
                }

            }

            return false;
        }

    }

    /**
     * last_tested null means never tested; getMeanings uses it together with outdated to choose
     * the colour.
     */
    public static class MeaningItem {
        public String meaning;
        public Date last_tested = null;
        public int last_success_count = 0;
        public boolean outdated = false;
    }

    /**
     * Filters on every keystroke and on submit; returning true marks the event as handled.
     */
    private class QueryTextListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextChange(String query) {
            filterListOfWords(query);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            filterListOfWords(query);
            return true;
        }
    }

    public static class TypeRecord {
        public long id = 0;
        public String name;
    }

    public class WordsAdapter extends ArrayAdapter<WordItem> {

        public WordsAdapter(Context context, int textViewResourceId, ArrayList<WordItem> values) {
            super(context, textViewResourceId, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled row view and inflates word_item only when none is given.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.word_item, null);
            }

            // Reads the row from filteredValues directly; this matches the adapter's data because
            // each adapter is built over the filteredValues list of its time.
            WordItem w = filteredValues.get(position);
            if (w != null) {
                TextView textViewWord = v.findViewById(R.id.text_sourse);
                // Words marked to learn are black, others grey; the word is HTML-escaped so
                // characters such as < display literally.
                if (w.learn) {
                    textViewWord.setText(Html.fromHtml(String.format("<font color=\"#000000\">%s</font>", Html.escapeHtml(w.word))));
                } else {
                    textViewWord.setText(Html.fromHtml(String.format("<font color=\"#888888\">%s</font>", Html.escapeHtml(w.word))));
                }

                if (w.meanings != null) {
                    // Main meanings come first (key 0), then one slash-separated group per meaning
                    // type, even empty ones; e.g. main "a, b", noun "c" and no verb meanings give
                    // "a, b/c/".
                    StringBuilder stringBuilder = new StringBuilder(getMeanings(0, w));

                    for (TypeRecord meaningType : meaningTypes) {
                        stringBuilder.append("/").append(getMeanings(meaningType.id, w));
                    }
                    TextView textViewTranslations = v.findViewById(R.id.text_destination);
                    textViewTranslations.setText(Html.fromHtml(stringBuilder.toString()));
                } else {
                    TextView textViewTranslations = v.findViewById(R.id.text_destination);
                    textViewTranslations.setText("");
                }

            }

            return v;
        }

        /**
         * Joins the meanings under the type id with commas: untested ones plain, outdated ones
         * red, the rest green. Returns an empty string when the type key is absent or maps to
         * null.
         */
        String getMeanings(long id, WordItem w) {
            StringBuilder sb = new StringBuilder("");
            if (w.meanings.containsKey(id)) {
                List<MeaningItem> value = w.meanings.get(id);
                boolean first = true;
                if (value != null) {
                    for (MeaningItem meaning : value) {
                        sb.append((!first) ? ", " : "");
                        if (meaning.last_tested == null) {
                            sb.append(Html.escapeHtml(meaning.meaning));
                        } else if (meaning.outdated) {
                            sb.append(String.format("<font color=\"#ff0105\">%s</font>", Html.escapeHtml(meaning.meaning)));
                        } else {
                            sb.append(String.format("<font color=\"#008300\">%s</font>", Html.escapeHtml(meaning.meaning)));
                        }
                        first = false;
                    }
                }
            }
            return sb.toString();
        }
    }
}
