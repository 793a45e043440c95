/*
 * Robolectric tests for the dictionary screens. They cover the editor's meaning-type rows,
 * including add, move and delete and what happens at their ends. They also cover the dictionaries
 * list with its counts, menus, context actions and confirmed delete. A single dictionary's word
 * list is tested for search, its two buttons, word deletion and the back key. Data comes from
 * createDictionary and addWord and is checked with SQL through query and count.
 */
package com.draribex.superwords;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draribex.superwords.activities.DictionariesActivity;
import com.draribex.superwords.activities.DictionaryActivity;
import com.draribex.superwords.activities.DictionaryEditorActivity;
import com.draribex.superwords.activities.LearnActivity;
import com.draribex.superwords.activities.PreferencesActivity;
import com.draribex.superwords.activities.PublicDictionariesActivity;
import com.draribex.superwords.activities.WordEditorActivity;
import com.draribex.superwords.model.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DictionariesTest extends AppTestCase {

    /**
     * Presses OK on the newest dialog and runs queued main-looper work before the test checks the
     * database.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Joins one dictionary's meaning-type names in num order, giving for example
     * "gender,case,plural".
     */
    private static String typesOf(long dictionaryId) {
        return query("SELECT group_concat(name, ',') FROM (SELECT name FROM meaning_types WHERE dictionary_id = "
                + dictionaryId + " ORDER BY num)", c -> c.getString(0));
    }

    private static void line(DictionaryEditorActivity editor, int i, String text) {
        ((EditText) editor.meaningViews.get(i).findViewById(R.id.meaning_editor)).setText(text);
    }

    private static void click(DictionaryEditorActivity editor, int i, int button) {
        editor.meaningViews.get(i).findViewById(button).performClick();
    }

    /**
     * Appends each row's text followed by ';', so a single empty row gives ";".
     */
    private static String lines(LinearLayout layout) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            text.append(((TextView) layout.getChildAt(i).findViewById(R.id.meaning_editor)).getText()).append(';');
        }
        return text.toString();
    }

    /**
     * Chooses the entry by its displayed name; with no match the selection is left unchanged.
     */
    private static void select(Spinner spinner, String language) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(language)) spinner.setSelection(i);
        }
    }

    @Test
    public void createAndEditADictionaryWithOrderedMeaningTypes() {
        // Without dict_id the editor starts a new dictionary.
        DictionaryEditorActivity editor = Robolectric.buildActivity(DictionaryEditorActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.title_editor)).setText("Travel");
        select(editor.findViewById(R.id.source_spinner), "English");
        select(editor.findViewById(R.id.destination_spinner), "German");
        line(editor, 0, "plural");
        click(editor, 0, R.id.imageButton4);      // add after
        line(editor, 1, "gender");
        click(editor, 1, R.id.imageButton2);      // up: gender, plural
        click(editor, 0, R.id.imageButton4);      // add after the first: gender, _, plural
        line(editor, 1, "case");
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);

        // Saving a new dictionary opens its screen and passes the new id as dict_id.
        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(DictionaryActivity.class.getName(), className(opened));
        long id = opened.getLongExtra("dict_id", 0);
        assertEquals("gender,case,plural", typesOf(id));
        // The language names chosen in the spinners are stored as en and de, and the word count is
        // 0 because no words were added.
        assertEquals("Travel:en:de:0", query("SELECT title || ':' || lang_source || ':' || lang_destination || ':' || words FROM dictionaries", c -> c.getString(0)));

        // Editing shows the types in the saved order; saving an edit returns to the list.
        editor = Robolectric.buildActivity(DictionaryEditorActivity.class, new Intent().putExtra("dict_id", id)).setup().get();
        assertEquals("gender;case;plural;", lines((LinearLayout) editor.layout));
        click(editor, 2, R.id.imageButton1);      // delete plural
        click(editor, 0, R.id.imageButton3);      // down: case, gender
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);
        assertEquals(DictionariesActivity.class.getName(), className(shadowOf(editor).getNextStartedActivity()));
        assertEquals("case,gender", typesOf(id));
    }

    @Test
    public void meaningTypeLinesKeepTheirEnds() {
        DictionaryEditorActivity editor = Robolectric.buildActivity(DictionaryEditorActivity.class).setup().get();
        LinearLayout layout = (LinearLayout) editor.layout;
        line(editor, 0, "only");
        // Deleting the only row clears its text, so ";" shows one empty row left.
        click(editor, 0, R.id.imageButton1);      // the last line is cleared, not removed
        assertEquals(";", lines(layout));
        line(editor, 0, "a");
        click(editor, 0, R.id.imageButton4);
        line(editor, 1, "b");
        click(editor, 0, R.id.imageButton2);      // the top line does not move up
        click(editor, 1, R.id.imageButton3);      // the bottom line does not move down
        assertEquals("a;b;", lines(layout));
    }

    @Test
    public void dictionariesListShowsCountsAndDeletesAfterAsking() {
        logIn("hal@example.com");
        DictionariesActivity list = Robolectric.buildActivity(DictionariesActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.noDictionariesText).getVisibility());
        assertEquals("No dictionaries loaded yet", ((TextView) list.findViewById(R.id.noDictionariesText)).getText().toString());

        // Four dictionaries in all, and only Animals has a word, one with two meanings.
        Dictionary dictionary = createDictionary("Animals", "en", "de");
        addWord(dictionary, "cat", new String[]{"Katze", "Mieze"});
        for (int i = 0; i < 3; i++) createDictionary("Other " + i, "en", "fr");
        list = Robolectric.buildActivity(DictionariesActivity.class).setup().get();
        ListView view = list.findViewById(R.id.listview);
        // Lays out the rows so getChildAt can reach them.
        shadowOf(view).populateItems();
        assertEquals(View.GONE, list.findViewById(R.id.noDictionariesText).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.createNewDictionary).getVisibility());
        assertEquals("Animals", ((TextView) view.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("1 / 2 / 0 / 2", ((TextView) view.getChildAt(0).findViewById(R.id.words)).getText().toString());

        shadowOf(view).performItemClick(0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(DictionaryActivity.class.getName(), className(opened));
        assertEquals(dictionary.getId(), opened.getLongExtra("dict_id", 0));

        shadowOf(list).clickMenuItem(R.id.options_menu_settings);
        assertEquals(PreferencesActivity.class.getName(), className(shadowOf(list).getNextStartedActivity()));
        shadowOf(list).clickMenuItem(R.id.options_menu_get_more_dictionaries);
        assertEquals(PublicDictionariesActivity.class.getName(), className(shadowOf(list).getNextStartedActivity()));

        // Context actions are sent for row 0. The learn action passes the id under dictionaryId, a
        // different key from the dict_id used elsewhere.
        list.onContextItemSelected(contextItem(R.id.context_menu_edit, 0));
        assertEquals(DictionaryEditorActivity.class.getName(), className(shadowOf(list).getNextStartedActivity()));
        list.onContextItemSelected(contextItem(R.id.context_menu_learn, 0));
        assertEquals(dictionary.getId(), shadowOf(list).getNextStartedActivity().getLongExtra("dictionaryId", 0));
        // Nothing is deleted until the dialog is confirmed. Afterwards one dictionary is gone
        // along with its only word.
        list.onContextItemSelected(contextItem(R.id.context_menu_delete, 0));
        assertEquals(4, count("dictionaries"));
        confirm();
        assertEquals(3, count("dictionaries"));
        assertEquals(0, count("words"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.createNewDictionary).getVisibility());
    }

    @Test
    public void dictionaryScreenListsFiltersAndDeletesWords() {
        // With one meaning type, each word has two groups: the destination meaning, then the
        // plural.
        Dictionary dictionary = createDictionary("Streets", "en", "de", "plural");
        addWord(dictionary, "street", new String[]{"Straße"}, new String[]{"Straßen"});
        addWord(dictionary, "house", new String[]{"Haus"}, new String[]{"Häuser"});
        DictionaryActivity activity = Robolectric.buildActivity(DictionaryActivity.class,
                new Intent().putExtra("dict_id", dictionary.getId())).setup().get();
        assertEquals("English", ((TextView) activity.findViewById(R.id.text_source_language)).getText().toString());
        assertEquals("German/plural", ((TextView) activity.findViewById(R.id.text_destination_language)).getText().toString());
        ListView list = activity.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        // The row joins the groups with '/'.
        assertEquals("Straße/Straßen", ((TextView) list.getChildAt(0).findViewById(R.id.text_destination)).getText().toString());

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.options_menu_search).getActionView();
        // "strasse" finds Straße and "HÄUSER" finds Häuser, so matching ignores letter case and
        // the ß/ss spelling.
        search.setQuery("strasse", false);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("HÄUSER", false);
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("xyz", false);
        assertEquals(0, list.getAdapter().getCount());
        // When nothing matches, button2 is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getCount());

        // button1 starts LearnActivity and button2 starts WordEditorActivity.
        activity.findViewById(R.id.button1).performClick();
        assertEquals(LearnActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
        activity.findViewById(R.id.button2).performClick();
        assertEquals(WordEditorActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));

        // Deleting the first row leaves one word, house, whose two meanings give the counts "1:2".
        activity.onContextItemSelected(contextItem(R.id.context_menu_delete, 0));
        confirm();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1:2", query("SELECT words || ':' || meanings FROM dictionaries", c -> c.getString(0)));

        // The back key does not simply close the screen; it starts DictionariesActivity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(DictionariesActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
    }
}
