/*
 * Shows the preferences from R.xml.preferences with titles that embed the current values read from
 * SettingsService. While the screen is in the foreground it listens for preference changes,
 * reloading the settings and rebuilding the titles after each one. A language change also applies
 * the locale and relaunches the screen. Clicking the user entry resets settings, session data and
 * stored dictionaries, asking first when a user name is set, and then opens the welcome screen.
 */
package com.draribex.superwords.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.draribex.superwords.DApplication;
import com.draribex.superwords.DDataSource;
import com.draribex.superwords.R;
import com.draribex.superwords.ServiceLocator;
import com.draribex.superwords.service.SettingsService;

import java.util.Locale;

public class PreferencesActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    Preference mVersion;

    SettingsService settingsService;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsService = ServiceLocator.getInstance().getSettingsService(getApplicationContext());

        addPreferencesFromResource(R.xml.preferences);

        mVersion = findPreference("version_name");

        // If the package info cannot be read, the stack trace is printed and the version entry
        // keeps the summary it was declared with.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                getPackageName(), 0);
            mVersion.setSummary(pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Preference resetUserPreference = findPreference("user_name");
        resetUserPreference
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // With an empty user name the reset runs without a dialog. Returning false
                    // leaves the click to the default preference handling.
                    if ("".equals(settingsService.getUserName())) {
                        resetUser();
                    } else {
                        resetUserConfirmation();
                    }
                    return false;
                }
            });

        Preference privacyPreference = findPreference("privacy");
        privacyPreference
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.privacyUrl)));
                    startActivity(i);
                    return false;
                }
            });

        setupTitles();
    }

    /**
     * The counts and language are formatted into the titles as text. With an empty user name, the
     * summary asks the user to log in and the title shows the unlogged label instead of a name.
     */
    void setupTitles() {
        Preference wordsCount = findPreference("count_words");
        wordsCount.setTitle(getResources()
            .getString(R.string.Count_words_s, String.valueOf( settingsService.getCountWordsToLearn())));

        Preference variantsCount = findPreference("count_variants");
        variantsCount.setTitle(getResources()
            .getString(R.string.Count_variants_s, String.valueOf(settingsService.getCountVariants())));

        Preference languagePreference = findPreference("language");
        languagePreference.setTitle(getResources()
            .getString(R.string.Language_s, String.valueOf(settingsService.getLanguage())));

        Preference userPreference = findPreference("user_name");
        String userName = settingsService.getUserName();

        if ("".equals(userName)) {
            userPreference.setSummary(R.string.Click_to_login);
            userName = getResources().getString(R.string.unlogged);
        }
        
        userPreference.setTitle(getResources().getString(R.string.User_s, userName));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove the listener while the screen is not active
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this);
        
        // Reloaded after the listener is removed, so SettingsService reflects everything written
        // while the screen was open.
        settingsService.reloadSettings(getApplicationContext());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // A missing value falls back to "en". setLocale relaunches the screen, and the reload and
        // title rebuild below still run on this instance.
        if ("language".equals(key)) {
            setLocale(sharedPreferences.getString("language", "en"));
        }

        settingsService.reloadSettings(getApplicationContext());
        setupTitles();
    }

    /**
     * Sets both the process default locale and the base context's resource configuration, then
     * relaunches the screen. FLAG_ACTIVITY_CLEAR_TOP replaces the running instance with a new one,
     * so its texts load again in the new language.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, null);

        showPreferences();
    }

    protected void showPreferences() {
        Intent i = new Intent(this, PreferencesActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Only the positive button calls resetUser; the negative button has no listener and just
     * closes the dialog.
     */
    private void resetUserConfirmation() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.Warning)
            .setMessage(R.string.User_Data_Is_About_To_Delete)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetUser();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Clears the stored settings, database version, device token, session key and all
     * dictionaries, and clears the dictionaries-loaded flag, before returning to the welcome screen.
     */
    private void resetUser() {
        // The settings are reset before they are reloaded, so the service's values come from the
        // cleared store. The dictionaries are deleted through a data source opened only for that
        // call.
        settingsService.resetSettings(this);
        settingsService.reloadSettings(this);

        DApplication.instance.setDatabaseVersion(-1);
        DApplication.instance.setDeviceToken("");
        DApplication.SESSION_KEY = "";

        DDataSource dsc = new DDataSource(this);
        dsc.open();
        dsc.deleteDictionaries();
        dsc.close();

        DApplication.instance.loadDictionariesFlag = false;

        gotoWelcomeActivity();
    }

    /**
     * This screen is not finished here.
     */
    private void gotoWelcomeActivity() {
        startActivity(new Intent(this, WelcomeActivity.class));
    }
}
