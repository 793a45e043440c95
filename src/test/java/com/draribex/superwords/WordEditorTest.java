/*
 * Drives the word editor through Robolectric. Each test opens the editor for a new word in a test
 * dictionary and edits the meaning lines of each group with the per-line image buttons. It saves
 * from the options menu, then checks the dictionary list that opens, the stored rows, and what
 * reopening the word for editing shows. Every helper finds its views by walking the meanings
 * container: one outer child per meaning group, each holding its own inner list of line rows.
 */
package com.draribex.superwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draribex.superwords.activities.DictionaryActivity;
import com.draribex.superwords.activities.WordEditorActivity;
import com.draribex.superwords.model.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WordEditorTest extends AppTestCase {

    /** The line views of one meaning group. */
    private static ViewGroup group(WordEditorActivity editor, int g) {
        ViewGroup groups = editor.findViewById(R.id.meanings);
        return groups.getChildAt(g).findViewById(R.id.meanings);
    }

    /**
     * Returns the text field inside row i of group g.
     */
    private static EditText line(WordEditorActivity editor, int g, int i) {
        return group(editor, g).getChildAt(i).findViewById(R.id.meaning_editor);
    }

    /**
     * The image buttons' roles show only through the tests' effects: 4 adds an empty line after
     * the clicked one, 3 and 2 move a line down and up, and 1 removes a line or clears the only
     * one.
     */
    private static void click(WordEditorActivity editor, int g, int i, int button) {
        group(editor, g).getChildAt(i).findViewById(button).performClick();
    }

    private static String lines(WordEditorActivity editor, int g) {
        StringBuilder text = new StringBuilder();
        // Each line is followed by a semicolon, so one empty line reads ";" and lines "a" and "b"
        // read "a;b;".
        for (int i = 0; i < group(editor, g).getChildCount(); i++) text.append(line(editor, g, i).getText()).append(';');
        return text.toString();
    }

    /**
     * Only dict_id is passed, so the editor starts on a new word in that dictionary.
     */
    private static WordEditorActivity newWord(Dictionary dictionary) {
        return Robolectric.buildActivity(WordEditorActivity.class,
                new Intent().putExtra("dict_id", dictionary.getId())).setup().get();
    }

    @Test
    public void addAndEditAWordWithMeaningsPerGroup() {
        // With the extra type name the editor shows two groups, and the next two asserts show each
        // starts with one empty line.
        Dictionary dictionary = createDictionary("Letters", "en", "de", "plural");
        WordEditorActivity editor = newWord(dictionary);
        assertEquals(";", lines(editor, 0));
        assertEquals(";", lines(editor, 1));

        ((EditText) editor.findViewById(R.id.word_text)).setText("cat");
        line(editor, 0, 0).setText("b");
        click(editor, 0, 0, R.id.imageButton4);
        line(editor, 0, 1).setText("a");
        click(editor, 0, 0, R.id.imageButton3);
        click(editor, 0, 1, R.id.imageButton4);
        line(editor, 0, 2).setText("junk");
        click(editor, 0, 2, R.id.imageButton1);
        line(editor, 1, 0).setText("c");
        assertEquals("a;b;", lines(editor, 0));
        // Saving a valid word leaves the editor for the list of the same dictionary.
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);

        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(DictionaryActivity.class.getName(), className(opened));
        assertEquals(dictionary.getId(), opened.getLongExtra("dict_id", 0));
        DictionaryActivity list = Robolectric.buildActivity(DictionaryActivity.class, opened).setup().get();
        ListView words = list.findViewById(R.id.listview);
        shadowOf(words).populateItems();
        // The list row joins the meanings of one group with ", " and separates groups with "/".
        assertEquals("a, b/c", ((TextView) words.getChildAt(0).findViewById(R.id.text_destination)).getText().toString());
        // The dictionary row's counters now hold one word and three meanings.
        assertEquals("1:3", query("SELECT words || ':' || meanings FROM dictionaries", c -> c.getString(0)));

        // contextItem builds the edit context item for list position 0, which opens the saved word
        // in the editor.
        list.onContextItemSelected(contextItem(R.id.context_menu_edit, 0));
        editor = Robolectric.buildActivity(WordEditorActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("cat", ((EditText) editor.findViewById(R.id.word_text)).getText().toString());
        assertEquals("a;b;", lines(editor, 0));
        assertEquals("c;", lines(editor, 1));
        line(editor, 0, 1).setText("bee");
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);
        // Ordered by type id and then by num, the stored meanings show that the edited line
        // changed in place while the others kept their order.
        assertEquals("a,bee,c", query("SELECT group_concat(meaning, ',') FROM (SELECT meaning FROM word_meanings ORDER BY type_id, num)", c -> c.getString(0)));
    }

    @Test
    public void aWordWithoutTextIsNotSaved() {
        // This dictionary has no extra type name.
        WordEditorActivity editor = newWord(createDictionary("Empty", "en", "de"));
        line(editor, 0, 0).setText("meaning");
        shadowOf(editor).clickMenuItem(R.id.options_menu_save);
        // Saving with meaning text but no word text only shows a toast.
        assertEquals(app().getString(R.string.Please_enter_word), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // Nothing reaches either table, so a failed save leaves no partial rows.
        assertEquals(0, count("words"));
        assertEquals(0, count("word_meanings"));
    }

    @Test
    public void meaningLinesKeepTheirEnds() {
        WordEditorActivity editor = newWord(createDictionary("Ends", "en", "de"));
        line(editor, 0, 0).setText("only");
        // Removing the only line clears it, so a group never ends up with no lines.
        click(editor, 0, 0, R.id.imageButton1);
        assertEquals(";", lines(editor, 0));
        line(editor, 0, 0).setText("x");
        click(editor, 0, 0, R.id.imageButton4);
        line(editor, 0, 1).setText("y");
        // Moving the first line up and the last line down changes nothing, as the next assert
        // shows.
        click(editor, 0, 0, R.id.imageButton2);
        click(editor, 0, 1, R.id.imageButton3);
        assertEquals("x;y;", lines(editor, 0));
        click(editor, 0, 1, R.id.imageButton2);
        assertEquals("y;x;", lines(editor, 0));
    }
}
