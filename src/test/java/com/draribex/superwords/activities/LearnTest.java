/*
 * Runs whole learning sessions through Robolectric. A session goes from flash cards in
 * LearnActivity to multiple choice in MCQActivity, then to writing in WriteActivity when that is
 * switched on, and it ends in the dictionary list. prepare must run first: it grants the
 * microphone, sets three words per session and three choices, reloads settings, fills a four-word
 * dictionary, and records each pair in both directions. pause advances the main looper so that the
 * screens' delayed steps run. Each answer loop stops once a screen has started its next activity.
 */
package com.draribex.superwords.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draribex.superwords.AppTestCase;
import com.draribex.superwords.R;
import com.draribex.superwords.model.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class LearnTest extends AppTestCase {

    /**
     * Holds each word mapped to its meaning and each meaning mapped back to its word, so a prompt
     * in either language finds its reply.
     */
    private final Map<String, String> answers = new HashMap<>();
    private Dictionary dictionary;

    private void prepare(boolean write) {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The preferences are stored as strings, and reloadSettings is needed before the settings
        // object sees them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("count_words", "3")
                .putString("count_variants", "3").putBoolean("write_functions", write).commit();
        settings().reloadSettings(app());
        dictionary = createDictionary("Pets", "en", "de", "plural");
        // "Straße" lets the writing test check that "ss" is accepted for "ß".
        String[][] words = {{"cat", "Katze"}, {"dog", "Hund"}, {"bird", "Vogel"}, {"fish", "Straße"}};
        for (String[] w : words) {
            // Only cat gets a meaning in the second group.
            addWord(dictionary, w[0], new String[]{w[1]}, w[0].equals("cat") ? new String[]{"Katzen"} : new String[0]);
            answers.put(w[0], w[1]);
            answers.put(w[1], w[0]);
        }
    }

    private static void pause(long millis) {
        // Runs the main-looper tasks that fall due within the given time, such as a delayed move
        // to the next question.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private LearnActivity startLearning() {
        // wordId 0 starts a session over the dictionary rather than a chosen word.
        return Robolectric.buildActivity(LearnActivity.class, new Intent()
                .putExtra("dictionaryId", dictionary.getId()).putExtra("wordId", 0L)).setup().get();
    }

    /** Goes through the flash cards: three words, twice, and then the multiple choice opens. */
    private MCQActivity flashCards(LearnActivity learn) {
        TextView word = learn.findViewById(R.id.word_text);
        for (int card = 0; card < 6; card++) {
            // The first three cards show an English word, which is lowercase letters only, and the
            // next three show something that is not.
            assertTrue(card < 3 ? answers.containsKey(word.getText().toString()) && word.getText().toString().matches("[a-z]+")
                    : !word.getText().toString().matches("[a-z]+"));
            // The wait comes before each Next click.
            pause(2000);
            learn.findViewById(R.id.buttonNext).performClick();
        }
        // The sixth Next click starts the multiple choice.
        Intent mcq = shadowOf(learn).getNextStartedActivity();
        assertEquals(MCQActivity.class.getName(), mcq.getComponent().getClassName());
        return Robolectric.buildActivity(MCQActivity.class, mcq).setup().get();
    }

    private static Button choice(MCQActivity mcq, String text) {
        LinearLayout buttons = mcq.findViewById(R.id.mcqButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = buttons.getChildAt(i).findViewById(R.id.mcqbutton);
            // Only visible buttons count, and null means no visible choice has that text.
            if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals(text)) return b;
        }
        return null;
    }

    private String prompt(MCQActivity mcq) {
        return ((TextView) mcq.findViewById(R.id.test1)).getText().toString();
    }

    /** Answers every remaining question right, checking each has three choices with the answer among them. */
    private void answerAll(MCQActivity mcq) {
        // peek leaves the started intent in place so the caller can still take it.
        while (shadowOf(mcq).peekNextStartedActivity() == null) {
            Button right = choice(mcq, answers.get(prompt(mcq)));
            assertNotNull(prompt(mcq), right);
            right.performClick();
            mcq.findViewById(R.id.buttonNext).performClick();
            // The wait lets the next question appear before the loop reads the prompt again.
            pause(800);
        }
    }

    @Test
    public void aSessionOfCardsAndChoicesSavesResultsAndSchedulesAReminder() {
        prepare(false);
        MCQActivity mcq = flashCards(startLearning());

        LinearLayout buttons = mcq.findViewById(R.id.mcqButtons);
        // count_variants gives three choice buttons.
        assertEquals(3, buttons.getChildCount());
        String missed = prompt(mcq);
        Button right = choice(mcq, answers.get(missed));
        Button wrong = null;
        // wrong ends up as the last button that is not the right one.
        for (int i = 0; i < 3; i++) {
            Button b = buttons.getChildAt(i).findViewById(R.id.mcqbutton);
            if (b != right) wrong = b;
        }
        wrong.performClick();
        // The second click on the disabled wrong button adds no error, so the counters stay right
        // / errors = "0 / 1".
        wrong.performClick();
        assertEquals("0 / 1", ((TextView) mcq.findViewById(R.id.answers_errors)).getText().toString());
        assertEquals(R.drawable.selector_button_correct, shadowOf(right.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.selector_button_incorrect, shadowOf(wrong.getBackground()).getCreatedFromResId());
        assertFalse(wrong.isEnabled());
        right.performClick();
        // The repeated right click is likewise ignored, and the pause moves on to the next
        // question.
        right.performClick();
        pause(800);

        int asked = 0;
        boolean cameBack = false;
        while (shadowOf(mcq).peekNextStartedActivity() == null) {
            // The missed prompt must come back before the session ends.
            cameBack |= prompt(mcq).equals(missed);
            choice(mcq, answers.get(prompt(mcq))).performClick();
            mcq.findViewById(R.id.buttonNext).performClick();
            pause(800);
            asked++;
        }
        assertTrue(cameBack);
        assertEquals(6, asked); // five more questions plus the missed one again

        Intent done = shadowOf(mcq).getNextStartedActivity();
        assertEquals(DictionaryActivity.class.getName(), done.getComponent().getClassName());
        // There is one stat row per word, and count_tests sums to 3, so each word is counted once
        // however often it was asked.
        assertEquals(3, count("word_meanings_stat"));
        assertEquals(3L, (long) query("SELECT sum(count_tests) FROM word_meanings_stat", c -> c.getLong(0)));
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Finishing the session schedules a reminder alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        DictionaryActivity list = Robolectric.buildActivity(DictionaryActivity.class, done).setup().get();
        ListView words = list.findViewById(R.id.listview);
        shadowOf(words).populateItems();
        int coloured = 0;
        for (int i = 0; i < words.getChildCount(); i++) {
            CharSequence text = ((TextView) words.getChildAt(i).findViewById(R.id.text_destination)).getText();
            if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class).length > 0) coloured++;
        }
        // Three of the four rows carry a colour span.
        assertEquals(3, coloured);

        DictionariesActivity dictionaries = Robolectric.buildActivity(DictionariesActivity.class).setup().get();
        ListView rows = dictionaries.findViewById(R.id.listview);
        shadowOf(rows).populateItems();
        assertEquals("4 / 5 / 1 / 2", ((TextView) rows.getChildAt(0).findViewById(R.id.words)).getText().toString());
    }

    @Test
    public void writingFollowsTheChoicesWhenSwitchedOn() {
        prepare(true);
        MCQActivity mcq = flashCards(startLearning());
        // With writing on, the multiple choice leads to WriteActivity instead of the list.
        answerAll(mcq);
        Intent next = shadowOf(mcq).getNextStartedActivity();
        assertEquals(WriteActivity.class.getName(), next.getComponent().getClassName());
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, next).setup().get();
        TextView shown = write.findViewById(R.id.word_text);
        EditText input = write.findViewById(R.id.editText1);
        Button check = write.findViewById(R.id.button6);

        String missed = shown.getText().toString();
        input.setText("wrong");
        check.performClick();
        // The counters carry on from the multiple choice.
        assertEquals("6 / 1", ((TextView) write.findViewById(R.id.answers_errors)).getText().toString());
        // A wrong written answer turns the translation red.
        assertEquals(app().getColor(R.color.red), ((TextView) write.findViewById(R.id.translation_text)).getCurrentTextColor());
        // The second click on the check button moves on to the next word.
        check.performClick();

        boolean cameBack = false;
        while (shadowOf(write).peekNextStartedActivity() == null) {
            String asked = shown.getText().toString();
            cameBack |= asked.equals(missed);
            String answer = answers.get(asked);
            // Another case, and "ss" for "ß", count as right.
            input.setText(answer.equals("Straße") ? "STRASSE" : answer.toUpperCase());
            // Each word takes two check clicks: the first shows the result in green and the second
            // moves on.
            check.performClick();
            assertEquals(app().getColor(R.color.green), ((TextView) write.findViewById(R.id.translation_text)).getCurrentTextColor());
            check.performClick();
        }
        assertTrue(cameBack);
        assertEquals(DictionaryActivity.class.getName(), shadowOf(write).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeLeavingASession() {
        prepare(false);
        LearnActivity learn = startLearning();
        learn.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.Learning_in_progress), shadowOf(dialog).getTitle().toString());
        // The dialog's negative button leaves the session for the dictionary list once the looper
        // has run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DictionaryActivity.class.getName(), shadowOf(learn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeChecksCountEachAnswerOnce() {
        prepare(false);
        MCQActivity mcq = flashCards(startLearning());
        // The menu item switches the volume buttons on for the multiple choice.
        shadowOf(mcq).clickMenuItem(R.id.options_menu_volume);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        Runnable doubleClickTwice = () -> {
            // Four volume-down presses make two double clicks.
            for (int i = 0; i < 4; i++) mcq.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        };
        Button right = choice(mcq, answers.get(prompt(mcq)));
        LinearLayout buttons = mcq.findViewById(R.id.mcqButtons);
        Button wrong = buttons.getChildAt(0).findViewById(R.id.mcqbutton);
        if (wrong == right) wrong = buttons.getChildAt(1).findViewById(R.id.mcqbutton);
        wrong.performClick();
        doubleClickTwice.run();
        right.performClick();
        doubleClickTwice.run();
        // One wrong answer and one right answer still read "1 / 1" after the presses, so the key
        // presses added no answers.
        assertEquals("1 / 1", ((TextView) mcq.findViewById(R.id.answers_errors)).getText().toString());
    }

    @Test
    public void aRefusedMicrophoneIsExplainedAndAskedForAgain() {
        prepare(false);
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With permission refused and a rationale due, starting a session explains why the
        // microphone is needed and asks for it again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        LearnActivity learn = startLearning();
        assertEquals(app().getString(R.string.Record_audio_rationale), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(learn).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void volumeKeysTurnTheCardsOnceSwitchedOnFromTheMenu() {
        prepare(false);
        LearnActivity learn = startLearning();
        TextView word = learn.findViewById(R.id.word_text);
        String first = word.getText().toString();
        pause(2000);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        learn.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        // Before the menu switch a volume key does not turn the card.
        assertEquals(first, word.getText().toString());
        shadowOf(learn).clickMenuItem(R.id.options_menu_volume);
        assertTrue(settings().isUseVolumeButtons());
        // Once switched on, onKeyDown consumes the key and shows another card.
        assertTrue(learn.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertFalse(first.equals(word.getText().toString()));
    }
}
