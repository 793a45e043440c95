/*
 * Robolectric tests that drive the app's word speaking and reminders through their Android entry
 * points: the dictionary screen's speak menu and player buttons, which start VoiceService; the
 * WordArticulator's text-to-speech engine; and alarms scheduled by the reminder service. Engines
 * are brought up by calling their stored init listeners by hand, and the main looper is idled
 * after each step so that queued work runs before the asserts. The listening test uses one service
 * instance throughout, so its steps depend on each other and must stay in order.
 */
package com.draribex.superwords.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.draribex.superwords.AppTestCase;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.activities.DictionaryActivity;
import com.draribex.superwords.activities.LearnActivity;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.service.VoiceService;
import com.draribex.superwords.view.PlayerControls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

public class ListenAndReminderTest extends AppTestCase {

    /**
     * Reads the service's private "voiceReader" field by reflection so the test can inspect its
     * word queue, index and engines; renaming that field breaks the test only at run time, with
     * NoSuchFieldException.
     */
    private static VoiceReader readerOf(VoiceService service) throws Exception {
        Field field = VoiceService.class.getDeclaredField("voiceReader");
        field.setAccessible(true);
        return (VoiceReader) field.get(service);
    }

    /**
     * Takes the next intent the app passed to startService and asserts that it targets
     * VoiceService. With a null controller it builds and creates the service and starts it with
     * start id 1; otherwise it hands the intent to the same instance with start id 2. Each call
     * consumes one queued intent, so calls must match the clicks that start the service, one for
     * one and in order; if nothing is queued, the call fails.
     */
    private static ServiceController<VoiceService> nextServiceCommand(ServiceController<VoiceService> controller) {
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
        return controller == null ? Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1)
                : controller.withIntent(started).startCommand(0, 2);
    }

    @Test
    public void listeningReadsEachWordAndItsMeanings() throws Exception {
        Dictionary dictionary = createDictionary("Home", "en", "de", "plural");
        // The first word has one meaning and two further strings, and the reader joins all three
        // with ", " into a single target phrase.
        addWord(dictionary, "house", new String[]{"Haus"}, new String[]{"Häuser", "Hauser"});
        addWord(dictionary, "tree", new String[]{"Baum"});
        DictionaryActivity activity = Robolectric.buildActivity(DictionaryActivity.class,
                new Intent().putExtra("dict_id", dictionary.getId())).setup().get();
        MenuItem speak = shadowOf(activity).getOptionsMenu().findItem(R.id.options_menu_speak_ui);
        assertTrue(speak.isVisible());
        assertTrue(speak.getActionView() instanceof PlayerControls);
        // Expanding the player is what queues the service start. idleFor advances the main
        // looper's clock by 500 ms so that work delayed up to then runs before the intent is
        // taken.
        speak.expandActionView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ServiceController<VoiceService> controller = nextServiceCommand(null);
        VoiceService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        VoiceReader reader = readerOf(service);
        assertEquals("house", reader.wordsToRead.get(0).source);
        assertEquals("Haus, Häuser, Hauser", reader.wordsToRead.get(0).target);

        // With only the source engine reporting SUCCESS nothing is spoken yet, so reading waits
        // until the target engine is ready as well.
        shadowOf(reader.ttsSource).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(null, shadowOf(reader.ttsSource).getLastSpokenText());
        shadowOf(reader.ttsTarget).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // Each phrase's end starts the next: a word in the source language, then its meanings.
        assertEquals(List.of("house", "tree"), shadowOf(reader.ttsSource).getSpokenTextList());
        assertEquals(List.of("Haus, Häuser, Hauser", "Baum"), shadowOf(reader.ttsTarget).getSpokenTextList());
        assertEquals(new Locale("en", "GB"), shadowOf(reader.ttsSource).getCurrentLanguage());
        assertEquals(new Locale("de", "DE"), shadowOf(reader.ttsTarget).getCurrentLanguage());
        // Two words have been read, so the index stands one past the last word.
        assertEquals(2, reader.currentWordIndex);

        // The player's buttons move through the words.
        activity.findViewById(R.id.buttonPrevious).performClick();
        nextServiceCommand(controller);
        activity.findViewById(R.id.buttonPrevious).performClick();
        nextServiceCommand(controller);
        assertEquals(0, reader.currentWordIndex);
        activity.findViewById(R.id.buttonNext).performClick();
        nextServiceCommand(controller);
        assertEquals(1, reader.currentWordIndex);

        // Pause stops both engines; Play releases them and reads again from the first word, once.
        activity.findViewById(R.id.buttonPlay).performClick();
        nextServiceCommand(controller);
        // The engines are kept here because the reader's fields are read again below and by then
        // must hold new engines, while these old ones are checked for shutdown.
        TextToSpeech source = reader.ttsSource, target = reader.ttsTarget;
        assertTrue(shadowOf(source).isStopped() && shadowOf(target).isStopped());
        activity.findViewById(R.id.buttonPlay).performClick();
        nextServiceCommand(controller);
        assertTrue(shadowOf(source).isShutdown() && shadowOf(target).isShutdown());
        shadowOf(reader.ttsSource).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(reader.ttsTarget).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // Each word appears once on the new engine, so the restart begins at the first word and
        // does not repeat.
        assertEquals(List.of("house", "tree"), shadowOf(reader.ttsSource).getSpokenTextList());

        // The notification's Stop button, addressed to this app, halts the reader and the service.
        FrameLayout parent = new FrameLayout(app());
        // Inflating the notification's RemoteViews into a real parent gives a clickable button.
        // The click sends a broadcast, the last broadcast must be limited to this app's package,
        // and the command that the broadcast queues still has to be delivered.
        View content = notification.contentView.apply(app(), parent);
        content.findViewById(R.id.notificationStopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        assertEquals(app().getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
        nextServiceCommand(controller);
        assertEquals(VoiceService.COMMAND_HALT, VoiceService.command);
        assertTrue(shadowOf(reader.ttsSource).isShutdown());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Choosing a menu item while listening closes the player.
        speak.expandActionView();
        shadowOf(activity).clickMenuItem(R.id.options_menu_create_word);
        assertFalse(speak.isActionViewExpanded());
    }

    @Test
    public void theArticulatorSpeaksOnAfterAnEngineError() {
        Dictionary dictionary = createDictionary("Sea", "en", "de");
        WordArticulator articulator = ServiceLocator.getInstance().getWordArticulator(app(), dictionary);
        // The engine reports an error for each utterance instead of its end.
        UtteranceProgressListener listener = shadowOf(articulator.tts).getUtteranceProgressListener();
        articulator.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onError(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
        // The engine must report SUCCESS before any word is articulated. Idling after each call
        // lets the error path of the first utterance run before the second word is asked for, and
        // both words being spoken shows that the error does not stop later speech.
        shadowOf(articulator.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        articulator.articulateWord("wave", true);
        shadowOf(Looper.getMainLooper()).idle();
        articulator.articulateWord("shell", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("wave", "shell"), shadowOf(articulator.tts).getSpokenTextList());
        articulator.shutdown();
    }

    @Test
    public void aFiredReminderPostsANotificationThatOpensLearning() throws Exception {
        Dictionary dictionary = createDictionary("Garden", "en", "de");
        addWord(dictionary, "rose", new String[]{"Rose"});
        addWord(dictionary, "tulip", new String[]{"Tulpe"});
        // The second reminder is for id 999, for which no dictionary is created in this test.
        // Exactly one notification must result from the two reminders.
        ServiceLocator.getInstance().getReminderService().scheduleReminder(app(), dictionary.getId(), 60000);
        ServiceLocator.getInstance().getReminderService().scheduleReminder(app(), 999, 60000);

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Each scheduled alarm is fired by sending its PendingIntent directly rather than by
        // advancing the clock, and the idle that follows lets the receiving code post its
        // notification.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).contains("Garden"));
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("rose") && text.contains("tulip"));
        // The content intent must open LearnActivity with the dictionary's id under
        // "dictionaryId". The default of 0 makes a missing extra fail the assert.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LearnActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(dictionary.getId(), open.getLongExtra("dictionaryId", 0));
    }
}
