/*
 * Lazily builds a single shared instance each of the settings, notification and reminder services
 * and the two normalizers, behind one process-wide locator. Every shared getter and getInstance
 * are synchronized, so concurrent first calls still create only one object. Word articulators and
 * data sources are built fresh on each call, and the caller owns and releases them. The settings
 * service is tied to the application context of whichever caller asks first.
 */
package com.draribex.superwords;

import android.content.Context;

import com.draribex.superwords.language.LanguageNormalizer;
import com.draribex.superwords.language.VocabulationNormalizer;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.service.NotificationService;
import com.draribex.superwords.service.ReminderService;
import com.draribex.superwords.service.SettingsService;
import com.draribex.superwords.tts.WordArticulator;

/**
 * Hands out the application's services. Settings, notifications, reminders and normalizers are
 * shared; articulators and data sources are new on every call, since their users close them.
 */
public class ServiceLocator {

    /**
     * Null until getInstance first runs; after that every caller gets this same locator.
     */
    private static ServiceLocator instance;

    private SettingsService settingsService;
    private NotificationService notificationService;
    private ReminderService reminderService;
    private LanguageNormalizer languageNormalizer;
    private VocabulationNormalizer vocabulationNormalizer;

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    public synchronized SettingsService getSettingsService(Context context) {
        if (settingsService == null) {
            // The application context is used so the long-lived service holds no Activity; once
            // built, the context passed on later calls is ignored.
            settingsService = new SettingsService(context.getApplicationContext());
        }
        return settingsService;
    }

    public synchronized NotificationService getNotificationService() {
        if (notificationService == null) {
            notificationService = new NotificationService();
        }
        return notificationService;
    }

    public synchronized ReminderService getReminderService() {
        if (reminderService == null) {
            reminderService = new ReminderService();
        }
        return reminderService;
    }

    public synchronized LanguageNormalizer getLanguageNormalizer() {
        if (languageNormalizer == null) {
            languageNormalizer = new LanguageNormalizer();
        }
        return languageNormalizer;
    }

    public synchronized VocabulationNormalizer getVocabulationNormalizer() {
        if (vocabulationNormalizer == null) {
            vocabulationNormalizer = new VocabulationNormalizer();
        }
        return vocabulationNormalizer;
    }

    /**
     * A new articulator per call; SpeechActivity, for example, shuts its own down in onDestroy.
     */
    public WordArticulator getWordArticulator(Context context, Dictionary dictionary) {
        return new WordArticulator(context, dictionary);
    }

    /**
     * A new, unopened source per call; the caller opens and closes it.
     */
    public DDataSource getDataSource(Context context) {
        return new DDataSource(context);
    }
}
