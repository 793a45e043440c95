/*
 * Tests the public-dictionary search screen against the test server started through the base
 * class. open signs up a new account and builds the screen, and search fills the criteria dialog
 * and waits for it to close. titles and loadMore read the list rows. The tests cover missing
 * criteria, copying selected dictionaries and sending them at the next synchronisation, paging
 * with a failed page that can be asked for again, and keeping running work, results and criteria
 * across activity recreation.
 */
package com.draribex.superwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draribex.superwords.activities.DictionariesActivity;
import com.draribex.superwords.activities.DictionaryActivity;
import com.draribex.superwords.activities.PublicDictionariesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PublicDictionariesTest extends AppTestCase {

    private PublicDictionariesActivity open() throws Exception {
        startServer();
        // The sign-up must reach its next screen before the search screen is built, so the account
        // and session exist when the first search runs.
        waitForStart(fillAccountForm("gil@example.com", "pw", true));
        return Robolectric.buildActivity(PublicDictionariesActivity.class).setup().get();
    }

    private static void choose(Dialog dialog, int spinnerId, String language) {
        Spinner spinner = dialog.findViewById(spinnerId);
        // Matches on the displayed text. No match leaves the current selection as it is, and
        // because the loop never stops early, the last of several equal labels is selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(language)) spinner.setSelection(i);
        }
    }

    /** Searches from the dialog and waits for the result toast. */
    private static void search(String source, String destination) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        choose(dialog, R.id.source_spinner, source);
        choose(dialog, R.id.destination_spinner, destination);
        // Cleared first, so a check of the latest toast after this call can only see a toast
        // raised by this search.
        ShadowToast.reset();
        dialog.findViewById(R.id.search_button).performClick();
        // The dialog being dismissed is taken as the end of the search; callers then read the list
        // and the toast.
        idleUntil(() -> !dialog.isShowing());
    }

    private static String titles(PublicDictionariesActivity activity) {
        ListView list = activity.findViewById(R.id.listview);
        // Makes the shadow list create views for the adapter's rows, so getChildAt returns them
        // without a real layout pass.
        shadowOf(list).populateItems();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Rows without a title view, such as the load-more row, are skipped, and each title
            // ends with ';', so two results read "Basic German;German verbs;".
            if (title != null) titles.append(title.getText()).append(';');
        }
        return titles.toString();
    }

    private static View loadMore(PublicDictionariesActivity activity) {
        ListView list = activity.findViewById(R.id.listview);
        // Takes the last child as the load-more row. It relies on the rows already being created,
        // as titles() does, and on at least one child being present.
        return list.getChildAt(list.getChildCount() - 1);
    }

    @Test
    public void searchAndCopyTwoDictionaries() throws Exception {
        PublicDictionariesActivity activity = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.search_button).performClick();
        // With no languages chosen the search does not run, and the criteria toast appears
        // instead.
        assertEquals(app().getString(R.string.Please_define_criteria), ShadowToast.getTextOfLatestToast());

        Spinner languages = ShadowDialog.getLatestDialog().findViewById(R.id.source_spinner);
        assertEquals("Chinese", languages.getItemAtPosition(1).toString());
        search("English", "German");
        assertEquals("Basic German;German verbs;", titles(activity));
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
        // The copy button stays disabled until at least one row's copy checkbox is ticked.
        assertFalse(activity.findViewById(R.id.copy_selected_button).isEnabled());
        ListView list = activity.findViewById(R.id.listview);
        list.getChildAt(0).findViewById(R.id.copy_cb).performClick();
        list.getChildAt(1).findViewById(R.id.copy_cb).performClick();
        assertTrue(activity.findViewById(R.id.copy_selected_button).isEnabled());
        activity.findViewById(R.id.copy_selected_button).performClick();

        // Copying ends by opening the dictionaries list, and the toast then reports how many
        // dictionaries were copied.
        assertEquals(DictionariesActivity.class.getName(), className(waitForStart(activity)));
        assertEquals("2 dictionaries were copied", ShadowToast.getTextOfLatestToast());
        // Each dictionary reads as title:words:meanings, so Basic German must arrive with 3 words
        // and 4 meanings and German verbs with 2 and 2, which checks the copied counters as well
        // as the rows.
        assertEquals("Basic German:3:4;German verbs:2:2", query(
                "SELECT group_concat(title || ':' || words || ':' || meanings, ';') FROM dictionaries", c -> c.getString(0)));
        long basic = query("SELECT _id FROM dictionaries WHERE title = 'Basic German'", c -> c.getLong(0));
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class,
                new android.content.Intent().putExtra("dict_id", basic)).setup().get();
        // Three list rows match the words counter of 3 checked above.
        assertEquals(3, ((ListView) dictionary.findViewById(R.id.listview)).getAdapter().getCount());
        // The destination header joins the language and the meaning-type name with a slash, so the
        // copied meaning types came along.
        assertEquals("German/plural", ((TextView) dictionary.findViewById(R.id.text_destination_language)).getText().toString());

        // Copied rows have no sync records yet: the next synchronisation sends them to the server.
        synchronise();
        // Two synchronization rows with table_id 0 and a nonzero remote key are expected, one for
        // each copied dictionary.
        assertEquals(2L, (long) query("SELECT count(*) FROM synchronization WHERE table_id = 0 AND remote_key <> 0", c -> c.getLong(0)));
    }

    @Test
    public void screensWithRunningWorkKeepItThroughARecreation() throws Exception {
        startServer();
        // Background work is held until the screen that started it has been recreated.
        List<Runnable> held = new ArrayList<>();
        // The executor stores each task instead of running it. release runs the stored tasks in
        // order and keeps looping until the list is empty, so tasks queued by a task that is
        // running also finish.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Runnable release = () -> {
            while (!held.isEmpty()) held.remove(0).run();
        };

        fillAccountForm("ida@example.com", "pw", true);
        // The sign-up's task is still held here, so its result has to reach the recreated screen,
        // which must then start DictionariesActivity.
        Activity recreated = form.recreate().get();
        release.run();
        assertEquals(DictionariesActivity.class.getName(), className(waitForStart(recreated)));
        signIn("ida@example.com", "pw");
        // The sign-in takes the same path: the screen is recreated while its work is still held.
        recreated = form.recreate().get();
        release.run();
        assertEquals(DictionariesActivity.class.getName(), className(waitForStart(recreated)));

        // The first load after the sign-in ends in the recreated list, which closes its loading
        // dialog. Robolectric does not restore managed dialogs as the platform does: the test shows it.
        ShadowToast.reset();
        // The list is recreated before its dialog is shown, so the held first load has to report
        // to the new instance.
        DictionariesActivity list = Robolectric.buildActivity(DictionariesActivity.class).setup().recreate().get();
        list.showDialog(DApplication.SYNC_DIALOG);
        TextView loading = ShadowDialog.getLatestDialog().findViewById(R.id.TextView01);
        assertEquals(app().getString(R.string.preparing), loading.getText().toString());
        // Runs the held load. It finishes with the success toast, and the dialog shown on the
        // recreated screen must then be closed.
        release.run();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.dictionaries_synchronized_successfully), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After a search, the results and the criteria stay.
        ShadowPausedAsyncTask.overrideExecutor(null);
        ActivityController<PublicDictionariesActivity> screen = Robolectric.buildActivity(PublicDictionariesActivity.class).setup();
        search("English", "German");
        // The recreated screen must show the earlier results without a new search.
        PublicDictionariesActivity activity = screen.recreate().get();
        assertEquals("Basic German;German verbs;", titles(activity));
        // Opening the dialog again must show the criteria of the last search, restored after the
        // recreation.
        activity.findViewById(R.id.search_again_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("English", ((Spinner) dialog.findViewById(R.id.source_spinner)).getSelectedItem().toString());
        assertEquals("German", ((Spinner) dialog.findViewById(R.id.destination_spinner)).getSelectedItem().toString());
    }

    @Test
    public void pagingShowsEachPageOnceAndANewSearchStartsAgain() throws Exception {
        PublicDictionariesActivity activity = open();
        // With any destination language the server has 4 matches, but only 2 are shown, so the
        // load-more row stays visible.
        search("English", app().getString(R.string.Any_Destination_Language));
        assertEquals(String.format(app().getString(R.string.FOUND_INT_RESULTS), 4), ShadowToast.getTextOfLatestToast());
        assertEquals("Basic German;German verbs;", titles(activity));
        assertEquals(View.VISIBLE, loadMore(activity).getVisibility());

        // A page that fails to load can be asked for again.
        DApplication.SESSION_KEY = "expired";
        ShadowToast.reset();
        loadMore(activity).performClick();
        idleUntil(() -> app().getString(R.string.Sorry_something_wrong).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the row is enabled again and shows its normal label, so the same page
        // can be asked for again.
        assertTrue(loadMore(activity).isEnabled());
        assertEquals(app().getString(R.string.Load_More), ((TextView) loadMore(activity)).getText().toString());
        DApplication.SESSION_KEY = "";

        ShadowToast.reset();
        loadMore(activity).performClick();
        // Splitting "A;B;C;D;" on ';' drops the trailing empty part and gives 4, so this waits for
        // the second page to be added.
        idleUntil(() -> titles(activity).split(";").length == 4);
        assertEquals("Basic German;German verbs;Russian for travellers;French colours;", titles(activity));
        // Once all 4 results are shown the row is hidden but keeps its space, as INVISIBLE does.
        assertEquals(View.INVISIBLE, loadMore(activity).getVisibility());

        activity.findViewById(R.id.search_again_button).performClick();
        search("German", app().getString(R.string.Any_Destination_Language));
        assertEquals(String.format(app().getString(R.string.FOUND_INT_RESULTS), 1), ShadowToast.getTextOfLatestToast());
        // The new search replaces the old list rather than adding to it, leaving its single
        // result.
        assertEquals("Englisch Grundwortschatz;", titles(activity));
    }
}
