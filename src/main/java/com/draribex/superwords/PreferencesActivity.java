/*
 * Shows the app's preference screen and keeps the shared SettingsService in step with it. Item
 * titles carry the current values, and the version item's summary carries the installed version
 * name. While the screen is in front it listens to the default shared preferences: each change
 * reloads the settings and rebuilds the titles, and a language change also switches the locale and
 * relaunches the screen. Clicking the user item resets the user, first asking for confirmation
 * when a name is stored; a reset clears the stored identity and local dictionaries, then opens the
 * welcome screen.
 */
package com.draribex.superwords;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	Preference mVersion;
	SettingsService settingsService; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// settingsService must be set before setupTitles and the click listener below use it.
		settingsService = ServiceLocator.getInstance().getSettingsService(this.getApplicationContext());
		
		addPreferencesFromResource(R.xml.preferences);

		mVersion = this.findPreference("version_name");
		// If the package lookup fails, only a stack trace is printed and the version summary keeps
		// its earlier value.
		try {
			PackageInfo packageinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			mVersion.setSummary(packageinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final Preference pref = this.findPreference("user_name");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With an empty stored name the reset runs straight away; otherwise a yes/no
				// dialog must be accepted first.
				if("".equals(settingsService.getUserName())) {
					resetUser();
				} else {
					resetUserConfirmation();
				}
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs.
				return false;
			}
		});
		setupTitles();
	}
	
	/**
	 * Titles are built from settingsService, not from the preferences directly, so they show a new
	 * value only after reloadSettings has run. For example, a words count of 10 fills
	 * Count_words_s with the string "10".
	 */
	void setupTitles()
	{
		final Preference word = this.findPreference("count_words");
		word.setTitle(getResources().getString(R.string.Count_words_s, String.valueOf(settingsService.getCountWordsToLearn())));

		final Preference variants = this.findPreference("count_variants");
		variants.setTitle(getResources().getString(R.string.Count_variants_s, String.valueOf(settingsService.getCountVariants())));

		
		final Preference language = this.findPreference("language");
		language.setTitle(getResources().getString(R.string.Language_s, String.valueOf(settingsService.getLanguage())));

		final Preference userName = this.findPreference("user_name");
		String uname = settingsService.getUserName();
		// Without a name, the summary becomes a login hint and the title uses the unlogged text; a
		// named user leaves the summary unchanged.
		if("".equals(uname)) {
			userName.setSummary(R.string.Click_to_login);
			uname = getResources().getString(R.string.unlogged);
		} 
		userName.setTitle(getResources().getString(R.string.User_s, uname));
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		// Reloading on pause lets the rest of the app read the values edited on this screen.
		settingsService.reloadSettings(getApplicationContext());

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if ("language".equals(key)) {
			// "en" is the fallback when the key has no stored value.
			setLocale(sharedPreferences.getString("language", "en"));
			SettingsService.setLanguageChangedFlag();
		}
		// The reload has to come before setupTitles, or the titles would show the old values.
		settingsService.reloadSettings(getApplicationContext());

		setupTitles();
	}
	
	/**
	 * Sets the JVM default locale and the base context's configuration, then relaunches this
	 * activity so its strings load in the new language.
	 */
	public void setLocale(String lang) {
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		this.getBaseContext().getResources().updateConfiguration(config, null);
		showPreferences();
	}

	protected void showPreferences() {

		Intent intent = new Intent(this, PreferencesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	
	private void resetUserConfirmation() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.Warning)
	    .setMessage(R.string.User_Data_Is_About_To_Delete)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setPositiveButton(
	    		android.R.string.yes, 
	    		new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int which) { 
	    	        	resetUser();
	    	        }
	    	})
	     .setNegativeButton(android.R.string.no, null)
	     .show();
	}
	
	/**
	 * Clears the user name and saves it, sets the database version to -1, clears the device token
	 * and session key, deletes local dictionaries and clears load_dictionaries_flag before leaving
	 * for the welcome screen.
	 */
	private void resetUser() {
		// The empty name is saved at once, so it persists even though the rest of the reset only
		// touches in-memory and database state.
		settingsService.setUserName("");
		settingsService.saveSettings(getApplicationContext());
		DApplication.instance.setDatabaseVersion(-1);
		DApplication.instance.setDeviceToken("");
		DApplication.SESSION_KEY = "";
		DDataSource datasource = new DDataSource(this);
		datasource.open();
		datasource.deleteDictionaries();
		datasource.close();
		DApplication.instance.load_dictionaries_flag = false;
		gotoWelcomeActivity();
	}
	
	private void gotoWelcomeActivity() {
		Intent i = new Intent(this, WelcomeActivity.class);
		startActivity(i);
	}
}
