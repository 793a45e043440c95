/*
 * Drives SpeechActivity from the dictionary list, with speech recognition simulated by
 * Robolectric's ShadowSpeechRecognizer. openDictionary grants the microphone and turns voice
 * recognition on. It can register a recognition service so that one appears installed, and it
 * fills a two-word dictionary from MEANINGS before opening its list. startSpeaking opens the
 * session from the list's menu, and say delivers recognition results as if the user had spoken.
 */
package com.draribex.superwords.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import com.draribex.superwords.AppTestCase;
import com.draribex.superwords.R;
import com.draribex.superwords.model.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpeechTest extends AppTestCase {

    /**
     * Map.of gives no iteration order, so the tests look up whatever word is on screen rather than
     * assume an order.
     */
    private static final Map<String, String> MEANINGS = Map.of("cat", "Katze", "street", "Straße");
    private Dictionary dictionary;

    private DictionaryActivity openDictionary(boolean recognitionInstalled) {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("voice_recognition_functions", true).commit();
        settings().reloadSettings(app());
        if (recognitionInstalled) {
            // A resolve info for the RecognitionService interface makes the package manager report
            // an installed recognizer.
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.example.speech";
            info.serviceInfo.name = "com.example.speech.Recognizer";
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
        }
        dictionary = createDictionary("Speak", "en", "de");
        for (Map.Entry<String, String> word : MEANINGS.entrySet()) addWord(dictionary, word.getKey(), new String[]{word.getValue()});
        return Robolectric.buildActivity(DictionaryActivity.class, new Intent().putExtra("dict_id", dictionary.getId())).setup().get();
    }

    private SpeechActivity startSpeaking(DictionaryActivity list) {
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.options_menu_learn_speak).isVisible());
        shadowOf(list).clickMenuItem(R.id.options_menu_learn_speak);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(SpeechActivity.class.getName(), className(started));
        return Robolectric.buildActivity(SpeechActivity.class, started).setup().get();
    }

    private static void say(String... phrases) {
        Bundle results = new Bundle();
        // Several phrases arrive as alternative results of one recognition.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrases)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    private static String shown(SpeechActivity speech) {
        return ((TextView) speech.findViewById(R.id.word_text)).getText().toString();
    }

    @Test
    public void speakingTheMeaningsLearnsTheWords() {
        SpeechActivity speech = startSpeaking(openDictionary(true));
        Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // The recognizer listens in the dictionary's target language.
        assertEquals("de", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        for (int i = 0; i < MEANINGS.size(); i++) {
            String meaning = MEANINGS.get(shown(speech));
            // Only the second alternative matches, written in lower case or with "ss", so any
            // alternative that matches, regardless of case or "ß", counts as right.
            say("something else", meaning.equals("Straße") ? "strasse" : meaning.toLowerCase());
            // The translation shows the stored spelling of the meaning.
            assertEquals(meaning, ((TextView) speech.findViewById(R.id.translation_text)).getText().toString());
            speech.findViewById(R.id.buttonNext).performClick();
        }
        // Two right and no errors. The session then returns to the list and leaves one stat row
        // per word.
        assertEquals("2 / 0", ((TextView) speech.findViewById(R.id.answers_errors)).getText().toString());
        assertEquals(DictionaryActivity.class.getName(), className(shadowOf(speech).getNextStartedActivity()));
        assertEquals(2, count("word_meanings_stat"));
    }

    @Test
    public void aWrongAnswerCountsAndTheWordComesBack() {
        SpeechActivity speech = startSpeaking(openDictionary(true));
        String missed = shown(speech);
        say("nonsense");
        // A wrong answer is counted and reveals the meaning.
        assertEquals("0 / 1", ((TextView) speech.findViewById(R.id.answers_errors)).getText().toString());
        assertEquals(MEANINGS.get(missed), ((TextView) speech.findViewById(R.id.translation_text)).getText().toString());
        speech.findViewById(R.id.buttonNext).performClick();
        // The missed word is not shown next.
        assertFalse(missed.equals(shown(speech)));
        say(MEANINGS.get(shown(speech)));
        speech.findViewById(R.id.buttonNext).performClick();
        // After the other word is answered, the missed one comes back.
        assertEquals(missed, shown(speech));
    }

    @Test
    public void withoutRecognitionTheScreenClosesAndTheItemHides() {
        DictionaryActivity list = openDictionary(false);
        SpeechActivity speech = startSpeaking(list);
        // With no recognition service the activity shows a toast, finishes and opens the list.
        assertEquals(app().getString(R.string.Speech_recognition_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(speech.isFinishing());
        assertEquals(DictionaryActivity.class.getName(), className(shadowOf(speech).getNextStartedActivity()));
        DictionaryActivity again = Robolectric.buildActivity(DictionaryActivity.class,
                new Intent().putExtra("dict_id", dictionary.getId())).setup().get();
        // A newly opened list hides the speaking menu item.
        assertFalse(shadowOf(again).getOptionsMenu().findItem(R.id.options_menu_learn_speak).isVisible());
    }
}
