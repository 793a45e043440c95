/*
 * Caches app preferences from the default SharedPreferences in fields, loaded at construction and
 * again by reloadSettings. Getters read only the cached fields, the plain setters change only the
 * field, and saveSettings writes a subset back: both counts, the database version, the login flag,
 * the user name and the device token. toggleUseVolumeButtons writes straight through to the
 * preferences as well as the field. resetSettings removes every listed key but leaves the cached
 * fields unchanged until the next load.
 */
package com.draribex.superwords.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsService {

    private String language;
    private int countWordsToLearn = 6;
    private int countVariants = 6;
    private boolean alreadyLoggedIn;
    private String userName;
    private String deviceToken;
    /**
     * -1 marks that no database version has been stored yet.
     */
    private int databaseVersion = -1;
    private boolean voiceFunctions = true;
    private boolean useVolumeButtons = false;
    private boolean voiceRecognitionFunctions = false;
    private boolean writeFunctions = false;
    private boolean reminderFunctions = true;

    /**
     * Default for each string setting absent from the preferences.
     */
    public static final String EMPTY = "";


    public static final String LANGUAGE_KEY = "language";
    public static final String COUNT_WORDS_KEY = "count_words";
    public static final String COUNT_VARIANTS_KEY = "count_variants";
    public static final String USER_NAME_KEY = "user_name";
    public static final String DEVICE_TOKEN_KEY = "device_token";
    public static final String ALREADY_LOGGED_IN_KEY = "already_logged_in";
    public static final String DATABASE_VERSION_KEY = "database_version_name";
    public static final String VOICE_FUNCTIONS_KEY = "voice_functions";
    public static final String USE_VOLUME_BUTTONS_KEY = "use_volume_buttons";

    public static final String VOICE_RECOGNITION_FUNCTIONS_KEY = "voice_recognition_functions";


    public static final String WRITE_FUNCTIONS_KEY = "write_functions";
    public static final String REMINDER_FUNCTIONS_KEY = "reminder_functions";

    /**
     * Keys cleared by resetSettings; a key missing from this array survives a reset.
     */
    public static final String[] allKeys = new String[]{
            LANGUAGE_KEY,
            COUNT_WORDS_KEY,
            COUNT_VARIANTS_KEY,
            USER_NAME_KEY,
            DEVICE_TOKEN_KEY,
            ALREADY_LOGGED_IN_KEY,
            DATABASE_VERSION_KEY,
            VOICE_FUNCTIONS_KEY,
            USE_VOLUME_BUTTONS_KEY,
            WRITE_FUNCTIONS_KEY,
            REMINDER_FUNCTIONS_KEY,
            VOICE_RECOGNITION_FUNCTIONS_KEY
    };


    public SettingsService(Context context){
        loadSettings(context);
    }

    private void loadSettings(Context context){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The boolean and version defaults below match the field initializers, so a missing key
        // gives the same value as a fresh object.
        language = preferences.getString(LANGUAGE_KEY, EMPTY);
        alreadyLoggedIn = preferences.getBoolean(ALREADY_LOGGED_IN_KEY, false);
        userName = preferences.getString(USER_NAME_KEY, EMPTY);
        deviceToken = preferences.getString(DEVICE_TOKEN_KEY, EMPTY);
        voiceFunctions = preferences.getBoolean(VOICE_FUNCTIONS_KEY, true);
        voiceRecognitionFunctions = preferences.getBoolean(VOICE_RECOGNITION_FUNCTIONS_KEY, false);
        useVolumeButtons = preferences.getBoolean(USE_VOLUME_BUTTONS_KEY, false);
        writeFunctions = preferences.getBoolean(WRITE_FUNCTIONS_KEY, false);
        reminderFunctions = preferences.getBoolean(REMINDER_FUNCTIONS_KEY, true);

        // Stored with putInt by saveSettings, so it is read back as an int, unlike the two counts.
        databaseVersion = preferences.getInt(DATABASE_VERSION_KEY, -1);


        try {
            // The counts are stored as strings, so they are parsed here; a missing key yields "6",
            // and an unparsable value such as "abc" falls back to 6.
            countWordsToLearn = Integer.parseInt(preferences.getString(COUNT_WORDS_KEY, "6"));
        }catch(Exception ex){
            countWordsToLearn = 6;
        }

        try {
            countVariants = Integer.parseInt(preferences.getString(COUNT_VARIANTS_KEY, "6"));
        }catch(Exception ex){
            countVariants = 6;
        }
    }

    public void reloadSettings(Context context){
        loadSettings(context);
    }

    /**
     * Each overload writes one key with apply(), which updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    private void setSettingValue(String key, String value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putString(key, value);
        e.apply();
    }

    private void setSettingValue(String key, int value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putInt(key, value);
        e.apply();
    }

    private void setSettingValue(String key, boolean value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(key, value);
        e.apply();
    }


    public void resetSettings(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        for (String key : allKeys) {
            e.remove(key);
        }
        e.apply();
    }

    public void saveSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();

        // Counts are written as strings to match how loadSettings parses them.
        e.putString(COUNT_WORDS_KEY, String.valueOf(countWordsToLearn));
        e.putString(COUNT_VARIANTS_KEY, String.valueOf(countVariants));
        e.putInt(DATABASE_VERSION_KEY, databaseVersion);
        e.putBoolean(ALREADY_LOGGED_IN_KEY, alreadyLoggedIn);
        e.putString(USER_NAME_KEY, userName);
        e.putString(DEVICE_TOKEN_KEY, deviceToken);

        e.apply();
    }

    /**
     * Persists the flipped value, then updates the cache, so the preference and the field stay in
     * step.
     */
    public void toggleUseVolumeButtons(Context context) {
        if (isUseVolumeButtons()) {
            setSettingValue(USE_VOLUME_BUTTONS_KEY, false, context);
            useVolumeButtons = false;
        }else{
            setSettingValue(USE_VOLUME_BUTTONS_KEY, true, context);
            useVolumeButtons = true;
        }
    }


    public String getLanguage() {
        return language;
    }

    public int getCountWordsToLearn() {
        return countWordsToLearn;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Changes only the cached token; saveSettings writes it to the preferences.
     */
    public void setDeviceTokenApp(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isAlreadyLoggedIn() {
        return alreadyLoggedIn;
    }

    public void setAlreadyLoggedIn(boolean alreadyLoggedIn) {
        this.alreadyLoggedIn = alreadyLoggedIn;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersionApp(int databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public int getCountVariants() {
        return countVariants;
    }

    public boolean isVoiceFunctions() {
        return voiceFunctions;
    }

    public boolean isWriteFunctions() {
        return writeFunctions;
    }

    public boolean isReminderFunctions() {
        return reminderFunctions;
    }

    public boolean isUseVolumeButtons() {
        return useVolumeButtons;
    }

    public boolean isVoiceRecognitionFunctions() {
        return voiceRecognitionFunctions;
    }

    /**
     * Changes only the cached flag; saveSettings does not write this key, so the value holds until
     * the next load replaces it.
     */
    public void setVoiceRecognitionFunctions(boolean voiceRecognitionFunctions) {
        this.voiceRecognitionFunctions = voiceRecognitionFunctions;
    }
}
