/*
 * Startup smoke tests. The first checks that the launcher list sends a phone with no account to
 * the welcome screen. The second creates, starts and recreates each listed screen with an intent
 * that names a test dictionary, or a word for the word editor, and checks that each one gets a
 * content view. It also checks how many entries the preference screen has.
 */
package com.draribex.superwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;

import com.draribex.superwords.activities.AccountActivity;
import com.draribex.superwords.activities.CreateAccountActivity;
import com.draribex.superwords.activities.DictionariesActivity;
import com.draribex.superwords.activities.DictionaryActivity;
import com.draribex.superwords.activities.DictionaryEditorActivity;
import com.draribex.superwords.activities.LearnActivity;
import com.draribex.superwords.activities.MCQActivity;
import com.draribex.superwords.activities.PreferencesActivity;
import com.draribex.superwords.activities.PublicDictionariesActivity;
import com.draribex.superwords.activities.SignInActivity;
import com.draribex.superwords.activities.SpeechActivity;
import com.draribex.superwords.activities.WelcomeActivity;
import com.draribex.superwords.activities.WordEditorActivity;
import com.draribex.superwords.activities.WriteActivity;
import com.draribex.superwords.model.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void launcherSendsANewUserToWelcome() throws Exception {
        startServer();
        // Checks that Robolectric built the app's own application class, so the static state the
        // screens read is DApplication's.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DApplication);
        DictionariesActivity activity = Robolectric.buildActivity(DictionariesActivity.class).setup().get();
        // The first activity started by the list must be the welcome screen for a user who has not
        // signed in.
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenOpens() {
        Dictionary dictionary = createDictionary("Screens", "en", "de", "plural");
        addWord(dictionary, "cat", new String[]{"Katze"}, new String[]{"Katzen"});
        addWord(dictionary, "dog", new String[]{"Hund"});
        // The dictionary id goes under both extra names because the screens read it under
        // different keys, so one intent serves all of them.
        Intent forDictionary = new Intent().putExtra("dict_id", dictionary.getId()).putExtra("dictionaryId", dictionary.getId());
        DDataSource ds = new DDataSource(app());
        ds.open();
        // The learning screens read session state from DApplication, so it is prepared before any
        // of them is built.
        DApplication.setupDictionary(ds, dictionary.getId(), 0, 6);
        // The word editor needs a word id; the first word the data source returns for the
        // dictionary is used.
        Intent forWord = new Intent().putExtra("word_id", ds.getAllWords(dictionary.getId()).get(0).id);
        ds.close();

        Class<?>[] screens = {WelcomeActivity.class, SignInActivity.class, CreateAccountActivity.class,
                AccountActivity.class, DictionariesActivity.class, DictionaryActivity.class,
                DictionaryEditorActivity.class, WordEditorActivity.class, LearnActivity.class, MCQActivity.class,
                WriteActivity.class, SpeechActivity.class, PublicDictionariesActivity.class, PreferencesActivity.class};
        for (Class<?> screen : screens) {
            Intent intent = screen == WordEditorActivity.class ? forWord : forDictionary;
            // recreate() after setup() also checks that each screen survives a configuration
            // change, not only a first start.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().recreate().get();
            // The screen's simple name is the failure message, so a failing run names the screen
            // that did not open.
            assertTrue(screen.getSimpleName(), activity.getWindow().getDecorView().findViewById(android.R.id.content) != null);
        }
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Counts only the top-level entries of the preference screen, which must be 11.
        assertEquals(11, preferences.getPreferenceScreen().getPreferenceCount());
    }
}
