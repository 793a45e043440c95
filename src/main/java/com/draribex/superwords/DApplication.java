/*
 * Holds process-wide state for a word-test session and serves as a static access point to the
 * Application instance. onCreate stores the instance, loads the database version and device token
 * from the settings service, and applies any saved language. setupDictionary fills the static word
 * list, current dictionary and counters from a data source, and stores translation type names on
 * the instance for getTypeName to read later. The setters for the token and database version save
 * to the settings service before updating the static copies.
 */
package com.draribex.superwords;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Toast;

import com.draribex.superwords.activities.DictionariesActivity;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.WordMeaningExt;
import com.draribex.superwords.service.SettingsService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Contains application session variables.
 * The instance is kept in a static field so other parts can reach it like a singleton.
 */
public class DApplication extends Application {

    public static final int SYNC_DIALOG = 3;
    public static List<WordMeaningExt> wordsToLearn;
    public static Dictionary currentDictionary;
    public static int countErrors;
    public static int countCorrect;

    public static String SESSION_KEY = "";

    private static String deviceToken = "";
    private static int databaseVersion = -1;
    public static DApplication instance;

    @Override
    public void onCreate() {
		// The instance is stored before anything else because static helpers such as
		// setupDictionary reach the instance through this field.
		DApplication.instance = this;
        readSettings();
        initLanguage();
		super.onCreate();
	}

	// Applies the language chosen in the settings, if any, to the app resources.
	private void initLanguage() {
        final SettingsService settingsService = ServiceLocator.getInstance().getSettingsService(getApplicationContext());
        final String lang = settingsService.getLanguage();
        // An empty language string means no override is set, so the device locale stays in effect.
        if ("".equals(lang)) {
            return;
        }

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updating the base context resources is what makes l and ll return strings in the chosen
        // language.
        getBaseContext().getResources().updateConfiguration(config, null);
    }

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
	}

	protected HashMap<Long, String> translationTypes;

    public boolean loadDictionariesFlag = false;
    
    public static void setupDictionary(
            DDataSource datasource, 
            long dictionaryId, 
            long wordId, 
            int limit){
        wordsToLearn = datasource.getWordsForTest(limit, dictionaryId, wordId);
        DApplication.currentDictionary = datasource.getDictionaryById(dictionaryId);
        // The counters are reset so each session's correct and error tallies start at zero.
        DApplication.countCorrect = 0;
        DApplication.countErrors = 0;
        // This goes through the static instance, so onCreate must already have run; getTypeName
        // reads the map stored here.
        DApplication.instance.setTranslationTypes(datasource.getTranslationTypes(dictionaryId));
    }


    public static void showDictionaries(Context context) {
        Intent intent = new Intent(context, DictionariesActivity.class);
        // NEW_TASK allows starting the activity from a non-activity context; together with
        // CLEAR_TASK, the dictionaries screen replaces whatever activities the task held.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void readSettings() {
        final SettingsService settingsService = ServiceLocator.getInstance().getSettingsService(getApplicationContext());
        databaseVersion = settingsService.getDatabaseVersion();
        deviceToken = settingsService.getDeviceToken();
    }

    public String l(int resId) {
        return getBaseContext().getResources().getString(resId);
    }


    public String ll(int resId, int quantity) {
        // quantity is passed twice: once to pick the plural form and once as the format argument.
        // For example, 3 picks the matching plural string and fills its placeholder with 3.
        return getBaseContext().getResources().getQuantityString(resId, quantity, quantity);
    }

    protected void showToast(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void setTranslationTypes(HashMap<Long, String> translationTypes) {
        this.translationTypes = translationTypes;
    }

    public String getTypeName(Long translationTypeId) {
        // Id 0 stands for the destination language itself, so the current dictionary's destination
        // title is returned and the map is not consulted.
        if (translationTypeId == 0) return DApplication.currentDictionary.getDestinationTitle();
        if (translationTypes.containsKey(translationTypeId)) {
            return translationTypes.get(translationTypeId);
        } else {
            // Ids missing from the map produce a formatted fallback string built from the id and
            // the current dictionary's destination language.
            return String.format(l(R.string.int_not_found_string), translationTypeId, DApplication.currentDictionary.getLangDestination()); 
        }
    }

    public String getErrorMessage(int code) {
        switch (code) {
            case DUtils.AUTH_ERROR_WRONG_USERNAME: return l(R.string.AUTH_ERROR_WRONG_USERNAME);
            case DUtils.AUTH_ERROR_USERNAME_REGISTERED: return l(R.string.AUTH_ERROR_USERNAME_REGISTERED);
            case DUtils.AUTH_ERROR_WRONG_EMAIL: return l(R.string.AUTH_ERROR_WRONG_EMAIL);
            case DUtils.AUTH_ERROR_EMAIL_REGISTERED: return l(R.string.AUTH_ERROR_EMAIL_REGISTERED);
            case DUtils.AUTH_ERROR_WRONG_DEVICE: return l(R.string.AUTH_ERROR_WRONG_DEVICE);
            case DUtils.AUTH_ERROR_WRONG_DEVICE_TOKEN: return l(R.string.AUTH_ERROR_WRONG_DEVICE_TOKEN);
            case DUtils.AUTH_ERROR_CREDENTIALS_REQUIRED: return l(R.string.AUTH_ERROR_CREDENTIALS_REQUIRED);
            case DUtils.AUTH_ERROR_WRONG_CREDENTIALS: return l(R.string.AUTH_ERROR_WRONG_CREDENTIALS);
            case DUtils.AUTH_ERROR_NOT_ENOUGH_ARGUMENTS: return l(R.string.AUTH_ERROR_NOT_ENOUGH_ARGUMENTS);
        }
        // Codes not matched by any case above fall back to the generic unknown-error text.
        return l(R.string.Unknown_error);
    }

    public void setDeviceToken(String deviceToken) {
        final SettingsService settingsService = ServiceLocator.getInstance().getSettingsService(getApplicationContext());
        // The token is saved to settings first so that readSettings loads it again on the next
        // launch; the static copy then serves getDeviceToken for the current process.
        settingsService.setDeviceTokenApp(deviceToken);
        settingsService.saveSettings(getApplicationContext());
        DApplication.deviceToken = deviceToken;
    }

    public void setDatabaseVersion(int version) {
        final SettingsService settingsService = ServiceLocator.getInstance().getSettingsService(getApplicationContext());
        settingsService.setDatabaseVersionApp(version);
        settingsService.saveSettings(getApplicationContext());
        DApplication.databaseVersion = version;
    }

    static public String getDeviceToken(){
        return deviceToken;
    }

    public static int getDatabaseVersion() {
        return databaseVersion;
    }
}
