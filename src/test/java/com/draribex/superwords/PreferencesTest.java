/*
 * Robolectric tests drive the preferences screen. open builds it through its whole lifecycle, and
 * click calls a preference's click listener directly. The tests check the shown titles and
 * summaries, the activities each entry starts, and how changed values reach the stored settings
 * and the next learning session. The language test checks that choosing a language restarts the
 * screen and that a screen built afterwards uses that locale.
 */
package com.draribex.superwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.draribex.superwords.activities.LearnActivity;
import com.draribex.superwords.activities.PreferencesActivity;
import com.draribex.superwords.activities.WelcomeActivity;
import com.draribex.superwords.model.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesTest extends AppTestCase {

    /**
     * setup() runs create, start and resume, so the preference hierarchy is inflated and
     * findPreference works on the returned instance.
     */
    private static PreferencesActivity open() {
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private static void click(PreferencesActivity activity, String key) {
        // Bypasses the list view and fires the listener itself, so an unknown key or a preference
        // without a click listener ends in a NullPointerException rather than a silent no-op.
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsShowTheirValuesAndChangeTheApp() {
        PreferencesActivity activity = open();
        // The titles carry the current value after a colon, so both counters show 6 before
        // anything is changed.
        assertEquals("Words in a session: 6", activity.findPreference("count_words").getTitle().toString());
        assertEquals("Choices in a question: 6", activity.findPreference("count_variants").getTitle().toString());
        assertEquals("User: not logged in", activity.findPreference("user_name").getTitle().toString());
        assertEquals("Click to log in", activity.findPreference("user_name").getSummary().toString());
        assertEquals("1.0", activity.findPreference("version_name").getSummary().toString());
        assertEquals("Words in a session", ((ListPreference) activity.findPreference("count_words")).getDialogTitle().toString());
        click(activity, "user_name");
        int welcomes = 0;
        // Drains every queued start and counts only those aimed at WelcomeActivity, so other
        // starts do not break the check while exactly one welcome start is still required.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (className(started).equals(WelcomeActivity.class.getName())) welcomes++;
        }
        assertEquals(1, welcomes);

        ((ListPreference) activity.findPreference("count_words")).setValue("10");
        assertEquals("Words in a session: 10", activity.findPreference("count_words").getTitle().toString());
        ((CheckBoxPreference) activity.findPreference("write_functions")).setChecked(true);
        // The checkbox state must reach the app's settings object at once, without reopening the
        // screen.
        assertTrue(settings().isWriteFunctions());

        click(activity, "privacy");
        // The privacy entry opens the configured URL with a view intent instead of starting an app
        // screen.
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app().getString(R.string.privacyUrl), privacy.getDataString());

        Dictionary dictionary = createDictionary("Many", "en", "de");
        // Twelve words is more than the new session size of 10, so the next assertion proves the
        // setting caps the session rather than the dictionary size.
        for (int i = 0; i < 12; i++) addWord(dictionary, "word" + i, new String[]{"Wort" + i});
        Robolectric.buildActivity(LearnActivity.class, new Intent().putExtra("dictionaryId", dictionary.getId())).setup();
        // wordsToLearn is static on DApplication, so the LearnActivity built above fills it during
        // setup.
        assertEquals(10, DApplication.wordsToLearn.size());
    }

    @Test
    public void choosingALanguageRestartsWithIt() {
        PreferencesActivity activity = open();
        ((ListPreference) activity.findPreference("language")).setValue("de");
        // Setting the value alone must restart PreferencesActivity itself, so the new language
        // applies at once.
        assertEquals(PreferencesActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
        assertEquals("Language: de", activity.findPreference("language").getTitle().toString());
        // A screen built after the change must already use the chosen locale, which shows the
        // choice is stored and not only applied to the restarted screen.
        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("de", next.getResources().getConfiguration().locale.getLanguage());
    }
}
